package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.config.AppConfig;
import app.dialog.BaseMessageDialog;
import com.lionsgate.norvefen.R;

/**
 * Purchase offer shown to a signed-in profile (the profile ad) or before an in-app purchase. The
 * texts come from the configured offer; the primary button only closes the dialog, and the host's
 * PurchaseListener decides what follows.
 */
public class PurchaseDialog extends BaseMessageDialog<PurchaseDialog, PurchaseDialog.PurchaseListener> {
    public static final String TAG = PurchaseDialog.class.getSimpleName();

    public interface PurchaseListener extends BaseMessageDialog.DismissListener<PurchaseDialog> {
    }

    public TextView primaryButton;

    public static void show(FragmentActivity activity) {
        showDialog(activity, null);
    }

    /**
     * A null buttonText keeps the layout's label.
     */
    public static void showDialog(FragmentActivity activity, String buttonText) {
        final AppConfig config = AppConfig.getInstance();
        final PurchaseDialog dialog = createDialog(PurchaseDialog.class, PurchaseListener.class,
                config.getTitleText(), config.getOfferText(), R.style.BASE_INFO_DIALOG);
        dialog.getArguments().putString("BUTTON_TEXT", buttonText);
        show(dialog, TAG, activity, null);
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.purchase_dialog, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        primaryButton = view.findViewById(R.id.primary_button);
        final String buttonText = getArguments().getString("BUTTON_TEXT");
        if (buttonText != null)
            primaryButton.setText(buttonText);
        primaryButton.setOnClickListener(new DialogActionListener(this, 1));
    }

    @Override
    public int getBackgroundRes() {
        return R.color.base_info_dialog_overlay;
    }
}

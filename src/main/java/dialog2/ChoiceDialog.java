package dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.lionsgate.norvefen.R;

import app.dialog.BaseMessageDialog;

/**
 * Offer prompt of the authentication screen. Its arguments carry the launch mode and the
 * campaign (AuthFlowLauncher keys); continuing hands that mode and campaign to the listener's
 * onChoiceSelected, and a choice the listener handled closes the dialog without onDismissed.
 * Cancelling reports onDismissed.
 */
public class ChoiceDialog extends BaseMessageDialog<ChoiceDialog, ChoiceDialog.ChoiceListener> {
    public static final String DEFAULT_TAG = "ChoiceDialog";

    public interface ChoiceListener extends BaseMessageDialog.DismissListener<ChoiceDialog> {
        /** Returns true when the choice was handled. */
        boolean onChoiceSelected(int selectedOption, IntegrationActivity.CampaignData campaignData);
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(inflater.getContext());
        title.setId(R.id.title);
        root.addView(title);

        Button continueButton = new Button(inflater.getContext());
        continueButton.setId(R.id.btn_continue);
        continueButton.setText(R.string.continue_text);
        root.addView(continueButton);

        Button cancelButton = new Button(inflater.getContext());
        cancelButton.setId(R.id.btn_cancel);
        cancelButton.setText(R.string.cancel);
        root.addView(cancelButton);
        return root;
    }

    @Override
    public int getBackgroundRes() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        final Bundle args = getArguments();
        String title = args == null ? null : args.getString("MESSAGE_TITLE");
        ((TextView) view.findViewById(R.id.title)).setText(title);
        view.findViewById(R.id.btn_continue).setOnClickListener(v -> {
            int mode = AuthFlowLauncher.readMode(getArguments());
            IntegrationActivity.CampaignData campaign = AuthFlowLauncher.getCampaign(getArguments());
            if (listener != null && listener.onChoiceSelected(mode, campaign)) {
                // The choice was handled: closing is not a cancel.
                dismissPending = true;
            }
            dismiss();
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
    }
}

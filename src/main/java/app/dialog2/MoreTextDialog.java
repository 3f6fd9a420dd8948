/*
 * Inflates the more_text layout. onCreateView fills the subtitle from the "Subtitle" argument or
 * hides it when the key is absent. The outer window and the close icon both dismiss through one
 * shared listener. The dialog root is made clickable, so it consumes its own taps.
 */
package app.dialog2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.BaseMessageDialog;

import com.lionsgate.norvefen.R;

public class MoreTextDialog extends BaseMessageDialog<MoreTextDialog, MoreTextDialog.MoreTextDialogListener> {
    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.more_text, null, false);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = super.onCreateView(layoutInflater, viewGroup, bundle);

        Bundle argumentBundle = getArguments();

        // Arguments must be set, or this throws.
        if (argumentBundle.containsKey("Subtitle")) {
            TextView subtitleView = (TextView)rootView.findViewById(R.id.dialog_subtitle);
            // A key present with a null value shows empty text rather than hiding the view.
            String subtitle = argumentBundle.getString("Subtitle");
            subtitleView.setText(subtitle);
        } else {
            rootView.findViewById(R.id.dialog_subtitle).setVisibility(View.GONE);
        }
        // The same listener instance serves both views; it tells them apart by id.
        rootView.findViewById(R.id.dialog_window).setOnClickListener(dismissClickListener);
        rootView.findViewById(R.id.dialog_root).setClickable(true);
        rootView.findViewById(R.id.dialog_close).setOnClickListener(dismissClickListener);

        return rootView;
    } // onCreateView()

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    public View.OnClickListener dismissClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The id check means this listener dismisses only for the window and close views, even
            // if attached to another view.
            if (view.getId() == R.id.dialog_window || view.getId() == R.id.dialog_close) {
                dismiss();
            }
        }
    };

    @Override
    public int getBackgroundRes() {
        int colorRes = R.color.color01_80;
        return colorRes;
    }

    public interface MoreTextDialogListener extends BaseMessageDialog.DismissListener<MoreTextDialog> {}

    public static final int DEFAULT_STATE = 0;
}

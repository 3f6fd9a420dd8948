/*
 * Inflates the missing_pin_dialog layout, registers the base layout listener and wires two
 * buttons: go-to-settings through NavClickListener action 0 and close through ProfileClick action
 * 1. The listener interface adds nothing to the base dismiss listener.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.dialog.BaseMessageDialog;
import app.login.ProfileClick;

import com.lionsgate.norvefen.R;

public class MissingPinDialog extends BaseMessageDialog<MissingPinDialog, MissingPinDialog.MissingPinDialogListener> {
    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.missing_pin_dialog, null);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        getView().addOnLayoutChangeListener(layoutChangeListener);

        View goto_btn = view.findViewById(R.id.go_to_settings_btn);
        // NavClickListener action 0 casts its target to MissingPinDialog. It launches MiscActivity
        // with 110 before calling dismiss().
        goto_btn.setOnClickListener(new NavClickListener(this, 0));

        View close = view.findViewById(R.id.close);
        close.setOnClickListener(new ProfileClick(this, 1));
    }

    @Override
    public int getBackgroundRes() {
        int colorRes = R.color.base_info_dialog_overlay;
        return colorRes;
    }

    /**
     * Simple class name, available as a fragment tag.
     */
    public static final String TAG = MissingPinDialog.class.getSimpleName();

    public interface MissingPinDialogListener extends BaseMessageDialog.DismissListener<MissingPinDialog> {

    }
}

/*
 * Shows the free-trial prompt as an overlay with the start_free_trial_dialog layout. show() builds
 * it under the BASE_INFO_DIALOG style and adds it under the class's simple name as its tag.
 * onViewCreated wires the close icon and btn_close to separate listener objects, each built with
 * this dialog and its own number (3 and 1). It also fills the welcome line with the app name.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.dialog.BaseMessageDialog;
import app.config2.DispatchingClickListener;

import com.lionsgate.norvefen.R;

public class TrialDialog extends BaseMessageDialog<TrialDialog, TrialDialog.Listener> {

    public interface Listener extends BaseMessageDialog.DismissListener<TrialDialog> {
    }

    public static final String TAG = TrialDialog.class.getSimpleName();

    public static void show(final androidx.fragment.app.FragmentActivity fm) {
        BaseMessageDialog dialog = createDialog(TrialDialog.class, Listener.class, "Title", "description", R.style.BASE_INFO_DIALOG);
        show(dialog, TAG, fm, null);
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.start_free_trial_dialog, null);
    }


    @Override
    public int getBackgroundRes() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        view.findViewById(R.id.close).setOnClickListener(new DispatchingClickListener(this, 3));
        view.findViewById(R.id.btn_close).setOnClickListener(new ButtonClickListener(this, 1));
        ((TextView) view.findViewById(R.id.welcome)).setText(getString(R.string.welcome_to_brand, getString(R.string.app_name)));
    }
}

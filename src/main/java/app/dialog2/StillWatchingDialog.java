package app.dialog2;

import android.view.LayoutInflater;
import android.view.View;

import app.dialog.BaseChoiceDialog;

import com.lionsgate.norvefen.R;

/**
 * Choice dialog whose content is the still_watching_dialog layout. Its choice handling is
 * inherited from BaseChoiceDialog.
 */
public class StillWatchingDialog extends BaseChoiceDialog<StillWatchingDialog, StillWatchingDialog.Listener> {

    public interface Listener extends BaseChoiceDialog.ChoiceListener<StillWatchingDialog> {
    }

    public static final int defaultCode = 0;

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.still_watching_dialog, null, false);
    }

}

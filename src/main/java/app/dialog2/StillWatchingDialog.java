package app.dialog2;

import android.view.LayoutInflater;
import android.view.View;

import app.dialog.ConfirmDialog;

import com.lionsgate.norvefen.R;

/**
 * Confirm dialog whose content is the still_watching_dialog layout. Its button handling is
 * inherited from ConfirmDialog.
 */
public class StillWatchingDialog extends ConfirmDialog<StillWatchingDialog, StillWatchingDialog.StillWatchingListener> {

    public interface StillWatchingListener extends ConfirmDialog.ConfirmListener<StillWatchingDialog> {
    }

    public static final int defaultCode = 0;

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.still_watching_dialog, null, false);
    }

}

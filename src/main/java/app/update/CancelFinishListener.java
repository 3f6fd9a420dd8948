/*
 * Dialog cancel listener that finishes the given activity when the dialog is cancelled, but only
 * if killOnCancel was true; otherwise cancelling just closes the dialog.
 */
package app.update;

import android.app.Activity;
import android.content.DialogInterface;

public class CancelFinishListener implements DialogInterface.OnCancelListener {

    public final boolean killOnCancel;
    public final Activity activity;

    public CancelFinishListener(boolean killOnCancel, Activity activity) {
        this.killOnCancel = killOnCancel;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (killOnCancel)
            activity.finish();
    }
}

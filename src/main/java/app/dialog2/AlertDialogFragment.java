package app.dialog2;

import android.os.Bundle;

import app.dialog.ConfirmDialog;

/**
 * Two-button alert built on ConfirmDialog. The host (Fragment or FragmentActivity) that shows it
 * receives the answer through AlertCallback, found the same way as every BaseMessageDialog
 * listener. The tag defaults to the class name; the flag tells whether back or an outside touch
 * may cancel the alert.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AlertDialogFragment extends ConfirmDialog {
    public static final String TAG = AlertDialogFragment.class.getSimpleName();

    public interface AlertCallback extends ConfirmDialog.ConfirmListener {
    }

    public static void showAlert(String title, String message, String positiveButton, String negativeButton,
                                 String tag, androidx.lifecycle.LifecycleOwner host, boolean cancelable) {
        // Raw types: AlertCallback takes the dialog as a plain ConfirmDialog.
        final AlertDialogFragment dialog = (AlertDialogFragment) newInstance((Class) AlertDialogFragment.class, (Class) AlertCallback.class,
                title, message, positiveButton, negativeButton, null);
        dialog.getArguments().putBoolean("CANCELABLE", cancelable);
        show(dialog, tag, host, null);
    }

    public static void showAlert(String title, String message, String positiveButton, String negativeButton,
                                 androidx.lifecycle.LifecycleOwner host, boolean cancelable) {
        showAlert(title, message, positiveButton, negativeButton, TAG, host, cancelable);
    }

    public static void show(String title, String message, String positiveButton, String negativeButton,
                            androidx.lifecycle.LifecycleOwner host, boolean cancelable) {
        showAlert(title, message, positiveButton, negativeButton, TAG, host, cancelable);
    }

    public static void showDialog(String title, String message, String positiveButton, String negativeButton,
                                  androidx.lifecycle.LifecycleOwner host, boolean cancelable) {
        showAlert(title, message, positiveButton, negativeButton, TAG, host, cancelable);
    }

    public static void showTwoButtonDialog(String title, String message, String positiveButton, String negativeButton,
                                           String tag, androidx.lifecycle.LifecycleOwner host, boolean cancelable) {
        showAlert(title, message, positiveButton, negativeButton, tag, host, cancelable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            setCancelable(args.getBoolean("CANCELABLE", true));
        }
    }

    /**
     * Closes the alert; allowStateLoss picks the variant that may run after the state was saved.
     */
    public void dismissWithResult(boolean allowStateLoss, boolean fromOnDismiss) {
        if (allowStateLoss)
            dismissAllowingStateLoss();
        else
            dismiss();
    }
}

/*
 * Sends the PIN typed into ForgotPinFragment to the host's OperationPlayback through
 * transition(true, pin, host, true), and cancels that operation when the fragment is dismissed.
 * Both calls do nothing when no operation is running.
 */
package app.filterdrawer;

import androidx.lifecycle.LifecycleOwner;

import app.dialog.BaseMessageDialog;
import app.dialog2.ForgotPinFragment;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

/**
 * The PIN typed into the playback PIN prompt ("Operation_PLAY_PIN_INPUT") goes to the running
 * playback operation; a dismissal cancels it.
 */
public class PinInputListener implements ForgotPinFragment.ForgotPinCallback {
    @Override
    public void onPinComplete(ForgotPinFragment fragment, String pin) {
        // The host is the parent fragment when there is one, else the activity, the same lookup
        // the other playback prompts use.
        LifecycleOwner host = fragment.getParentFragment() != null ? fragment.getParentFragment() : fragment.getActivity();
        OperationPlayback operation = (OperationPlayback) OperationViewModel.getOperation(host, OperationPlayback.class);
        if (operation != null) {
            // The PIN goes as the second argument with the first fixed to true, while the cellular
            // prompt passes its answer first and null second.
            operation.state.transition(true, pin, host, true);
        }
    }

    @Override
    public void onDismissed(BaseMessageDialog fragment) {
        LifecycleOwner host = fragment.getParentFragment() != null ? fragment.getParentFragment() : fragment.getActivity();
        OperationPlayback operation = (OperationPlayback) OperationViewModel.getOperation(host, OperationPlayback.class);
        // Without an operation nothing is waiting on the PIN, so there is nothing to cancel.
        if (operation != null) {
            operation.state.cancel(host);
        }
    }
}

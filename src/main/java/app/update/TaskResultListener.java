/*
 * Handles the completed update-info query for one InAppUpdateViewModel. It stores the result, or
 * null on failure, then checks whether an update of the requested type can run. isBlocking selects
 * the update type checked and becomes requested when one is available, after which tryStartUpdate
 * takes over.
 */
package app.update;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class TaskResultListener implements OnCompleteListener<AppUpdateInfo> {

    public final InAppUpdateViewModel viewModel;
    public final boolean isBlocking;

    public TaskResultListener(InAppUpdateViewModel inAppUpdateViewModel, boolean isBlocking) {
        this.viewModel = inAppUpdateViewModel;
        this.isBlocking = isBlocking;
    }

    @Override
    public final void onComplete(Task<AppUpdateInfo> task) {
        InAppUpdateViewModel model = this.viewModel;
        AppUpdateInfo info;
        // A failed task, or one with an exception, counts the same as no update.
        if (task.isSuccessful() && task.getException() == null) {
            info = task.getResult();
        } else {
            info = null;
        }
        model.appUpdateInfo = info;
        // availability check for the requested update type
        boolean available = info != null && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(isBlocking ? 1 : 0));
        model.installed = available;
        if (available) {
            model.requested = isBlocking;
            model.tryStartUpdate();
        } else if (isBlocking) {
            // When blocking and no update can run, the model still sets installed and requested to
            // true and reports success to a safe view.
            model.dismissed = false;
            model.installed = model.requested = isBlocking;
            if (model.listener != null && model.listener.isSafe()) {
                model.listener.onUpdateResult(isBlocking, null);
            }
        } else {
            // Non-blocking with no update: installed is already false from above, and the view
            // hears false.
            if (model.listener != null && model.listener.isSafe()) {
                model.listener.onUpdateResult(false, null);
            }
        }
    }
}

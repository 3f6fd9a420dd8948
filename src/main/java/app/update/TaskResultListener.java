package app.update;

public final class TaskResultListener implements e9.a_2 {

    public final InAppUpdateViewModel viewModel;
    public final boolean isBlocking;

    public TaskResultListener(InAppUpdateViewModel inAppUpdateViewModel, boolean isBlocking) {
        this.viewModel = inAppUpdateViewModel;
        this.isBlocking = isBlocking;
    }

    @Override
    public final void a(e9.m_2 task) {
        InAppUpdateViewModel model = this.viewModel;
        v8.a_2 info;
        if (task.d() && task.b() == null) {
            info = (v8.a_2) task.c();
        } else {
            info = null;
        }
        // This is stored even when null, so a failed check clears any earlier info.
        model.appUpdateInfo = info;
        // availability check for the requested update type
        boolean available = info != null && info.a == 2 && info.a(v8.c_2.c(isBlocking ? 1 : 0)) != null;
        model.installed = available;
        if (available) {
            // tryStartUpdate picks the update type from requested, so requested must be set before
            // that call.
            model.requested = isBlocking;
            model.tryStartUpdate();
        } else if (isBlocking) {
            model.dismissed = false;
            model.installed = model.requested = isBlocking;
            if (model.listener != null && model.listener.isSafe()) {
                model.listener.onUpdateResult(isBlocking, null);
            }
        } else {
            if (model.listener != null && model.listener.isSafe()) {
                model.listener.onUpdateResult(false, null);
            }
        }
    }
}

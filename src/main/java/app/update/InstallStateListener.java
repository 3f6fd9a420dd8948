/*
 * Play Core calls onStateUpdate as the update downloads and installs. The listener is created by
 * its InAppUpdateViewModel, keeps it, and forwards each state with a fixed label to
 * handleInstallState.
 */
package app.update;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * Relays each state update to the view model.
 */
public final class InstallStateListener implements InstallStateUpdatedListener {

    public final InAppUpdateViewModel viewModel;

    public InstallStateListener(InAppUpdateViewModel inAppUpdateViewModel) {
        this.viewModel = inAppUpdateViewModel;
    }

    @Override
    public final void onStateUpdate(InstallState state) {
        InAppUpdateViewModel inAppUpdateViewModel = this.viewModel;
        inAppUpdateViewModel.handleInstallState(state, "downloadInstallListener.onStateUpdate");
    }
}

package app.update;

import com.google.android.play.core.install.InstallState;

/**
 * Relays each state update to the view model. An argument that is not an InstallState throws
 * ClassCastException at the cast.
 */
public final class InstallStateListener implements c9.a_2 {

    public final InAppUpdateViewModel viewModel;

    public InstallStateListener(InAppUpdateViewModel inAppUpdateViewModel) {
        this.viewModel = inAppUpdateViewModel;
    }

    @Override
    public final void a(Object obj) {
        InAppUpdateViewModel inAppUpdateViewModel = this.viewModel;
        inAppUpdateViewModel.handleInstallState((InstallState) obj, "downloadInstallListener.onStateUpdate");
    }
}

package app.ui;

import com.google.android.material.chip.ChipGroup;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.tasks.OnSuccessListener;

import app.update.InAppUpdateViewModel;

/**
 * Two unrelated listeners in one class, chosen by what it is made with. Made with a
 * DebugFragment it is the GA360 campaign chip group listener; made with an InAppUpdateViewModel it
 * receives the re-queried app update info on resume.
 */
public final class CampaignOrUpdateListener implements ChipGroup.OnCheckedChangeListener, OnSuccessListener<AppUpdateInfo> {
    public final Object target;

    public CampaignOrUpdateListener(DebugFragment fragment) {
        this.target = fragment;
    }

    public CampaignOrUpdateListener(InAppUpdateViewModel viewModel) {
        this.target = viewModel;
    }

    /** Campaign chip group: a new campaign asks for an apply-and-restart; only its chip stays selected. */
    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {
        DebugFragment screen = (DebugFragment) target;
        screen.showSnackbar("Campaign Updated", true, true);
        screen.clearChipSelection(screen.ga360CampaignGroup);
        screen.ga360CampaignGroup.findViewById(checkedId).setSelected(true);
    }

    /** An update downloaded while the app was away shows the install banner again. */
    @Override
    public void onSuccess(AppUpdateInfo info) {
        InAppUpdateViewModel viewModel = (InAppUpdateViewModel) target;
        if (info.installStatus() == InstallStatus.DOWNLOADED
                && viewModel.listener != null && viewModel.listener.isSafe()) {
            viewModel.listener.showInstallBanner(viewModel.isEnabled());
        }
    }
}

package com.google.android.exoplayer2.offline;

import com.google.android.material.chip.ChipGroup;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.tasks.OnSuccessListener;

import app.ui.DebugFragment;
import app.update.InAppUpdateViewModel;

/**
 * Shrinker-made lambda class that the app creates under this name (not ExoPlayer). Made with a
 * DebugFragment it is the GA360 campaign chip group listener; made with an InAppUpdateViewModel it
 * receives the re-queried app update info on resume.
 */
public final class l_2 implements ChipGroup.OnCheckedChangeListener, OnSuccessListener<AppUpdateInfo> {
    public final Object target;

    public l_2(DebugFragment fragment) {
        this.target = fragment;
    }

    public l_2(InAppUpdateViewModel viewModel) {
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

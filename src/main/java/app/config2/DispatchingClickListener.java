/*
 * Routes clicks from several dialogs, the video player screen, a navigation view and a filter
 * drawer through one listener class, choosing the action by caseIndex and casting target to the
 * type that case expects. If the index and the target type do not match, the first click fails
 * with a ClassCastException. Index 0 cancels a plain dialog, and 1 to 3 close download, storage
 * and trial dialogs. Index 4 drives the player controls, 5 forwards to the navigation view, and
 * any other index closes the filter drawer.
 */
package app.config2;

import android.view.View;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.handheld.ui.VideoPlayerFragment;
import com.alroto.handheld.ui.view.HomeNavView;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.dialog.BaseMessageDialog;
import app.dialog2.DownloadStateDialog;
import app.dialog2.LowStorageDialog;
import app.dialog2.TrialDialog;
import app.filterdrawer.FilterDrawer;
import player.BasePlayer;

import java.util.Objects;

public final class DispatchingClickListener implements View.OnClickListener {
    /**
     * Picks the switch branch in onClick; it is fixed at construction, so one instance always
     * performs the same action.
     */
    public final int caseIndex;
    /**
     * The object that the chosen branch acts on; its runtime type must match the case for
     * caseIndex.
     */
    public final Object target;

    public DispatchingClickListener(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.caseIndex) {
            case 0:
                ((android.app.Dialog) this.target).cancel();
                return;
            case 1:
                DownloadStateDialog downloadStateDialog = (DownloadStateDialog) this.target;
                BaseMessageDialog.DismissListener dismissListener = downloadStateDialog.listener;
                // With no listener the click does nothing and the dialog stays open. A set
                // listener must be a DownloadStateListener, and it receives the dialog and its
                // download before the dialog closes.
                if (dismissListener != null) {
                    ((DownloadStateDialog.DownloadStateListener) dismissListener).onDownloadAction(downloadStateDialog, downloadStateDialog.contentDownload);
                    // dismissPending is already true by the time dismiss() runs.
                    downloadStateDialog.dismissPending = true;
                    downloadStateDialog.dismiss();
                }
                return;
            case 2:
                LowStorageDialog lowStorageDialog = (LowStorageDialog) this.target;
                lowStorageDialog.dismiss();
                return;
            case 3:
                TrialDialog trialDialog = (TrialDialog) this.target;
                String tag = TrialDialog.TAG;
                trialDialog.dismiss();
                return;
            case 4:
                // Each player click first shows the controls, so even a tap that matches no branch
                // reveals them.
                VideoPlayerFragment videoPlayerFragment = (VideoPlayerFragment) this.target;
                Objects.toString(view);
                Objects.toString(view == null ? null : view.getTag());
                videoPlayerFragment.showControls();
                // While casting, every click returns after showing the controls: non-skip views
                // return at this check and the skip buttons at the next one, so no local playback
                // action runs.
                if (BasePlayer.getInstance().isCasting() && view != videoPlayerFragment.skipForwardButton && view != videoPlayerFragment.skipRewindButton) {
                    return;
                }
                BasePlayer basePlayer = BasePlayer.getInstance();
                if (basePlayer.isCasting()) {
                    Objects.toString(view);
                    Objects.toString(view == null ? null : view.getTag());
                    return;
                }
                // Buttons are matched by identity against the fragment's fields, other views by
                // resource id; the first match wins, and every path that gets here ends in
                // refreshPlaybackUi.
                if (view == videoPlayerFragment.playPauseButton) {
                    videoPlayerFragment.setPaused(null);
                } else if (view == videoPlayerFragment.skipRewindButton) {
                    videoPlayerFragment.skip(false);
                    videoPlayerFragment.updateTimeLabels(videoPlayerFragment.elapsedTime);
                } else if (view == videoPlayerFragment.skipForwardButton) {
                    videoPlayerFragment.skip(true);
                    videoPlayerFragment.updateTimeLabels(videoPlayerFragment.elapsedTime);
                } else if (view.getId() == R.id.fullscreen) {
                    // The icon follows applyFullscreen's return value: true shows the collapse
                    // icon, false the expand icon.
                    if (basePlayer.applyFullscreen(null, true)) {
                        videoPlayerFragment.fullscreenButton.setImageDrawable(videoPlayerFragment.getResources().getDrawable(R.drawable.ic_collapse_20));
                    } else {
                        videoPlayerFragment.fullscreenButton.setImageDrawable(videoPlayerFragment.getResources().getDrawable(R.drawable.ic_expand_20));
                    }
                } else if (view.getId() == R.id.pip) {
                    videoPlayerFragment.enterPip();
                } else if (view.getId() == R.id.close) {
                    // An elapsed time of zero or less, for example closing before any progress was
                    // recorded, falls back to the resume position so the saved history is not
                    // written as 0.
                    int position = videoPlayerFragment.elapsedTime;
                    if (position <= 0) {
                        position = videoPlayerFragment.getResumePosition();
                    }
                    videoPlayerFragment.saveHistoryAndSetResult(position, "onClickClose", false);
                    AnalyticsHelper instance = AnalyticsHelper.getInstance();
                    ScreenId screenId = ScreenId.player;
                    instance.sendVideoTerminatedEvent(videoPlayerFragment.getCurrentPlaySession(), screenId);
                    FirebaseTracker.getInstance().sendDownloadPlaybackTerminatedEvent(videoPlayerFragment.getCurrentPlaySession());
                    // Set before exitPlayer runs; when exitPlayer returns false, finishPlayback is
                    // posted to playerHandler rather than run here, so it executes after this
                    // handler returns.
                    videoPlayerFragment.exitPending = true;
                    if (!videoPlayerFragment.exitPlayer()) {
                        videoPlayerFragment.playerHandler.post(videoPlayerFragment.finishPlayback);
                    }
                } else if (view.getId() == R.id.audio_pane_close) {
                    videoPlayerFragment.hideControls(false);
                } else if (view.getId() == R.id.language_settings_toggle) {
                    // Despite its name, this is true when the player has no subtitles. That value
                    // becomes subtitlesMuted and, when true, pauses playback.
                    boolean hasSubtitles = basePlayer.captionsMap.isEmpty();
                    videoPlayerFragment.subtitlesMuted = hasSubtitles;
                    if (hasSubtitles) {
                        videoPlayerFragment.setPaused(true);
                    }
                    // 0 is View.VISIBLE and 8 is View.GONE, so the audio pane takes the place of
                    // the footer, header and middle containers.
                    videoPlayerFragment.audioPane.setVisibility(0);
                    videoPlayerFragment.footerContainer.setVisibility(8);
                    videoPlayerFragment.headerContainer.setVisibility(8);
                    videoPlayerFragment.middleContainer.setVisibility(8);
                    // Removing the pending hide task and cancelling the fade keep the pane's
                    // controls from being hidden or faded while the pane is open.
                    videoPlayerFragment.uiHandler.removeCallbacks(videoPlayerFragment.hideControlsTask);
                    videoPlayerFragment.setSystemUiVisible(false);
                    videoPlayerFragment.controlsFadeAnimator.cancel();
                } else if (view == videoPlayerFragment.volumeToggle) {
                    basePlayer.setVolumeLevel(0.0f, false, true);
                } else if (view == videoPlayerFragment.audioPane) {
                } else if (view == videoPlayerFragment.videoControls) {
                    videoPlayerFragment.hideControls(false);
                } else if (view == videoPlayerFragment.skipPrerollButton) {
                    videoPlayerFragment.skipPreroll();
                }
                // Runs after every click that casting did not stop, including views that match no
                // branch.
                videoPlayerFragment.refreshPlaybackUi();
                return;
            case 5:
                ((HomeNavView) this.target).onClick(view);
                return;
            default:
                // Reached for any index outside 0 to 5.
                FilterDrawer filterDrawer = (FilterDrawer) this.target;
                filterDrawer.closeDrawerIfOpen();
                return;
        }
    }
}

/*
 * Runs one deferred UI or download action chosen by the integer what, casting target to the type
 * that action needs. Code 0 refreshes download listeners, 1 removes the player fragment, 2 reloads
 * the avatar rows, 3 deletes the selected downloads, 4 reloads the activity for the user, and any
 * other value drives the player controls. Pairing a code with a target of another type throws
 * ClassCastException inside run.
 */
package app.download;

import android.view.View;

import com.alroto.android.starzcommon.operationhelper.DeleteDownloadOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.AVideoPlayer;
import com.alroto.handheld.ui.VideoPlayerFragment;

import java.util.Objects;

import app.dialog.RowAdapter;

import app.dialog2.AvatarUploadCallback;

import app.login.BaseStarzActivity;

import app.ui.MoreFragment;
import app.ui.DownloadsFragment;

public final class Dispatcher implements Runnable {

    public final int what;
    public final Object target;

    public Dispatcher(Object sendTo, int what) {
        this.what = what;
        target = sendTo;
    }

    @Override
    public final void run() {
        switch (what) {
            case 0 -> {
                BaseDownloadManager subscriber = (BaseDownloadManager) target;
                // Synchronizes on the listeners list, as NotifyListeners and NotifyUpdate do, so
                // these notification loops never run at once on one manager. Only listeners that
                // report isSafe and implement DownloadRefreshListener are refreshed.
                synchronized (subscriber.listeners) {
                    for (BaseDownloadManager.DownloadListener listener : subscriber.listeners) {
                        if (listener.isSafe()) {
                            if (listener instanceof BaseDownloadManager.DownloadRefreshListener) {
                                ((BaseDownloadManager.DownloadRefreshListener) listener).refreshDownloads();
                            }
                        }
                    }
                }
            }
            case 2 -> {
                AvatarUploadCallback subscriber = (AvatarUploadCallback) target;
                RowAdapter adapter = (RowAdapter)
                        subscriber.owner.avatarRecycler.getAdapter();
                adapter.setItems(subscriber.owner.avatars, null);
            }
            case 3 -> {
                DownloadsFragment result = (DownloadsFragment) target;
                // The delete parameter is built from selectedItems before clearSelection is
                // called, so the selection is still in place while the operation is launched.
                OperationViewModel.launchWithParam(result, result.operationObserver, DeleteDownloadOperation.class,
                        new DeleteDownloadOperation.DeleteDownloadParam(result.viewModel.selectedItems));
                result.viewModel.clearSelection();
            }
            case 4 -> {
                MoreFragment subscriber = (MoreFragment) target;
                ((BaseStarzActivity) subscriber.getActivity()).reloadForUser("MoreFragment-openViewAll", false);
            }
            case 1 -> {
                AVideoPlayer result = (AVideoPlayer) target;
                if (result.playerFragment != null) {
                    androidx.fragment.app.FragmentTransaction fragmentTransaction =
                            result.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(result.playerFragment);
                    // commitAllowingStateLoss does not throw after the activity has saved its
                    // state, which a plain commit would.
                    fragmentTransaction.commitAllowingStateLoss();
                    Objects.requireNonNull(result.playerFragment);
                }
                // Both fields are cleared even when no fragment was showing, so afterwards no
                // player fragment or arguments remain either way.
                result.playerFragment = null;
                result.argsForFragment = null;
            }
            default -> {
                VideoPlayerFragment result = (VideoPlayerFragment) target;
                Objects.requireNonNull(result);
                if (AppUtils.isFragmentAlive(result)) {
                    // With the audio pane visible the controls are shown outright; otherwise
                    // cancelling before start restarts the fade animation from its beginning.
                    if (result.audioPane.getVisibility() == View.VISIBLE) {
                        result.showControls();
                    } else {
                        result.controlsFadeAnimator.cancel();
                        result.controlsFadeAnimator.start();
                    }
                }
            }
        }
    }
}

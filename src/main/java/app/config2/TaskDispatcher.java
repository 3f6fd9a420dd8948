/*
 * Wraps a target object and a kind in a Runnable, and run() casts the target to the type that kind
 * expects. Kind 0 completes a gatekeeper callback, kind 2 pops a fragment back stack, and kinds 3
 * and 4 reload the current user through a BaseStarzActivity. Every other kind checks a
 * VideoPlayerFragment's playback progress. That check sends completion analytics while the
 * fragment's completedEventSent flag is clear, then, past the credits, either requests
 * recommendations or starts autoroll into the next content.
 */
package app.config2;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import com.facebook.internal.FetchedAppGateKeepersManager;

import java.util.Objects;

import app.account.RecommenderCarousel;
import app.account.CatalogContent;
import app.api.RequestManager;
import app.content.RecommenderRequest;
import app.config.UserCache;
import app.dialog.ListenedFragment;
import app.login.BaseStarzActivity;
import app.ui.BrowseFragment;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.VideoPlayerFragment;
import player.BasePlayer;

/** Runs one of several deferred tasks on its target, selected by kind. */
public final class TaskDispatcher implements Runnable {
    /**
     * Selects the branch in run(). Any value other than 0, 2, 3 and 4 takes the default branch, which treats
     * target as a VideoPlayerFragment.
     */
    public final int kind;
    /**
     * Must match the type that kind expects; a mismatch throws ClassCastException when run()
     * executes.
     */
    public final Object target;

    public TaskDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {

        switch (this.kind) {
            case 0:
                ((FetchedAppGateKeepersManager.Callback) this.target).onCompleted();
                return;
            case 2:

                FragmentManager fragmentManager = (FragmentManager) this.target;
                String tag = ListenedFragment.TAG;
                // Any Exception from popBackStackImmediate() is caught and popBackStack() runs instead, so nothing is thrown
                // out of run().
                try {
                    fragmentManager.popBackStackImmediate();
                    return;
                } catch (Exception e) {
                    fragmentManager.popBackStack();
                    return;
                }
            case 3:
                BaseStarzActivity activity = (BaseStarzActivity) this.target;
                activity.reloadForUser("onDismiss(AddToMyList)", false);
                break;
            case 4:
                Fragment fragment = (BrowseFragment) this.target;

                ((BaseStarzActivity) fragment.getActivity()).reloadForUser("BlockList-showAllClickListener", false);
                break;
            default:
                VideoPlayerFragment videoPlayerFragment = (VideoPlayerFragment) this.target;
                boolean playNow = VideoPlayerFragment.autorollRequested;
                // Fails fast with NullPointerException when target is null.
                Objects.requireNonNull(videoPlayerFragment);

                // The same carousel type keys the recommender request and is the source checked
                // with create() before autoroll.
                RecommenderCarousel.CarouselType carouselType = RecommenderCarousel.CarouselType.SpoolUp;
                // Nothing happens unless the fragment is alive and either next content is already
                // known or the app is online; when offline with no next content, run() just
                // returns.
                if (AppUtils.isFragmentAlive(videoPlayerFragment) && (videoPlayerFragment.hasNextContent || !AppUtils.isOfflineMode())) {
                    CatalogContent content = videoPlayerFragment.currentContent;
                    // Without a credit offset, completion is measured against duration; for
                    // example, duration 3600 and elapsed 3599 satisfies 3599 >= 3600 - 1.
                    int creditStart = content != null ? content.creditStartOffset : 0;
                    long duration = 0;
                    if (creditStart == 0 && content != null) {
                        duration = content.duration;
                    }
                    // Setting completedEventSent before sending keeps later runs from repeating
                    // the analytics and Firebase events.
                    if (creditStart == 0 && videoPlayerFragment.elapsedTime >= duration - 1 && !videoPlayerFragment.completedEventSent) {
                        videoPlayerFragment.completedEventSent = true;
                        AnalyticsHelper.getInstance().sendVideoCompleteEvent(videoPlayerFragment.getCurrentPlaySession(), ScreenId.player);
                        com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker.getInstance().sendDownloadPlaybackCompletedEvent(videoPlayerFragment.getCurrentPlaySession());
                    } else if (creditStart != 0 && videoPlayerFragment.elapsedTime >= creditStart && !videoPlayerFragment.completedEventSent) {
                        videoPlayerFragment.completedEventSent = true;
                        AnalyticsHelper.getInstance().sendVideoCompleteEvent(videoPlayerFragment.getCurrentPlaySession(), ScreenId.player);
                        com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker.getInstance().sendDownloadPlaybackCompletedEvent(videoPlayerFragment.getCurrentPlaySession());
                    }
                    // The comparison here is strict, so at elapsed 3400 with creditStart 3400
                    // completion is sent but this block waits until 3401; it is also skipped while
                    // autoroll is pending or a preroll plays.
                    if (creditStart > 0 && videoPlayerFragment.elapsedTime > creditStart && !videoPlayerFragment.autorollPending && !videoPlayerFragment.prerollPlaying) {
                        CatalogContent playingContent = videoPlayerFragment.currentContent;
                        // Only trackable content types go on to recommendations or autoroll.
                        if (playingContent.contentType.trackable) {
                            // A non-null pendingRequest keeps later runs from enqueueing duplicate
                            // recommender requests.
                            if (!videoPlayerFragment.hasNextContent && videoPlayerFragment.pendingRequest == null) {
                                // With no current profile, nothing is requested.
                                if (UserCache.getInstance().getCurrentProfile() != null) {
                                    videoPlayerFragment.pendingRequest = new RecommenderRequest(videoPlayerFragment.getActivity(), videoPlayerFragment.carouselListener, new RecommenderRequest.RecommenderKey(carouselType, videoPlayerFragment.currentContent, null));
                                    RequestManager.instance.enqueue(null, videoPlayerFragment.pendingRequest);
                                    return;
                                }
                                return;
                            } else if (videoPlayerFragment.elapsedTime >= playingContent.creditTime - 1 && !videoPlayerFragment.seekInProgress && !BasePlayer.getInstance().pausedFlag && ((videoPlayerFragment.hasNextContent && videoPlayerFragment.seekPosition < videoPlayerFragment.currentContent.creditTime - 1) || (carouselType.create() != null && carouselType.create().parent == videoPlayerFragment.currentContent))) {
                                videoPlayerFragment.hideControls(false);
                                videoPlayerFragment.startAutoroll(videoPlayerFragment.currentContent.getNextContent());
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}

/*
 * Receives transport commands from media controllers for the session MediaSessionManager creates
 * and routes each one to the local player or to the cast device. Play, pause, seek, skip and stop
 * all use the same test: local controls when BasePlayer has them and is not casting, else
 * CastManager when it exists, is connected and has active playback, else nothing. Commands to play
 * or prepare from a URI, media id or search, custom commands, ratings and queue items are accepted
 * but start no playback.
 */
package player;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.Objects;

import com.alroto.android.starzcommon.util.AppUtils;

/**
 * Holds no state: every call looks up BasePlayer.getInstance() and CastManager afresh, so it
 * follows whichever player and cast connection are current when a command arrives.
 */
@TargetApi(21)
public class SessionCallback extends MediaSessionCompat.Callback {

    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver resultReceiver) {
        AppUtils.bundleToMap(extras).toString();
        Objects.toString(resultReceiver);
    }

    @Override
    public void onCustomAction(String command, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    /**
     * Button decoding is left to the base class, which turns key events into calls to onPlay,
     * onPause and the other methods here.
     */
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        AppUtils.describeIntent(mediaButtonEvent);
        return super.onMediaButtonEvent(mediaButtonEvent);
    }

    /**
     * Sends setPaused(TRUE) to local controls when they exist and nothing is casting. Cast is
     * used only when CastManager exists, is connected and has active playback; if neither applies,
     * the command is dropped.
     */
    @Override
    public void onPause() {
        if (BasePlayer.getInstance().getPlaybackControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getPlaybackControls().setPaused(Boolean.TRUE);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.setPaused(Boolean.TRUE);
        }
    }

    /**
     * Same routing as onPause(), but with setPaused(FALSE).
     */
    @Override
    public void onPlay() {
        if (BasePlayer.getInstance().getPlaybackControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getPlaybackControls().setPaused(Boolean.FALSE);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.setPaused(Boolean.FALSE);
        }
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
        Objects.toString(uri);
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public void onPrepareFromUri(Uri uri, Bundle extras) {
        Objects.toString(uri);
        AppUtils.bundleToMap(extras).toString();
    }

    /**
     * The id that MediaSessionManager publishes as MEDIA_ID is not acted on here, so a controller
     * cannot start content by id.
     */
    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public void onPlayFromSearch(String request, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public void onPrepareFromSearch(String query, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    /**
     * Same routing as onPause(). Both targets get seek(true).
     */
    @Override
    public void onFastForward() {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getPlaybackControls() != null && !BasePlayer.getInstance().isCasting()) {
            // The jump size is chosen by the target's seek, not here.
            BasePlayer.getInstance().getPlaybackControls().seek(true);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.seek(true);
        }
    }

    /**
     * Same routing as onPause(). Both targets get seek(false).
     */
    @Override
    public void onRewind() {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getPlaybackControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getPlaybackControls().seek(false);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.seek(false);
        }
    }

    /**
     * Same routing as onPause(). Both targets stop.
     */
    @Override
    public void onStop() {
        if (BasePlayer.getInstance().getPlaybackControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getPlaybackControls().stop();
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.stop();
        }
    }

    /**
     * Same routing as onPause(). Both targets skip forward; either target may be used even if the
     * skip-to-next flag was not offered.
     */
    @Override
    public void onSkipToNext() {
        if (BasePlayer.getInstance().getPlaybackControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getPlaybackControls().skipToNext();
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.skipToNext();
        }
    }

    /**
     * Same routing as onPause(). Both targets skip back.
     */
    @Override
    public void onSkipToPrevious() {
        if (BasePlayer.getInstance().getPlaybackControls() != null && !BasePlayer.getInstance().isCasting()) {
            // Unlike skipToNext, skipToPrevious takes a flag, and both targets receive true.
            BasePlayer.getInstance().getPlaybackControls().skipToPrevious(true);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.skipToPrevious(true);
        }
    }

    /**
     * Sends pos to seekTo with false as the second argument, using the same routing as onPause().
     */
    @Override
    public void onSeekTo(long pos) {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getPlaybackControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getPlaybackControls().seekTo(pos, false);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.seekTo(pos, false);
        }
    }

    /**
     * Ratings change nothing; ACTION_SET_RATING is also absent from the actions
     * MediaSessionManager offers.
     */
    @Override
    public void onSetRating(RatingCompat rating) {
        Objects.toString(rating);
    }

    /**
     * Does nothing, so controllers that prepare before playing get no early setup.
     */
    @Override
    public void onPrepare() {
    }

    /**
     * Queue item selection is ignored; here skipping works only through onSkipToNext and
     * onSkipToPrevious.
     */
    @Override
    public void onSkipToQueueItem(long pos) {
    }
}

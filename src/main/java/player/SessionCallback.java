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
 * Forwards transport commands from media controllers. Each handler tries local controls first,
 * then the cast session, and otherwise does nothing.
 */
@TargetApi(21)
public class SessionCallback extends MediaSessionCompat.Callback {

    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver resultReceiver) {
        AppUtils.bundleToMap(extras).toString();
        Objects.toString(resultReceiver);
    }

    @Override
    public void c(String command, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        AppUtils.describeIntent(mediaButtonEvent);
        return super.onMediaButtonEvent(mediaButtonEvent);
    }

    /**
     * Sends setPlaying(TRUE) to local controls when they exist and nothing is casting. Cast is
     * used only when CastManager exists, is connected and has active playback; if neither applies,
     * the command is dropped.
     */
    @Override
    public void f() {
        if (BasePlayer.getInstance().getControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getControls().setPlaying(Boolean.TRUE);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.setPlaying(Boolean.TRUE);
        }
    }

    /**
     * Same routing as f(), but with setPlaying(FALSE).
     */
    @Override
    public void g() {
        if (BasePlayer.getInstance().getControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getControls().setPlaying(Boolean.FALSE);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.setPlaying(Boolean.FALSE);
        }
    }

    @Override
    public void j(Uri uri, Bundle extras) {
        Objects.toString(uri);
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public void n(Uri uri, Bundle extras) {
        Objects.toString(uri);
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public void h(String mediaId, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public void i(String request, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public void l(String mediaId, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    @Override
    public void m(String query, Bundle extras) {
        AppUtils.bundleToMap(extras).toString();
    }

    /**
     * Same routing as f(). Both targets get fastSeek(true).
     */
    @Override
    public void d() {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getControls().fastSeek(true);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.fastSeek(true);
        }
    }

    /**
     * Same routing as f(). Both targets get fastSeek(false).
     */
    @Override
    public void o() {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getControls().fastSeek(false);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.fastSeek(false);
        }
    }

    /**
     * Same routing as f(). Both targets skip forward; either target may be used even if the
     * skip-to-next flag was not offered.
     */
    @Override
    public void u() {
        if (BasePlayer.getInstance().getControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getControls().skipToNext();
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.skipToNext();
        }
    }

    /**
     * Same routing as f(). Both targets skip back.
     */
    @Override
    public void r() {
        if (BasePlayer.getInstance().getControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getControls().skipToPrevious();
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.skipToPrevious();
        }
    }

    /**
     * Same routing as f(). Both targets get stop(true).
     */
    @Override
    public void s() {
        if (BasePlayer.getInstance().getControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getControls().stop(true);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.stop(true);
        }
    }

    /**
     * Sends pos to seekTo with false as the second argument, using the same routing as f().
     */
    @Override
    public void p(long pos) {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getControls() != null && !BasePlayer.getInstance().isCasting()) {
            BasePlayer.getInstance().getControls().seekTo(pos, false);
        } else if (CastManager.instance != null && CastManager.isConnected() && CastManager.isPlaybackActive()) {
            CastManager.instance.seekTo(pos, false);
        }
    }

    @Override
    public void onSetRating(RatingCompat rating) {
        Objects.toString(rating);
    }

    /**
     * Deliberately ignored; the command has no effect.
     */
    @Override
    public void k() {
    }

    @Override
    public void t(long pos) {
    }
}

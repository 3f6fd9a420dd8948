/*
 * Sends periodic playback position updates for a live play session tied to a fragment. The timer
 * and repeating task fields are intended to call sendUpdate, as UpdateTask does. Each call checks
 * that the session and its hosting fragment and activity are still usable, cancels everything when
 * they are not, and otherwise enqueues a PlaybackRequest Update action. Results come back to the
 * shared callback field. On a retryable error, that callback finishes the activity when the screen
 * is off or the app is not in the foreground.
 */
package app.api;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import model.PlaySession;
import reporting.ErrorReporter;

public class PlaybackSessionUpdater {
    public static final int INITIAL_VALUE = 0;
    public FragmentActivity activity;
    public Fragment fragment;
    public PlaySession playSession;
    public Timer timer;
    public long delay;
    public TimerTask repeatTask = null;
    public PlaybackSessionUpdater(final Fragment fragment, final long delay, final PlaySession playSession) {
        // Runs before the fields are set, so a new updater starts with no timer or task.
        cancelTimers();
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.delay = delay;
        this.playSession = playSession;
    }

    /**
     * Cancels the task and the timer and clears both fields, so a second call does nothing.
     */
    public final void cancelTimers() {
        if (repeatTask != null) {
            repeatTask.cancel();
            repeatTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void sendUpdate() {
        // Any dead state stops further updates: a missing, dead, stopped or stopping session, or a
        // host or fragment no longer alive. Each case is reported and the timers are cancelled.
        if (playSession == null || !playSession.isAlive() || playSession.stopped || playSession.hasStoppingFrom() || !AppUtils.isFragmentHostAlive(activity) || !AppUtils.isFragmentAlive(fragment)) {
            ErrorReporter.getInstance().report(
                    new L.UnExpectedBehavior("p",
                            "RequestPlaybackSessionUpdateRepeat.fire INVALID playSession:" + playSession + " , activitySafe?" + AppUtils.isFragmentHostAlive(activity) + " , fragmentSafe?" + AppUtils.isFragmentAlive(fragment)));
            cancelTimers();
            return;
        }
        // An update is skipped while the session has a current spot, but the timers keep running.
        if (playSession.hasCurrentSpot()) {
            Objects.toString(playSession);
            return;
        }
        long position = playSession.position;
        Objects.toString(playSession);
        final Context appContext = activity.getApplicationContext();
        ResponseListener<PlaySession> callback = this.callback;
        // An Update action for the current session; the remaining arguments are left empty or
        // default.
        PlaybackRequest.PlaybackParams op = new PlaybackRequest.PlaybackParams(playSession, null, PlaybackRequest.PlaybackAction.Update, null, false, -1, null);
        final PlaybackRequest request = new PlaybackRequest(appContext, callback, op);
        RequestManager.instance.enqueue(null, request);
    }

    /**
     * Shared by every update request. Being an inner class, it reads activity when a result
     * arrives, not when the request is made.
     */
    public ResponseListener<PlaySession> callback = new ResponseListener<PlaySession>() {

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams params) {
            int i = INITIAL_VALUE;
            Objects.toString(error);
            Objects.toString(params);
            // Errors that will not succeed on retry are ignored, as are errors arriving after the
            // activity is gone.
            if (PlaybackRequest.isNonRetryableError(error)) {
                return;
            }
            if (!AppUtils.isFragmentHostAlive(activity)) {
                return;
            }
            PlaybackRequest.PlaybackAction action = ((PlaybackRequest.PlaybackParams) params).action;
            // Close this screen when the screen is not interactive or the app is not in the foreground.
            if (!AppUtils.isScreenInteractive() || !AppUtils.isTrackerResumed()) {
                AppUtils.isScreenInteractive();
                AppUtils.isTrackerResumed();
                activity.finish();
            }
        }

        @Override
        public void onSuccess(final PlaySession result, final boolean isCache, BaseApiRequest.RequestParams params) {
            int i = INITIAL_VALUE;
            Objects.toString(result);
            Objects.toString(params);
        }

        @Override
        public void onResult(final PlaySession result, boolean isNewValue, BaseApiRequest.RequestParams params) {
            int i = INITIAL_VALUE;
            Objects.toString(result);
            Objects.toString(params);
        }


        @Override
        public boolean accept(boolean newOnly) {
            // Accepts every result, whether new or not.
            return true;
        }
    };
}

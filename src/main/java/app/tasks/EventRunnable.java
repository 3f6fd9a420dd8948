/*
 * Wraps one of six deferred calls, picked by kind, and casts its two untyped arguments per branch
 * in run; in each branch firstArg is the object acted on or through and secondArg is the value
 * passed along. The branches restart a ViewIndexer's periodic indexing timer, forward decoder
 * counters to an audio or video event dispatcher, deliver a Firebase event to the handler stored
 * as a map entry's key, and report a failed user-info load to an observer. Any other kind tells
 * download listeners that one item changed.
 */
package app.tasks;

import com.facebook.appevents.codeless.ViewIndexer;
import androidx.lifecycle.Observer;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import user.UserInfoRequest;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.account.DownloadItem;
import app.account.UserInfo;
import app.config.ContentState;
import app.config.UserCache;
import app.download.BaseDownloadManager;

public final class EventRunnable implements Runnable {
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;

    public EventRunnable(Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ViewIndexer this$0 = (ViewIndexer) firstArg;
                TimerTask indexingTask = (TimerTask) secondArg;
                // When the crash shield has flagged ViewIndexer the branch returns at once;
                // otherwise the outer catch routes any throwable to that handler.
                if (com.facebook.internal.instrument.crashshield.CrashShieldHandler.isObjectCrashing(ViewIndexer.class)) {
                    return;
                }
                try {
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$0, "this$0");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(indexingTask, "$indexingTask");
                    try {
                        // The old timer is cancelled first so that only one indexing timer runs at
                        // a time.
                        // indexingTimer and previousDigest are private.
                        java.lang.reflect.Field indexingTimer = ViewIndexer.class.getDeclaredField("indexingTimer");
                        java.lang.reflect.Field previousDigest = ViewIndexer.class.getDeclaredField("previousDigest");
                        indexingTimer.setAccessible(true);
                        previousDigest.setAccessible(true);
                        Timer oldTimer = (Timer) indexingTimer.get(this$0);
                        if (oldTimer != null) {
                            oldTimer.cancel();
                        }
                        // Clearing the stored digest means the next indexing pass sends its tree
                        // even when it matches the last one sent, because a computed hash never
                        // equals null.
                        previousDigest.set(this$0, null);
                        Timer timer = new Timer();
                        // Runs at once, then every 1000 ms. The task must be fresh, because Timer
                        // rejects a TimerTask that was already scheduled, and that exception is
                        // logged below.
                        timer.scheduleAtFixedRate(indexingTask, 0, 1000L);
                        // The new timer is stored back so the next run of this branch can cancel
                        // it.
                        indexingTimer.set(this$0, timer);
                    } catch (Exception e) {
                        Log.e("EventRunnable", "Failed to schedule view indexing", e);
                    }
                } catch (Throwable th) {
                    com.facebook.internal.instrument.crashshield.CrashShieldHandler.handleThrowable(th, ViewIndexer.class);
                }
                return;
            }
            case 1: {
                AudioRendererEventListener.EventDispatcher $receiver = (AudioRendererEventListener.EventDispatcher) firstArg;
                DecoderCounters counters = (DecoderCounters) secondArg;
                // Passes the final counters to the audio dispatcher's disabled callback; case 2 is
                // the video counterpart but calls enabled.
                $receiver.disabled(counters);
                return;
            }
            case 2: {
                VideoRendererEventListener.EventDispatcher $receiver = (VideoRendererEventListener.EventDispatcher) firstArg;
                DecoderCounters counters = (DecoderCounters) secondArg;
                $receiver.enabled(counters);
                return;
            }
            case 3: {
                Map.Entry entry = (Map.Entry) firstArg;
                com.google.firebase.events.Event event = (com.google.firebase.events.Event) secondArg;
                ((com.google.firebase.events.EventHandler) entry.getKey()).handle(event);
                return;
            }
            case 4: {
                Observer liveDataS = (Observer) firstArg;
                VolleyError volleyError = (VolleyError) secondArg;
                // Only the loader's current state object is read here; this branch starts no new
                // request.
                ContentState<UserInfo, UserInfoRequest> state = UserCache.getInstance().userInfo;
                // Reports a failed load of the user info (whose cached data stays on the loader)
                // along with the error.
                liveDataS.onChanged(new ContentState.Result(state, ContentState.STATUS_FAILED, volleyError, true));
                return;
            }
            default: {
                BaseDownloadManager downloadManager = (BaseDownloadManager) firstArg;
                DownloadItem download = (DownloadItem) secondArg;
                // The listeners lock is held for the whole loop, so code that also locks on this
                // list cannot change it mid-iteration; every callback therefore runs while the
                // lock is held.
                synchronized (downloadManager.listeners) {
                    for (BaseDownloadManager.DownloadListener l : downloadManager.listeners) {
                        // Listeners whose isSafe returns false are passed over but stay in the
                        // list.
                        if (!l.isSafe()) {
                            continue;
                        }
                        // A listener that implements both interfaces gets both calls, the state
                        // call first and the refresh call second; one that implements neither gets
                        // nothing.
                        boolean isStateListener = l instanceof BaseDownloadManager.DownloadStateListener;
                        if (isStateListener) {
                            BaseDownloadManager.DownloadStateListener stateListener = (BaseDownloadManager.DownloadStateListener) l;
                            // singletonList gives an immutable one-item list, so listeners cannot
                            // add to it.
                            stateListener.onDownloadsChanged(java.util.Collections.singletonList(download));
                        }
                        boolean isRefreshListener = l instanceof BaseDownloadManager.DownloadRefreshListener;
                        if (isRefreshListener) {
                            BaseDownloadManager.DownloadRefreshListener refreshListener = (BaseDownloadManager.DownloadRefreshListener) l;
                            refreshListener.refreshDownloads();
                        }
                    }
                }
                return;
            }
        }
    }
}

/*
 * Connects the app's playback controls to a Google Cast receiver and keeps the app's idea of the
 * current content in step with what the receiver plays. Cast session lifecycle events arrive at
 * sessionListener, which keeps a SessionCallback and a RemoteClientCallback attached to the active
 * session and its RemoteMediaClient. Receiver status and metadata updates go through
 * updateRemoteSession, which either restores resume state for the same content or starts
 * processContentChange, and then reach registered SafeListener objects and a MediaSessionManager
 * whose remote volume provider shows receiver volume on a 0–10 scale. Static helpers load new
 * content with custom metadata, choose audio and subtitle tracks, and read receiver state.
 * Listener registration and content lookup depend on the static instance field.
 */
package player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.VolumeProviderCompat;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.CredentialsData;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;

import analytics.AnalyticsTracker;

import app.account.CatalogContent;
import app.account.ContentRegistry;
import app.activity.PinProtectedActivity;
import app.api.RequestManager;
import app.callbacks.CastStateCallback;
import app.norvefen.catalog.ContentType;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.UserCache;
import app.content.ContentRequest;
import app.errors.ErrorRunnable;
import app.events.StateRunnable;
import reporting.ErrorReporter;
import app.events.TaskRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CastManager implements MediaSessionManager.PlaybackControls, MediaSessionManager.PlayerHost {
    /**
     * Static handle read by addListener, removeListener, getCurrentContent, isConnected and
     * refreshCastInfo; while it is null they return early, or return null or false.
     */
    public static CastManager instance;

    public CodecName pendingAudioLanguage;
    public CodecName pendingTextLanguage;

    /**
     * Holds listeners of every SafeListener subtype in one list; dispatch code picks the wanted
     * subtype with instanceof and skips entries whose isSafe is false. All access synchronizes on
     * the list itself.
     */
    public final List<SafeListener> listeners = new ArrayList<>();

    public final SessionCallback sessionCallback = new SessionCallback();
    public final RemoteClientCallback remoteCallback = new RemoteClientCallback();

    /**
     * This object is passed as both the PlaybackControls and the PlayerHost, so the media
     * session's transport buttons end up in the overrides at the bottom of this class.
     */
    public final MediaSessionManager mediaSession = new MediaSessionManager(this);
    /**
     * Set by updateMediaSession and cleared by cleanupMediaSession;
     * SessionCallback.onVolumeChanged pushes receiver volume into it only while it is non-null.
     */
    public VolumeProviderCompat volumeProvider = null;

    /**
     * Cast player states are UNKNOWN 0, IDLE 1, PLAYING 2, PAUSED 3, BUFFERING 4 and LOADING 5, so
     * anything above IDLE (playing, paused, buffering or loading) counts as active; no connected
     * client counts as inactive.
     */
    public static boolean isPlaybackActive() {
        RemoteMediaClient mc = getRemoteMediaClient();
        return mc != null && mc.getPlayerState() > MediaStatus.PLAYER_STATE_IDLE;
    }

    /**
     * Callers pass null to only prune. The dispatch loops and addListener call this while already
     * holding the list's lock, which works because Java monitors are reentrant.
     */
    public static void removeListener(SafeListener listener) {
        if (instance == null) {
            return;
        }
        synchronized (instance.listeners) {
            instance.listeners.remove(listener);

            // go through and clean up listeners that no longer exist
            int size = instance.listeners.size();
            // Walking from the last index down means each removal shifts only entries that were
            // already visited. For example, with three entries indices 2, 1 and 0 are checked in
            // turn.
            while (--size >= 0) {
                SafeListener l = instance.listeners.get(size);
                if ((l == null) || (!l.isSafe())) {
                    instance.listeners.remove(l);
                }
            }
        }
    }

    public CastStateCallback castStateListener = new CastStateCallback(this);

    /**
     * Obtains the shared CastContext with the application context and then registers for cast
     * state changes and for CastSession lifecycle events. A failure is reported together with Play
     * Services, TV and VR flags and then rethrown, so no manager is built without a context.
     */
    public CastManager() {
        CastContext castContext;
        try {
            castContext = CastContext.getSharedInstance(AppUtils.appContext);
        } catch (Exception e) {
            if (e instanceof RuntimeException && e.getCause() != null
                    && e.getCause().getClass().getSimpleName().toLowerCase().contains("dynamite")) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("e", "getCastContext googleAvailable?" + AppUtils.isPlayServicesAvailable() + " , isTV?" + AppUtils.isTv + " , isVR?" + AppUtils.isVr, e));
            } else {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("e", "getCastContext googleAvailable?" + AppUtils.isPlayServicesAvailable() + " , isTV?" + AppUtils.isTv + " , isVR?" + AppUtils.isVr, e));
            }
            throw e;
        }
        if (castContext != null) {
            castContext.addCastStateListener(castStateListener);

            // sessionListener is declared further down, but all field initializers run before the
            // constructor body, so it is already non-null here.
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        }
    }

    /**
     * Every listener type extends this; isSafe lets a listener say it can still take callbacks.
     * Dispatch skips listeners that return false, and the next prune removes them.
     */
    public interface SafeListener {
        boolean isSafe();
    }

    public interface SessionListener extends SafeListener {
        void onSessionStarted();

        void onSessionStopped();
    }

    public interface ExtendedSessionListener extends SessionListener {
        void onSessionEnded();
    }

    /**
     * The only listener type that the dispatch loops in this class call: onStatusUpdated on volume
     * changes and onMetadataUpdated on receiver metadata changes.
     */
    public interface PlaybackListener extends SafeListener {
        void onStatusUpdated();

        void onMetadataUpdated();
    }

    public interface VolumeListener extends SafeListener {
        void onVolumeChanged(int newVolume);
    }

    public interface CommandErrorListener extends SafeListener {
        void onCommandError(Status status, String command);
    }

    public interface ContentChangeListener extends SafeListener {
        void onContentChanged(CatalogContent newContent, int newContentId);
    }


    /**
     * Turns each session lifecycle event into some mix of attachSession, updateRemoteSession, a
     * state runnable and media session setup or teardown. The order of these calls differs from
     * event to event.
     */
    public SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {

        @Override
        public void onSessionStarting(CastSession castSession) {
            // Attaching first lets remoteCallback hold the new session's client, so
            // updateRemoteSession can pass restoreContentState's client check.
            attachSession(castSession, false, "manager.onSessionStarting");
            updateRemoteSession(castSession, false, "manager.onSessionStarting");
        }

        @Override
        public void onSessionStarted(CastSession castSession, String sessionId) {
            attachSession(castSession, false, "manager.onSessionStarted");
            updateRemoteSession(castSession, false, "manager.onSessionStarted");
            // A true trigger tells state listeners a session has begun, and the media session with
            // its remote volume provider is then built against the new session.
            createStateRunnable(true).run();
            updateMediaSession("onSessionStarted");
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int i) {
            // Detaches from the failed session and reports the Cast status code to analytics along
            // with whatever content was current.
            String msg = "manager.onSessionStartFailed " + castSession + " , " + CastStatusCodes.getStatusCodeString(i);
            attachSession(castSession, true, msg);
            AnalyticsTracker a = AnalyticsTracker.instance;
            if (a != null) {
                a.onCastError(i, currentContent, msg, null, null);
            }
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
            // Content sync runs before attachment here, so restoreContentState only applies if
            // remoteCallback already holds this session's client.
            updateRemoteSession(castSession, false, "manager.onSessionResumed");
            attachSession(castSession, false, "manager.onSessionResumed");
            updateMediaSession("onSessionResumed");
        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int i) {
            String msg = "manager.onSessionResumeFailed " + castSession + " , " + CastStatusCodes.getStatusCodeString(i);
            attachSession(castSession, true, msg);
            AnalyticsTracker a = AnalyticsTracker.instance;
            if (a != null) {
                a.onCastError(i, currentContent, msg, null, null);
            }
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int i) {
            // A suspension only re-syncs content with sessionEnding set; the listeners stay
            // attached so that a resume can continue with them.
            updateRemoteSession(castSession, true, "manager.onSessionSuspended");
        }

        @Override
        public void onSessionEnding(CastSession castSession) {
            // The receiver is still reachable while ending, so content is synced one last time
            // before the false-trigger state runnable, detachment and media session teardown.
            updateRemoteSession(castSession, true, "manager.onSessionEnding");
            createStateRunnable(false).run();
            attachSession(castSession, true, "manager.onSessionEnding");
            getRemoteVolume();
            cleanupMediaSession();
        }

        @Override
        public void onSessionEnded(CastSession castSession, int i) {
            String msg = "manager.onSessionEnded " + castSession + " , " + CastStatusCodes.getStatusCodeString(i);
            // Only the session this manager is tracking triggers the state runnable and the
            // detach, so an end event for another session leaves the tracked one attached.
            if (sessionCallback.session == castSession) {
                createStateRunnable(false).run();
                attachSession(castSession, true, msg);
            }
            // Receiver playback is stopped for the ended session in every case; stopRemotePlayback
            // swallows any exception from the client.
            stopRemotePlayback(castSession);
            getRemoteVolume();
            cleanupMediaSession();
        }

        @Override
        public void onSessionResuming(CastSession castSession, String sessionId) {
            // Attaching while the session is still resuming lets cast and media callbacks flow
            // before onSessionResumed arrives.
            attachSession(castSession, false, "manager.onSessionStarted " + castSession + " , " + sessionId);
        }
    };

    private void stopRemotePlayback(CastSession castSession) {
        if (castSession != null && castSession.getRemoteMediaClient() != null) {
            try {
                castSession.getRemoteMediaClient().stop();
            } catch (Exception ignored) {
            }
        }
    }

    // registers (or removes) the cast listener on the session and the callback on its media client
    private void attachSession(CastSession castSession, boolean detach, String reason) {
        // Keeps SessionCallback registered on at most one session when attaching. When session B
        // is attached while A is tracked, the listener is taken off A, the session becomes B, the
        // listener is added to B and the remote client is swapped. On detach the session ends as
        // null, so attachRemoteClient resolves the currently connected session's client and
        // unregisters from it.
        SessionCallback callback = sessionCallback;
        boolean attach = !detach;
        CastSession current = callback.session;
        if (current != null && castSession != null && attach) {
            // Re-attaching the same session skips addCastListener so the listener is not added
            // twice; only the remote client is checked again.
            if (castSession == current) {
                remoteCallback.attachRemoteClient(callback.session, attach);
                return;
            }
            // Errors from the old session are ignored so that the switch to the new session still
            // goes ahead.
            try {
                callback.session.removeCastListener(callback);
                callback.session = null;
            } catch (Exception ignored) {
            }
        }
        callback.session = castSession;
        if (castSession != null) {
            if (attach) {
                callback.session.addCastListener(callback);
            } else {
                callback.session.removeCastListener(callback);
                callback.session = null;
            }
        }
        remoteCallback.attachRemoteClient(callback.session, attach);
    }

    // resolves the content playing on the receiver and syncs the local content state with it
    private RemoteMediaClient updateRemoteSession(CastSession castSession, boolean sessionEnding, String reason) {
        // getRemoteMediaClientFor returns null for a session that is no longer connected, so the
        // cached client in remoteCallback is used instead, which keeps receiver metadata readable
        // during suspend and end.
        if (castSession == null) {
            castSession = getCurrentSession();
        }
        RemoteMediaClient remoteMediaClient = getRemoteMediaClientFor(castSession);
        if (remoteMediaClient == null) {
            if (remoteCallback.remoteSession == castSession) {
                remoteMediaClient = remoteCallback.remoteClient;
            }
        }
        MediaMetadata customData = getCustomData(remoteMediaClient);
        // The id comes from the starzContentId metadata field that loadCastContent writes; when
        // the registry knows the content, its cache key is used as the id instead.
        int contentId = getContentId(customData);
        CatalogContent content = ContentRegistry.getInstance().getById(contentId, CatalogContent.class);
        int newContentId;
        if (content == null) {
            newContentId = getContentId(customData);
        } else {
            newContentId = (int) content.getCacheKey(false);
        }
        // Only positive ids can match. For example, with current id 42: receiver id 42 restores
        // resume state; receiver id 57 sets the id to 57, clears the previous content's resume
        // fields and calls processContentChange; no metadata gives -1, which falls to the reset
        // path and then does nothing further.
        if (newContentId > 0 && newContentId == currentContentId) {
            restoreContentState(remoteMediaClient, reason);
        } else {
            // Setting the id before processContentChange matters, because that method acts only
            // when its contentId equals currentContentId.
            currentContentId = newContentId;
            CatalogContent previous = currentContent;
            if (previous != null) {
                previous.resumeKey = null;
                previous.resumeTime = 0L;
                previous.resumeCompleted = false;
            }
            currentContent = content;
            processContentChange(null, remoteMediaClient, sessionEnding, reason, newContentId);
        }
        return remoteMediaClient;
    }

    public static CastContext getCastContext() {
        return CastContext.getSharedInstance();
    }

    public static CastSession getCurrentSession() {
        CastContext castContext = getCastContext();
        if (castContext == null) {
            return null;
        } else {
            return castContext.getSessionManager().getCurrentCastSession();
        }
    }

    /**
     * Returns null both when there is no session and when the current one is not connected.
     */
    public static CastSession getConnectedSession() {
        CastSession castSession = getCurrentSession();
        return castSession == null || !castSession.isConnected() ? null : castSession;
    }

    public static RemoteMediaClient getRemoteMediaClient() {
        return getRemoteMediaClientFor(null);
    }

    /**
     * A null argument falls back to the connected session, and a given session must also be
     * connected, so a suspended session yields no client.
     */
    public static RemoteMediaClient getRemoteMediaClientFor(CastSession castSession) {
        if (castSession == null) {
            castSession = getConnectedSession();
        }
        if (castSession != null && castSession.isConnected()) {
            return castSession.getRemoteMediaClient();
        }
        return null;
    }

    /**
     * Returns the receiver volume on the Cast 0.0–1.0 scale, or 0.0 when there is no connected
     * session, when the receiver is muted, or when the session throws IllegalStateException.
     */
    public static double getRemoteVolume() {
        CastSession castSession = getConnectedSession();
        double volume = 0.0;
        if (castSession != null) {
            try {
                if (castSession.isMute()) {
                    return 0.0;
                }
                volume = castSession.getVolume();
            } catch (IllegalStateException ignored) {
            }
        }
        return volume;
    }

    // currently open/playing/active ContentItem
    public CatalogContent currentContent = null;
    /**
     * -1 means no content; code that compares content ids treats only positive values as real
     * content.
     */
    public int currentContentId = -1;

    /**
     * Fills currentContent from the registry when only the id is known and keeps the result. If
     * nothing is found, it reads the id from the receiver's metadata and looks that up without
     * storing it, so that lookup repeats on each call.
     */
    public static CatalogContent getCurrentContent() {
        if (instance == null) {
            return null;
        }
        if ((instance.currentContentId > 0) && (instance.currentContent == null)) {
            instance.currentContent = ContentRegistry.getInstance().getById(instance.currentContentId, CatalogContent.class);
        }
        CatalogContent content = instance.currentContent;
        if (content == null) {
            CastSession castSession = getCurrentSession();
            RemoteMediaClient remoteClient = getRemoteMediaClientFor(castSession);
            MediaMetadata castMetadata = getCustomData(remoteClient);
            int c = getContentId(castMetadata);
            content = ContentRegistry.getInstance().getById(c, CatalogContent.class);
        }

        return content;
    }

    /**
     * Gives -1 when there is no metadata, which the positive-id checks elsewhere treat as no
     * content.
     */
    public static int getContentId(MediaMetadata castMetadata) {
        return (castMetadata == null) ? -1 : castMetadata.getInt("starzContentId");
    }

    /**
     * Sets launch credentials to the account name, typed "android", on the shared context;
     * receiver apps launched afterwards get these credentials.
     */
    public static void refreshCastInfo() {
        if (instance == null) {
            return;
        }
        String name = UserCache.getInstance().getAccountName();
        CastContext castContext = CastManager.getCastContext();
        CredentialsData credentialsData = new CredentialsData.Builder()
                .setCredentials(name)
                .setCredentialsType("android")
                .build();
        castContext.setLaunchCredentialsData(credentialsData);
    }

    /**
     * Builds receiver metadata and media info for cast_content and sends an autoplay load. It
     * returns true once a load is sent. It returns false after running an error runnable:
     * RESULT_INTERNAL_ERROR when there is no connected client, RESULT_CANCELED when the content is
     * already the current one.
     */
    public static boolean loadCastContent(Resources res, CatalogContent cast_content, String resume_key, boolean alert_confirmed) {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null) {
            instance.createErrorRunnable(Status.RESULT_INTERNAL_ERROR, "StartCastVideo").run();
            return false;
        }
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // Written as the same int cache key that getContentId and updateRemoteSession read back,
        // so the sender can map receiver status back to registry content.
        movieMetadata.putInt("starzContentId", (int) cast_content.getCacheKey(false));
        movieMetadata.putString("senderId", "android");
        // For episodes the title is the parent's title (or seriesName when no parent is loaded)
        // and the subtitle is the episode name; other content uses title, or titleProper when
        // title is empty, with an empty subtitle.
        if (cast_content.contentType == ContentType.Episode) {
            String title = cast_content.getTopContent() != null ? cast_content.getTopContent().title : cast_content.seriesName;
            movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, cast_content.getName());
        } else {
            movieMetadata.putString(MediaMetadata.KEY_TITLE, !TextUtils.isEmpty(cast_content.title) ? cast_content.title : cast_content.titleProper);
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "");
        }
        String authToken = AuthManager.getInstance().getSessionToken();
        String deviceToken = AppConfig.getInstance().deviceId.getData().getDeviceId(AppUtils.appContext);
        // The token is added only when non-empty; the device id is always added. A null resume_key
        // is sent as an empty pin, and the age flag as "true" or "false", which
        // restoreContentState parses back.
        if (!TextUtils.isEmpty(authToken)) {
            movieMetadata.putString("token", authToken);
        }
        movieMetadata.putString("deviceId", deviceToken);
        movieMetadata.putString("parentalControlPin", resume_key == null ? "" : resume_key);
        movieMetadata.putString("ageConfirmed", String.valueOf(alert_confirmed));

        // Two images go into the metadata, in order: a landscape one requested at size 504, then a
        // portrait one at 1080.
        Uri imageUrlLow = Uri.parse(ImageHelper.getImageUrl(cast_content, 504, ImageHelper.ImageType.INTEGRATION_LANDSCAPE, res));
        WebImage image = new WebImage(imageUrlLow, 0, 0);
        movieMetadata.addImage(image);

        Uri imageUrl = Uri.parse(ImageHelper.getImageUrl(cast_content, 1080, ImageHelper.ImageType.INTEGRATION_PORTRAIT, res));
        image = new WebImage(imageUrl, 0, 0);
        movieMetadata.addImage(image);

        String dummyCountry = res.getString(R.string.app_dummy_country);
        String appName = res.getString(R.string.app_name_com);

        String contentId = cast_content.id;
        long l = cast_content.duration;
        // setStreamDuration takes milliseconds, so duration is scaled by 1000; for example 5400
        // becomes 5400000.
        l *= 1000L;

        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(appName);

        if (!TextUtils.isEmpty(dummyCountry)) {
            String d = "/" + dummyCountry;
            sb.append(d);
        }
        sb.append("/en/play/").append(cast_content.id);

        MediaInfo mediaInfo = new MediaInfo.Builder(contentId)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(movieMetadata)
                .setContentType("video/mp4")
                .setStreamDuration(l)
                .setEntity(sb.toString())
                .build();

        String name = UserCache.getInstance().getAccountName();
        CatalogContent currentPlayedContent = getCurrentContent();

        // Compared by reference, so a distinct object with the same id still triggers a new load.
        if (currentPlayedContent != cast_content) {
            MediaLoadRequestData loadRequest = new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setAutoplay(Boolean.TRUE)
                    .setAtvCredentials(name)
                    .build();
            PendingResult<RemoteMediaClient.MediaChannelResult> remoteLoad = remoteMediaClient.load(loadRequest);
            remoteLoad.setResultCallback(CastVideoStarter.INSTANCE);
            return true;
        }
        instance.createErrorRunnable(Status.RESULT_CANCELED, "StartCastVideo").run();
        return false;
    }

    /**
     * Returns an empty list when there is no client or media info. With audio_simple, audio tracks
     * whose lowercased name contains surround, dolby or dts are dropped; with forced, text tracks
     * whose content id Caption.isForcedLabel accepts are dropped. Tracks of all other types are
     * always kept.
     */
    public static List<MediaTrack> getMediaTracks(RemoteMediaClient remoteMediaClient, boolean forced, boolean audio_simple) {
        List<MediaTrack> list = new ArrayList<>();
        if (remoteMediaClient == null) {
            remoteMediaClient = getRemoteMediaClient();
        }
        MediaInfo mediaInfo = (remoteMediaClient == null) ? null : remoteMediaClient.getMediaInfo();
        if (mediaInfo != null) {
            List<MediaTrack> mediaTracks = mediaInfo.getMediaTracks();
            if (mediaTracks != null) {
                for (MediaTrack mediaTrack : mediaTracks) {
                    if (mediaTrack.getType() == MediaTrack.TYPE_AUDIO) {
                        String name = TextUtils.isEmpty(mediaTrack.getName()) ? "" : mediaTrack.getName().toLowerCase();
                        // ignore compound audio
                        if (audio_simple && (name.contains("surround") || name.contains("dolby") || name.contains("dts"))) {
                            continue;
                        }
                    } else if ((mediaTrack.getType() == MediaTrack.TYPE_TEXT) && (forced)) {
                        boolean ignore_caption = (mediaTrack.getType() == MediaTrack.TYPE_TEXT) && Caption.isForcedLabel(mediaTrack.getContentId());
                        if (ignore_caption) {
                            continue;
                        }
                    }
                    list.add(mediaTrack);
                }
            }
        }
        return list;
    }

    /**
     * Reads the current media item's metadata, falling back to the connected client when none is
     * given; null when there is no client or media info.
     */
    public static MediaMetadata getCustomData(RemoteMediaClient remoteMediaClient) {
        if (remoteMediaClient == null) {
            remoteMediaClient = getRemoteMediaClient();
        }
        MediaInfo mediaInfo = (remoteMediaClient == null) ? null : remoteMediaClient.getMediaInfo();
        return (mediaInfo != null) ? mediaInfo.getMetadata() : null;
    }

    /**
     * Finds the first track of the given type whose id is active, searching tracks from the
     * connected client with forced text tracks left out. It returns that track's language as a
     * CodecName, or UNKNOWN when no active track matches.
     */
    public static CodecName findTrackByType(int track_type, List<MediaTrack> tracks) {
        MediaTrack activeTrack = null;
        List<Long> ids = getActiveTrackIds(null);
        List<MediaTrack> tracks1 = getMediaTracks(null, true, false);
        for (MediaTrack t : tracks1) {
            if (t.getType() == track_type) {
                if (ids.contains(t.getId())) {
                    activeTrack = t;
                    break;
                }
            }
        }
        CodecName name = (activeTrack == null) ? CodecName.UNKNOWN : CodecName.fromName(activeTrack.getLanguage());
        return name;
    }

    /**
     * The argument is replaced by the connected session's client, so the ids always come from that
     * client's media status; the list is empty when there is no status or no active tracks.
     */
    public static List<Long> getActiveTrackIds(RemoteMediaClient remoteMediaClient) {
        remoteMediaClient = getRemoteMediaClient();
        MediaStatus mediaStatus = remoteMediaClient == null ? null : remoteMediaClient.getMediaStatus();
        long[] activeTrackIds = mediaStatus == null ? null : mediaStatus.getActiveTrackIds();
        List<Long> ids = new ArrayList<>();
        if ((activeTrackIds != null) && (activeTrackIds.length > 0)) {
            for (long id : activeTrackIds) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Keeps only tracks of the given type that are currently active, so selectTracks' audio, text
     * and video lists hold active tracks only.
     */
    public static List<MediaTrack> filterTracksByType(int track_type, List<MediaTrack> tracks) {
        List<Long> ids = getActiveTrackIds(null);
        List<MediaTrack> results = new ArrayList<>();
        for (MediaTrack t : tracks) {
            if (t.getType() == track_type) {
                if (ids.contains(t.getId())) {
                    results.add(t);
                }
            }
        }
        return results;
    }

    public static String trackToJson(MediaTrack t) {
        return (t == null) ? null : t.zza().toString();
    }

    public static JSONObject customDataToJson(MediaMetadata customData) {
        return (customData == null) ? null : customData.zza();
    }

    public static String tracksToJson(List<MediaTrack> tracks) {
        JSONArray jsonArray = new JSONArray();
        for (MediaTrack t : tracks) {
            jsonArray.put(trackToJson(t));
        }
        return "" + jsonArray;
    }

    /**
     * Takes non-forced tracks, with compound audio removed, of the given type whose language is in
     * the configured video languages or is UNKNOWN; an empty configuration allows every language.
     * Keys are CodecName, so when two English audio tracks exist the later one replaces the
     * earlier.
     */
    public static Map<CodecName, MediaTrack> buildTrackMap(int track_type) {
        Map<CodecName, MediaTrack> map = new HashMap<>();
        List<MediaTrack> mediaTracks = getMediaTracks(null, true, true);
        List<CodecName> allowed = AppConfig.getInstance().configuration.getData().getVideoLanguages();
        for (MediaTrack track : mediaTracks) {
            CodecName n = CodecName.fromName(track.getLanguage());
            boolean include = track.getType() == track_type
                    && (allowed.isEmpty() || allowed.contains(n)
                    || n == CodecName.UNKNOWN);
            if (include) {
                map.put(n, track);
            }
        }
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<CodecName, MediaTrack> m : map.entrySet()) {
            try {
                JSONObject o = new JSONObject();
                o.put(m.getKey().getBaseName(), trackToJson(m.getValue()));
                jsonArray.put(o);
            } catch (JSONException ignored) {
            }
        }
        return map;
    }

    /**
     * Picks one audio track and at most one subtitle track, keeps active video tracks, and sends
     * the set to the receiver. Audio comes from the language map for a, else from the single
     * active audio track; with no match and not exactly one active audio track, nothing is sent.
     * Example: a is English and found, s is null, and the single active text track is forced, so
     * it is cleared; among forced tracks, English and Spanish, English matches the audio.
     */
    public static void selectTracks(CodecName a, CodecName s) {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

        List<MediaTrack> all = getMediaTracks(remoteMediaClient, false, false);
        List<MediaTrack> audio = filterTracksByType(MediaTrack.TYPE_AUDIO, all);
        List<MediaTrack> text = filterTracksByType(MediaTrack.TYPE_TEXT, all);
        List<MediaTrack> video = filterTracksByType(MediaTrack.TYPE_VIDEO, all);
        Map<CodecName, MediaTrack> amap = buildTrackMap(MediaTrack.TYPE_AUDIO);
        Map<CodecName, MediaTrack> smap = buildTrackMap(MediaTrack.TYPE_TEXT);

        MediaTrack audioTrack = null;
        MediaTrack subtitlesTrack = null;

        // The lists above are built before this check, but nothing is sent without a client or
        // with no tracks at all.
        if ((remoteMediaClient == null) || (all.isEmpty())) {
            return;
        }

        // Ids are added in order: active video tracks, then the audio track, then the subtitle
        // track if there is one.
        List<Long> tracks = new ArrayList<>();

        // active video tracks stay selected
        for (MediaTrack m : video) {
            tracks.add(m.getId());
        }

        if (a == null) {
            if (audio.size() == 1) {
                audioTrack = audio.get(0);
            } else {
                return;
            }
        } else {
            audioTrack = amap.get(a);
            if (audioTrack == null) {
                if ((audio.size() == 1)) {
                    audioTrack = audio.get(0);
                } else {
                    return;
                }
            }
        }

        if (audioTrack == null) {
            return;
        }

        // built-in (forced) subtitles played automatically
        // use (forced) subtitles for selected audio
        // otherwise selected subtitle track
        // no subtitles

        // check for automatic subtitles first
        if ((s == null) && (text.size() == 1)) {
            subtitlesTrack = text.get(0);
        }

        // A forced track picked automatically is dropped here, so the forced-track search below
        // decides which forced track to use.
        if (subtitlesTrack == null || Caption.isForcedLabel(subtitlesTrack.getContentId())) {
            subtitlesTrack = null;
        }

        if (subtitlesTrack == null) {
            if ((s == CodecName.UNKNOWN) || (s == null)) {
                subtitlesTrack = null;
            } else {
                subtitlesTrack = smap.get(s);
            }
            // With s null or UNKNOWN, forced text tracks are searched, preferring one in the audio
            // track's language and otherwise taking the first one found; with any other s that the
            // map lacks, the single active text track is used if there is exactly one.
            if (subtitlesTrack == null) {
                if ((s == CodecName.UNKNOWN) || (s == null)) {
                    // content likely contains built-in subtitles
                    List<MediaTrack> builtins = new ArrayList<>();
                    for (MediaTrack track : all) {
                        boolean is_builtin = track.getType() == MediaTrack.TYPE_TEXT && Caption.isForcedLabel(track.getContentId());
                        if (is_builtin) {
                            builtins.add(track);
                        }
                    }
                    if (builtins.isEmpty()) {
                        // no builtins
                    } else {
                        subtitlesTrack = null;
                        // default builtin
                        for (MediaTrack track : builtins) {
                            CodecName aCodec = CodecName.fromName(audioTrack.getLanguage());
                            CodecName iCodec = CodecName.fromName(track.getLanguage());
                            if (iCodec == aCodec) {
                                subtitlesTrack = track;
                                break;
                            }
                        }
                        if (subtitlesTrack == null) {
                            // fallback builtin
                            subtitlesTrack = builtins.get(0);
                        }
                    }
                } else if (text.size() == 1) {
                    subtitlesTrack = text.get(0);
                }
            }
        }

        tracks.add(audioTrack.getId());

        if (subtitlesTrack != null) {
            tracks.add(subtitlesTrack.getId());
        }

        long[] activeTracks = new long[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            activeTracks[i] = tracks.get(i);
        }

        // TrackSelection receives both the requested codecs and the chosen tracks, so the result
        // handler can compare them.
        ResultCallback<RemoteMediaClient.MediaChannelResult> callback = new TrackSelection(a, s, audioTrack, subtitlesTrack);
        remoteMediaClient.setActiveMediaTracks(activeTracks).setResultCallback(callback);
    }

    /**
     * Holds the client and session it is registered on; these two fields are what
     * restoreContentState and processContentChange compare against to ignore updates from other
     * clients.
     */
    public class RemoteClientCallback extends RemoteMediaClient.Callback {

        public RemoteMediaClient remoteClient;
        public CastSession remoteSession;

        @Override
        public void onStatusUpdated() {
            // Each receiver status update re-syncs content, runs the state runnable with a null
            // trigger and refreshes the media session's playback state, passing -1 for both
            // arguments.
            updateRemoteSession(remoteSession, false, "remote.onStatusUpdated ");
            createStateRunnable(null).run();
            mediaSession.updatePlaybackState(-1, -1L);
        }

        /**
         * This method runs on remoteCallback itself, so remoteClient and
         * remoteCallback.remoteClient are the same field. Re-attaching the same client does
         * nothing. A different client first unregisters the old one. When the session has no
         * client, the old one is unregistered and the fields end up as a null client with the
         * given session. On detach the new client is unregistered and both fields are cleared.
         */
        private void attachRemoteClient(CastSession session, boolean attach_state) {
            RemoteMediaClient newClient = getRemoteMediaClientFor(session);
            if ((remoteClient != null) && (newClient != null) && attach_state) {
                if (remoteClient == newClient) {
                    return;
                }
                try {
                    remoteClient.unregisterCallback(CastManager.this.remoteCallback);
                    remoteCallback.remoteSession = null;
                    remoteCallback.remoteClient = null;
                } catch (Exception ignored) {
                }
            }
            if ((remoteClient != null) && (newClient == null)) {
                try {
                    remoteClient.unregisterCallback(remoteCallback);
                } catch (Exception ignored) {
                }
            }
            remoteCallback.remoteClient = newClient;
            remoteCallback.remoteSession = session;
            if (newClient != null) {
                if (attach_state) {
                    newClient.registerCallback(remoteCallback);
                } else {
                    newClient.unregisterCallback(remoteCallback);
                    remoteCallback.remoteSession = null;
                    remoteCallback.remoteClient = null;
                }
            }
        }

        @Override
        public void onMetadataUpdated() {
            updateRemoteSession(remoteSession, false, "remote.onMetadataUpdated ");
            // Listeners are pruned and called with the list lock held, so a callback should not
            // register or unregister listeners, since that would change the list during this loop.
            synchronized (listeners) {
                removeListener(null);
                AppUtils.isMainThread();
                for (SafeListener l : listeners) {
                    if (l instanceof PlaybackListener && l.isSafe()) {
                        ((PlaybackListener) l).onMetadataUpdated();
                    }
                }
            }
            mediaSession.updatePlaybackState(-1, -1L);
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }
    }

    /**
     * Requires both a connected current session and a non-null instance.
     */
    public static boolean isConnected() {
        CastSession cs = CastManager.getCurrentSession();
        return (cs != null && cs.isConnected() && instance != null);
    }

    /**
     * Of the Cast.Listener events, only volume changes are handled; session holds the session this
     * listener is added to, as managed by attachSession.
     */
    public class SessionCallback extends Cast.Listener {

        public CastSession session;

        @Override
        public void onActiveInputStateChanged(int activeInputState) {
        }

        @Override
        public void onApplicationDisconnected(int statusCode) {
        }

        @Override
        public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
        }

        @Override
        public void onApplicationStatusChanged() {
        }

        @Override
        public void onStandbyStateChanged(int standbyState) {
        }

        /**
         * Volume changes go out to PlaybackListeners as onStatusUpdated, then to the volume
         * provider as receiver volume times ten, cut to an int; for example 0.55 becomes 5.
         */
        @Override
        public void onVolumeChanged() {
            getRemoteVolume();
            synchronized (listeners) {
                removeListener(null);
                AppUtils.isMainThread();
                for (SafeListener l : listeners) {
                    if (l instanceof PlaybackListener && l.isSafe()) {
                        ((PlaybackListener) l).onStatusUpdated();
                    }
                }
            }
            VolumeProviderCompat provider = volumeProvider;
            if (provider != null) {
                provider.setCurrentVolume((int) (getRemoteVolume() * 10.0));
            }
        }
    }

    /**
     * List.contains blocks duplicates. The prune that follows at once drops any listener whose
     * isSafe is already false, including the one just added.
     */
    public static void addListener(SafeListener listener) {
        if (instance == null) {
            return;
        }
        synchronized (instance.listeners) {
            if (!instance.listeners.contains(listener)) {
                instance.listeners.add(listener);
            }
            removeListener(null);
        }
    }

    /**
     * Uses the current session even when it is not connected; any Throwable from the session is
     * swallowed.
     */
    public static void setVolume(double newVolume) {
        CastSession castSession = getCurrentSession();
        if (castSession == null) {
            return;
        }
        try {
            castSession.setVolume(newVolume);
        } catch (Throwable ignored) {
        }
    }

    public VolumeProviderCompat.Callback volumeCallback = new VolumeProviderCompat.Callback() {
        @Override
        public void onVolumeChanged(VolumeProviderCompat volumeProvider) {
        }
    };

    /**
     * The trigger is true when a session starts, false when it ends, and null on receiver status
     * updates.
     */
    private Runnable createStateRunnable(Boolean trigger) {
        return new StateRunnable(this, trigger, 6);
    }

    private void cleanupMediaSession() {
        volumeProvider = null;
        mediaSession.releaseSession(this);
    }

    /**
     * Builds the media session and a relative volume provider with maximum 10 and a current level
     * of receiver volume times ten, for example 0.35 giving 3. Non-zero adjustments are posted to
     * the main thread as a VolumeStepRunnable, and playback is routed to the remote provider only
     * when the session exists.
     */
    public final void updateMediaSession(String tag) {
        mediaSession.createSession(this, tag);
        getRemoteVolume();
        VolumeProviderCompat v = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 10, (int) (10 * getRemoteVolume())) {
            @Override
            public void onAdjustVolume(int delta) {
                if (delta != 0) {
                    AppUtils.runOnMainThread(new VolumeStepRunnable(delta));
                }
            }
        };
        volumeProvider = v;
        v.setCallback(volumeCallback);
        MediaSessionCompat s = mediaSession.session;
        if (s != null) {
            s.setPlaybackToRemote(v);
        }
    }

    public final Runnable createErrorRunnable(Status status, String command) {
        return new ErrorRunnable(this, status, command, 2);
    }

    // copies parental pin, position and age confirmation from the receiver onto the current content
    public final void restoreContentState(RemoteMediaClient remoteMediaClient, String reason) {
        // Does nothing unless the client is the one remoteCallback holds and currentContent is
        // set. The pin is read only while the tracked activity is a PinProtectedActivity. Age
        // confirmation is false outside such an activity; inside one it is parsed from metadata,
        // with no metadata also giving false.
        MediaMetadata customData = getCustomData(remoteMediaClient);
        if (remoteMediaClient != remoteCallback.remoteClient) {
            return;
        }
        CatalogContent content = currentContent;
        if (content == null) {
            return;
        }
        if (!content.isExpired() && content.topId != null) {
            content.getTopContent();
        }
        Context context = AppUtils.appContext;
        Activity activity;
        if (context instanceof AppUtils.TrackerHost) {
            activity = ((AppUtils.TrackerHost) context).getTracker().getTrackedActivity();
        } else {
            activity = null;
        }
        boolean pinActivity = activity instanceof PinProtectedActivity;
        // The stream position is in milliseconds and is stored as whole seconds, so 125400 becomes
        // 125.
        int position = (int) (remoteMediaClient.getApproximateStreamPosition() / 1000L);
        String pin = pinActivity && customData != null ? customData.getString("parentalControlPin") : null;
        boolean ageConfirmed = false;
        Boolean confirmed = pinActivity
                ? (customData != null ? Boolean.valueOf(Boolean.parseBoolean(customData.getString("ageConfirmed"))) : null)
                : Boolean.FALSE;
        CatalogContent item = currentContent;
        long resumePosition = position;
        if (confirmed != null && confirmed) {
            ageConfirmed = true;
        }
        if (item != null) {
            item.resumeKey = pin;
            item.resumeTime = resumePosition;
            item.resumeCompleted = ageConfirmed;
        }
    }

    /**
     * Acts only when contentId equals a positive currentContentId, the client matches
     * remoteCallback's, and the tracker is resumed. requestDone is null on calls from
     * updateRemoteSession. Loaded content whose parent is also loaded needs no request: state,
     * resume data and media session are refreshed directly. Otherwise a ContentRequest is queued
     * with a ContentLoadCallback carrying the same arguments.
     */
    public final void processContentChange(Boolean requestDone, RemoteMediaClient remoteMediaClient, boolean sessionEnding, String reason, int contentId) {
        int current = currentContentId;
        if (current > 0 && current == contentId) {
            if (remoteMediaClient != remoteCallback.remoteClient) {
                return;
            }
            if (!AppUtils.isTrackerResumed()) {
                return;
            }
            ContentRequest.QueryParams query;
            CatalogContent content = currentContent;
            if (content != null && !content.isExpired()
                    && (content.topId == null || content.getTopContent() != null)) {
                // content and its parent are already loaded
                query = null;
            } else if (content != null && content.topId != null && (requestDone == null || !requestDone)) {
                query = new ContentRequest.QueryParams();
                query.addParam(ContentRequest.QueryKey.idKey, Long.parseLong(currentContent.topId), false);
            } else if (requestDone != null) {
                query = null;
            } else {
                query = new ContentRequest.QueryParams();
                query.addParam(ContentRequest.QueryKey.idKey, (long) currentContentId, false);
            }
            if (query != null) {
                RequestManager.instance.enqueue(null,
                        new ContentRequest(AppUtils.appContext, new ContentLoadCallback(this, remoteMediaClient, sessionEnding, reason, contentId), query));
            } else {
                new StateRunnable(this, null, 3).run();
                restoreContentState(remoteMediaClient, reason);
                updateMediaSession("processContentChange");
            }
        }
    }

    @Override
    public int getState() {
        // Not connected or no client gives STATE_NONE; idle, unknown and unrecognized player
        // states also map to STATE_NONE, and LOADING maps to STATE_CONNECTING.
        RemoteMediaClient mediaClient = getRemoteMediaClient();
        if ((!CastManager.isConnected()) || (mediaClient == null)) {
            return PlaybackStateCompat.STATE_NONE;
        }
        int playerState = mediaClient.getPlayerState();

        switch (playerState) {
            default:
            case MediaStatus.PLAYER_STATE_IDLE:
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                return PlaybackStateCompat.STATE_NONE;
            case MediaStatus.PLAYER_STATE_PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return PlaybackStateCompat.STATE_BUFFERING;
            case MediaStatus.PLAYER_STATE_PLAYING:
                return PlaybackStateCompat.STATE_PLAYING;
            case MediaStatus.PLAYER_STATE_LOADING:
                return PlaybackStateCompat.STATE_CONNECTING;
        }
    }

    @Override
    public boolean isCasting() {
        return true;
    }

    @Override
    public String getTag() {
        return "Cast";
    }

    @Override
    public CatalogContent getCurrentPlayContent() {
        // Requests the parent content for non-expired content that has a topId, so it is loaded
        // before callers need it.
        CatalogContent content = getCurrentContent();
        if (content != null) {
            if (!content.isExpired() && content.topId != null) {
                content.getTopContent();
            }
        }
        return content;
    }

    @Override
    public long getCurrentPosition() {
        // Position in milliseconds; 0 when there is no client or the client throws.
        RemoteMediaClient mediaClient = getRemoteMediaClient();
        if (mediaClient != null) {
            try {
                return mediaClient.getApproximateStreamPosition();
            } catch (Throwable ignored) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public void stop() {
        RemoteMediaClient mediaClient = getRemoteMediaClient();
        if (mediaClient != null) {
            try {
                mediaClient.stop();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public boolean skipToPrevious(boolean userAction) {
        // Needs a previous item and an authenticated user. The current resumeKey is passed on as
        // the pin and age is sent as confirmed. It returns true once the load is attempted,
        // whatever loadCastContent returned.
        CatalogContent currentPlayerContent = getCurrentContent();
        if (currentPlayerContent != null) {
            if (currentPlayerContent.getPreviousContent() != null && AuthManager.getInstance().isAuthenticated()) {
                loadCastContent(AppUtils.appContext.getResources(), currentPlayerContent.getPreviousContent(), currentPlayerContent.resumeKey, true);
                mediaSession.updatePlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, -1L);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean skipToNext() {
        // Same rules as skipToPrevious, using the next item.
        CatalogContent currentPlayerContent = getCurrentContent();
        if (currentPlayerContent != null) {
            if (currentPlayerContent.getNextContent() != null && AuthManager.getInstance().isAuthenticated()) {
                loadCastContent(AppUtils.appContext.getResources(), currentPlayerContent.getNextContent(), currentPlayerContent.resumeKey, true);
                mediaSession.updatePlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, -1L);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean seekTo(long delta, boolean add) {
        // With add set, delta is added to the current position; the target is then clamped to the
        // range 0 to duration. For example, position 30000 with delta -45000 gives -15000, which
        // is clamped to 0. It returns false only if a client call throws, and true even without a
        // client.
        RemoteMediaClient mediaClient = getRemoteMediaClient();
        if (mediaClient != null) {
            try {
                long duration = mediaClient.getStreamDuration();
                long position = mediaClient.getApproximateStreamPosition();
                if (add) {
                    delta = position + delta;
                }
                if (delta > duration) {
                    delta = duration;
                } else if (delta < 0) {
                    delta = 0;
                }
                mediaClient.seek(new MediaSeekOptions.Builder()
                        .setPosition(delta)
                        .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                        .build());
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setPaused(Boolean pause) {
        // A null pause toggles: a paused receiver plays and a playing one pauses; errors are
        // swallowed.
        RemoteMediaClient mediaClient = getRemoteMediaClient();
        if (mediaClient != null) {
            try {
                boolean shouldPause;
                if (pause == null) {
                    shouldPause = !mediaClient.isPaused();
                } else {
                    shouldPause = pause;
                }
                if (shouldPause) {
                    mediaClient.pause();
                } else {
                    mediaClient.play();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public boolean seek(boolean ff) {
        // Steps 10 seconds forward or back and clamps to the range 0 to duration; for example,
        // going back from 5000 gives -5000, which is clamped to 0. The paused or playing state is
        // kept.
        RemoteMediaClient mediaClient = getRemoteMediaClient();
        if (mediaClient != null) {
            try {
                long duration = mediaClient.getStreamDuration();
                long position = mediaClient.getApproximateStreamPosition();
                position += ((ff) ? 10000L : -10000L);
                if (position > duration) {
                    position = duration;
                } else if (position < 0) {
                    position = 0;
                }
                mediaClient.seek(new MediaSeekOptions.Builder()
                        .setPosition(position)
                        .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                        .build());
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Builds analytics events as JSON and queues them on the shared AnalyticsClient, then passes each
 * event to every registered listener. trackEvent is the single exit point: it sets fixed device
 * and account fields, then copies the caller's alternating key/value arguments into a nested
 * properties object. The error entry points onPlayError, onRequestError and onCastError all go
 * through trackError, which builds an error_details object from the player's current session and
 * the device state before calling trackEvent. playbackUpdateTask and schedulePlaybackUpdate form a
 * loop on the main handler that reschedules itself and reports the playback position while the
 * player is not released.
 */
package analytics;

import android.os.Build;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import app.api.AnalyticsClient;

import app.config.AppConfig;
import app.config.AuthManager;
import app.config.UserCache;

import app.account.CatalogContent;
import app.account.DeviceId;
import app.account.DownloadItem;
import model.PlaySession;
import app.account.UserInfo;

import com.alroto.android.starzcommon.CommonApp;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ConfigFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import errors.ErrorDescriber;

import player.BasePlayer;
import player.CodecName;
import player.PrerollParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {

    public static AnalyticsTracker instance;

    /**
     * trackEvent iterates this list while holding its monitor, so code that adds or removes
     * listeners should synchronize on the same list to avoid a ConcurrentModificationException
     * during delivery.
     */
    public final List<AnalyticsEventListener> listeners = new ArrayList<>();

    /**
     * -1 means unset; setContentId stamps this with the current time when it clears the content
     * id.
     */
    public long sessionStartMillis = -1L;

    /**
     * -1 means unset; setContentId resets it to -1 when the content id is cleared.
     */
    public long playbackStartMillis = -1L;

    public int retryCount = 0;

    public String contentId = null;

    public String viewId = null;

    public String playerDialog = null;

    public String playbackType = null;

    /**
     * A non-empty id is stored and the timers and retry counter are left untouched. A null or
     * empty id clears the id and starts a fresh session: playback start becomes unset, the session
     * start is stamped now and retries go back to 0.
     */
    public void setContentId(String contentId) {

        if (!TextUtils.isEmpty(contentId)) {

            this.contentId = contentId;
            return;
        }
        this.contentId = null;
        playbackStartMillis = -1L;
        sessionStartMillis = System.currentTimeMillis();
        retryCount = 0;
    }

    /**
     * Runs on the main handler. The affiliate name stays null when user info or its metrics config
     * is absent, and trackEvent then leaves that property out. The task reschedules itself only
     * after it sends an update, so the loop stops once the player is released or the session has
     * no content, and only another schedulePlaybackUpdate call restarts it.
     */
    public Runnable playbackUpdateTask = new Runnable() {
        @Override
        public void run() {

            UserInfo userInfo = UserCache.getInstance().userInfo.getData();
            String affiliateName = null;
            if (userInfo != null && userInfo.metricsConfig != null) {

                affiliateName = userInfo.metricsConfig.name;
            }
            if (!BasePlayer.getInstance().isReleased()) {

                BasePlayer.PlaySession playSession = BasePlayer.getInstance().getCurrentSession();
                if (playSession != null && playSession.getContent() != null) {

                    trackEvent("PLAYBACK_UPDATE", null,
                            "position_milliseconds", BasePlayer.getInstance().getCurrentPosition(),
                            "content_id", getContentId(),
                            "view_id", getViewId(),
                            "affiliate_name", affiliateName
                    );
                    schedulePlaybackUpdate();
                }
            }
        }
    };

    /**
     * Returns false if building the JSON fails, and also when no client could be obtained.
     * Otherwise it returns true, which means the request was queued, not delivered. Listeners see
     * the event whenever the JSON was built, even when there is no client.
     */
    public boolean trackEvent(String type, String eventSubtype,
                              Object ... properties) {

        // The low bit detects an odd count: three varargs give 3 & 1 = 1 and throw before any JSON
        // is built, because a key would have no value.
        if ((properties.length & 1) == 1) {

            throw new IllegalArgumentException("Properties need to be an key/value pair " + Arrays.asList(properties));
        }

        Map<String, Object> eventFields = new HashMap<>();
        // The application context must be a CommonApp; any other type throws ClassCastException
        // here.
        CommonApp app = (CommonApp) AppUtils.appContext;
        eventFields.put("apiKey", app.getApiKey());
        // The device id and configuration data must already be loaded, since both are dereferenced
        // directly; deviceId and auth_device_id receive the same value.
        DeviceId deviceId = AppConfig.getInstance().deviceId.getData();
        eventFields.put("deviceId", deviceId.getDeviceId(AppUtils.appContext));
        eventFields.put("auth_device_id", deviceId.getDeviceId(AppUtils.appContext));
        eventFields.put("eventType", type);

        // The properties object is attached before it is filled; org.json keeps the reference, so
        // the later puts still appear inside eventObject.
        JSONObject eventObject = new JSONObject(eventFields);
        JSONObject propertiesObject = new JSONObject();
        try {
            eventObject.put("properties", propertiesObject);
            propertiesObject.put("session_id", AuthManager.getInstance().getSessionToken());
            propertiesObject.put("user_id", UserCache.getInstance().getAccountName());
            if (!TextUtils.isEmpty(eventSubtype)) {

                propertiesObject.put("eventSubtype", eventSubtype);
            }
            app.account.AppConfig appInfo = AppConfig.getInstance().configuration.getData();
            propertiesObject.put("user_residency_country", appInfo.catalogCountry);
            propertiesObject.put("catalog_partner", appInfo.getPartnerServiceUrl());

            // i advances twice per pass, once in the key read and once in the loop header.
            // Example: ["a", 1, "b", null] puts a=1, then reads key "b", skips its null value and
            // ends at i=4. A null key throws NullPointerException from toString, which is not
            // caught here.
            for (int i = 0; i < properties.length; i++) {

                String fieldName = properties[i++].toString();
                Object value = properties[i];
                if (value != null) {

                    // Nested JSON values are stored as their text, so error_details and
                    // download_info arrive as JSON strings rather than nested objects.
                    if (value instanceof JSONObject || value instanceof JSONArray) {

                        value = "" + value;
                    }
                    propertiesObject.put(fieldName, value);
                }
            }
        }
        catch (JSONException ignored) {

            return false;
        }
        eventObject.toString();
        // The client is created lazily. If its constructor throws IllegalStateException, the
        // instance stays null and the event takes the failure branch below.
        if (AnalyticsClient.instance == null) {
            try {
                AnalyticsClient.instance = new AnalyticsClient();

            } catch (IllegalStateException e) {

                Objects.toString(AnalyticsClient.instance);
            }
        }
        AnalyticsClient client = AnalyticsClient.instance;
        boolean resultSuccess = true;
        if (client == null) {

            ((CommonApp) AppUtils.appContext).logError();
            eventObject.toString();
            resultSuccess = false;
        }
        else {

            client.requestQueue.add(client.new AnalyticsEventRequest(eventObject));
        }
        synchronized (listeners) {

            for (AnalyticsEventListener listener : listeners) {

                // Every listener receives the same eventObject instance, and its boolean result is
                // ignored.
                listener.onEvent(eventObject);
            }
        }
        return resultSuccess;
    }

    /**
     * The category "Play-NoReport", matched case-insensitively, suppresses reporting and returns
     * false. Any other category is reported with isPlaying true, so player and device details are
     * included.
     */
    public boolean onPlayError(int categoryCode, CatalogContent item, String message, JSONObject codecs, String eventCategory,
                               Throwable error) {

        if ("Play-NoReport".equalsIgnoreCase(eventCategory)) {

            return false;
        }
        return trackError("ERROR", "Play ERROR", error, categoryCode, message, item, codecs, true, eventCategory);
    }

    /**
     * Reported with isPlaying false and no category, so trackError adds Volley response details
     * and derives the category from the throwable.
     */
    public boolean onRequestError(int categoryCode, CatalogContent item, String message, Throwable error) {

        return trackError("ERROR", "Request ERROR", error, categoryCode, message, item, null, false, null);
    }

    /**
     * Without an item the content id is -1. Without a session the position and played seconds are
     * both -1. The session position is in seconds and is scaled to milliseconds: 42 becomes 42000.
     */
    public final boolean trackError(String type, String eventSubtype, Throwable throwable,
                               int categoryCode, String message, CatalogContent item, JSONObject codecs, boolean isPlaying, String errorCategory) {

        BasePlayer.PlaySession session = BasePlayer.getInstance().getCurrentSession();

        long contentId = (item == null? -1L : item.getCacheKey(false));
        long position = session == null ? -1L : session.getPosition() * 1000L;
        long playingSeconds = session == null ? -1L : session.getElapsed(this);

        // With no session position, the series resume point (ms) is used if there is a series, otherwise 0.
        // With no item, the position stays -1.
        if (position < 0L && item != null) {

            if (item.getSeries() != null) {

                // Example: a series resume point of 90 seconds gives 90000.
                position = item.getSeries().getResumeSeconds() * 1000L;
            }
            else {

                position = 0L;
            }
        }
        // A JSONException mid-build keeps the fields put so far, and the partial details are still
        // sent.
        JSONObject details = new JSONObject();
        try {

            details.put("code", categoryCode);
            details.put("message", message);
            details.put("os_version", Build.VERSION.RELEASE);
            details.put("platform_name", Build.MANUFACTURER);
            details.put("platform_version", Build.MODEL);
            details.put("device_type", getDeviceType());
            details.put("content_id", contentId);
            details.put("app_version", AppUtils.versionName);
            details.put("device_state", AppUtils.isScreenInteractive()? "Active" : "Inactive");
            details.put("app_state", AppUtils.isTrackerResumed() ? "Foreground" : "Background");
            if (isPlaying) {

                // Codecs are left out for the DRM session, network and unsupported categories:
                // "Play Network" drops them even when they are supplied. onCastError passes a null
                // category, so its codecs are always kept.
                if (codecs != null && !"Play DRM Session Error".equals(errorCategory) && !"Play Network".equals(errorCategory) && !"Play Unsupported".equals(errorCategory)) {

                    details.put("codecs", codecs);
                }
                details.put("resumed_position_milliseconds", position);
                details.put("played_for_seconds", playingSeconds);
                details.put("before_first_render", BasePlayer.getInstance().isWaitingForFirstRender);
                details.put("player_name", BasePlayer.getInstance().getPlayerName());
                details.put("player_version", BasePlayer.getInstance().getPlayerVersion());
                details.put("is_surface_created", BasePlayer.getInstance().isCurrentSurfaceCreated());
                details.put("is_surface_ever_created", BasePlayer.getInstance().isSurfaceEverCreated());
                details.put("rooted_simple", ConfigFlags.isEnabledFlag());
                details.put("rooted_beer", ConfigFlags.isOverrideFlag());
                details.put("google_services", AppUtils.isPlayServicesAvailable());
                JSONObject downloadInfo = getDownloadInfo();
                details.put("download_info", downloadInfo);
                // offline_mode is added only when the current session is a download whose
                // diagnostics serialized.
                if (downloadInfo != null) {

                    details.put("offline_mode", AppUtils.isOfflineMode());
                }
                details.put("drm_info", BasePlayer.describeDrm(true));
                details.put("category", errorCategory);
            }
            else {

                // An explicit category wins. Otherwise a VolleyError is classed as network, as
                // unknown when its error code is -1, or as known. Any other throwable, null
                // included, is "Request Unknown".
                addVolleyDetails(throwable, details);
                if (!TextUtils.isEmpty(errorCategory)) {

                    details.put("category", errorCategory);
                }
                else if (throwable instanceof VolleyError) {

                    if (ErrorDescriber.isNetworkError((VolleyError)throwable)){

                        details.put("category", "Request Network");
                    }
                    else if (ErrorDescriber.getErrorCode((VolleyError)throwable) == -1) {

                        details.put("category", "Request Unknown");
                    }
                    else {

                        details.put("category", "Request Known");
                    }
                }
                else {

                    details.put("category", "Request Unknown");
                }
            }
            details.toString();
            if (throwable != null) {

                // detail is added only when there is a throwable to describe.
                details.put("detail", ErrorDescriber.describe(throwable));
                details.toString();
            }
        }
        catch (JSONException e) {

            details.toString();
        }
        // Content id, position, DRM and device flags go both into these top-level properties and
        // into error_details. A null download_info is dropped by trackEvent.
        return trackEvent(type, eventSubtype,
                "content_id", contentId,
                "resumed_position_milliseconds", position,
                "view_id", getViewId(),
                "download_info", getDownloadInfo(),
                "rooted_simple", ConfigFlags.isEnabledFlag(),
                "rooted_beer", ConfigFlags.isOverrideFlag(),
                "google_services", AppUtils.isPlayServicesAvailable(),
                "drm_info", BasePlayer.describeDrm(true),
                "error_details", details
        );
    }

    /**
     * Adds nothing unless the throwable is a VolleyError that carries a network response; headers
     * are copied into a separate object.
     */
    public final void addVolleyDetails(Throwable throwable, JSONObject details) {

        JSONObject responseHeaders = new JSONObject();
        if (throwable instanceof VolleyError && ((VolleyError) throwable).networkResponse != null) {

            try {

                for (Map.Entry<String, String> entry : ((VolleyError) throwable).networkResponse.headers.entrySet()) {

                    responseHeaders.put(entry.getKey(), entry.getValue());
                }
                details.put("responseStatusCode", ((VolleyError) throwable).networkResponse.statusCode);
                details.put("responseNetworkTimeMs", ((VolleyError) throwable).networkResponse.networkTimeMs);
                details.put("responseHeaders", responseHeaders);
            }
            catch (JSONException e) {
                // Best effort: response details are optional.
            }
        }
    }

    /**
     * Returns an empty string, not null, when there is no session or the session has no content.
     */
    public final String getContentId() {

        BasePlayer.PlaySession session = BasePlayer.getInstance().getCurrentSession();
        String contentId = "";
        if (session != null && session.getContent() != null) {

            contentId = session.getContent().id;
        }
        return contentId;
    }

    /**
     * Null unless the current session is a DownloadItem, and also null when its diagnostics fail
     * to serialize.
     */
    public final JSONObject getDownloadInfo() {

        BasePlayer.PlaySession session = BasePlayer.getInstance().getCurrentSession();
        if (session instanceof DownloadItem) {

            try {

                return ((DownloadItem)session).toDiagnosticsJson();
            } catch (JSONException e) {

                return null;
            }
        }
        return null;
    }

    /**
     * Returns an empty string when there is no session or it has no session id.
     */
    public final String getViewId() {

        BasePlayer.PlaySession session = BasePlayer.getInstance().getCurrentSession();
        String sessionId = "";
        if (session != null && session.getSessionId() != null) {

            sessionId = session.getSessionId();
        }
        return sessionId;
    }

    /**
     * The checks run in order, so a device flagged as TV reports "Console" even if it would also
     * pass the tablet check.
     */
    public final String getDeviceType() {

        if (AppUtils.isTv) {
            return "Console";
        }
        else if (AppUtils.isVr) {

            return "VR";
        }
        else if (AppUtils.isTabletDevice(AppUtils.appContext)) {

            return "Tablet";
        }
        else {

            return "Mobile";
        }
    }

    /**
     * Removing pending callbacks first keeps at most one update queued across repeated calls. The
     * interval is read in seconds with a default of 60: a setting of 30 gives a 30000 ms delay.
     * Once the player is released, any pending update is still removed but nothing new is
     * scheduled.
     */
    public final void schedulePlaybackUpdate() {

        AppUtils.mainHandler.removeCallbacks(playbackUpdateTask);
        if (!BasePlayer.getInstance().isReleased()) {

            long interval = AppConfig.getInstance().partnerProperties.getData().getIntAttribute("RSA_PLAYBACK_UPDATE_INTERVAL", 60);
            AppUtils.runOnMainThreadDelayed(playbackUpdateTask, interval * 1000L, false);
        }
    }

    /**
     * A null or UNKNOWN subtitle language reports "Off" and an audio language reports "NA";
     * otherwise the lowercased base name is sent. The position falls back to 0 when there is no
     * player instance.
     */
    public boolean onLanguageChanged(CodecName textLanguage, CodecName audioLanguage, String changedType) {

        return trackEvent("LANGUAGE_CHANGED", null,
                "subtitle_language", textLanguage == null || textLanguage == CodecName.UNKNOWN ? "Off" : textLanguage.getBaseName().toLowerCase(),
                "audio_language", audioLanguage == null || audioLanguage == CodecName.UNKNOWN ? "NA" : audioLanguage.getBaseName().toLowerCase(),
                "position_milliseconds", BasePlayer.getInstance() != null ? BasePlayer.getInstance().getCurrentPosition() : 0L,
                "content_id", getContentId(),
                "view_id", getViewId(),
                "type", changedType);
    }

    /**
     * The codec string is parsed as a JSON object. If it does not parse, it is wrapped instead:
     * "avc1" becomes {"codecs":"avc1"}. A null string sends no codecs.
     */
    public boolean onCastError(int errorCode, CatalogContent item, String message, String codecs, Throwable throwable) {

        JSONObject codecsJson = null;
        if (codecs != null) {

            try {

                codecsJson = new JSONObject(codecs);
            }
            catch (JSONException e) {

                try {

                    codecsJson = new JSONObject().put("codecs", codecs);
                }
                catch (JSONException ignored) {
                    // Best effort: codecs are optional.
                }
            }
        }
        return trackError("ERROR", "Cast ERROR", throwable, errorCode, message, item, codecsJson, true, null);
    }

    /**
     * The item must be non-null because its title is read. retry_count and before_render are sent
     * as strings, and before_render inverts rendered: rendered false gives "true".
     */
    public boolean onRetryPlayback(CatalogContent item, boolean rendered, int retryCount, String category) {

        return trackEvent("RETRY_PLAYBACK", null,
                "error_type", category,
                "retry_count", Integer.toString(retryCount),
                "before_render", Boolean.toString(!rendered),
                "content_id", getContentId(),
                "view_id", getViewId(),
                "video_title", item.title
                );
    }

    /**
     * Sends nothing and returns false when the session has no preroll. The end time is the session
     * position in seconds times 1000, floored at 0 and sent as a string: a position of -1 gives
     * "0".
     */
    public boolean onPrerollFinished(BasePlayer.PlaySession session) {

        // Assumes the session is a (model) PlaySession; any other session type throws
        // ClassCastException.
        PlaySession streamSession = (PlaySession) session;
        PrerollParameters preroll = streamSession.preroll;
        if (preroll == null) {

            return false;
        }
        return trackEvent("PREROLL_FINISHED", null,
                "preroll_id", preroll.primaryValue,
                "content_id", getContentId(),
                "view_id", getViewId(),
                "spots_selected", preroll.toJson(true),
                "end_time_milliseconds", Long.toString(Math.max(streamSession.position * 1000L, 0L))
        );
    }
}

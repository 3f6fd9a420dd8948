/*
 * The engine-independent half of a video player. It tracks which SurfaceView and PlayerCallback
 * are attached, opens and closes media, and handles pause, seek, volume, audio focus, caption
 * maps, retries and analytics; subclasses supply the engine through the abstract methods. Control
 * runs from attachView, which registers a SurfaceInfo and the surface callback, to openVideo,
 * which stores the source and closes earlier media, to startPlayback, which either runs
 * startRunnable to call open() or rebinds the surface and replays a pending pause or resume. After
 * a successful open, updateRunnable reports the position to the owner every 500 ms until
 * closePlayback removes it. Many methods first check isReleased() and isCurrentSurfaceCreated();
 * without a live surface they store the requested state in a field for a later start to apply.
 * surfaceMap is guarded by its own lock, while startRunnable, closePlayback and
 * tryAssertNotPlaying lock on the player itself.
 */
package player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import analytics.AnalyticsTracker;
import app.account.CatalogContent;
import app.account.DownloadItem;
import app.account.PromotedLink;
import app.norvefen.catalog.AudioFormat;
import app.norvefen.catalog.CodecType;
import app.config.AppConfig;
import app.debugsettings.DebugSettingsManager;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ConfigFlags;
import com.alroto.android.starzcommon.util.L;
import comparators.TrackComparator;
import errors.ErrorDescriber;
import reporting.ErrorReporter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class BasePlayer implements MediaSessionManager.PlayerHost
{
    // Read through getInstance by mapByLanguage and TrackCreator.createFromParcel, so it must be
    // set before either runs.
    public static BasePlayer instance;

    // The scheme that describeDrm and detectCapability pass to MediaDrm.
    public static final UUID DRM_SCHEME_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

    static
    {
        new UUID(-7348484286925749626L, -6083546864340672619L);
    }

    // The pause state the user asked for. A forced togglePauseInternal writes it, and so does
    // startRunnable, from startPaused, after a successful open. While it is true, non-forced
    // resume requests such as regaining audio focus are refused.
    public boolean pausedFlag;
    // Set by attachView. It gates every analytics event sent from togglePauseInternal,
    // notifyPreStop and notifySeekStarted.
    public boolean analyticsEnabled;
    // While non-null, getCurrentPlayContent returns this campaign's content instead of the
    // owner's. startRunnable clears it at every run, and releasePlayContent clears it when asked
    // to.
    public IntegrationActivity.CampaignData campaignData;
    // Debounce window read by seekRunnable, which waits three quarters of it after the last seek
    // request.
    public long seekWindowMillis;

    // Set by focusListener and setFocus. resumePlayback reads it to keep a starting player paused
    // after focus loss.
    public boolean focusLost = false;
    // The last focus code seen by focusListener; togglePauseInternal resets it to 0 after a
    // resume, so the next focus change is acted on whatever its code.
    public int focusState = 0;
    public boolean debugMode = false;

    // A null source means there is nothing to play: surfaceCreated and openVideo stop early on it.
    // A non-forced, non-pause closePlayback sets it back to null.
    public String sourceUrl = null;
    // A DRM license URL and offline key set id are expected to be exclusive; openWithKeys and
    // openVideo report or throw when both are given.
    public String licenseUrl = null;
    public byte[] offlineKeySetId = null;
    // Start position in milliseconds for the next open.
    public long startPosition = 0;
    public boolean startPaused = false;
    // Lets startPlayback proceed before the surface exists, and becomes firstTransferPending when
    // startRunnable runs.
    public boolean forceStart = false;
    public SurfaceView surfaceView = null;

    // The callback that receives player events. Every use is null-checked, so a player without an
    // owner still runs but reports nothing.
    public PlayerCallback notifiableOwner = null;
    // closePlayback posts false here through notifyStop, and isBusy reads it.
    public final androidx.lifecycle.MutableLiveData<Boolean> firstFrameRendered = new androidx.lifecycle.MutableLiveData<>();

    // Seek bounds in milliseconds used to clamp seekToPosition; -1 marks a bound as unknown.
    public long minPosition = -1;
    public long maxPosition = -1;
    public long mediaDuration = -1;
    // Position cache written by getCurrentPosition while the surface exists, and returned
    // unchanged while it does not.
    public long lastPosition = -1;
    public long bufferedPosition = -1;

    // Startup flags set by startRunnable before open() and cleared by closePlayback or a failed
    // open. While isWaitingForFirstRender is true, setWaiting(false, …) is not forwarded, so the
    // busy indicator stays up until the first render.
    public boolean awaitingDuration = false;
    public boolean isWaitingForFirstRender = false;
    public boolean isSeeking = false;
    public boolean awaitingKeys = false;
    public boolean firstTransferPending = false;
    // Last requested volume, 0.0 to 1.0 once clamped; reapplied by startRunnable after each open.
    public float volume = 1.0f;
    // Requested fill mode; applyFullscreen stores it when no surface is live and startRunnable
    // reapplies it.
    public boolean fillScreen = false;

    // Maps each owner to its SurfaceHolders and their SurfaceInfo. Every access to the outer map
    // locks on it; the inner maps are returned unlocked by getSurfaceMap.
    public final Map<PlayerCallback, Map<SurfaceHolder, SurfaceInfo>> surfaceMap = new HashMap<>();

    // Track lists filled by the engine; startRunnable clears them before each open. TrackCreator
    // resolves parcelled tracks against them.
    public final List<BaseTrack> videoTracks = new ArrayList<>();
    public final List<BaseTrack> audioTracks = new ArrayList<>();
    public final List<BaseTrack> textTracks = new ArrayList<>();
    public final Map<CodecName, Caption> audioCaptions = new HashMap<>();
    public final Map<CodecName, Caption> forcedAudioCaptions = new HashMap<>();
    // Caption maps keyed by language, rebuilt by refreshTracks from textTracks; forced captions go
    // to forcedCaptionsMap.
    public final Map<CodecName, Caption> captionsMap = new HashMap<>();
    public final Map<CodecName, Caption> forcedCaptionsMap = new HashMap<>();
    // Audio language requests per language; hasAudioLanguage and getAudioLanguages treat an empty
    // list as an unavailable language.
    public final Map<CodecName, List<LanguageRequest>> languageTracks = new HashMap<>();
    public CodecName selectedAudioLanguage;
    // The chained assignment sets both selected languages to UNKNOWN; openVideo resets them the
    // same way for new media.
    public CodecName selectedTextLanguage = selectedAudioLanguage = CodecName.UNKNOWN;
    public Integer maxAudioChannels = null;
    public CodecName sessionTextLanguage = null;
    public CodecName sessionAudioLanguage = null;
    // Receives this player as its host while fields are still being initialized, before the
    // constructor body runs.
    public final MediaSessionManager playbackController = new MediaSessionManager(this);

    // Retries made for the current media. notifyError stops retrying past 4, and openVideo resets
    // it only when the URL changes, so reopening the same URL keeps counting.
    public Integer retryCount = 0;
    // When true, startPlayback passes false to togglePauseInternal, which resumes; when false it
    // passes true, which pauses. pendingForced goes in as pendingCall, so a replayed request can
    // pass the pausedFlag guard.
    public boolean pendingPause = false;
    public boolean pendingForced = false;
    // An error report queued for an owner that is not attached yet; attachView runs it only if it
    // attaches within one second of pendingErrorTime, then drops it.
    public Runnable pendingErrorTask = null;
    public long pendingErrorTime = -1;
    public final PlaybackStats bitrateInfo = new PlaybackStats();

    // Bitrate ceilings reset to unlimited by startRunnable before each open.
    public int maxHighBitrate = Integer.MAX_VALUE;
    public int maxLowBitrate = Integer.MAX_VALUE;

    // The clamped target of the last seek request; seekRunnable and reportSeekDirection read it.
    public long pendingSeekPosition = -1;
    // When the last seek request was made, in wall-clock milliseconds; -1 means none. seekRunnable
    // and isSeekPending measure from it.
    public long lastSeekTime = -1;

    // The surface last handed to the engine, kept for diagnostics.
    public Surface currentSurface = null;
    public boolean restartEnabled = false;
    // A positive limit starts the bandwidth estimate low.
    public Integer bitrateLimit = 0;
    public boolean clearPlayReadyRights = false;
    public int maxBitrate = Integer.MAX_VALUE;
    // When the current open started, -1 before any.
    public long playbackStart = -1;
    public CodecListener codecListener = null;

    // Counters describing the current stream: rendered, downloaded and discarded bitrates and
    // sizes, the bandwidth estimate, and which of them changed last.
    public static class PlaybackStats {
        public int lastChanged = 0;
        public long renderBitrate = 0;
        public String renderTrackId = null;
        public final Point renderSize = new Point(0, 0);
        public long bandwidth = 0;
        public long discardBitrate = 0;
        public long discardStart = 0;
        public long discardEnd = 0;
        public final Point discardSize = new Point(0, 0);
        public long downloadBitrate = 0;
        public long downloadTime = 0;
        public final Point downloadSize = new Point(0, 0);

        public final List<BaseTrack> reportedTracks = new ArrayList<>();

        /**
         * Returns the reported video track whose id matches the rendered track id, or null.
         */
        public VideoTrack findVideoTrack(){
            for (BaseTrack track : reportedTracks)
            {
                // A null renderTrackId never matches, because tracks without an id are skipped and
                // equals(null) is false; the method then returns null.
                if (track instanceof VideoTrack && track.getId() != null && track.getId().equals(renderTrackId))
                {
                    return (VideoTrack) track;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();

            // lastChanged codes 1 to 5 print as RENDER, BANDWIDTH, DISCARD, DOWNLOAD and INIT; any
            // other value, including the initial 0, prints as null.
            builder.append("lastChanged:").append(lastChanged == 1 ? "RENDER" : lastChanged == 2 ? "BANDWIDTH" : lastChanged == 3 ? "DISCARD" : lastChanged == 4 ? "DOWNLOAD" : lastChanged == 5 ? "INIT" : null);

            builder.append(" - ");
            builder.append("Bandwidth[").append(bandwidth).append("]");

            builder.append(" - ");
            builder.append("Render[");
            builder.append(renderBitrate).append(" , ");
            builder.append(renderSize).append(" , ");
            builder.append(renderTrackId).append("]");

            builder.append(" - ");
            builder.append("Download[");
            builder.append(downloadBitrate).append(" , ");
            builder.append(downloadSize).append(" , ");
            builder.append(downloadTime).append("]");

            builder.append(" - ");
            builder.append("Discard[");
            builder.append(discardBitrate).append(" , ");
            builder.append(discardSize).append(" , ");
            builder.append(discardStart).append(" , ");
            builder.append(discardEnd).append(" , ");
            // Length of the discarded range; for example discardStart 2000 and discardEnd 5000
            // print 3000.
            builder.append((discardEnd - discardStart)).append("]");
            builder.append(' ');

            return builder.toString();
        }
    }

    // Registered by the constructor for ACTION_AUDIO_BECOMING_NOISY, sent for example when
    // headphones are unplugged.
    public BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (!isReleased())
            {
                // A non-forced pause: pausedFlag is left as it was, so a later focus gain or
                // pending replay can resume.
                togglePause(Boolean.TRUE, false);
            }
        }
    };

    // Added to a holder by attachView when its SurfaceInfo is not yet linked, and removed for all
    // of an owner's holders by releaseViews.
    public SurfaceHolder.Callback2 surfaceCallback = new SurfaceHolder.Callback2()
    {
        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder)
        {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // Every holder carrying this callback must be registered in surfaceMap; an unknown
            // holder is a programming error and throws.
            SurfaceInfo surfaceInfo = findSurfaceInfo(holder);
            if (surfaceInfo == null)
                throw new RuntimeException("DEV ERROR - No Info for such Surface");
            // Captured before the flags are set, so the code below can tell a first creation from
            // a repeat.
            boolean wasCreated = surfaceInfo.created;
            surfaceInfo.created = true;
            surfaceInfo.ready = true;

            // Only the current view's own holder starts playback, and only when a source is set;
            // other registered surfaces just get their flags updated.
            if (surfaceInfo.view != surfaceView || surfaceInfo.holder != surfaceView.getHolder() || sourceUrl == null)
            {
                return;
            }
            // A released player is checked through tryAssertNotPlaying and then fully opened by
            // startPlayback. A live player whose surface was already created needs nothing; a live
            // player whose surface is new falls through to startPlayback, which rebinds it with
            // useSurface.
            if (isReleased())
            {
                tryAssertNotPlaying();
            }
            else if (wasCreated)
            {
                return;
            }
            startPlayback();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // The engine is told to refresh only while a player exists and the current surface is
            // up.
            if (!isReleased() && isCurrentSurfaceCreated())
                refreshState();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            SurfaceInfo surfaceInfo = findSurfaceInfo(holder);
            if (surfaceInfo == null)
                throw new RuntimeException("DEV ERROR - No Info for such Surface");
            // Without an owner, the whole playback is stopped and sourceUrl is cleared. With an
            // owner, only the current view's surface matters: the player is paused and detached
            // from the surface but kept, so surfaceCreated can rebind it later.
            if (!isReleased())
            {
                if (notifiableOwner == null)
                {
                    stopWithReason("surfaceCallback.surfaceDestroyed");
                }
                else if (surfaceInfo.view == surfaceView && surfaceInfo.holder == surfaceView.getHolder())
                {
                    togglePause(Boolean.TRUE, false);
                    releaseSurface("surfaceDestroyed");
                }
            }
            // created drops on destruction, but ready is never reset in this class. isSurfaceEverCreated
            // can therefore stay true after isCurrentSurfaceCreated turns false.
            surfaceInfo.created = false;
        }
    };

    public Runnable seekRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // lastSeekTime of 0 or below means no seek was requested, so nothing is done.
            if (lastSeekTime > 0)
            {
                final long now = System.currentTimeMillis();
                // Debounce: the queued seek fires only after three quarters of seekWindowMillis
                // have passed since the last seek request. For example, with a 1000 ms window,
                // requests closer than 750 ms apart do not seek. The target used is always the
                // latest pendingSeekPosition.
                if (now - lastSeekTime > seekWindowMillis * 3 / 4 && !isReleased() && isCurrentSurfaceCreated())
                {
                    // Marks a seek in progress and reports its start and direction to analytics
                    // and the media session before the engine seeks.
                    isSeeking = true;
                    notifySeekStarted(getCurrentPosition());
                    reportSeekDirection();
                    final long position = seekTo(pendingSeekPosition);
                    // seekTo returns -1 or less on failure, which clears the waiting state instead
                    // of showing it. The message shows whole seconds, so 125000 ms reads as 2:05.
                    setWaiting(position > -1, "Seeking to " + DateUtils.formatElapsedTime(position / 1000));
                }
            }
        }
    };

    // Opens the current source. startPlayback runs it inline or on a new thread; either way it
    // holds the player lock, the same lock closePlayback and tryAssertNotPlaying take.
    public Runnable startRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (BasePlayer.this)
            {
                // The campaign is cleared before the released check, so it is dropped even when a
                // player is already open and nothing else happens.
                BasePlayer.this.campaignData = null;
                if (!isReleased())
                {
                    return;
                }
                AppUtils.isMainThread();
                // Rights left from earlier media are removed before the new open.
                removeDrmRights();

                // These flags are set before open() so engine callbacks during the open see a
                // starting player; firstTransferPending copies forceStart.
                awaitingKeys = true;
                playbackStart = System.currentTimeMillis();
                isWaitingForFirstRender = true;
                awaitingDuration = true;
                firstTransferPending = forceStart;
                // busy is true, so this reaches the owner even though isWaitingForFirstRender was
                // just set.
                setWaiting(true, "Opening " + sourceUrl);
                // Track lists and size limits from the previous media are cleared before
                // open, so the new media starts without stale tracks.
                videoTracks.clear();
                audioTracks.clear();
                textTracks.clear();
                audioCaptions.clear();
                forcedAudioCaptions.clear();
                captionsMap.clear();
                forcedCaptionsMap.clear();
                maxHighBitrate = Integer.MAX_VALUE;
                maxLowBitrate = Integer.MAX_VALUE;
                // open() is the engine's start; false aborts with no paused state, session or
                // position updates applied.
                if (!open())
                {
                    // On a failed open, the startup flags are cleared so that setWaiting(false, …)
                    // is no longer suppressed. The requested paused state is not applied.
                    awaitingKeys = false;
                    isWaitingForFirstRender = false;
                    awaitingDuration = false;
                    return;
                }
                // The paused state requested through openVideo takes effect only after a
                // successful open.
                pausedFlag = startPaused;
                // A media session is created only for owners that implement PlaybackControls.
                if (notifiableOwner instanceof MediaSessionManager.PlaybackControls)
                {
                    playbackController.createSession((MediaSessionManager.PlaybackControls) notifiableOwner, "PlayerWrapper.play");
                }

                // The stored volume and fill mode are reapplied to the new engine instance; when
                // the surface is not yet created they are only stored again.
                setVolumeLevel(volume, false, false);
                applyFullscreen(fillScreen, false);
                // the position updates run from here until closePlayback removes them
                postDelayed(updateRunnable, 500);
            }
        }
    };

    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run()
        {
            // A released player stops the loop: nothing is rescheduled, so the next start must
            // post it again.
            if (isReleased())
            {
                return;
            }
            else if (!isCurrentSurfaceCreated())
            {
                // Without a surface nothing is reported, but polling continues so reporting
                // resumes when the surface returns.
                postDelayed(BasePlayer.this.updateRunnable, 500);
                return;
            }

            // Duration and position are read through the guarded getters, which return -1 when
            // released and cached values when the surface is gone.
            final long duration = getMediaDuration();
            final long playerPosition = getCurrentPosition();
            final long buffered;
            // The buffered position follows the same rules: -1 when released, the cached value
            // without a surface, otherwise a fresh engine value that also refreshes the cache.
            if (isReleased())
                buffered = -1;
            else if (!isCurrentSurfaceCreated())
                buffered = bufferedPosition;
            else
                buffered = bufferedPosition = getBufferedPosition();

            // Reports are sent only while playing; a paused player keeps polling silently.
            if (notifiableOwner != null && !isPaused() && !isReleased())
            {
                if (notifiableOwner.getCurrentPlaySession() != null)
                    notifiableOwner.getCurrentPlaySession().updatePosition(playerPosition / 1000, BasePlayer.this);
                notifiableOwner.notifyPlayerPosition(playerPosition, duration, buffered);
                // Passes -1 as the state with the fresh position, the same form used elsewhere
                // here when only the position changes.
                playbackController.updatePlaybackState(-1, playerPosition);
            }
            postDelayed(BasePlayer.this.updateRunnable, 500);
        }
    };

    // Registered through setFocus with AudioManager.requestAudioFocus.
    public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Every loss code, including the can-duck loss, pauses; both gain codes resume. Other
            // codes are recorded but change nothing.
            boolean handled = true;
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusLost = true;
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    focusLost = false;
                    break;
                default:
                    handled = false;
            }
            // Acts only when the code differs from the last one. For example, LOSS followed by
            // GAIN calls togglePause(false); that non-forced resume is refused by
            // togglePauseInternal if the user had paused, because pausedFlag is then true.
            if (handled && focusState != focusChange)
            {
                togglePause(focusLost, false);
            }
            // Recorded for unhandled codes as well, so a repeated known code after an unknown one
            // is still acted on.
            focusState = focusChange;
        }
    };

    // debug only sets debugMode. The receiver is registered on the application context, so it does
    // not depend on any activity.
    public BasePlayer(final boolean debug)
    {
        debugMode = debug;
        AppUtils.appContext.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    // Picks one caption per language among those whose format is in getSubtitleFormats(),
    // preferring the format that comes earlier in that array. Captions in other formats are
    // dropped. A caption with UNKNOWN language is filed under English, but only if no English
    // entry exists yet; a later caption explicitly in English can still replace it. For example,
    // with formats [A, B] and English captions in B then A, A wins because index 0 is below 1.
    // getInstance() must be set.
    public static Map<CodecName, Caption> mapByLanguage(final List<Caption> list)
    {
        List<Caption.CaptionFormat> sortedFormats = Arrays.asList(getInstance().getSubtitleFormats());
        HashMap<CodecName, Caption> result = new HashMap<>();
        for (Caption caption : list)
        {
            if (sortedFormats.contains(caption.resolveFormat()))
            {
                if (caption.language == CodecName.UNKNOWN)
                {
                    final CodecName key = CodecType.ENGLISH.codecName;
                    if (!result.containsKey(key))
                    {
                        result.put(key, caption);
                    }
                }
                else if (!result.containsKey(caption.language) || sortedFormats.indexOf(caption.resolveFormat()) < sortedFormats.indexOf(result.get(caption.language).resolveFormat()))
                {
                    result.put(caption.language, caption);
                }
            }
        }

        return result;
    }

    public static JSONObject describeDrm(final boolean includeError)
    {
        JSONObject result = new JSONObject();
        try {
            final int sdk = Build.VERSION.SDK_INT;
            final UUID id = DRM_SCHEME_UUID;
            // When the scheme is not supported the result stays an empty object, with no error
            // even if includeError is true.
            if (MediaDrm.isCryptoSchemeSupported(id))
            {
                try
                {
                    final MediaDrm drm = new MediaDrm(id);
                    try
                    {
                        result.put("vendor", drm.getPropertyString("vendor"));
                        result.put("version", drm.getPropertyString("version"));
                        result.put("securityLevel", drm.getPropertyString("securityLevel"));
                        result.put("algorithm", drm.getPropertyString("algorithms"));
                        result.put("description", drm.getPropertyString("description"));
                        // These properties are read only on Android 9 (API 28) and later.
                        if (sdk >= Build.VERSION_CODES.P)
                        {
                            result.put("max_security_level", MediaDrm.getMaxSecurityLevel());
                            result.put("max_hdcp_level", drm.getMaxHdcpLevel());
                            result.put("max_session_count", drm.getMaxSessionCount());
                            result.put("open_session_count", drm.getOpenSessionCount());
                            result.put("connected_hdcp_level", drm.getConnectedHdcpLevel());
                        }
                    }
                    finally
                    {
                        // The MediaDrm is released even when reading a property throws.
                        drm.release();
                    }
                }
                catch (UnsupportedSchemeException e)
                {
                    // Errors are recorded only when includeError is set; otherwise failures leave
                    // whatever fields were already filled.
                    if (includeError)
                        result.put("Error", ErrorDescriber.describe(e));
                }
            }
        }
        catch (Exception e)
        {
            // Also catches a JSONException thrown while recording the inner error; a failure to
            // record this error is dropped.
            if (includeError)
            {
                try
                {
                    result.put("Error", ErrorDescriber.describe(e));
                }
                catch (JSONException ignored) {}
            }
        }
        return result;
    }

    public static String describeTracks(List<? extends BaseTrack> tracks)
    {
        String result = "";
        // Each track goes on its own line prefixed with its index, such as "\n[0]:" followed by
        // the track's JSON.
        if (tracks == null)
            return "";
        for (int i = 0; i < tracks.size(); i++)
        {
            result += "\n[" + i + "]:" + String.valueOf(tracks.get(i));
        }
        return result;
    }

    public static String describeCodecs(JSONObject[] objects)
    {
        String result = "";
        for (int i = 0; i < objects.length; i++)
        {
            result += "\n[" + i + "]:" + objects[i];
        }
        return result;
    }

    public static boolean isInPictureInPicture(final androidx.lifecycle.LifecycleOwner host)
    {
        // The host must pass AppUtils.isFragmentAlive, and picture-in-picture needs Android 8.0
        // (API 26); otherwise the answer is false.
        if (AppUtils.isFragmentAlive(host) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (host instanceof Activity)
            {
                return ((Activity) host).isInPictureInPictureMode();
            }
            else if (host instanceof Fragment)
            {
                // A fragment is answered for its hosting activity, which the recursion checks
                // again.
                return isInPictureInPicture(((Fragment) host).getActivity());
            }
        }
        return false;
    }

    public static boolean detectCapability()
    {
        // Stays "NA" when the scheme is unsupported or any call fails, which yields false.
        String securityLevel = "NA";

        try
        {
            if (MediaDrm.isCryptoSchemeSupported(DRM_SCHEME_UUID))
            {
                try
                {
                    MediaDrm mediadrm = new MediaDrm(DRM_SCHEME_UUID);
                    try
                    {
                        securityLevel = mediadrm.getPropertyString("securityLevel");
                    }
                    finally
                    {
                        mediadrm.release();
                    }
                }
                catch (UnsupportedSchemeException ignore) {}
            }
        }
        catch (Exception ignore) {}

        // True only when the security level text contains "L1", in any letter case.
        return !TextUtils.isEmpty(securityLevel) && securityLevel.toUpperCase().contains("L1");
    }

    public static String describeAudioFocus(BasePlayer player, int focusState)
    {
        // Readable label for a focus code, with "NA" for any other value.
        return focusState == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT ? "GAIN TRANSIENT" :
                focusState == AudioManager.AUDIOFOCUS_GAIN ? "GAINED" :
                        focusState == AudioManager.AUDIOFOCUS_LOSS ? "LOSS" :
                                focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ? "LOSS TRANSIENT" :
                                        focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? "LOSS TRANSIENT CAN_DUCK" :
                                                focusState == AudioManager.AUDIOFOCUS_REQUEST_FAILED ? "REQUEST FAILED" : "NA";
    }

    public static final BasePlayer getInstance()
    {
        return instance != null ? instance : null;
    }

    public final long getMediaDuration()
    {
        if (isReleased())
        {
            return -1;
        }
        else
            return mediaDuration;
    }

    public boolean notifyError(String errorMessage, boolean forceRetry, boolean needReOpen, String caller)
    {
        // Read once into a local so the null check and first use see the same owner.
        final PlayerCallback notifiableOwner = this.notifiableOwner;
        if (null != notifiableOwner)
        {
            final CatalogContent contentPlayed = notifiableOwner.getCurrentPlayContent();
            if (contentPlayed != null)
            {
                // Retries are numbered from 1; a retry is attempted for counts 1 to 4 when the
                // caller forces it, asks for a reopen, or playback is still starting. For example,
                // retryCount 4 gives nextRetryCount 5, so no retry is made and false is returned.
                int nextRetryCount = retryCount + 1;
                // Captured before closePlayback clears isWaitingForFirstRender below.
                final boolean wasStarting = isWaitingForFirstRender;
                if (nextRetryCount <= 4 && (forceRetry || needReOpen || wasStarting))
                {
                    // The owner may decline the retry. The retry then goes on only while the
                    // current play session is alive, and always with a reopen.
                    if (!this.notifiableOwner.notifyPlayerErrorRetry(needReOpen, nextRetryCount, errorMessage, !wasStarting))
                    {
                        final PlaySession session = getCurrentSession();
                        if (session == null || !session.isAlive())
                            return false;
                        needReOpen = true;
                    }
                    // isWaitingForFirstRender has not changed since wasStarting was read, so this
                    // passes whether the failure happened during playback.
                    AnalyticsTracker.instance.onRetryPlayback(contentPlayed, !isWaitingForFirstRender, nextRetryCount, errorMessage);
                    if (!isReleased())
                    {
                        // requestedPause is true here, so closePlayback keeps sourceUrl and the
                        // surface. The reopen below then reuses the current source.
                        closePlayback("retry[" + caller + "]", false, false, needReOpen, true);
                    }
                    else
                    {
                        // Already released: the owner is only told of a stop, with requestedPause
                        // true.
                        this.notifiableOwner.notifyPlayerStop(this.sourceUrl, 0, false, false, false, false, true);
                    }
                    if (needReOpen)
                    {
                        // The session may switch to another source URL for this error. When it
                        // returns the same URL, openVideo takes the same-media path and the start
                        // position comes from the session.
                        final PlaySession session = getCurrentSession();
                        String source = this.sourceUrl;
                        if (session != null)
                        {
                            source = session.onCdnChanged(errorMessage);
                        }
                        this.sourceUrl = source;
                        // -1 as the position means openVideo falls back to the session position,
                        // or to 0 when no session exists.
                        openWithKeys(source, this.licenseUrl, this.offlineKeySetId, -1);
                    }
                    // Stored only after the reopen is issued, so the next error counts from here.
                    this.retryCount = nextRetryCount;
                    return true;
                }
                // Retries are exhausted: analytics still records the attempt when it was forced or
                // happened during startup, and false tells the caller nothing was retried.
                if (nextRetryCount > 4 && (forceRetry || wasStarting))
                {
                    AnalyticsTracker.instance.onRetryPlayback(contentPlayed, !wasStarting, nextRetryCount, errorMessage);
                }
            }
        }

        return false;
    }

    public MediaSessionManager.PlaybackControls getPlaybackControls()
    {
        return this.notifiableOwner instanceof MediaSessionManager.PlaybackControls ? (MediaSessionManager.PlaybackControls) this.notifiableOwner : null;
    }

    public void postDelayed(Runnable runnable, long millis)
    {
        // A zero or negative delay goes to AppUtils.runOnMainThreadNow; positive delays are
        // scheduled through runOnMainThreadDelayed.
        if (millis <= 0)
            AppUtils.runOnMainThreadNow(runnable);
        else
            AppUtils.runOnMainThreadDelayed(runnable, millis, false);
    }

    public PlaySession getCurrentSession()
    {
        return notifiableOwner != null ? notifiableOwner.getCurrentPlaySession() : null;
    }

    public final Long seekToPosition(long positionMillis, Boolean forward, Long maxTimeoutMillis)
    {
        // Returns null when released. Otherwise it returns the clamped target when already there,
        // without seeking, or the engine's seekTo result.
        if (isReleased())
        {
            return null;
        }
        final long currentPosition = getCurrentPosition();

        // Clamped in order to minPosition, 0, maxPosition and the duration, and the first matching
        // rule wins. For example, with minPosition 10000 and maxPosition 600000, a request for
        // 5000 seeks to 10000.
        pendingSeekPosition = positionMillis;
        if (positionMillis < minPosition)
            pendingSeekPosition = minPosition;
        else if (positionMillis < 0)
            pendingSeekPosition = 0;
        else if (positionMillis > maxPosition)
            pendingSeekPosition = maxPosition;
        else if (positionMillis > getMediaDuration())
            pendingSeekPosition = getMediaDuration();
        // The clamped target is compared with the position read before the request, so a seek to
        // where playback already is does nothing.
        if (currentPosition == pendingSeekPosition)
            return pendingSeekPosition;
        isSeeking = true;
        notifySeekStarted(currentPosition);
        reportSeekDirection();
        final long position = seekTo(pendingSeekPosition);
        // The waiting state is shown only while the surface is up; a failed seek (-1) clears it.
        if (isCurrentSurfaceCreated())
            setWaiting(position > -1, "Seeking to " + DateUtils.formatElapsedTime(position / 1000));
        return position;
    }

    public Fragment getFragment()
    {
        return surfaceView != null && !isPlaybackBlocked() ? AppUtils.findFragmentForView(surfaceView) : null;
    }

    /**
     * @param forced if not null, used as the requested state; otherwise the current state is toggled
     */
    public final boolean applyFullscreen(Boolean forced, boolean updatedFlag)
    {
        // With a live surface the engine is asked to switch, and fillScreen changes only if
        // setScaleMode succeeds. The result is the fill state afterwards, or false when nothing
        // needed changing.
        if (!isReleased() && isCurrentSurfaceCreated())
        {
            // A null request toggles the current state.
            final boolean next = forced == null ? !fillScreen : forced;
            if (next == fillScreen)
                return false;
            else if (setScaleMode(next))
                fillScreen = next;
            return fillScreen;
        }
        else if (forced != null)
        {
            // Without a live surface an explicit request is stored for startRunnable to apply, and
            // the method returns false; a null toggle is ignored.
            this.fillScreen = forced;
        }

        return false;
    }

    public final void openWithKeys(String contentUrl, String licenseServer, byte[] keys, long startPosition) {
        String drmLicense;
        // Offline keys take precedence over a license server. When both are given, debug builds
        // throw and other builds report the conflict and drop the license URL. The media always
        // opens unpaused and without fast start.
        if (keys == null) {
            drmLicense = licenseServer;
        } else if (licenseServer != null) {
            if (AppUtils.isDebug) {
                throw new RuntimeException("DEV ERROR - DownloadKeySet AVAILABLE with DRM URL available as well !! " + licenseServer);
            }
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("r", "DEV ERROR - DownloadKeySet AVAILABLE with DRM URL available as well !! " + licenseServer));
            drmLicense = null;
        } else {
            drmLicense = null;
        }
        openVideo(contentUrl, drmLicense, keys, startPosition, false, false);
    }

    public final void openVideo(String contentUrl, String licenseServer, byte[] keys, long playBackPosition, boolean startPaused, boolean fastStart) {
        // Both a license URL and keys: debug builds throw, other builds report it and go on with
        // both.
        if (licenseServer != null && keys != null) {
            if (AppUtils.isDebug) {
                throw new RuntimeException("DEV ERROR - can't have both drm url & key both non-null licenseServer:" + licenseServer + " , keys:" + keys);
            }
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("r", "DEV ERROR - can't have both drm url & key both non-null licenseServer:" + licenseServer + " , keys:" + keys));
        }
        System.gc();
        // Nothing can open until attachView has set a view.
        if (this.surfaceView == null) {
            return;
        }
        // URLs and license URLs are compared without regard to letter case.
        boolean sameMedia = this.sourceUrl != null && this.sourceUrl.equalsIgnoreCase(contentUrl);
        // The DRM side counts as unchanged when the license URL matches, when the offline key set
        // ids are equal, or when neither the old nor the new open uses any DRM.
        boolean sameKeys = this.licenseUrl != null && this.licenseUrl.equalsIgnoreCase(licenseServer);
        if (!sameKeys) {
            sameKeys = this.offlineKeySetId != null && Arrays.equals(keys, this.offlineKeySetId);
        }
        boolean sameAll = sameKeys || (this.licenseUrl == null && licenseServer == null && this.offlineKeySetId == null && keys == null);
        // The view must have been registered through attachView; otherwise this throws.
        SurfaceInfo surfaceInfo = findSurfaceInfo(this.surfaceView.getHolder());
        if (surfaceInfo == null) {
            throw new RuntimeException("DEV ERROR - No Info for such Surface");
        }
        stripLastPathSegment(licenseServer);
        final PlayerCallback cbInfo = this.notifiableOwner;
        final PlaySession activeSessionInfo = cbInfo != null ? cbInfo.getCurrentPlaySession() : null;
        // Reopening the same media with the same DRM keeps the current player. With a play
        // session, the start comes from the session's position in seconds (42 becomes 42000 ms),
        // else from a non-negative playBackPosition, else 0; without a session startPosition is
        // left as it was.
        if (sameMedia && sameAll) {
            if (activeSessionInfo != null) {
                long position = activeSessionInfo.getPosition();
                if (position > -1) {
                    this.startPosition = 1000 * position;
                    stripLastPathSegment(this.licenseUrl);
                } else if (playBackPosition >= 0) {
                    this.startPosition = playBackPosition;
                } else {
                    this.startPosition = 0;
                }
            }
            // If the duration is already known and a player exists, the owner hears of the open at
            // once, because the engine will not report it again.
            if (this.notifiableOwner != null && !this.awaitingDuration && !isReleased()) {
                this.notifiableOwner.notifyPlayerMediaOpened(contentUrl, getMediaDuration());
            }
        } else {
            // New media: the previous playback is closed first, then the new source, DRM data and
            // start options are stored.
            this.startPaused = startPaused;
            this.forceStart = fastStart;
            stripLastPathSegment(licenseServer);
            setFocus(true, false, "startVideo");
            // force = true skips the non-forced branch of closePlayback. The audio focus requested
            // just above is not abandoned, and sourceUrl is not cleared before the new values
            // are stored.
            closePlayback("startVideo", false, false, true, false);
            this.sourceUrl = contentUrl;
            this.licenseUrl = licenseServer;
            this.offlineKeySetId = keys;
            this.startPosition = playBackPosition;
            // The session stores the start in seconds: 95000 ms becomes 95.
            if (activeSessionInfo != null) {
                activeSessionInfo.setStartPosition(playBackPosition / 1000, this);
            }
            // The retry count is reset only for a different URL, so a reopen of the same URL still
            // counts toward the limit of 4 in notifyError.
            if (!sameMedia) {
                this.retryCount = 0;
            }
            // Volume, fill mode and language choices return to defaults for each new media.
            setVolumeLevel(1.0f, false, false);
            applyFullscreen(Boolean.FALSE, false);
            this.selectedTextLanguage = this.selectedAudioLanguage = CodecName.UNKNOWN;
        }
        // Stops here when the new contentUrl was null.
        if (this.sourceUrl == null) {
            return;
        }
        // A released player is checked through tryAssertNotPlaying before the start.
        if (isReleased()) {
            tryAssertNotPlaying();
        }
        // Same media or fast start sets a pending resume, which startPlayback replays once the
        // surface is bound.
        this.pendingPause = (sameMedia && sameAll) || fastStart;
        this.pendingForced = this.pendingPause;
        // Reads as (not created and not fast start) or not linked. Fast start may go on before the
        // surface exists, but the surface callback must be linked. Otherwise surfaceCreated later
        // calls startPlayback.
        if (!surfaceInfo.created && !fastStart || !surfaceInfo.linked) {
            final DebugSettingsManager settingsManager = DebugSettingsManager.instance;
            if (settingsManager != null && settingsManager.isToastEnabled()) {
                // The duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(AppUtils.appContext, "onReleaserEnd !! STILL SURFACE NOT CREATED ( " + surfaceInfo.created + " ) OR NOT LINKED ( " + surfaceInfo.linked + " )", 1).show();
            }
            stripLastPathSegment(this.licenseUrl);
            return;
        }
        stripLastPathSegment(this.licenseUrl);
        startPlayback();
    }

    public final void openWithLicense(String contentUrl, String licenseServer, long startPosition) {
        // Opens paused with fast start and with no offline keys.
        openVideo(contentUrl, licenseServer, null, startPosition, true, true);
    }

    public final Map<SurfaceHolder, SurfaceInfo> getSurfaceMap(PlayerCallback key, boolean createIfNeeded)
    {
        // A null key means the current owner. Without any owner an immutable empty map is
        // returned, so callers must not add to it.
        if (key == null)
        {
            key = this.notifiableOwner;
            if (key == null)
                return Collections.emptyMap();
        }

        // The outer map is locked, but the returned inner map is not: callers use it unlocked.
        // With createIfNeeded false the result may be null.
        synchronized (surfaceMap)
        {
            Map<SurfaceHolder, SurfaceInfo> result = surfaceMap.get(key);
            if (result == null && createIfNeeded)
            {
                result = new HashMap<>();
                surfaceMap.put(key, result);
            }
            return result;
        }
    }

    public List<CodecName> getTextLanguages()
    {
        // Languages from both caption maps are merged in a set, so each appears once, in no set
        // order. Keys whose caption is null are dropped.
        final List<CodecName> result = new ArrayList<>();
        final HashSet<CodecName> set = new HashSet<>();
        set.addAll(audioCaptions.keySet());
        set.addAll(captionsMap.keySet());
        for (CodecName codec : set)
        {
            if (hasTextLanguage(codec))
                result.add(codec);
        }
        return result;
    }

    public final SurfaceInfo findSurfaceInfo(final SurfaceHolder holder)
    {
        List<PlayerCallback> callbacks;
        synchronized (surfaceMap)
        {
            // Owners are copied under the lock so the search below holds it only inside each
            // getSurfaceMap call.
            callbacks = new ArrayList<>(surfaceMap.keySet());
        }

        // The first owner that has this holder wins; null if none has it.
        for (PlayerCallback pc : callbacks)
        {
            Map<SurfaceHolder, SurfaceInfo> callbackMap = getSurfaceMap(pc, false);
            if (callbackMap != null)
            {
                SurfaceInfo info = callbackMap.get(holder);
                if (info != null)
                    return info;
            }
        }

        return null;
    }

    public List<VideoTrack> getVideoTracks()
    {
        // A null VP9 preference keeps every video track; the result is sorted with
        // TrackComparator.
        return VideoTrack.filter(isVp9Preferred(), videoTracks, false);
    }

    public final void attachView(final SurfaceView view, final PlayerCallback notifiableOwner, final boolean stateless, boolean enableAnalytics, CodecName language)
    {
        // The view is stored and audio focus requested before any owner or surface bookkeeping.
        this.surfaceView = view;
        setFocus(true, false, "initWith");
        this.analyticsEnabled = enableAnalytics;

        // The owner is the given callback, or the view's context when that context implements
        // PlayerCallback.
        final PlayerCallback surfaceOwner = notifiableOwner == null && PlayerCallback.class.isAssignableFrom(this.surfaceView.getContext().getClass()) ? (PlayerCallback) this.surfaceView.getContext() : notifiableOwner;
        // Each owner and holder pair gets one SurfaceInfo, created on first attach and reused
        // afterwards.
        SurfaceInfo newInfo = getSurfaceMap(surfaceOwner, true).get(this.surfaceView.getHolder());
        if (newInfo == null)
        {
            Map<SurfaceHolder, SurfaceInfo> callbackMap = getSurfaceMap(surfaceOwner, false);
            SurfaceHolder holder = this.surfaceView.getHolder();
            newInfo = new SurfaceInfo(this.surfaceView, surfaceOwner);
            callbackMap.put(holder, newInfo);
            countSurfaces();
        }
        else if (newInfo.holder != this.surfaceView.getHolder())
        {
            // A SurfaceInfo is keyed by its own holder, so a mismatch cannot arise through this
            // method.
            throw new RuntimeException("DEV ERROR - WILL NEVER HAPPEN");
        }
        // Switching owners first releases the previous owner's views and surfaces.
        final PlayerCallback oldCallback = this.notifiableOwner;
        if (notifiableOwner != oldCallback)
            releaseViews("initWith", oldCallback);
        // A stateless attach, or a released player, closes with force, which keeps sourceUrl and
        // audio focus.
        if (stateless || isReleased())
            closePlayback("initWith", false, false, true, false);

        // The owner field takes the raw argument, then falls back to the view's context below, as
        // surfaceOwner did above.
        this.notifiableOwner = notifiableOwner;

        if (notifiableOwner == null && PlayerCallback.class.isAssignableFrom(this.surfaceView.getContext().getClass()))
            this.notifiableOwner = (PlayerCallback) this.surfaceView.getContext();
        // A pending error report is shown only if the view is attached within one second of the
        // error. It is discarded either way.
        if (this.notifiableOwner != null && System.currentTimeMillis() - this.pendingErrorTime < 1000)
        {
            final Runnable runnable = this.pendingErrorTask;
            if (runnable != null)
                AppUtils.runOnMainThreadNow(runnable);
        }
        this.pendingErrorTask = null;

        // The surface callback is added once per SurfaceInfo; releaseViews removes it and clears
        // linked.
        if (!newInfo.linked)
        {
            this.surfaceView.getHolder().addCallback(surfaceCallback);
            newInfo.linked = true;
        }

        // created mirrors whether the holder has a valid surface right now; ready, once true,
        // stays true.
        final boolean created = newInfo.holder.getSurface() != null && newInfo.holder.getSurface().isValid();
        newInfo.created = created;
        newInfo.ready = created || newInfo.ready;

        // Audio defaults to English on every attach.
        this.selectedAudioLanguage = CodecType.ENGLISH.codecName;
        final DebugSettingsManager settings = DebugSettingsManager.instance;
        // A secure surface keeps the video out of screenshots and screen recordings; the debug
        // setting turns that off.
        this.surfaceView.setSecure(!(settings != null && settings.isVideoCaptureEnabled()));
        prepareSurface(this.surfaceView);

        // A stateless attach forgets the previous source, DRM data, start options and retry count,
        // and zeroes the bitrate counters; render and download sizes and the render track id are
        // kept.
        if (stateless)
        {
            licenseUrl = null;
            sourceUrl = null;
            offlineKeySetId = null;
            forceStart = false;
            pendingForced = false;
            pendingPause = false;
            startPaused = false;
            startPosition = 0;
            retryCount = 0;
            bitrateInfo.lastChanged = 0;
            bitrateInfo.downloadTime = 0;
            bitrateInfo.downloadBitrate = 0;
            bitrateInfo.discardEnd = 0;
            bitrateInfo.discardStart = 0;
            bitrateInfo.discardBitrate = 0;
            bitrateInfo.bandwidth = 0;
            bitrateInfo.renderBitrate = 0;
        }
    }

    public final Boolean togglePause(final Boolean paused, final boolean forced)
    {
        // Not a replay, so a user pause still blocks non-forced resumes.
        return togglePauseInternal(paused, forced, false);
    }

    /**
     * @param invoked requested pause state, or null to toggle
     * @param forced  whether the request comes from the user and updates the paused flag
     * @param pendingCall whether a pending request is being replayed
     */
    public final Boolean togglePauseInternal(final Boolean invoked, final boolean forced, final boolean pendingCall)
    {
        // Returns null when nothing was applied: no player, a refused resume, or no surface.
        // Otherwise it returns the engine's paused state afterwards.
        if (isReleased())
        {
            return null;
        }
        // A non-forced resume of a user-paused player is refused, unless it replays a pending
        // request.
        if (!forced && invoked != null && !invoked && isPaused())
        {
            if (pausedFlag && !pendingCall)
            {
                return null;
            }
        }
        // Without a surface only the request is remembered: a resume sets pendingPause, a pause
        // clears it, and a null toggle is ignored.
        if (!isCurrentSurfaceCreated())
        {
            if (invoked != null && !invoked)
            {
                this.pendingPause = true;
                this.pendingForced = forced;
            }
            else if (invoked != null && invoked)
            {
                this.pendingPause = false;
                this.pendingForced = false;
            }
            return null;
        }

        // A null request with forced toggles the user's pausedFlag; a null request without forced
        // toggles the engine's actual state.
        final boolean paused = invoked != null ? invoked : forced ? !pausedFlag : !isPaused();

        // Only user requests change pausedFlag.
        if (forced)
            this.pausedFlag = paused;

        // Resuming requests audio focus and keeps the screen on; pausing abandons focus and may
        // clear the keep-screen-on flag. releaseSession true lets a KeepScreenOnProvider keep the
        // screen on.
        setFocus(!paused, true, "togglePause-" + invoked);
        // The media session state is set before the engine changes, with -1 for the position.
        playbackController.updatePlaybackState(paused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING, -1);

        setPaused(paused);

        // After a resume the focus history is cleared, so the next focus change is acted on.
        if (!isPaused())
        {
            this.focusState = 0;
        }

        // Analytics records only user pauses and resumes, with the position in milliseconds.
        if (this.analyticsEnabled && forced)
        {
            final AnalyticsTracker tracker = AnalyticsTracker.instance;
            final long currentPosition = getCurrentPosition();
            if (isPaused())
                tracker.trackEvent("PLAYBACK_PAUSED", null, "content_id", tracker.getContentId(), "view_id", tracker.getViewId(), "paused_position_milliseconds", currentPosition);
            else
                tracker.trackEvent("PLAYBACK_RESUMED", null, "content_id", tracker.getContentId(), "view_id", tracker.getViewId(), "resumed_position_milliseconds", currentPosition);
        }
        if (notifiableOwner != null)
            notifiableOwner.notifyPlayerPauseStateChange(isPaused(), forced);

        // The engine's state after the change, which may differ from the request.
        return isPaused();
    }

    public boolean hasAudioLanguage(CodecName codec)
    {
        // A language counts only when its request list exists and is not empty.
        return languageTracks.get(codec) != null && !languageTracks.get(codec).isEmpty();
    }

    public void detachCallback(final PlayerCallback cb)
    {
        // Only the owner field is cleared; its surfaces, callbacks and media session stay
        // registered.
        if (cb == notifiableOwner)
            notifiableOwner = null;
    }

    public boolean isCurrentSurfaceCreated()
    {
        if (surfaceView != null && surfaceView.getHolder() != null)
        {
            final SurfaceInfo surfaceInfo = findSurfaceInfo(surfaceView.getHolder());
            // False when the current view's holder is not registered.
            return surfaceInfo == null ? false : surfaceInfo.created;
        }
        else
        {
            return false;
        }
    }

    public void removeListener(final androidx.lifecycle.Observer<Boolean> observer)
    {
        if (null == observer)
            return;
        // A null observer is ignored.
        this.firstFrameRendered.removeObserver(observer);
    }

    public boolean isSurfaceEverCreated()
    {
        if (surfaceView != null && surfaceView.getHolder() != null)
        {
            final SurfaceInfo surfaceInfo = findSurfaceInfo(surfaceView.getHolder());
            // Reads ready, which stays true after the surface is destroyed.
            return surfaceInfo == null ? false : surfaceInfo.ready;
        }
        else
        {
            return false;
        }
    }

    @TargetApi(21)
    public final void reportSeekDirection()
    {
        // Equal positions leave the media session state unchanged; pendingSeekPosition must be set
        // before this is called.
        final long currentPosition = getCurrentPosition();
        if (currentPosition > pendingSeekPosition)
            playbackController.updatePlaybackState(PlaybackState.STATE_FAST_FORWARDING, -1);
        else if (currentPosition < pendingSeekPosition)
            playbackController.updatePlaybackState(PlaybackState.STATE_REWINDING, -1);
    }

    public boolean isInPipMode()
    {
        // A released player is never reported as in picture-in-picture.
        if (isPlaybackBlocked())
            return false;

        // The view's fragment is checked first, then the activity hosting the view.
        final Fragment fragment = getFragment();
        if (AppUtils.isFragmentAlive(fragment))
            return isInPictureInPicture(fragment.getActivity());
        final androidx.fragment.app.FragmentActivity host = this.surfaceView != null && !isPlaybackBlocked() ? AppUtils.getHostFromView(this.surfaceView) : null;
        if (AppUtils.isContextAlive(host))
            return isInPictureInPicture(host);
        return false;
    }

    /**
     * returns TRUE if a seek was issued within the last 750 ms.
     */
    public final boolean isSeekPending()
    {
        // lastSeekTime starts at -1, so no seek counts as pending before the first one.
        return System.currentTimeMillis() - lastSeekTime <= 750;
    }

    public boolean supportsPip()
    {
        // Requires Android 8.0 (API 26) and the system picture-in-picture feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppUtils.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public int getPlaybackType()
    {
        return this.campaignData != null ? 6 : 0;
    }

    public final boolean isPlaybackBlocked()
    {
        // Same as isReleased(): the true argument leaves out the idle check.
        return isBlocked(true);
    }

    public final boolean isBlocked(boolean requireSurface)
    {
        // With requireSurface false an idle engine also counts as blocked. For example, an idle
        // but unreleased engine gives false for isBlocked(true) and true for isBlocked(false).
        return isReleased() || (!requireSurface && isIdle());
    }

    public boolean hasTextLanguage(CodecName codec)
    {
        // A language has captions when either map holds a non-null caption for it.
        return audioCaptions.get(codec) != null || captionsMap.get(codec) != null;
    }

    /**
     * Returns the given url without its last path segment.
     */
    public final String stripLastPathSegment(String url)
    {
        // Null or empty input is returned as given.
        if (TextUtils.isEmpty(url))
            return url;
        final int lastIndexOf = url.lastIndexOf("/");
        // A slash at index 0, or no slash, leaves the input unchanged: "a/b/c" gives "a/b", while
        // "/a" stays "/a".
        return lastIndexOf > 0 ? url.substring(0, lastIndexOf) : url;
    }

    @Override
    public CatalogContent getCurrentPlayContent() {
        // Campaign content takes precedence over the owner's content.
        return this.campaignData != null ? this.campaignData.getContent() : notifiableOwner != null ? notifiableOwner.getCurrentPlayContent() : null;
    }

    @Override
    public final long getCurrentPosition()
    {
        // -1 when released; the last cached position while the surface is gone.
        if (isReleased())
        {
            return -1;
        }
        else if (!isCurrentSurfaceCreated())
        {
            return lastPosition;
        }
        else
        {
            // Refreshes the cache that updateRunnable and closePlayback read when the surface
            // disappears.
            return lastPosition = getPlayerPosition();
        }
    }

    public final float setVolumeLevel(float volume, final boolean increase, boolean fromPlayerEffects)
    {
        // With a live surface the value is clamped to 0.0 to 1.0 and applied. It returns the new
        // level, or -1 when the engine rejects it; this.volume is updated in either case.
        if (!isReleased() && isCurrentSurfaceCreated())
        {
            // An increase is added to the current level: 0.8 plus 0.3 gives 1.1, which counts as a
            // rise and is clamped to 1.0.
            if (increase)
                volume = this.volume + volume;
            // Compared before clamping, and passed to the owner as whether the level rose.
            final boolean effective = volume > this.volume;
            if (volume > 1.0f)
            {
                volume = 1.0f;
            } else if (volume < 0.0f)
            {
                volume = 0.0f;
            }
            this.volume = volume;

            if (setVolume(this.volume))
            {
                final float currentVolume = this.volume;
                if (this.notifiableOwner != null && !isReleased())
                    this.notifiableOwner.notifyPlayerVolumeAttenuation(currentVolume, effective);
                return this.volume;
            }
            return -1;
        }
        // Without a live surface an absolute level is stored unclamped for startRunnable to
        // reapply, while an increase is dropped; both return -1.
        if (!increase)
            this.volume = volume;
        return -1;
    }

    public final void setWaiting(boolean busy, String message)
    {
        // Busy is always forwarded to the owner; not-busy is withheld during startup so the
        // indicator stays until the first render.
        if (notifiableOwner != null && (busy || !isWaitingForFirstRender))
            notifiableOwner.notifyPlayerBusyInOperation(busy, message);
    }

    // Sent before the engine is released, while sourceUrl still names the media being stopped.
    public final void notifyPreStop(long position, boolean needsRetry, boolean mediaEnded, boolean attached, boolean force, boolean requestedPause) {
        if (notifiableOwner != null) {
            this.notifiableOwner.notifyPlayerPreStop(this.sourceUrl, position, needsRetry, mediaEnded, attached, force, requestedPause);
        }
        // When analytics are on, the completed-playback event is sent, the tracker's periodic
        // update is stopped, and a finished event carries the end position and device details.
        if (this.analyticsEnabled) {
            final AnalyticsTracker tracker = AnalyticsTracker.instance;
            BaseEventStream.getInstance().sendCompletedPlaybackEvent(position);
            AppUtils.mainHandler.removeCallbacks(tracker.playbackUpdateTask);
            tracker.trackEvent("PLAYBACK_FINISHED", null,
                    "content_id", tracker.getContentId(),
                    "view_id", tracker.getViewId(),
                    "rooted_simple", ConfigFlags.isEnabledFlag(),
                    "rooted_beer", ConfigFlags.isOverrideFlag(),
                    "snet_info", null,
                    "verify_apps_enabled", null,
                    "harmful_app_count", null,
                    "google_services", AppUtils.isPlayServicesAvailable(),
                    "drm_info", describeDrm(true),
                    "end_time_milliseconds", position);
        }
    }

    public final void notifySeekStarted(long currentPosition) {
        if (this.analyticsEnabled) {
            final AnalyticsTracker tracker = AnalyticsTracker.instance;
            tracker.trackEvent("SEEK_STARTED", null, "content_id", tracker.getContentId(), "view_id", tracker.getViewId(), "start_position_milliseconds", currentPosition);
        }
    }

    public final void logDebug(String caller, String action) {
    }

    // Tells the owner playback stopped and marks the first frame as not rendered.
    public final void notifyStop(String source, long position, boolean needsRetry, boolean mediaEnded, boolean attached, boolean force, boolean requestedPause) {
        if (notifiableOwner != null) {
            this.notifiableOwner.notifyPlayerStop(source, position, needsRetry, mediaEnded, attached, force, requestedPause);
        }
        // postValue delivers on the main thread later, so isBusy may read the old value briefly.
        this.firstFrameRendered.postValue(Boolean.FALSE);
    }

    // Rebuilds only the subtitle caption maps from textTracks; audioCaptions is left as it is.
    public final void refreshTracks() {
        this.captionsMap.clear();
        this.forcedCaptionsMap.clear();
        List<Caption> regular = new ArrayList<>();
        List<Caption> forced = new ArrayList<>();
        // An empty allowed-language list admits every language.
        List<CodecName> allowedLanguages = AppConfig.getInstance().configuration.getData().getVideoLanguages();
        for (BaseTrack track : this.textTracks) {
            if (track instanceof SubtitleTrack) {
                // Tracks whose "lang" is not allowed are skipped.
                if (!allowedLanguages.isEmpty() && !allowedLanguages.contains(CodecName.fromName(track.json.optString("lang")))) {
                    continue;
                }
                SubtitleTrack subtitleTrack = (SubtitleTrack) track;
                // The flag comes from the SubtitleTrack constructor, which derives it from the
                // selection mask.
                if (subtitleTrack.json.optBoolean("isForcedText", false)) {
                    forced.add(Caption.fromJson(subtitleTrack));
                } else {
                    regular.add(Caption.fromJson(subtitleTrack));
                }
            }
        }
        // Each list is reduced to one caption per language by mapByLanguage.
        this.captionsMap.putAll(mapByLanguage(regular));
        this.forcedCaptionsMap.putAll(mapByLanguage(forced));
    }

    // Starts or resumes the current source. Without a created surface it returns, unless
    // forceStart allows it to go on.
    public final void startPlayback()
    {
        System.gc();

        AppUtils.isMainThread();
        // Waiting here is safe because surfaceCreated calls startPlayback again once the surface
        // exists.
        if (!isCurrentSurfaceCreated() && !forceStart)
        {
            return;
        }
        // A released player that is not paused is opened from scratch. isNativePlayer() chooses a
        // background thread over running startRunnable inline. Any other state only rebinds the
        // surface and replays the pending pause or resume.
        if (isReleased() && !isPaused())
        {
            // Native engines are opened on a new thread; others open inline on the calling thread.
            if (isNativePlayer())
                new Thread(startRunnable).start();
            else
                startRunnable.run();
        }
        else
        {
            // Binds the current view's surface to the existing engine.
            useSurface(surfaceView);
            // pendingPause true means resume. For example, a same-media reopen sets it, so
            // playback continues unpaused; pendingForced as pendingCall lets the request pass the
            // pausedFlag guard.
            togglePauseInternal(!pendingPause, false, pendingForced);
            pendingPause = false;
        }
    }

    // Same rule as hasAudioLanguage: the language must have a non-empty request list.
    public boolean isLanguageAvailable(CodecName codec, AudioFormat format)
    {
        List<LanguageRequest> requests = languageTracks.get(codec);
        return requests != null && requests.size() != 0;
    }

    // Stops playback only for the current owner; returns whether cb was that owner.
    public boolean releaseCallback(final String target, final PlayerCallback cb)
    {
        final boolean result = cb == notifiableOwner;
        if (result)
            stopWithReason(target);

        return result;
    }

    /**
     * can't be invoked concurrently by different threads !!
     */
    public final boolean tryAssertNotPlaying()
    {
        // Takes the player lock, so it cannot overlap startRunnable or closePlayback.
        synchronized (this)
        {
            // Returns false while a player exists; a released player is checked by assertReleased
            // and yields true.
            if (!isReleased())
            {
                return false;
            }
            assertReleased();
            return true;
        }
    }

    // A full stop: the surface is released, sourceUrl cleared, the owner notified and audio focus
    // abandoned.
    public final void stopWithReason(final String reason)
    {
        closePlayback(reason, false, false, false, false);
    }

    public final int countSurfaces()
    {
        synchronized (surfaceMap)
        {
            final Map<SurfaceHolder, SurfaceInfo> holders = surfaceMap.get(notifiableOwner);
            // -1 when the current owner has no surfaces registered.
            return holders == null ? -1 : holders.size();
        }
    }

    // Sets the media session to the given state first, then fully stops as stopWithReason does.
    public final void stopWithEvent(String reason, int state)
    {
        playbackController.updatePlaybackState(state, -1);
        closePlayback(reason, false, false, false, false);
    }

    public void releasePlayContent(IntegrationActivity.CampaignData holder, boolean releaseSession)
    {
        // A holder other than the current campaign leaves everything as it is; a null holder
        // always clears the campaign.
        if (holder != null)
        {
            final IntegrationActivity.CampaignData current = this.campaignData;
            if (current != null && !holder.equals(current))
            {
                return;
            }
        }
        // The media session is released only when asked and while a campaign is active, and the
        // application is told if it listens for that.
        if (releaseSession && this.campaignData != null)
        {
            this.playbackController.releaseSession(null);
            Context context = AppUtils.appContext;
            if (context instanceof MediaSessionManager.SessionListener)
            {
                ((MediaSessionManager.SessionListener) context).onSessionReleased();
            }
        }
        this.campaignData = null;
    }

    // mediaEnded reports the duration as the final position. force keeps sourceUrl and audio focus
    // and skips releasing the surface. requestedPause keeps sourceUrl and the surface for a
    // reopen.
    public final void closePlayback(final String source, final boolean mediaEnded, final boolean attached, final boolean force, final boolean requestedPause)
    {
        // Holds the player lock so it cannot interleave with startRunnable.
        synchronized (this)
        {
            // Stops the 500 ms position loop; a later start posts it again.
            AppUtils.mainHandler.removeCallbacks(updateRunnable);

            // Read before the engine is released, since getCurrentPosition returns -1 afterwards.
            final long position = mediaEnded ? getMediaDuration() : getCurrentPosition();
            final String uri = sourceUrl;

            // Startup flags are cleared so setWaiting(false, …) below reaches the owner.
            awaitingKeys = false;
            awaitingDuration = false;
            isWaitingForFirstRender = false;
            // The pre-stop notice, engine release and clear run only when a player exists.
            if (!isReleased())
            {
                notifyPreStop(position, false, mediaEnded, attached, force, requestedPause);

                // The surface is released only for a plain stop; a retry or forced restart keeps
                // it for the reopen.
                if (!requestedPause && !force)
                    releaseSurface("releasePlayer");

                // releasePlayer frees the engine, then clearPlayer resets it.
                releasePlayer();
                clearPlayer();
                // A forced stop notifies only when a player existed. It keeps sourceUrl and
                // audio focus so the caller can reopen at once.
                if (force)
                {
                    notifyStop(uri, position, false, mediaEnded, attached, force, requestedPause);
                }
            }
            // Without force, notifyStop is sent once whether or not a player existed, and focus is
            // abandoned. For example, stopWithReason clears sourceUrl, hides the busy state,
            // notifies and abandons focus.
            if (!force)
            {
                if (!requestedPause)
                    sourceUrl = null;
                setWaiting(false, "releasePlayer");
                notifyStop(uri, position, false, mediaEnded, attached, force, requestedPause);
                setFocus(false, true, "releasePlayer");
            }
        }
    }

    public void setFocus(final boolean requested, final boolean releaseSession, String event)
    {
        // focusLost follows the request directly, not the system's answer.
        this.focusLost = !requested;
        // Focus is requested for media playback with a full gain; abandoning focus ignores any
        // exception.
        if (requested)
        {
            ((AudioManager) AppUtils.appContext.getSystemService(Context.AUDIO_SERVICE))
                    .requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        else
        {
            try
            {
                ((AudioManager) AppUtils.appContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            }
            catch (Exception ignored)
            {
            }
        }

        // Only a view whose context is an Activity can change the window's keep-screen-on flag.
        final SurfaceView surface = this.surfaceView;
        final Context surfaceContext = surface != null ? surface.getContext() : null;
        if (surface != null && surfaceContext != null && surfaceContext instanceof Activity)
        {
            // Releasing focus keeps the screen on only when releaseSession is set and the
            // activity's KeepScreenOnProvider asks for it.
            final boolean shouldKeepScreenOn = releaseSession && surfaceContext instanceof KeepScreenOnProvider && ((KeepScreenOnProvider) surfaceContext).shouldKeepScreenOn();
            if (!requested && !shouldKeepScreenOn)
            {
                ((Activity) surfaceContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                ((Activity) surfaceContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Passes the focus request to the engine last.
        suppressSelection(requested);
    }

    public final void releaseViews(final String source, final PlayerCallback cb)
    {
        // The surface is released and the view dropped only when the current view belongs to cb.
        final SurfaceInfo surfaceInfo = this.surfaceView == null ? null : findSurfaceInfo(this.surfaceView.getHolder());
        if (surfaceInfo != null && surfaceInfo.owner == cb)
        {
            releaseSurface("releaseViews");
            this.surfaceView = null;
            // The media session is released here only when no campaign is active and cb is the
            // current owner.
            if (campaignData == null)
            {
                final PlayerCallback current = this.notifiableOwner;
                if (current == cb)
                {
                    playbackController.releaseSession(current instanceof MediaSessionManager.PlaybackControls ? (MediaSessionManager.PlaybackControls) current : null);
                }
            }
        }
        // The subtitle and aspect-ratio views are detached only for the current owner.
        if (cb == this.notifiableOwner)
        {
            setSubtitleView(null);
            setAspectRatioLayout(null);
        }
        // All of cb's surfaces are dropped from surfaceMap and unhooked, so later surface events
        // for them no longer reach this player.
        synchronized (surfaceMap)
        {
            final Map<SurfaceHolder, SurfaceInfo> holders = surfaceMap.remove(cb);
            if (holders != null)
            {
                for (SurfaceInfo info : holders.values())
                {
                    // Clearing linked makes a later attachView add the callback again.
                    info.holder.removeCallback(surfaceCallback);
                    info.linked = false;
                }
            }
        }
    }

    public List<CodecName> getAudioLanguages()
    {
        final List<CodecName> result = new ArrayList<>();
        // Iterates over a copy of the keys; languages with an empty request list are left out.
        for (CodecName codec : new ArrayList<>(languageTracks.keySet()))
        {
            if (hasAudioLanguage(codec))
                result.add(codec);
        }
        return result;
    }

    public final void resumePlayback(boolean respectFocusLoss, boolean pendingCall)
    {
        // Does nothing when already playing.
        if (!isPaused())
        {
            return;
        }
        final boolean wasStarting = isWaitingForFirstRender;
        final boolean lostFocus = focusLost;
        // keep paused while still starting after losing audio focus
        if (respectFocusLoss && wasStarting && lostFocus)
        {
            return;
        }
        // A non-forced resume, so a user pause still blocks it unless pendingCall is set.
        togglePauseInternal(Boolean.FALSE, false, pendingCall);
    }

    public abstract String getPlayerName();

    // Called from surfaceChanged while a player exists and the surface is up.
    public abstract void refreshState();

    public abstract String getPlayerVersion();

    public abstract Caption.CaptionFormat[] getSubtitleFormats();

    public abstract PlayerConfig getDrmType();

    public abstract void onTrackChanged(VideoTrack track, boolean fromDevice);

    // Called by startRunnable before every open.
    public abstract void removeDrmRights();

    // Called by tryAssertNotPlaying only on a released player.
    public abstract void assertReleased();

    public abstract boolean supportsTrackSelection();

    // Called by startPlayback to bind an existing engine to the view's surface.
    public abstract void useSurface(SurfaceView view);

    // True makes startPlayback run startRunnable on a new thread.
    public abstract boolean isNativePlayer();

    public abstract boolean isIdle();

    // The main gate of this class: most methods do nothing, or return -1 or null, while it is
    // true.
    public abstract boolean isReleased();

    @Override
    public boolean isCasting() {
        return false;
    }

    // No engine state is known here: -1 lets the media session keep its last state.
    @Override
    public int getState() {
        return -1;
    }

    // True from the first rendered frame until the player stops.
    public boolean isBusy() {
        // Null before the first frame, so this reads false until then.
        return Boolean.TRUE.equals(firstFrameRendered.getValue());
    }

    /**
     * Runs once at application start, before any playback: the shared decoder selector is set up
     * and the device's DRM level is read, so the first open does not wait for them.
     */
    public void prepare() {
        // The results are not kept here.
        PreferredCodecSelector.obtain();
        detectCapability();
    }

    public Capabilities getCapabilities() {
        return new DeviceCapabilities();
    }

    /**
     * Mutes or unmutes; a null muted toggles. The level goes through setVolumeLevel, so without a
     * ready player it is only stored.
     */
    public final float setMuted(Boolean muted, boolean userAction, boolean fromPlayerEffects) {
        // A null request toggles: muted when the volume is above 0, unmuted to full volume
        // otherwise. For example, volume 0.4 with null mutes to 0.0, and a later null restores
        // 1.0.
        final boolean mute = muted != null ? muted : this.volume > 0;
        return setVolumeLevel(mute ? 0.0f : 1.0f, false, fromPlayerEffects);
    }

    public boolean isActive() {
        // True while a player exists, because isPlaybackBlocked only checks isReleased.
        return !isPlaybackBlocked();
    }

    // Fire Stick devices get no codec preference.
    public boolean isLimitedDevice() {
        return AppUtils.isFireStick;
    }

    /**
     * Marks the start of rendering for the open that began at start. end -1 means now. Returns the
     * startup time in milliseconds, or -1 when no open time is known.
     */
    public long markStart(long start, long end) {
        final long now = end < 0 ? System.currentTimeMillis() : end;
        // For example, start 1000 and end 4500 give 3500; a start of 0 or below gives -1.
        return start > 0 ? now - start : -1;
    }

    public abstract long getBufferedPosition();

    public abstract long getPlayerPosition();

    public abstract boolean hasSubtitleView();

    public abstract void prepareSurface(SurfaceView view);

    public abstract boolean isPaused();

    public abstract Boolean isVp9Preferred();

    public abstract boolean hasAspectRatioLayout();

    @Override
    public String getTag() {
        return "Player";
    }

    public abstract boolean supportsOffline();

    // Returns the position sought to, or -1 or below on failure; callers clear the waiting state
    // on failure.
    public abstract long seekTo(long millis);

    public abstract CodecName setTextLanguage(CodecName code);

    // Receives the audio focus request from setFocus.
    public abstract void suppressSelection(boolean flag);

    // Returns whether the engine applied the mode; applyFullscreen changes fillScreen only on
    // true.
    public abstract boolean setScaleMode(boolean fillScreen);

    public abstract CodecName setAudioLanguage(CodecName code);

    public abstract void setSubtitleView(View view);

    public abstract void clearPlayer();

    public abstract void setAspectRatioLayout(View view);

    // Returns false when the engine could not start; startRunnable then abandons the start.
    public abstract boolean open();

    // Returns whether the engine applied the level; setVolumeLevel reports and returns it only on
    // true.
    public abstract boolean setVolume(float volume);

    public abstract void setPaused(boolean paused);

    public abstract DownloadItem loadManifest(model.PlaySession content, int mode) throws IOException;

    public abstract boolean applySubtitleStyle(View view);

    // Called by closePlayback under the player lock before clearPlayer; its return value is not
    // used there.
    public abstract long releasePlayer();

    // Called with a label naming the caller.
    public abstract void releaseSurface(String target);

    // Subtitle track whose JSON carries an "isForcedText" flag derived from the track's selection
    // bits.
    public static class SubtitleTrack extends BaseTrack {
        public static final Parcelable.Creator<SubtitleTrack> CREATOR = new TrackCreator<>(SubtitleTrack.class);

        public SubtitleTrack(JSONObject json, Object owner, int selectionMask) {
            super(json, owner);
            // A mask of 0 or below leaves the JSON untouched. Otherwise the flag is true when mask
            // and "selection" share a bit: mask 4 with selection 6 gives true, with selection 2
            // false. The JSON passed in is modified in place.
            if (selectionMask > 0) {
                try {
                    json.put("isForcedText", (selectionMask & json.optInt("selection", 0)) > 0);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    public static class AudioTrack extends BaseTrack {
        public static final Parcelable.Creator<AudioTrack> CREATOR = new TrackCreator<>(AudioTrack.class);

        public AudioTrack(JSONObject json, Object owner) {
            super(json, owner);
        }
    }

    public static class VideoTrack extends BaseTrack {
        public static final Parcelable.Creator<VideoTrack> CREATOR = new TrackCreator<>(VideoTrack.class);

        public VideoTrack(JSONObject json, Object owner) {
            super(json, owner);
        }

        /**
         * Keeps the video tracks, limited to VP9 or non-VP9 when isVp9 is not null, and sorts them
         * with the shared comparator, reversed on request. For example, isVp9 false drops every
         * track whose codec is "vp9" in any letter case.
         */
        public static List<VideoTrack> filter(Boolean isVp9, List<BaseTrack> tracks, boolean reversed) {
            List<VideoTrack> list = new ArrayList<>();
            for (BaseTrack next : tracks) {
                if (next instanceof VideoTrack && (isVp9 == null || isVp9.booleanValue() == ((VideoTrack) next).isVp9())) {
                    list.add((VideoTrack) next);
                }
            }
            Collections.sort(list, reversed ? Collections.reverseOrder(comparator) : comparator);
            return list;
        }

        public int getHeight() {
            return this.json.optInt("height", -1);
        }

        public int getWidth() {
            return this.json.optInt("width", -1);
        }

        public boolean isVp9() {
            return "vp9".equalsIgnoreCase(getCodec());
        }

        // Marked by PreferredCodecSelector once the decoder has been checked.
        public boolean isUnsupported() {
            // A track without a "supported" key counts as supported.
            return this.json.has("supported") && !this.json.optBoolean("supported");
        }
    }

    // A track backed by its JSON object; the getters read fields from it with defaults of -1 or
    // null when missing.
    public abstract static class BaseTrack implements Parcelable {
        /**
         * The order used by VideoTrack.filter and getVideoTracks.
         */
        public static final Comparator<BaseTrack> comparator = TrackComparator.INSTANCE;
        public final JSONObject json;
        public final Object owner;

        public BaseTrack(JSONObject json, Object owner) {
            this.json = json;
            this.owner = owner;
        }

        public int getBitrate() {
            return this.json.optInt("bitrate", -1);
        }

        public String getCodec() {
            return this.json.optString("codec");
        }

        /**
         * Null when the JSON has no "id".
         */
        public String getId() {
            return this.json.optString("id", null);
        }

        public int getGroupIndex() {
            // Group index and index within the group, each -1 when missing.
            return this.json.optInt("idxG", -1);
        }

        public int getIndexInGroup() {
            return this.json.optInt("idxGI", -1);
        }

        @Override
        public boolean equals(Object o) {
            // Only tracks of the same concrete class can be equal, so a subtitle track never
            // equals an audio track.
            if (o instanceof BaseTrack && getClass().equals(o.getClass())) {
                BaseTrack that = (BaseTrack) o;
                try {
                    // codec, bitrate and smimeType are required, and a missing one throws and
                    // makes the tracks unequal. width, height, lang and cmimeType must be absent
                    // from both or equal as strings; present on only one side, the lookup throws
                    // and the result is false.
                    if (this.json.getString("codec").equals(that.json.getString("codec"))
                            && this.json.getString("bitrate").equals(that.json.getString("bitrate"))
                            && this.json.getString("smimeType").equals(that.json.getString("smimeType"))
                            && ((!this.json.has("width") && !that.json.has("width")) || this.json.getString("width").equals(that.json.getString("width")))
                            && ((!this.json.has("height") && !that.json.has("height")) || this.json.getString("height").equals(that.json.getString("height")))
                            && ((!this.json.has("lang") && !that.json.has("lang")) || this.json.getString("lang").equals(that.json.getString("lang")))
                            && ((!this.json.has("cmimeType") && !that.json.has("cmimeType")) || this.json.getString("cmimeType").equals(that.json.getString("cmimeType")))) {
                        // If either side has a selection, both need it and it must match; a
                        // missing one throws, which gives false.
                        if ((this.json.has("selection") || that.json.has("selection")) && this.json.getInt("selection") != that.json.getInt("selection")) {
                            return false;
                        }
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return this.json.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the JSON is written; the owner is not, so createFromParcel looks the live track
            // up instead.
            dest.writeString(this.json.toString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Rebuilds a track from its JSON and returns the equal instance from the current player's
         * lists, so the result carries its owner. Any failure, including a track not present in
         * the lists, where indexOf returns -1 and get throws, yields null.
         */
        public static class TrackCreator<T extends BaseTrack> implements Parcelable.Creator<T> {
            public final Class<T> type;

            public TrackCreator(Class<T> type) {
                this.type = type;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T createFromParcel(Parcel source) {
                BaseTrack result = null;
                try {
                    final JSONObject json = new JSONObject(source.readString());
                    // Subtitle tracks are built with a mask of 0, so the "isForcedText" flag
                    // already in the JSON is kept.
                    BaseTrack baseTrack = SubtitleTrack.class.isAssignableFrom(this.type)
                            ? this.type.getConstructor(JSONObject.class, Object.class, int.class).newInstance(json, null, 0)
                            : this.type.getConstructor(JSONObject.class, Object.class).newInstance(json, null);
                    if (baseTrack instanceof VideoTrack) {
                        // The lookup uses BaseTrack.equals, so it finds a track with the same
                        // codec, bitrate, types, size, language and selection.
                        int index = BasePlayer.getInstance().videoTracks.indexOf(baseTrack);
                        result = BasePlayer.getInstance().videoTracks.get(index);
                    } else if (baseTrack instanceof AudioTrack) {
                        int index = BasePlayer.getInstance().audioTracks.indexOf(baseTrack);
                        result = BasePlayer.getInstance().audioTracks.get(index);
                    } else if (baseTrack instanceof SubtitleTrack) {
                        int index = BasePlayer.getInstance().textTracks.indexOf(baseTrack);
                        result = BasePlayer.getInstance().textTracks.get(index);
                    }
                } catch (Exception ignored) {
                }
                return (T) result;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Builds an array of the concrete track class through reflection.
                return (T[]) Array.newInstance(this.type, size);
            }
        }
    }

    // Implemented by an activity that wants the screen kept on while setFocus releases focus with
    // releaseSession set.
    public interface KeepScreenOnProvider
    {
        boolean shouldKeepScreenOn();
    }

    public interface OperationListener
    {
        boolean tryPlay(OperationPlayback.PlaybackRunnable operation);
    }

    // The owner's playback session. The player hands it positions in seconds: updatePosition and
    // setStartPosition get milliseconds divided by 1000, and openVideo multiplies getPosition by
    // 1000.
    public interface PlaySession {
        boolean isAlive();

        String getSessionId();

        /**
         * Seconds; -1 or below means no position is known, and openVideo then uses the requested
         * position.
         */
        long getPosition();

        PromotedLink getCurrentSpot();

        long getElapsed(Object owner);

        void updatePosition(long position, Object owner);

        CatalogContent getContent();

        Object getOwnerState();

        void setStartPosition(long position, Object owner);

        /**
         * Returns the source URL to reopen after an error; notifyError stores it as sourceUrl.
         */
        String onCdnChanged(String errorMessage);

        boolean hasCurrentSpot();

        boolean isFirstSpot();

        List<Caption> getCaptions(Context context);

        boolean isPlayingLive();

        boolean isOffline();

        // The prepared media item of an offline copy. A session without one plays from the
        // source URL.
        default Object getMediaItem() {
            return null;
        }

        // Whether the session came with a preroll, and whether the viewer skipped it.
        default boolean isPreroll() {
            return false;
        }

        default boolean isPrerollSkipped() {
            return false;
        }
    }

    // Marks a player screen that supplies its own playback controls.
    public interface ControlProvider
    {
    }

    // What the device offers for playback; see DeviceCapabilities.
    public interface Capabilities
    {
    }

    public interface CodecListener
    {
    }

    public interface PlayerConfig
    {
    }

    // An inner class, so each request belongs to a player instance.
    public class LanguageRequest
    {
        public final AudioFormat format;
        public final CodecName codec;
        public final int index;
        public final int selection;

        public LanguageRequest(final AudioFormat format, final CodecName codec, final int index, final int selection)
        {
            this.format = format;
            this.codec = codec;
            this.index = index;
            this.selection = selection;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o) return true;
            if (!(o instanceof LanguageRequest)) return false;

            final LanguageRequest that = (LanguageRequest) o;

            if (index != that.index) return false;
            if (selection != that.selection) return false;
            // Format and language are compared by reference, as for enum constants.
            if (format != that.format) return false;
            if (codec != that.codec) return false;

            return true;
        }

        @Override
        public String toString()
        {
            return "AudioLang[" + format + "," + codec + "," + index + "," + selection + "]";
        }

        /**
         * The same value for every request keeps hashing consistent with equals, so all requests
         * share one hash bucket.
         */
        @Override
        public int hashCode()
        {
            return 0;
        }
    }

    // Per-holder state for a registered SurfaceView and the owner it was attached for. linked
    // means surfaceCallback is added; created means a surface exists now; ready means one has
    // existed.
    public class SurfaceInfo
    {
        public boolean linked = false;
        public boolean created = false;
        public boolean ready = false;
        public final SurfaceView view;
        public final SurfaceHolder holder;
        public final PlayerCallback owner;

        public SurfaceInfo(SurfaceView view, PlayerCallback owner)
        {
            this.view = view;
            this.holder = view.getHolder();
            this.owner = owner;
        }
    }

    // Receives every event of the player it is attached to; the player null-checks it before each
    // call.
    public interface PlayerCallback
    {
        CatalogContent getCurrentPlayContent();

        PlaySession getCurrentPlaySession();

        void notifyPlayerBufferEnd(Boolean buffering, boolean initial, long position);

        void notifyPlayerBufferStart(Boolean buffering, boolean initial, long position, long bufferedPosition);

        void notifyPlayerBusyInOperation(boolean busy, String message);

        /**
         * Returning false declines the retry; notifyError then retries only while the play session
         * is alive, and with a reopen.
         */
        boolean notifyPlayerErrorRetry(boolean awaitingKeys, int retryCount, String errorMessage, boolean fromPlayback);

        void notifyPlayerMediaOpened(String source, long duration);

        void notifyPlayerPauseStateChange(boolean paused, boolean occurred);

        void notifyPlayerPosition(long position, long duration, long bufferedPosition);

        void notifyPlayerPreStop(String source, long position, boolean needsRetry, boolean mediaEnded, boolean attached, boolean force, boolean requestedPause);

        void notifyPlayerRenderStart(String source, boolean initial);

        void notifyPlayerSeekDone(float progress);

        void notifyPlayerShouldStartRender(String source, long duration);

        void notifyPlayerStart(String source);

        void notifyPlayerStop(String source, long position, boolean needsRetry, boolean mediaEnded, boolean attached, boolean force, boolean requestedPause);

        void notifyPlayerUnexpectedDolby(int count);

        void notifyPlayerVolumeAttenuation(float volume, boolean increased);

        void showPlayerError(PlaybackError error, boolean duringInitialize);
    }
}

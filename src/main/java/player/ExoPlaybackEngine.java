/*
 * Wraps the ExoPlayer library behind the BasePlayer contract. open() picks a path from the source
 * URL: Smooth Streaming with C.PLAYREADY_UUID, DASH with C.WIDEVINE_UUID, or progressive MP4. It
 * then builds the ExoPlayer with its own renderers factory, ManifestTrackSelector, load control
 * and bandwidth meter, and prepares the source. Surface, volume and scaling changes reach the
 * renderers as player messages. Listener objects built once in the constructor turn playback,
 * load, transfer, DRM and renderer events into BasePlayer state, owner callbacks, analytics events
 * and throttled error reports. A null player field marks the engine as released, and loadManifest
 * separately prepares offline downloads.
 */
package player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.drm.DrmManagerClient;
import android.graphics.Point;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesUtil;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ConfigFlags;

import app.account.DownloadItem;
import app.account.UserInfo;
import affiliate.AffiliateInfo;
import analytics.AnalyticsTracker;
import app.config.AppConfig;
import app.config.UserCache;
import app.download.BaseDownloadManager;
import app.download.ExoDownloadManager;
import errors.ErrorDescriber;
import app.update.LocaleManager;
import reporting.ErrorReporter;
import tasks.PlayerTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlaybackEngine extends BasePlayer implements TextOutput {
    /**
     * Follows AppUtils.isTv. Besides the debug reads in the listeners, it decides one branch of
     * openDrmSource: when audio capabilities cannot be read and no AC-3 fallback is pending, true
     * applies EAC3 to the tracked capabilities and false disables EAC3.
     */
    public static final boolean DEBUG = AppUtils.isTv;
    /**
     * Filled by the constructor with VTT, TTML, DFXP and SMIL, and returned as this same array
     * instance by getSubtitleFormats.
     */
    public final Caption.CaptionFormat[] supportedSubtitleFormats;
    /**
     * Holds both the live player and the released flag: isReleased is only a null test, and
     * releasePlayer and clearPlayer set it back to null. getPlayerPosition, getBufferedPosition
     * and seekTo use it without a check, so they must only be called while a player exists.
     */
    public ExoPlayer player;
    /**
     * The manifest that applyManifest accepted for the current open. openDrmSource and the MP4
     * path reset it to null. While it is set, further applyManifest calls return false, so the
     * track lists are filled once per open.
     */
    public Object currentManifest;
    /**
     * Rebuilt by every openDrmSource call with this engine as its owner; the MP4 path leaves it as
     * it was. Language, preferred-video and suppression calls go through it and do nothing while
     * it is null.
     */
    public ManifestTrackSelector trackSelector;
    public AudioCapabilities audioCapabilities;
    /**
     * Targets for player messages. Nothing in this class assigns them; releasePlayer only clears
     * them. setVolume needs audioRenderer, while setVideoSurface and setScaleMode need
     * videoRenderer; without them these return false or send nothing.
     */
    public Renderer videoRenderer;
    public Renderer audioRenderer;
    public Renderer auxRenderer;
    /**
     * Display aspect of the decoded video (width times pixel aspect over height), set by
     * onVideoSizeChanged. It starts at 16:9 and is the ratio updateAspectRatio applies whenever
     * fill mode is off.
     */
    public float videoAspectRatio;
    /**
     * Set when an audio track fails to initialise while the capabilities in use pass
     * AudioCapabilitiesUtil.isDolbySupported. Unless AppUtils.isFireStick is set, the next
     * openDrmSource then disables EAC3, counts the open as a fallback and clears the flag; a
     * fallback open gets the 1,000,000 bit/s initial estimate. Reaching READY or a capability
     * change also clears it.
     */
    public boolean ac3FallbackActive;
    /**
     * Built once in the constructor and reused by every player this engine builds. The player
     * listener is added to each new ExoPlayer, the media-source listener to each main and subtitle
     * source, the DRM listener to the main source and the bandwidth listener to each meter. The
     * transfer listener goes to the license data sources.
     */
    public final Player.Listener playerListener;
    public final MediaSourceEventListener mediaSourceListener;
    public final BandwidthMeter.EventListener bandwidthListener;
    public final TransferListener transferListener;
    public final DrmSessionEventListener drmSessionListener;
    public final VideoRendererEventListener videoRendererListener;
    public final AudioRendererEventListener audioRendererListener;
    public final AudioCapabilitiesUtil.Tracker.Listener audioCapabilitiesListener;
    /**
     * HTTP User-Agent for every data source factory here, including license and offline manifest
     * requests. It is built in the constructor from AppUtils.getUserAgent plus the library suffix.
     */
    public final String userAgent;
    /**
     * Watches the device's audio output capabilities and calls audioCapabilitiesListener when they
     * change. openDrmSource derives audioCapabilities from its current value.
     */
    public final AudioCapabilitiesUtil.Tracker audioCapabilitiesTracker;
    public SubtitleView subtitleView;
    public AspectRatioFrameLayout aspectRatioLayout;

    @Override
    public void clearPlayer() {
        // Only forgets the reference. Unlike releasePlayer, it neither stops nor releases the
        // player and leaves the renderer fields set; afterwards isReleased reports true.
        this.player = null;
    }

    @Override
    public boolean setVolume(float volume) {
        // Sends message type 2, the library's volume message, through the player's message queue,
        // so the renderer applies it later on the playback thread. True means the message was
        // sent; false means the engine is released or has no audio renderer.
        if (!this.isReleased()) {
            Renderer renderer = this.audioRenderer;
            if (renderer != null) {
                this.player.createMessage(renderer).setType(2).setPayload(volume).send();
                return true;
            }
        }
        return false;
    }

    @Override
    public void releaseSurface(String reason) {
        // Detaches the video output by sending a null surface. setVideoSurface waits until that
        // message is delivered before returning, so the caller may destroy the surface afterwards.
        this.setVideoSurface(null, "releaseSurface-" + reason);
    }

    @Override
    public boolean isReleased() {
        return this.player == null;
    }

    @Override
    public boolean isIdle() {
        // A missing player counts the same as the library's idle state 1, which stateName labels
        // ST_IDLE.
        Player current = this.player;
        return current == null || current.getPlaybackState() == 1;
    }

    @Override
    public void setPaused(boolean paused) {
        // Changes playWhenReady only when the requested state differs from the current one, so a
        // repeated call causes no extra player event. Does nothing once released.
        if (!this.isReleased()) {
            boolean currentlyPaused = !this.player.getPlayWhenReady();
            if (currentlyPaused && !paused) {
                this.player.setPlayWhenReady(true);
                this.isPaused();
                this.isIdle();
            } else if (!currentlyPaused && paused) {
                this.player.setPlayWhenReady(false);
                this.isPaused();
                this.isIdle();
            }
        }
    }

    @Override
    public void prepareSurface(SurfaceView view) {
    }

    public final void setVideoSurface(Surface surface, String reason) {
        // Sends message type 1, the library's video output message, and records the surface in
        // currentSurface, which onRenderedFirstFrame compares with the view's surface. A non-null
        // surface is sent without waiting. With no player or no video renderer, nothing is sent
        // and currentSurface keeps its old value.
        if (this.player != null && this.videoRenderer != null) {
            Objects.toString(surface);
            PlayerMessage message = this.player.createMessage(this.videoRenderer).setType(1).setPayload(surface).send();
            this.currentSurface = surface;
            // Detaching the surface must be delivered before it is destroyed.
            if (surface == null) {
                try {
                    message.blockUntilDelivered();
                } catch (InterruptedException e) {
                    Objects.toString(surface);
                }
            }
            return;
        }
        Objects.toString(surface);
        Objects.toString(this.videoRenderer);
        Objects.toString(this.player);
    }

    @Override
    public void suppressSelection(boolean suppressed) {
        // Forwards only while a player and a selector both exist; otherwise the request is
        // silently ignored.
        if (!this.isReleased() && this.trackSelector != null) {
            this.trackSelector.setSelectionSuppressed(suppressed);
        }
    }

    @Override
    public void useSurface(SurfaceView view) {
        // Takes whatever surface the view's holder returns at this moment and attaches it through
        // the same message path as openDrmSource.
        this.setVideoSurface(view.getHolder().getSurface(), "useSurface");
    }

    @Override
    public boolean setScaleMode(boolean fill) {
        // Message type 4 carries the library's scaling mode: 2 is scale to fit with cropping and 1
        // is scale to fit. On success fillScreen is stored and the layout's ratio recomputed.
        // Without a player or video renderer, fillScreen stays unchanged and false is returned.
        ExoPlayer current = this.player;
        if (current != null) {
            Renderer renderer = this.videoRenderer;
            if (renderer != null) {
                current.createMessage(renderer).setType(4).setPayload(fill ? 2 : 1).send();
                fillScreen = fill;
                this.updateAspectRatio();
                return true;
            }
        }
        Objects.toString(this.videoRenderer);
        return false;
    }

    public final void updateAspectRatio() {
        float aspectRatio;
        // Fill mode gives the layout the window's own aspect, so the cropped video covers it: a
        // 1920 by 1080 window gives 1920 / 1080 = 1.777. Otherwise the video's ratio is used. In
        // fill mode surfaceView must be set and its context must be an Activity, or the cast
        // throws. Without an aspect-ratio layout nothing visible changes.
        if (fillScreen) {
            Point size = AppUtils.getWindowSize((Activity) this.surfaceView.getContext());
            aspectRatio = size.x * 1.0F / size.y;
        } else {
            aspectRatio = this.videoAspectRatio;
        }
        Objects.toString(this.surfaceView);
        AspectRatioFrameLayout layout = this.aspectRatioLayout;
        if (layout != null) {
            layout.setAspectRatio(aspectRatio);
        }
    }

    @Override
    public boolean hasAspectRatioLayout() {
        return this.aspectRatioLayout != null;
    }

    @Override
    public boolean hasSubtitleView() {
        return this.subtitleView != null;
    }

    @Override
    public boolean applySubtitleStyle(View view) {
        // A different view replaces the stored subtitle view, so the argument must be a
        // SubtitleView or null or the cast throws. The library's SubtitleView takes the
        // user-default style and text size from the system captioning settings. Returns false only
        // when no subtitle view results.
        if (this.subtitleView != view) {
            this.subtitleView = (SubtitleView) view;
        }
        SubtitleView current = this.subtitleView;
        if (current == null) {
            return false;
        }
        current.setUserDefaultStyle();
        this.subtitleView.setUserDefaultTextSize();
        return true;
    }

    @Override
    public void setSubtitleView(View view) {
        this.subtitleView = (SubtitleView) view;
    }

    @Override
    public void setAspectRatioLayout(View view) {
        // A new layout starts at 16:9 with fill mode off, so any earlier fill choice is dropped
        // until setScaleMode runs again; onVideoSizeChanged later supplies the real ratio.
        this.aspectRatioLayout = (AspectRatioFrameLayout) view;
        this.videoAspectRatio = 1.7777778F;
        fillScreen = false;
        this.updateAspectRatio();
    }

    @Override
    public boolean isNativePlayer() {
        return false;
    }

    @Override
    public BasePlayer.PlayerConfig getDrmType() {
        return PlayerError.DRM_UNSUPPORTED_PROACTIVE;
    }

    public final boolean applyManifest(Object manifest) {
        // Fills the inherited video, audio, language and text lists once per open. It refuses when
        // video and audio tracks are both already present, when a manifest was already applied, or
        // when the manifest is null or the engine released. The kind is recognised from the
        // argument's simple class name, but the object parsed is the player's current manifest,
        // which also becomes currentManifest.
        if (!this.videoTracks.isEmpty() && !this.audioTracks.isEmpty()) {
            this.videoTracks.size();
            this.audioTracks.size();
            return false;
        }
        if (this.currentManifest != null) {
            Objects.toString(this.currentManifest);
            return false;
        }
        if (manifest != null && !this.isReleased()) {
            if (manifest.getClass().getSimpleName().toLowerCase().contains("ssmanifest")) {
                ManifestTrackSelector selector = this.trackSelector;
                SsManifest ssManifest = (SsManifest) (this.currentManifest = this.player.getCurrentManifest());
                selector.collectSmoothVideo(ssManifest);
                selector.collectSmoothAudio(ssManifest);
                selector.collectSmoothText(ssManifest);
            } else if (manifest.getClass().getSimpleName().toLowerCase().contains("dashmanifest")) {
                ManifestTrackSelector selector = this.trackSelector;
                DashManifest dashManifest = (DashManifest) (this.currentManifest = this.player.getCurrentManifest());
                BasePlayer videoOwner = selector.player;
                ManifestTrackSelector.collectVideoDash(dashManifest, videoOwner.videoTracks, videoOwner);
                BasePlayer audioOwner = selector.player;
                ManifestTrackSelector.collectAudioDash(dashManifest, audioOwner.audioTracks, audioOwner, selector, audioOwner.languageTracks);
                BasePlayer textOwner = selector.player;
                ManifestTrackSelector.collectTextDash(dashManifest, textOwner.textTracks, textOwner);
            } else {
                // Any other manifest kind is not parsed and currentManifest stays null. The
                // bitrate cap and language pruning below still run, and true is returned.
                manifest.toString();
                Objects.toString(this.player.getCurrentManifest());
            }

            // maxBitrate is the bitrate at index top_tier of the unrestricted filter result;
            // top_tier comes from the partner properties and defaults to 0. With five tracks and
            // top_tier 2, the cap is the third track's bitrate. With top_tier or fewer tracks
            // there is no cap (Integer.MAX_VALUE).
            List<VideoTrack> allowedTracks = VideoTrack.filter(Boolean.TRUE, this.videoTracks, true);
            List<VideoTrack> allTracks = VideoTrack.filter(Boolean.FALSE, this.videoTracks, true);
            int topTier = AppConfig.getInstance().partnerProperties.getData().getIntAttribute("top_tier", 0);
            this.maxBitrate = allTracks.size() > topTier ? allTracks.get(topTier).getBitrate() : Integer.MAX_VALUE;
            allTracks.size();
            allowedTracks.size();

            // An empty configured list keeps every language. Otherwise each language missing from
            // it is removed from languageTracks; the keys are copied first because removing while
            // walking the live key set can throw ConcurrentModificationException.
            List<CodecName> supportedLanguages = AppConfig.getInstance().configuration.getData().getVideoLanguages();
            if (!supportedLanguages.isEmpty()) {
                for (CodecName language : new ArrayList<>(this.languageTracks.keySet())) {
                    if (!supportedLanguages.contains(language)) {
                        Objects.toString(this.languageTracks.get(language));
                        this.languageTracks.remove(language);
                    }
                }
            }
            return true;
        }
        Objects.toString(manifest);
        Objects.toString(this.player);
        return false;
    }

    @Override
    public Caption.CaptionFormat[] getSubtitleFormats() {
        return this.supportedSubtitleFormats;
    }

    public final DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter meter, boolean noCache) {
        // Plain HTTP factory for progressive MP4 and side-loaded subtitles, with 16-second connect
        // and read timeouts and no transfer listener. noCache adds the no-cache request header.
        return buildHttpSourceFactory(null, noCache, 16000, 16000);
    }

    public final DataSource.Factory buildHttpSourceFactory(DefaultBandwidthMeter meter, boolean noCache, int connectTimeoutMs, int readTimeoutMs) {
        // A non-null meter becomes the transfer listener, so its bandwidth estimate learns from
        // these transfers; createMediaSource passes it for chunks but not for manifests.
        // Cross-protocol redirects are followed, so an http URL redirecting to https, or the
        // reverse, still loads. With noCache, every request carries Cache-Control: no-cache as a
        // default property.
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(this.userAgent)
                .setTransferListener(meter).setConnectTimeoutMs(connectTimeoutMs).setReadTimeoutMs(readTimeoutMs)
                .setAllowCrossProtocolRedirects(true);
        if (noCache) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-cache");
            factory.setDefaultRequestProperties(headers);
        }
        return factory;
    }

    public final boolean checkAudioCapabilities() {
        // Reports whether audio capabilities can be read at all on this device. openDrmSource uses
        // the answer to choose between the tracked capabilities and the EAC3 fallbacks; the
        // constructor runs it once as well.
        boolean able = AudioCapabilitiesUtil.checkAbleToGetAudioCapabilities((Application) AppUtils.appContext);
        if (!able) {
            PlayerCallback owner = this.notifiableOwner;
            if (owner != null) {
                Objects.requireNonNull(owner);
            }
        } else {
            PlayerCallback owner = this.notifiableOwner;
            if (owner != null) {
                Objects.requireNonNull(owner);
            }
        }
        return able;
    }

    public final JSONObject describeAudioFormat(String mimeType) {
        // Builds one JSON entry per MIME type. available uses the capabilities the tracker sees
        // now; availableFinal uses those openDrmSource chose for playback, so the two differ after
        // a fallback disabled a format. If a put throws JSONException, the partly filled object is
        // still returned.
        JSONObject description = new JSONObject();
        try {
            description.put("type", mimeType);
            description.put("available", AudioCapabilitiesUtil.isSupported(this.audioCapabilitiesTracker.getAudioCapabilities(), mimeType));
            description.put("availableFinal", AudioCapabilitiesUtil.isSupported(this.audioCapabilities, mimeType));
        } catch (JSONException e) {
        }
        return description;
    }

    public JSONObject[] getAudioFormatSupport() {
        // Probes AC-3, E-AC-3, DTS and DTS-HD in that order; the capability-change listener logs
        // this array.
        return new JSONObject[]{describeAudioFormat("audio/ac3"), describeAudioFormat("audio/eac3"),
                describeAudioFormat("audio/vnd.dts"), describeAudioFormat("audio/vnd.dts.hd")};
    }

    @Override
    public void removeDrmRights() {
        // Runs only after the player is released, and only when clearPlayReadyRights is set. It
        // removes the stored rights through the platform DrmManagerClient and releases that client
        // before returning.
        if (this.player != null) {
            return;
        }
        if (clearPlayReadyRights) {
            DrmManagerClient client = new DrmManagerClient(AppUtils.appContext);
            client.removeRights("playready://AllLicenses.playready");
            client.removeAllRights();
            client.release();
        }
    }

    @Override
    public void assertReleased() {
        // Guard for callers that need a released engine: a live player makes it throw
        // RuntimeException.
        if (this.player != null) {
            throw new RuntimeException("DEV ERROR");
        }
    }

    public String getVideoCodecInfo() {
        // Null on limited devices. Otherwise it describes the codec cached by
        // PreferredCodecSelector, the same codec onPlayerError marks as failed after codec errors.
        if (this.isLimitedDevice()) {
            return null;
        }
        return PreferredCodecSelector.describe(PreferredCodecSelector.obtain().getCachedCodec());
    }

    /**
     * Builds and starts an ExoPlayer for an adaptive manifest: manifestType 1 selects Smooth
     * Streaming and 0 selects DASH, and drmUuid picks the license path. Steps run in order: audio
     * capabilities, load control and meter, DRM session manager, media source, track selector and
     * player, surface, side-loaded captions, merge and prepare. A missing DRM callback,
     * unsupported DRM or unknown manifest type returns false before any player is created.
     */
    public final boolean openDrmSource(int manifestType, UUID drmUuid) {
        List<Caption> captions = null;
        this.currentManifest = null;
        boolean capabilitiesAvailable = this.checkAudioCapabilities();
        boolean fireStick = AppUtils.isFireStick;
        boolean resetPosition = false;
        boolean fallbackUsed;
        // Four capability cases. With AppUtils.isFireStick, EAC3 and AC3 are both disabled and a
        // pending fallback is kept. Readable capabilities with no pending fallback are used as
        // tracked. A pending fallback, or unreadable capabilities while DEBUG is false, disables
        // EAC3. Only unreadable capabilities with DEBUG true apply EAC3.
        if (fireStick) {
            this.audioCapabilities = AudioCapabilitiesUtil.disableEAC3(this.audioCapabilitiesTracker.getAudioCapabilities());
            this.audioCapabilities = AudioCapabilitiesUtil.disableAC3(this.audioCapabilities);
            this.audioCapabilitiesTracker.getAudioCapabilities();
            fallbackUsed = false;
        } else if (capabilitiesAvailable && !this.ac3FallbackActive) {
            this.audioCapabilities = this.audioCapabilitiesTracker.getAudioCapabilities();
            fallbackUsed = false;
        } else if (this.ac3FallbackActive || !DEBUG) {
            this.audioCapabilities = AudioCapabilitiesUtil.disableEAC3(this.audioCapabilitiesTracker.getAudioCapabilities());
            this.audioCapabilitiesTracker.getAudioCapabilities();
            // fallbackUsed is true only when the flag was pending; clearing it here means a later
            // open with readable capabilities returns to the tracked set.
            fallbackUsed = this.ac3FallbackActive;
            this.ac3FallbackActive = false;
        } else {
            this.audioCapabilities = AudioCapabilitiesUtil.applyEAC3(this.audioCapabilitiesTracker.getAudioCapabilities());
            this.audioCapabilitiesTracker.getAudioCapabilities();
            fallbackUsed = false;
        }

        // The channel count of the chosen capabilities becomes the inherited maxAudioChannels
        // limit.
        maxAudioChannels = this.audioCapabilities.getMaxChannelCount();
        boolean fireStickLimited = AppUtils.isFireStick;
        Objects.toString(this.audioCapabilitiesTracker.getAudioCapabilities());
        Objects.toString(this.audioCapabilities);
        // Minimum and maximum buffer are both 50 seconds; playback starts after 2.5 seconds and
        // resumes after a rebuffer at 5 seconds. The allocator trims on reset and hands out 64 KiB
        // segments. A target of -1 lets the library derive the byte budget from the selected
        // tracks. With time not prioritised, loading stops at that byte budget even below 50
        // seconds.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, 65536))
                .setBufferDurationsMs(50000, 50000, 2500, 5000).setPrioritizeTimeOverSizeThresholds(false)
                .setTargetBufferBytes(-1).build();
        Long initialBitrate;
        // Initial bandwidth guess: 500,000 bit/s when bitrateLimit is positive and the open is not
        // an AC-3 fallback, otherwise 1,000,000 bit/s. Adaptive selection starts from this guess
        // until real samples arrive.
        if (bitrateLimit.intValue() > 0 && !fallbackUsed) {
            initialBitrate = 500000L;
        } else {
            initialBitrate = 1000000L;
        }
        Long bitrateEstimate = initialBitrate == null ? Long.valueOf(1000000L) : initialBitrate;

        Context context = AppUtils.appContext;
        DefaultBandwidthMeter meter = new DefaultBandwidthMeter.Builder(context).setInitialBitrateEstimate(bitrateEstimate.longValue()).build();
        // Bandwidth samples reach bandwidthListener on the main thread.
        meter.addEventListener(AppUtils.mainHandler, this.bandwidthListener);
        DefaultDrmSessionManager drmSessionManager = null;
        // A DRM session manager is built only when there is a license URL or a stored offline key
        // set; otherwise createMediaSource gives the source the library's default provider.
        if (this.licenseUrl != null || this.offlineKeySetId != null) {
            try {
                MediaDrmCallback callback = this.createDrmCallback(drmUuid);
                // A UUID that is neither C.PLAYREADY_UUID nor C.WIDEVINE_UUID, with no offline key
                // set, yields no callback, so the open fails before any player exists.
                if (callback == null) {
                    return false;
                }
                DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
                FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(drmUuid);
                // Uses the platform MediaDrm for the UUID, retries failed loads with a minimum
                // retry count of 3 and sends no extra key request parameters. It does not allow
                // several simultaneous sessions.
                drmSessionManager = builder.setUuidAndExoMediaDrmProvider(drmUuid, new ExoMediaDrm.AppManagedProvider(mediaDrm))
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                        .setKeyRequestParameters(Collections.emptyMap()).setMultiSession(false).build(callback);
                // With a stored key set, debug builds that also have a license URL query the
                // remaining license time for logging, and any failure there is ignored. setMode(0,
                // ...) is the library's playback mode, so keys are restored from the stored key
                // set instead of requested afresh.
                if (this.offlineKeySetId != null) {
                    String url = this.licenseUrl;
                    if (url != null && AppUtils.isDebug) {
                        Pair<Long, Long> remaining = null;
                        try {
                            remaining = OfflineLicenseHelper.newWidevineInstance(url, null,
                                    new DrmSessionEventListener.EventDispatcher()).getLicenseDurationRemainingSec(this.offlineKeySetId);
                        } catch (Exception e) {
                        }
                        Objects.toString(remaining);
                    }
                    drmSessionManager.setMode(0, this.offlineKeySetId);
                }
            } catch (UnsupportedDrmException e) {
                // An unsupported scheme is reported at once as DRM_UNSUPPORTED and the open fails.
                PlayerError.reportError(this, PlayerError.DRM_UNSUPPORTED, e, "UnSupported", true);
                return false;
            }
        }

        MediaSource source = this.createMediaSource(manifestType, meter, AppUtils.mainHandler, drmSessionManager);
        // Null only for a manifest type other than 0 or 1.
        if (source == null) {
            return false;
        }
        // DRM events of the main source reach drmSessionListener on the main thread; the subtitle
        // sources added below get no DRM listener.
        source.addDrmEventListener(AppUtils.mainHandler, this.drmSessionListener);
        Objects.toString(this.audioCapabilities);
        Clock clock = Clock.DEFAULT;
        // Adaptive switching moves up only with at least 10 seconds buffered and moves down only
        // when below 25 seconds. It keeps 25 seconds when discarding for a higher quality, and
        // uses 70 percent of the estimated bandwidth plus a 0.75 buffered fraction for live edges.
        // An estimate of 4,000,000 bit/s thus allows tracks up to roughly 2,800,000 bit/s.
        AdaptiveTrackSelection.Factory selectionFactory = new AdaptiveTrackSelection.Factory(10000, 25000, 25000, 0.7F, 0.75F, clock);
        // The selector keeps this engine and the DRM UUID; applyManifest, the language setters and
        // onTrackChanged later work through it.
        this.trackSelector = new ManifestTrackSelector(selectionFactory, this, null, drmUuid);
        Context playerContext = AppUtils.appContext;
        // Unlike the MP4 path, which passes null and false, the renderers factory here receives
        // the manifest type and true.
        PlayerRenderersFactory renderersFactory = new PlayerRenderersFactory(this, Integer.valueOf(manifestType), true);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this.buildHttpSourceFactory(meter, false, 16000, 16000));
        ManifestTrackSelector selector = this.trackSelector;
        AnalyticsCollector analyticsCollector = new DefaultAnalyticsCollector(clock);
        // The same meter serves the player and the chunk data sources from createMediaSource.
        this.player = new ExoPlayer.Builder(playerContext, renderersFactory, mediaSourceFactory, selector, loadControl, meter, analyticsCollector).build();
        this.player.addListener(this.playerListener);
        // The surface is attached before prepare, so the first decoded frame already has a target;
        // surfaceView must be set by this point.
        this.setVideoSurface(this.surfaceView.getHolder().getSurface(), "openAdaptiveStreaming");
        // startPaused opens the content without playing it, with playWhenReady false.
        this.player.setPlayWhenReady(!startPaused);
        // Seeks snap to the closest sync frame, so the reached position can differ from the
        // requested one.
        this.player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        // Both caption maps are emptied, so captions from an earlier open never carry over, even
        // when the new session has none.
        this.captionsMap.clear();
        this.forcedCaptionsMap.clear();
        PlayerCallback owner = this.notifiableOwner;
        PlaySession session;
        if (owner != null) {
            session = owner.getCurrentPlaySession();
        } else {
            session = null;
        }
        if (session != null) {
            captions = session.getCaptions(AppUtils.appContext);
        }

        ArrayList<Caption> regularCaptions = new ArrayList<>();
        ArrayList<Caption> forcedCaptions = new ArrayList<>();
        List<CodecName> supportedLanguages = AppConfig.getInstance().configuration.getData().getVideoLanguages();
        if (captions != null) {
            // A caption is dropped when the configured language list is non-empty and lacks its
            // language. The rest are split by their forced flag before mapping by language; a null
            // caption list leaves both maps empty.
            for (Caption caption : captions) {
                if (!supportedLanguages.isEmpty() && !supportedLanguages.contains(caption.language)) {
                    caption.toString();
                    continue;
                }
                if (caption.forced) {
                    forcedCaptions.add(caption);
                    continue;
                }
                regularCaptions.add(caption);
            }
            this.captionsMap.putAll(mapByLanguage(regularCaptions));
            this.forcedCaptionsMap.putAll(mapByLanguage(forcedCaptions));
        }

        Objects.toString(this.captionsMap);
        regularCaptions.toString();
        Objects.toString(this.forcedCaptionsMap);
        forcedCaptions.toString();
        // Side-loaded captions join the stream as extra sources in map iteration order: regular
        // ones with selection flag 0, forced ones with flag 1. With no captions, the original
        // source is prepared alone.
        if (!this.captionsMap.isEmpty() || !this.forcedCaptionsMap.isEmpty()) {
            ArrayList<MediaSource> sources = new ArrayList<>();
            sources.add(source);
            for (CodecName language : this.captionsMap.keySet()) {
                this.addSubtitleSource(this.captionsMap.get(language), sources, 0);
            }
            for (CodecName language : this.forcedCaptionsMap.keySet()) {
                this.addSubtitleSource(this.forcedCaptionsMap.get(language), sources, 1);
            }
            source = new MergingMediaSource(sources.toArray(new MediaSource[sources.size()]));
        }

        // Position is reset only when startPosition is at most zero. For a start of 90,000 ms the
        // source is prepared without reset, and onRenderedFirstFrame later seeks to 90,000 and
        // clears startPosition.
        this.prepareAndPlay(source, startPosition <= 0L ? true : resetPosition);
        return true;
    }

    public final void addSubtitleSource(Caption caption, List<MediaSource> sources, int selectionFlags) {
        // Builds a single-sample source for one side-loaded caption and appends it; a null caption
        // or URL is skipped. The MIME type is text/vtt for the format whose ordinal is 3, TTML for
        // any other format, and null when the caption has no format. Requests go through the
        // no-cache factory.
        if (caption != null && caption.getUrl() != null) {
            Caption.CaptionFormat format;
            BaseMediaSource source = new SingleSampleMediaSource.Factory(this.createDataSourceFactory(null, true))
                    .createMediaSource(new MediaItem.Subtitle(caption.getUrl(),
                            (format = caption.getFormat()) != null ? format.ordinal() != 3 ? "application/ttml+xml" : "text/vtt" : null,
                            caption.language.getBaseName(), selectionFlags), Long.MIN_VALUE);
            source.addEventListener(AppUtils.mainHandler, this.mediaSourceListener);
            sources.add(source);
        }
    }

    public final MediaSource createMediaSource(int manifestType, DefaultBandwidthMeter meter, Handler handler, DrmSessionManager drmSessionManager) {
        // The session's MediaItem is reused only when its local URI string equals sourceUrl
        // exactly; otherwise a fresh item is built from sourceUrl, which therefore must be
        // non-null. Chunk requests feed the bandwidth meter with 16-second timeouts, while
        // manifest requests use 8-second timeouts without the meter.
        PlaySession session = this.getCurrentSession();
        MediaItem sessionItem;
        if (session != null && session.getMediaItem() instanceof MediaItem) {
            sessionItem = (MediaItem) session.getMediaItem();
        } else {
            sessionItem = null;
        }

        MediaItem.LocalConfiguration localConfiguration;
        MediaItem mediaItem;
        if (sessionItem != null && (localConfiguration = sessionItem.localConfiguration) != null
                && this.sourceUrl.equals(localConfiguration.uri.toString())) {
            mediaItem = sessionItem;
        } else {
            mediaItem = MediaItem.fromUri(Uri.parse(this.sourceUrl));
        }

        BaseDownloadManager downloadManager;
        DataSource.Factory chunkFactory;
        DataSource.Factory manifestFactory;
        // Offline items are read through the download cache.
        if (sessionItem == mediaItem && (downloadManager = BaseDownloadManager.instance) instanceof ExoDownloadManager) {
            chunkFactory = ((ExoDownloadManager) downloadManager).createCacheDataSourceFactory();
            manifestFactory = ((ExoDownloadManager) BaseDownloadManager.instance).createCacheDataSourceFactory();
        } else {
            chunkFactory = this.buildHttpSourceFactory(meter, false, 16000, 16000);
            manifestFactory = this.buildHttpSourceFactory(null, false, 8000, 8000);
        }

        MediaSource mediaSource;
        // A non-null manager is returned for every media item through the lambda; a null one falls
        // back to the library's default provider. Smooth Streaming and DASH sources get the same
        // provider logic.
        if (manifestType == 1) {
            mediaSource = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(chunkFactory), manifestFactory)
                    .setDrmSessionManagerProvider(drmSessionManager != null ? unused -> drmSessionManager : new DefaultDrmSessionManagerProvider()).createMediaSource(mediaItem);
        } else {
            if (manifestType != 0) {
                return null;
            }
            mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(chunkFactory), manifestFactory)
                    .setManifestParser(new DashManifestParser()).setDrmSessionManagerProvider(drmSessionManager != null ? unused -> drmSessionManager : new DefaultDrmSessionManagerProvider()).createMediaSource(mediaItem);
        }

        // Load events of the main source reach mediaSourceListener on the given handler, which
        // openDrmSource passes as the main thread.
        mediaSource.addEventListener(handler, this.mediaSourceListener);
        return mediaSource;
    }

    public final MediaDrmCallback createDrmCallback(UUID uuid) {
        // Picks the license path. A stored offline key set wins and is answered locally from those
        // bytes. C.PLAYREADY_UUID goes through QueueRequest, and C.WIDEVINE_UUID through an HTTP
        // callback posting to licenseUrl; both use the user agent and transferListener. Any other
        // UUID returns null.
        if (this.offlineKeySetId != null) {
            Objects.toString(uuid);
            byte[] keySetId = this.offlineKeySetId;
            return new LocalMediaDrmCallback(keySetId);
        }
        if (uuid.equals(C.PLAYREADY_UUID)) {
            return new QueueRequest(this.licenseUrl,
                    new DefaultHttpDataSource.Factory().setUserAgent(this.userAgent).setTransferListener(this.transferListener));
        }
        if (uuid.equals(C.WIDEVINE_UUID)) {
            return new HttpMediaDrmCallback(this.licenseUrl,
                    new DefaultHttpDataSource.Factory().setUserAgent(this.userAgent).setTransferListener(this.transferListener));
        }
        return null;
    }

    public final void prepareAndPlay(MediaSource source, boolean resetPosition) {
        // Logs PLAYER_READY when analytics are on, then prepares the player. The params array
        // alternates keys and values as sixteen pairs describing player, content, device and DRM.
        // The tracker singleton must exist, or requireNonNull throws before the player is
        // prepared.
        if (this.analyticsEnabled) {
            AnalyticsTracker tracker = AnalyticsTracker.instance;
            Objects.requireNonNull(tracker);
            Object[] params = new Object[32];
            params[0] = "player_name";
            params[1] = getInstance().getPlayerName();
            params[2] = "player_version";
            params[3] = getInstance().getPlayerVersion();
            params[4] = "content_id";
            params[5] = tracker.getContentId();
            params[6] = "view_id";
            params[7] = tracker.getViewId();
            params[8] = "os_name";
            params[9] = "Android";
            params[10] = "os_version";
            params[11] = Build.VERSION.RELEASE;
            params[12] = "platform_name";
            params[13] = Build.MANUFACTURER;
            params[14] = "platform_version";
            params[15] = Build.MODEL;
            params[16] = "device_type";
            params[17] = tracker.getDeviceType();
            params[18] = "rooted_simple";
            params[19] = ConfigFlags.isEnabledFlag();
            params[20] = "rooted_beer";
            params[21] = ConfigFlags.isOverrideFlag();
            params[22] = "snet_info";
            Boolean enabledFlag = ConfigFlags.enabledFlag;
            params[23] = null;
            params[24] = "verify_apps_enabled";
            params[25] = null;
            params[26] = "harmful_app_count";
            params[27] = null;
            params[28] = "google_services";
            params[29] = AppUtils.isPlayServicesAvailable();
            params[30] = "drm_info";
            params[31] = describeDrm(true);
            tracker.trackEvent("PLAYER_READY", null, params);
        }
        // resetState true drops any earlier preparation's state; resetPosition follows the caller,
        // which for openDrmSource depends on startPosition.
        this.player.prepare(source, resetPosition, true);
    }

    public static void reportError(ExoPlaybackEngine engine, String prefix, PlayerError error, String details, Throwable throwable, String source) {
        // Central path for player, load and DRM errors. Errors their PlayerError declines to
        // report are skipped without touching the throttle. Others pass at most once per 1.5
        // seconds: errors at 10,000 and 10,800 ms keep only the first, and one at 11,600 ms
        // passes. A passing error goes to the owner's notifyError while the engine is live and its
        // surface exists.
        Objects.requireNonNull(engine);
        String title;
        // A null error gets the title Player Error and a description from the throwable alone.
        if (error == null) {
            PlayerError fallback = PlayerError.PLAYER_ERROR;
            title = "Player Error";
        } else {
            title = error.description;
        }
        String description = error == null ? ErrorDescriber.describe(throwable) : error.describe(throwable);
        PlaySession session = engine.getCurrentSession();
        boolean handled = false;
        // decoderError groups codec, decoder initialisation, audio track initialisation, subtitle
        // decoder and DRM player errors for the owner. networkError is true only for NETWORK_ERROR
        // during an offline session.
        boolean decoderError = error == PlayerError.SUBTITLE_DECODER_ERROR || error == PlayerError.AUDIO_TRACK_INIT_ERROR
                || error == PlayerError.MEDIA_CODEC_ERROR || error == PlayerError.DECODER_INIT_ERROR
                || error == PlayerError.DECODER_INIT_ERROR_AUDIO || error == PlayerError.DECODER_INIT_ERROR_VIDEO
                || error == PlayerError.DRM_PLAYER_ERROR;
        boolean networkError = error == PlayerError.NETWORK_ERROR && session != null && session.isOffline();
        if (error != null && !error.shouldReport(throwable, engine.isWaitingForFirstRender)) {
            error.toString();
        } else if (System.currentTimeMillis() - lastErrorReportTime > 1500L) {
            // Errors arriving in quick succession are reported only once.
            lastErrorReportTime = System.currentTimeMillis();
            Objects.toString(error);
            String message = title + ":" + description;
            String reportSource = "report-" + source;
            // A released engine counts as handled, so nothing is reported after release. A live
            // engine whose current surface is not created skips the owner; that, or notifyError
            // declining, falls through to PlayerError.reportError.
            if (engine.isReleased()) {
                handled = true;
            } else if (!engine.isCurrentSurfaceCreated()) {
                engine.isCurrentSurfaceCreated();
                engine.isSurfaceEverCreated();
            } else {
                handled = engine.notifyError(message, decoderError, networkError, "notifyError-" + reportSource);
            }
            if (!handled) {
                PlayerError.reportError(engine, error, throwable, details, engine.isWaitingForFirstRender);
            }
        } else {
            Objects.toString(error);
        }
    }

    @Override
    public CodecName setAudioLanguage(CodecName language) {
        // Passes the language to the selector and returns selectedAudioLanguage as it stands
        // afterwards. Returns null when released or without a selector.
        if (this.player != null) {
            ManifestTrackSelector selector = this.trackSelector;
            if (selector != null) {
                selector.updateAudioLanguage(language);
                return this.selectedAudioLanguage;
            }
        }
        return null;
    }

    @Override
    public boolean supportsOffline() {
        return true;
    }

    @Override
    public CodecName setTextLanguage(CodecName language) {
        // Sets the owner's selected text language and turns it into the selector's preferred text
        // language. A null argument keeps the current choice. UNKNOWN sets no preferred language,
        // and a language without regular captions is replaced as below. Returns this engine's
        // selectedTextLanguage, or null when released or without a selector.
        ExoPlayer current = this.player;
        String noLanguage = null;
        if (current != null && this.trackSelector != null) {
            Objects.toString(language);
            Objects.toString(this.selectedTextLanguage);
            ManifestTrackSelector selector = this.trackSelector;
            Objects.requireNonNull(selector);
            Objects.toString(language);
            Objects.toString(selector.player.selectedTextLanguage);
            if (language != null) {
                selector.player.selectedTextLanguage = language;
            }
            BasePlayer owner = selector.player;
            CodecName selected = owner.selectedTextLanguage;
            // Fall back to the first known language that has captions.
            if (selected != CodecName.UNKNOWN && !owner.captionsMap.containsKey(selected)) {
                // The known languages are copied while holding that list's lock, so the scan works
                // on a snapshot. Only regular captions count, not forced ones. For a German
                // selection with captions only in English and Spanish, whichever of those two
                // comes first in canonicalInstances is chosen. With no match, the selection stays
                // unchanged.
                List<CodecName> knownLanguages = CodecName.canonicalInstances;
                ArrayList<CodecName> candidates;
                synchronized (knownLanguages) {
                    candidates = new ArrayList<>(knownLanguages);
                }
                for (CodecName candidate : candidates) {
                    if (selector.player.captionsMap.containsKey(candidate)) {
                        selector.player.selectedTextLanguage = candidate;
                        break;
                    }
                }
            }
            DefaultTrackSelector.Parameters.Builder builder = selector.getParameters().buildUpon();
            CodecName preferred = selector.player.selectedTextLanguage;
            selector.setParameters(builder.setPreferredTextLanguage(preferred != CodecName.UNKNOWN ? preferred.getBaseName() : noLanguage).build());
            Objects.toString(language);
            Objects.toString(this.selectedTextLanguage);
            return this.selectedTextLanguage;
        }
        return null;
    }

    @Override
    public Boolean isVp9Preferred() {
        boolean limited = this.isLimitedDevice();
        Boolean none = null;
        if (limited) {
            return null;
        }
        ManifestTrackSelector selector = this.trackSelector;
        return selector != null ? selector.vp9Preferred : none;
    }

    @Override
    public void onTrackChanged(VideoTrack track, boolean restart) {
        // Records the user's video track on the selector; restart additionally calls
        // togglePause(FALSE, false). Without a selector nothing happens.
        ManifestTrackSelector selector = this.trackSelector;
        if (selector != null) {
            selector.setPreferredVideo(track);
            if (restart) {
                this.togglePause(Boolean.FALSE, false);
            }
        }
    }

    @Override
    public DownloadItem loadManifest(model.PlaySession content, int mode) throws IOException {
        // Prepares an offline download for the session's content. Returns its DownloadItem, or
        // null when no item exists or a manifest failure is absorbed. Manifest and license share
        // one HTTP factory with a fresh bandwidth meter. Modes 1 to 4 refresh the license; only
        // mode 1 also picks the video track and computes the expected size.
        DownloadItem item = BaseDownloadManager.instance.getDownloadItem(content.content);
        VideoTrack bestTrack = null;
        if (item == null) {
            Objects.toString(content);
            return null;
        }
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(this.userAgent)
                .setTransferListener(new DefaultBandwidthMeter.Builder(AppUtils.appContext).build());
        DefaultHttpDataSource dataSource = factory.createDataSource();

        DashManifest manifest;
        try {
            manifest = DashUtil.loadManifest(dataSource, Uri.parse(content.getMediaUrl()));
        } catch (IOException e) {
            item.toString();
            if (mode == 3 || item.keysetId == null || mode == 1) {
                throw e;
            }
            return null;
        }

        if (mode == 2 || mode == 1 || mode == 3 || mode == 4) {
            // The license request uses the DRM init data of the first period's format, and the
            // returned key set is stored on the item. On failure, the error is rethrown for mode 3
            // or when no key set was stored; other modes keep the older key set.
            try {
                byte[] keySetId = OfflineLicenseHelper.newWidevineInstance(content.getLicenseUrl(), factory,
                        new DrmSessionEventListener.EventDispatcher())
                        .downloadLicense(DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0)));
                item.setKeysetId(keySetId, false);
                keySetId.toString();
                item.toString();
            } catch (IOException e) {
                item.toString();
                if (mode == 3 || item.keysetId == null) {
                    throw e;
                }
            }
        }

        if (mode == 1) {
            // Mode 1 first makes sure the item has a tier through createDownloadItem; tierBitrate
            // is then read from item.tier. All tracks are listed from the manifest without an
            // owner. One video track is picked, and every audio and text track is kept.
            if (item.tier == null) {
                BaseDownloadManager.instance.createDownloadItem(item.getContentMetadata(), false);
            }

            ArrayList<BaseTrack> videoList = new ArrayList<>();
            ArrayList<BaseTrack> audioList = new ArrayList<>();
            ArrayList<BaseTrack> textList = new ArrayList<>();
            ArrayList<BaseTrack> selectedTracks = new ArrayList<>();
            ManifestTrackSelector.collectVideoDash(manifest, videoList, null);
            ManifestTrackSelector.collectAudioDash(manifest, audioList, null, null, null);
            ManifestTrackSelector.collectTextDash(manifest, textList, null);
            int tierBitrate = item.tier.value;
            PreferredCodecSelector cachedSelector = PreferredCodecSelector.instance;
            List<VideoTrack> candidates = VideoTrack.filter(Boolean.FALSE, videoList, true);
            ArrayList<BaseTrack> avcTracks = new ArrayList<>();
            PreferredCodecSelector codecSelector = new PreferredCodecSelector(candidates);

            try {
                // PreferredCodecSelector is asked for AVC decoders with the second flag true, then
                // with it false if that gives none. The candidates are filtered only when some
                // decoder was found.
                List<MediaCodecInfo> decoderInfos = codecSelector.getDecoderInfos("video/avc", true, false);
                if (decoderInfos == null || decoderInfos.isEmpty()) {
                    decoderInfos = codecSelector.getDecoderInfos("video/avc", false, false);
                }
                if (decoderInfos != null && !decoderInfos.isEmpty()) {
                    // Walks backwards, so removing an entry never shifts indices still to be
                    // visited. Unsupported tracks are dropped and tracks passing supportsAvc move
                    // to avcTracks, so candidates keeps only the remaining tracks.
                    for (int index = candidates.size() - 1; index >= 0; index--) {
                        VideoTrack track = candidates.get(index);
                        if (track.isUnsupported()) {
                            candidates.remove(index);
                        } else if (codecSelector.supportsAvc(track.getCodec(), track.getWidth(), track.getHeight())) {
                            avcTracks.add(candidates.remove(index));
                        }
                    }
                }
                if (!candidates.isEmpty()) {
                    // Highest bitrate that still fits the download tier.
                    Collections.sort(candidates, Collections.reverseOrder(BaseTrack.comparator));
                    for (VideoTrack track : candidates) {
                        if (track.getBitrate() <= tierBitrate) {
                            bestTrack = track;
                            break;
                        }
                    }
                }
            } catch (MediaCodecUtil.DecoderQueryException e) {
                // A failed decoder query skips the selection entirely and only describes the
                // candidates.
                describeTracks(new ArrayList<>(candidates));
            }

            Objects.toString(bestTrack);
            describeTracks(new ArrayList<>(candidates));
            describeTracks(videoList);
            describeTracks(avcTracks);
            selectedTracks.add(bestTrack);
            selectedTracks.addAll(audioList);
            selectedTracks.addAll(textList);
            Objects.toString(item.tier);
            Objects.toString(bestTrack);
            selectedTracks.toString();
            item.toString();
            // The item's fields are rewritten while holding its lock. Duration comes from the
            // track JSON in whole seconds: 5,400,000 ms gives 5,400 s, and a missing value gives
            // -1 / 1000 = 0 s. Both listener lists are cleared first, so a repeated call replaces
            // entries instead of appending them.
            synchronized (item) {
                item.bitrate = bestTrack.getBitrate();
                item.parentListener = bestTrack;
                long durationSec = bestTrack.json.optLong("durationMs", -1L) / 1000L;
                item.expectedSize = DownloadItem.bytesForBitrate(item.bitrate, durationSec);
                bestTrack.json.optInt("averageBitrate", -1);
                long videoSizeKb = item.expectedSize / 1024L;
                item.contentListeners.clear();
                item.dataListeners.clear();

                // Audio tracks go to contentListeners and add their size for the same duration;
                // subtitle tracks only go to dataListeners and add nothing. The video track, kept
                // as parentListener, matches neither branch.
                for (BaseTrack track : selectedTracks) {
                    if (track instanceof AudioTrack) {
                        item.contentListeners.add((AudioTrack) track);
                        item.expectedSize += DownloadItem.bytesForBitrate(((AudioTrack) track).getBitrate(), durationSec);
                        track.getBitrate();
                        track.json.optInt("averageBitrate", -1);
                        long audioSizeKb = item.expectedSize / 1024L;
                        continue;
                    }
                    if (track instanceof SubtitleTrack) {
                        item.dataListeners.add((SubtitleTrack) track);
                    }
                }

                long totalSizeKb = item.expectedSize / 1024L;
                Objects.toString(item.contentListeners);
            }
        }

        item.toString();
        return item;
    }

    @Override
    public long getPlayerPosition() {
        // Read straight from the player with no release check; callers must make sure a player
        // exists.
        return this.player.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return this.player.getBufferedPosition();
    }

    @Override
    public long seekTo(long position) {
        // Returns the requested position, not where the player lands; with CLOSEST_SYNC set by
        // openDrmSource, the actual position snaps to a sync frame.
        this.player.seekTo(position);
        return position;
    }

    public final String describeAnchor(int anchor) {
        // Maps the library's cue anchor constants: 0 start, 1 middle, 2 end, Integer.MIN_VALUE
        // unset; any other value prints as UnKnown.
        if (anchor == 0) {
            return "Start";
        }
        if (anchor == 2) {
            return "End";
        }
        if (anchor == 1) {
            return "Middle";
        }
        if (anchor == Integer.MIN_VALUE) {
            return "Unset";
        }
        return "UnKnown";
    }

    @Override
    public boolean isPaused() {
        if (this.isReleased()) {
            return false;
        }
        return !this.player.getPlayWhenReady();
    }

    @Override
    public int getState() {
        // Translates the library state into BasePlayer codes: buffering gives 6, ready gives 3
        // while playWhenReady is set and 2 while paused, and ended gives 1. Idle and a released
        // engine use the base class value.
        if (this.isReleased()) {
            return super.getState();
        }
        int playbackState = this.player.getPlaybackState();
        boolean playWhenReady = this.player.getPlayWhenReady();
        switch (playbackState) {
            case 2:
                return 6;
            case 3:
                return playWhenReady ? 3 : 2;
            case 4:
                return 1;
            default:
                return super.getState();
        }
    }

    @Override
    public long releasePlayer() {
        // Stops, then releases the player, timing each call, and returns the total in
        // milliseconds, or 0 when already released. The renderer fields are cleared too, so the
        // message-based setters return false until the next open.
        if (this.player == null) {
            return 0L;
        }
        long stopStart = System.currentTimeMillis();
        this.player.stop();
        long stopDuration = System.currentTimeMillis() - stopStart;
        DateUtils.formatElapsedTime(stopDuration / 1000L);
        Objects.toString(this.player);
        long releaseStart = System.currentTimeMillis();
        this.player.release();
        long releaseDuration = System.currentTimeMillis() - releaseStart;
        DateUtils.formatElapsedTime(releaseDuration / 1000L);
        Objects.toString(this.player);
        this.player = null;
        this.videoRenderer = null;
        this.audioRenderer = null;
        this.auxRenderer = null;
        return stopDuration + releaseDuration;
    }

    @Override
    public boolean open() {
        // Resets the shared throttle to 0, so the first error of the new content always passes.
        // Then it picks a path from sourceUrl: a case-insensitive .ism/manifest ending opens
        // Smooth Streaming with C.PLAYREADY_UUID, a DASH manifest URL opens DASH with
        // C.WIDEVINE_UUID, and a .mp4 ending opens progressive playback. Any other URL, or none,
        // returns false without creating a player.
        lastErrorReportTime = 0L;
        Objects.toString(this.captionsMap);
        Objects.toString(this.player);
        String url = this.sourceUrl;
        if (url == null) {
            Objects.toString(this.player);
            return false;
        }
        if (url != null && url.toLowerCase().endsWith(".ism/manifest")) {
            return this.openDrmSource(1, C.PLAYREADY_UUID);
        }
        if (AppUtils.isDashManifest(this.sourceUrl)) {
            return this.openDrmSource(0, C.WIDEVINE_UUID);
        }
        if (this.sourceUrl.toLowerCase().endsWith(".mp4")) {
            // Progressive MP4 uses the library's default track selector and load control, a
            // renderers factory without manifest type, and no DRM, meter or side-loaded captions.
            // Position is always reset at prepare, so a start offset is applied only by the seek
            // after the first frame. trackSelector keeps its earlier value.
            this.currentManifest = null;
            Objects.toString(this.audioCapabilities = this.audioCapabilitiesTracker.getAudioCapabilities());
            this.player = new ExoPlayer.Builder(AppUtils.appContext, new PlayerRenderersFactory(this, null, false)).build();
            this.player.addListener(this.playerListener);
            this.setVideoSurface(this.surfaceView.getHolder().getSurface(), "openMP4");
            this.player.setPlayWhenReady(!startPaused);
            MediaSource source = new ProgressiveMediaSource.Factory(this.createDataSourceFactory(null, false)).createMediaSource(MediaItem.fromUri(Uri.parse(this.sourceUrl)));
            source.addEventListener(AppUtils.mainHandler, this.mediaSourceListener);
            this.prepareAndPlay(source, true);
            this.player.getDuration();
            return true;
        }
        return false;
    }

    @Override
    public void refreshState() {
    }

    @Override
    public String getPlayerName() {
        return "ExoPlayer";
    }

    @Override
    public String getPlayerVersion() {
        return "2.16.1";
    }

    public static String stateName(int state) {
        // Labels the library playback states 1 to 4; any other value becomes ST_UNKNOWN.
        return state != 1 ? (state != 2 ? (state != 3 ? (state != 4 ? "ST_UNKNOWN" : "ST_Ended") : "ST_Ready") : "ST_Buffering") : "ST_IDLE";
    }

    public static String describeLoadData(MediaLoadData data) {
        // Renders a load event as data type, track type, selection reason, media start and end
        // times, format and selection data. The codes follow the library's data type, track type
        // and selection reason constants. An unmatched code leaves its name null, which prints as
        // null.
        String dataTypeName;
        switch (data.dataType) {
            case 0:
                dataTypeName = "dataType-UKNOWN";
                break;
            case 1:
                dataTypeName = "dataType-Media";
                break;
            case 2:
                dataTypeName = "dataType-MediaInit";
                break;
            case 3:
                dataTypeName = "dataType-DRM";
                break;
            case 4:
                dataTypeName = "dataType-MANIFEST";
                break;
            case 5:
                dataTypeName = "dataType-TimeSynch";
                break;
            case 10000:
                dataTypeName = "dataType-CUSTOM";
                break;
            default:
                dataTypeName = null;
        }
        String trackTypeName;
        switch (data.trackType) {
            case -1:
                trackTypeName = "trackType-Unknown";
                break;
            case 0:
                trackTypeName = "trackType-Default";
                break;
            case 1:
                trackTypeName = "trackType-Audio";
                break;
            case 2:
                trackTypeName = "trackType-Video";
                break;
            case 3:
                trackTypeName = "trackType-Text";
                break;
            case 5:
                trackTypeName = "trackType-Metadata";
                break;
            default:
                trackTypeName = null;
        }
        String reasonName;
        switch (data.trackSelectionReason) {
            case 0:
                reasonName = "selectReason-Unknown";
                break;
            case 1:
                reasonName = "selectReason-Initial";
                break;
            case 2:
                reasonName = "selectReason-Manual";
                break;
            case 3:
                reasonName = "selectReason-Adaptive";
                break;
            case 4:
                reasonName = "selectReason-TrickPlay";
                break;
            case 10000:
                reasonName = "selectReason-CustomBase";
                break;
            default:
                reasonName = null;
        }
        return dataTypeName + " - " + trackTypeName + " - " + reasonName + " - start/End:" + data.mediaStartTimeMs + "/"
                + data.mediaEndTimeMs + " - " + data.trackFormat + " - " + data.trackSelectionData;
    }

    public final String describeCues(List<Cue> cues) {
        // Returns null for an empty list. Otherwise it writes one entry per cue, numbered from 0
        // and placed back to back without separators: two cues give lstCue[2]:[0:{...}1:{...}].
        // Each entry spells out vertical type, line type, anchors, line, alignment, position,
        // shear, multi-row alignment, size type and text.
        if (cues.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder("lstCue[" + cues.size() + "]:[");
        for (int index = 0; index < cues.size(); index++) {
            Cue cue = cues.get(index);
            int verticalType = cue.verticalType;
            int lineType = cue.lineType;
            String description = index + ":{vertType:"
                    + (verticalType == 2 ? "LeftToRight" : verticalType == 1 ? "RightToLeft" : verticalType == Integer.MIN_VALUE ? "Unset" : "UnKnown")
                    + ",lineType:"
                    + (lineType == 0 ? "Fraction" : lineType == 1 ? "Number" : lineType == Integer.MIN_VALUE ? "Unset" : "UnKnown")
                    + ",lineAnchor:" + describeAnchor(cue.lineAnchor) + ",line:" + cue.line
                    + ",posAnchor:" + describeAnchor(cue.positionAnchor) + ",txAlign:" + cue.textAlignment
                    + ",pos:" + cue.position + ",shearDeg:" + cue.shearDegrees
                    + ",multiRowAlign:" + cue.multiRowAlignment + ",txSizeType:";
            // Size types: 0 is fractional, 1 fractional ignoring padding, 2 absolute;
            // Integer.MIN_VALUE stays Unset and any other value is UnKnown.
            int textSizeType = cue.textSizeType;
            String sizeType = "Unset";
            if (textSizeType == 2) {
                sizeType = "Absolute";
            } else if (textSizeType == 0) {
                sizeType = "Fractional";
            } else if (textSizeType == 1) {
                sizeType = "FractionalIGP";
            } else if (textSizeType != Integer.MIN_VALUE) {
                sizeType = "UnKnown";
            }
            builder.append(description + sizeType + ",txt:" + cue.text + "}");
        }
        return builder.append("]").toString();
    }

    @Override
    public void onCues(List<Cue> cues) {
        this.describeCues(cues);
        if (this.subtitleView != null) {
            ArrayList<Cue> shiftedCues = new ArrayList<>(cues.size());
            boolean shift = false;
            // Line-numbered cues are moved up one line when any of them sits on the last line.
            for (Cue cue : cues) {
                if (cue.lineType != 1) {
                    shiftedCues = null;
                    break;
                }
                shift = shift || cue.line == -1.0F;
                shiftedCues.add(cue.buildUpon().setLine(cue.line - 1.0F, cue.lineType).build());
            }
            this.subtitleView.setCues(shift && shiftedCues != null ? shiftedCues : cues);
        }
    }

    // ExoPlayer 2.19 delivers cues as a group; they take the same path as a cue list.
    @Override
    public void onCues(com.google.android.exoplayer2.text.CueGroup cueGroup) {
        this.onCues(cueGroup.cues);
    }

    @Override
    public boolean supportsTrackSelection() {
        return true;
    }

    /**
     * Time of the last error reportError passed on. It is static, so all engines share one
     * throttle. It is -1 before any error, and open() resets it to 0.
     */
    public static long lastErrorReportTime = -1L;

    public ExoPlaybackEngine(boolean live) {
        // Each engine creates its own listener objects here, and every player it builds reuses
        // them. The aspect ratio starts at 16:9 and no AC-3 fallback is pending.
        super(live);
        this.supportedSubtitleFormats = new Caption.CaptionFormat[]{Caption.CaptionFormat.VTT, Caption.CaptionFormat.TTML, Caption.CaptionFormat.DFXP, Caption.CaptionFormat.SMIL};
        this.subtitleView = null;
        this.aspectRatioLayout = null;
        this.videoAspectRatio = 1.7777778F;
        this.ac3FallbackActive = false;
        this.playerListener = new Player.Listener() {
            // True between a BUFFERING state and the next READY, so the buffer-end notice and
            // BUFFERING_FINISHED are sent only after a matching buffer start.
            public boolean buffering;

            @Override
            public void onAudioAttributesChanged(AudioAttributes attributes) {
                boolean debug = DEBUG;
                Objects.toString(attributes);
            }

            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                boolean debug = DEBUG;
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands commands) {
                boolean debug = DEBUG;
                Objects.toString(commands);
            }

            @Override
            public void onCues(List<Cue> cues) {
                boolean debug = DEBUG;
                ExoPlaybackEngine.this.describeCues(cues);
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo info) {
                boolean debug = DEBUG;
                AppUtils.bundleToMap(info.toBundle()).toString();
            }

            @Override
            public void onDeviceVolumeChanged(int volume, boolean muted) {
                boolean debug = DEBUG;
            }

            @Override
            public void onEvents(Player eventPlayer, Player.Events events) {
                boolean debug = DEBUG;
                Objects.toString(eventPlayer);
                Objects.toString(events);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                boolean debug = DEBUG;
            }

            @Override
            public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
                boolean debug = DEBUG;
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                boolean debug = DEBUG;
                Objects.toString(mediaItem);
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata metadata) {
                boolean debug = DEBUG;
                Objects.toString(metadata);
            }

            @Override
            public void onMetadata(Metadata metadata) {
                boolean debug = DEBUG;
                Objects.toString(metadata);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                boolean debug = DEBUG;
                // Every playWhenReady change, whether requested here or made by the player, pushes
                // the current state to playbackController while a player exists.
                Player current = ExoPlaybackEngine.this.player;
                if (current != null) {
                    current.getDuration();
                }
                if (!ExoPlaybackEngine.this.isReleased()) {
                    ExoPlaybackEngine.this.playbackController.updatePlaybackState(-1, -1L);
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {
                boolean debug = DEBUG;
                Objects.toString(parameters);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                boolean debug = DEBUG;
                stateName(state);
                // Every state change first pushes state to playbackController; the switch then
                // handles buffering start, ready and ended.
                Player current = ExoPlaybackEngine.this.player;
                if (current != null) {
                    current.getDuration();
                }
                ExoPlaybackEngine.this.isIdle();
                if (!ExoPlaybackEngine.this.isReleased()) {
                    ExoPlaybackEngine.this.playbackController.updatePlaybackState(-1, -1L);
                }

                switch (state) {
                    case 1: {
                        PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                        if (owner != null) {
                            Objects.requireNonNull(owner);
                        }
                        break;
                    }
                    case 2: {
                        // Entering buffering tells the owner a buffer started, with the seeking
                        // flag true when pendingSeekPosition is above -1. With analytics on,
                        // BUFFERING_STARTED is also sent.
                        this.buffering = true;
                        PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                        if (owner != null) {
                            Objects.requireNonNull(owner);
                        }
                        ExoPlaybackEngine engine = ExoPlaybackEngine.this;
                        if (engine.notifiableOwner != null && !engine.isReleased()) {
                            long position = engine.getCurrentPosition();
                            engine.notifiableOwner.notifyPlayerBufferStart(null, engine.pendingSeekPosition > -1L, engine.getMediaDuration(), position);
                        }
                        if (engine.analyticsEnabled) {
                            AnalyticsTracker tracker = AnalyticsTracker.instance;
                            Objects.requireNonNull(tracker);
                            tracker.trackEvent("BUFFERING_STARTED", null, "content_id", tracker.getContentId(), "view_id", tracker.getViewId());
                        }
                        break;
                    }
                    case 3: {
                        // READY clears any pending AC-3 fallback and ends the waiting state. A
                        // buffer end is reported only after a buffer start, and a seek completion
                        // only while isSeeking is set.
                        ExoPlaybackEngine engine = ExoPlaybackEngine.this;
                        engine.ac3FallbackActive = false;
                        long position = engine.player.getCurrentPosition();
                        ExoPlaybackEngine.this.player.getPlayWhenReady();
                        DateUtils.formatElapsedTime(ExoPlaybackEngine.this.mediaDuration / 1000L);
                        DateUtils.formatElapsedTime(position / 1000L);
                        stateName(state);
                        BasePlayer base = ExoPlaybackEngine.this;
                        boolean awaitingDuration = base.awaitingDuration;
                        boolean waitingForFirstRender = base.isWaitingForFirstRender;
                        long duration = base.mediaDuration;
                        long start = base.startPosition;
                        boolean seeking = base.isSeeking;
                        base.setWaiting(false, "READY");
                        if (this.buffering) {
                            this.buffering = false;
                            ExoPlaybackEngine bufferingEngine = ExoPlaybackEngine.this;
                            if (bufferingEngine.notifiableOwner != null && !bufferingEngine.isReleased()) {
                                long currentPosition = bufferingEngine.getCurrentPosition();
                                bufferingEngine.notifiableOwner.notifyPlayerBufferEnd(null, bufferingEngine.pendingSeekPosition > -1L, currentPosition);
                            }
                            if (bufferingEngine.analyticsEnabled) {
                                AnalyticsTracker tracker = AnalyticsTracker.instance;
                                Objects.requireNonNull(tracker);
                                tracker.trackEvent("BUFFERING_FINISHED", null, "content_id", tracker.getContentId(), "view_id", tracker.getViewId());
                            }
                        }
                        PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                        if (owner != null) {
                            Objects.requireNonNull(owner);
                        }
                        ExoPlaybackEngine seekEngine = ExoPlaybackEngine.this;
                        // A finished seek is reported as a fraction of the duration: 30,000 of
                        // 120,000 ms gives 0.25. A zero duration yields Infinity or NaN instead of
                        // throwing. pendingSeekPosition returns to -1 afterwards.
                        if (seekEngine.isSeeking) {
                            seekEngine.isSeeking = false;
                            long currentPosition = seekEngine.getCurrentPosition();
                            if (seekEngine.notifiableOwner != null && !seekEngine.isReleased()) {
                                long mediaDuration = seekEngine.getMediaDuration();
                                DateUtils.formatElapsedTime(mediaDuration / 1000L);
                                DateUtils.formatElapsedTime(currentPosition / 1000L);
                                seekEngine.notifiableOwner.notifyPlayerSeekDone(currentPosition * 1.0F / mediaDuration);
                            }
                            if (seekEngine.analyticsEnabled) {
                                AnalyticsTracker tracker = AnalyticsTracker.instance;
                                Objects.requireNonNull(tracker);
                                tracker.trackEvent("SEEK_FINISHED", null, "content_id", tracker.getContentId(), "view_id", tracker.getViewId(),
                                        "end_position_milliseconds", currentPosition);
                            }
                            seekEngine.pendingSeekPosition = -1L;
                        }
                        break;
                    }
                    case 4: {
                        PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                        if (owner != null) {
                            Objects.requireNonNull(owner);
                        }
                        // The ended state closes playback from inside the listener; the flags
                        // differ from those used for the audio dead-object restart.
                        ExoPlaybackEngine.this.closePlayback("exoplayerListener.onPlaybackStateChanged[" + stateName(state) + "]", true, false, false, false);
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int reason) {
                boolean debug = DEBUG;
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Classifies the error and takes the MediaCodec crypto error code when the cause
                // is a CryptoException. It then adjusts fallback state for the next open, and
                // either closes playback for a restart or reports the error.
                Throwable original = error;
                boolean debug = DEBUG;
                String noDetails = null;
                PlayerError playerError = PlayerError.classify(error, null, null);
                int cryptoErrorCode = -1;
                if (error != null && error.getCause() instanceof MediaCodec.CryptoException) {
                    cryptoErrorCode = ((MediaCodec.CryptoException) error.getCause()).getErrorCode();
                }
                Objects.toString(playerError);
                boolean restart = ExoPlaybackEngine.this.restartEnabled;
                AppUtils.isRestricted();
                // An audio track initialisation failure sets the AC-3 fallback only when the
                // capabilities in use pass isDolbySupported. Once set, no later error clears it
                // here.
                if (playerError == PlayerError.AUDIO_TRACK_INIT_ERROR) {
                    boolean dolbySupported = AudioCapabilitiesUtil.isDolbySupported(ExoPlaybackEngine.this.audioCapabilities);
                    ExoPlaybackEngine engine = ExoPlaybackEngine.this;
                    engine.ac3FallbackActive = engine.ac3FallbackActive || dolbySupported;
                }

                // By operator precedence this matches MEDIA_CODEC_ERROR at any time, but a video
                // decoder initialisation error only while the first frame is still awaited.
                if (playerError == PlayerError.MEDIA_CODEC_ERROR || playerError == PlayerError.DECODER_INIT_ERROR_VIDEO && ExoPlaybackEngine.this.isWaitingForFirstRender) {
                    Objects.toString(playerError);
                    PreferredCodecSelector.describeMap(PreferredCodecSelector.obtain().codecStates, "lastVideoCodecUsed");
                    PreferredCodecSelector selector = PreferredCodecSelector.obtain();
                    MediaCodecInfo codecInfo = selector.getCachedCodec();
                    HashMap<MediaCodecInfo, Boolean> statesBefore = new HashMap<>(selector.codecStates);
                    // Mark the codec in use as failed so it is avoided next time.
                    if (codecInfo != null && error != null) {
                        selector.codecStates.put(codecInfo, Boolean.TRUE);
                    }
                    PreferredCodecSelector.describe(codecInfo);
                    PreferredCodecSelector.describeMap(statesBefore, "usage-before");
                    PreferredCodecSelector.describeMap(selector.codecStates, "usage-now");
                }

                // An AudioSink write error with code -6, the value the reason string names
                // AudioTrack.ERROR_DEAD_OBJECT, closes playback and returns without reporting.
                // This happens only when restarting is enabled and the app is not restricted.
                if (playerError == PlayerError.AUDIO_TRACK_WRITE_ERROR && !AppUtils.isRestricted() && ExoPlaybackEngine.this.restartEnabled
                        && error.getCause() instanceof AudioSink.WriteException
                        && ((AudioSink.WriteException) error.getCause()).errorCode == -6) {
                    ExoPlaybackEngine.this.closePlayback("AudioTrack.ERROR_DEAD_OBJECT", false, true, false, false);
                    return;
                }
                // Details carry the crypto error code when one was found. A classified error
                // reports the exception's cause; the generic PLAYER_ERROR reports the exception
                // itself.
                ExoPlaybackEngine.reportError(ExoPlaybackEngine.this, "ERROR ", playerError,
                        cryptoErrorCode >= 0 ? " CryptoException.ErrorCode:" + cryptoErrorCode : noDetails,
                        playerError != PlayerError.PLAYER_ERROR ? error.getCause() : original, "onPlayerError");
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {
                boolean debug = DEBUG;
            }

            @Override
            public void onPlaylistMetadataChanged(MediaMetadata metadata) {
                boolean debug = DEBUG;
                Objects.toString(metadata);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                boolean debug = DEBUG;
                Objects.requireNonNull(ExoPlaybackEngine.this);
                Objects.toString(oldPosition);
                Objects.toString(newPosition);
                PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                boolean debug = DEBUG;
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                boolean debug = DEBUG;
            }

            @Override
            public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
                boolean debug = DEBUG;
            }

            @Override
            public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
                boolean debug = DEBUG;
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                boolean debug = DEBUG;
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
                boolean debug = DEBUG;
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                boolean debug = DEBUG;
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Object manifest;
                // A manifest is taken only from a timeline with exactly one window. It is applied
                // before the duration block, so the track and language lists exist when languages
                // are chosen below.
                if (timeline.getWindowCount() == 1) {
                    manifest = timeline.getWindow(0, new Timeline.Window()).manifest;
                } else {
                    manifest = null;
                }
                boolean debug = DEBUG;
                timeline.toString();
                Objects.toString(manifest);
                ExoPlaybackEngine.this.isReleased();
                BasePlayer base = ExoPlaybackEngine.this;
                boolean awaitingDuration = base.awaitingDuration;
                Objects.requireNonNull(base);
                ExoPlaybackEngine.this.player.getDuration();
                if (manifest != null) {
                    ExoPlaybackEngine.this.applyManifest(manifest);
                }

                ExoPlaybackEngine engine = ExoPlaybackEngine.this;
                // Runs once per open: only while awaitingDuration is set and the player reports a
                // positive duration. minPosition and maxPosition are set to opposite extremes, so
                // the first tracked positions replace them.
                if (engine.awaitingDuration && engine.player.getDuration() > 0L) {
                    engine.mediaDuration = engine.player.getDuration();
                    engine.minPosition = 2147483647L;
                    engine.maxPosition = -2147483648L;
                    engine.awaitingDuration = false;
                    if (engine.notifiableOwner != null && !engine.isReleased()) {
                        String url = engine.sourceUrl;
                        if (engine.analyticsEnabled) {
                            AnalyticsTracker tracker = AnalyticsTracker.instance;
                            Objects.requireNonNull(tracker);
                            tracker.trackEvent("SOURCE_LOADED", null, "source_url", url, "view_id", tracker.getViewId());
                        }
                        engine.notifiableOwner.notifyPlayerMediaOpened(engine.sourceUrl, engine.getMediaDuration());
                        // The system captioning service supplies the on or off setting checked
                        // below.
                        CaptioningManager captioningManager = (CaptioningManager) AppUtils.appContext.getSystemService("captioning");

                        Objects.requireNonNull(LocaleManager.instance);
                        // The saved subtitle language is kept when it is UNKNOWN or the content
                        // offers it; otherwise the app's supported language is tried.
                        CodecName savedTextLanguage = CodecName.fromName(PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
                                .getString("com.lg.starz.locale.Language/player.subtitle", null));
                        CodecName textLanguage;
                        if (savedTextLanguage != null && (savedTextLanguage == CodecName.UNKNOWN || engine.hasTextLanguage(savedTextLanguage))) {
                            savedTextLanguage.toString();
                            textLanguage = savedTextLanguage;
                        } else {
                            textLanguage = LocaleManager.instance.getSupportedLanguage();
                            Objects.toString(savedTextLanguage);
                            engine.hasTextLanguage(savedTextLanguage);
                            Objects.toString(textLanguage);
                        }

                        // A language handed over by CastManager is consumed here. It is set back
                        // to null so it applies only once, and it becomes the session language
                        // unless it is UNKNOWN.
                        CastManager textRegistry = CastManager.instance;
                        CodecName pendingTextLanguage;
                        if (textRegistry == null) {
                            pendingTextLanguage = null;
                        } else {
                            pendingTextLanguage = textRegistry.pendingTextLanguage;
                            textRegistry.pendingTextLanguage = null;
                        }
                        if (pendingTextLanguage != null && pendingTextLanguage != CodecName.UNKNOWN) {
                            engine.sessionTextLanguage = pendingTextLanguage;
                        }

                        // Captions stay off when the system setting is off and nothing was chosen in the app.
                        if (!captioningManager.isEnabled() && (savedTextLanguage == CodecName.UNKNOWN || savedTextLanguage == null)) {
                            textLanguage = CodecName.UNKNOWN;
                        } else if (!engine.hasTextLanguage(textLanguage) && textLanguage != CodecName.UNKNOWN) {
                            for (CodecName candidate : engine.getTextLanguages()) {
                                if (textLanguage.getCanonical() == candidate.getCanonical()) {
                                    textLanguage = candidate;
                                    break;
                                }
                            }
                        }

                        // The session language overrides everything above when the content offers
                        // it or when it is UNKNOWN. For example, saved English with system
                        // captions on, and Spanish as an offered session language, applies
                        // Spanish.
                        CodecName sessionTextLanguage = engine.sessionTextLanguage;
                        if (sessionTextLanguage != null && (engine.hasTextLanguage(sessionTextLanguage) || engine.sessionTextLanguage == CodecName.UNKNOWN)) {
                            textLanguage = engine.sessionTextLanguage;
                        }
                        engine.setTextLanguage(textLanguage);
                        Objects.toString(textLanguage);
                        Objects.toString(pendingTextLanguage);
                        Objects.toString(engine.sessionTextLanguage);
                        Objects.requireNonNull(LocaleManager.instance);
                        Objects.toString(CodecName.fromName(PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
                                .getString("com.lg.starz.locale.Language/player.subtitle", null)));
                        captioningManager.isEnabled();
                        Objects.toString(captioningManager.getLocale());
                        Objects.toString(LocaleManager.instance.getSupportedLanguage());
                        Objects.toString(engine.selectedTextLanguage);
                        LocaleManager.instance.getSupportedLanguage();

                        Objects.requireNonNull(LocaleManager.instance);
                        // Audio follows the same order as text with three differences. A saved
                        // UNKNOWN is replaced by the app language, the captioning setting plays no
                        // part, and a session language wins only when the content offers it.
                        CodecName audioLanguage = CodecName.fromName(PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
                                .getString("com.lg.starz.locale.Language/player.audio", null));
                        if (audioLanguage != null && audioLanguage != CodecName.UNKNOWN && engine.hasAudioLanguage(audioLanguage)) {
                            audioLanguage.toString();
                        } else {
                            CodecName appLanguage = LocaleManager.instance.getSupportedLanguage();
                            Objects.toString(audioLanguage);
                            engine.hasTextLanguage(audioLanguage);
                            Objects.toString(appLanguage);
                            audioLanguage = appLanguage;
                        }

                        CastManager audioRegistry = CastManager.instance;
                        CodecName pendingAudioLanguage;
                        if (audioRegistry == null) {
                            pendingAudioLanguage = null;
                        } else {
                            pendingAudioLanguage = audioRegistry.pendingAudioLanguage;
                            audioRegistry.pendingAudioLanguage = null;
                        }
                        if (pendingAudioLanguage != null && pendingAudioLanguage != CodecName.UNKNOWN) {
                            engine.sessionAudioLanguage = pendingAudioLanguage;
                        }

                        if (!engine.hasAudioLanguage(audioLanguage) && audioLanguage != CodecName.UNKNOWN) {
                            for (CodecName candidate : engine.getAudioLanguages()) {
                                if (audioLanguage.getCanonical() == candidate.getCanonical()) {
                                    audioLanguage = candidate;
                                    break;
                                }
                            }
                        }

                        CodecName sessionAudioLanguage = engine.sessionAudioLanguage;
                        if (sessionAudioLanguage != null && engine.hasAudioLanguage(sessionAudioLanguage)) {
                            audioLanguage = engine.sessionAudioLanguage;
                        }
                        engine.setAudioLanguage(audioLanguage);
                        Objects.toString(audioLanguage);
                        Objects.toString(pendingAudioLanguage);
                        Objects.toString(engine.sessionAudioLanguage);
                        Objects.requireNonNull(LocaleManager.instance);
                        Objects.toString(CodecName.fromName(PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
                                .getString("com.lg.starz.locale.Language/player.audio", null)));
                        Objects.toString(engine.selectedAudioLanguage);
                        Context context = AppUtils.appContext;
                        // If the application object implements MediaSessionManager.QueueListener,
                        // it receives the final audio and text track lists.
                        if (context instanceof MediaSessionManager.QueueListener) {
                            ((MediaSessionManager.QueueListener) context).onTracksChanged(engine.audioTracks, engine.textTracks);
                        }
                    }

                    Objects.requireNonNull(ExoPlaybackEngine.this);
                    boolean debugAfter = DEBUG;
                    BasePlayer ready = ExoPlaybackEngine.this;
                    long duration = ready.mediaDuration;
                    ready.videoTracks.size();
                    ExoPlaybackEngine.this.audioTracks.size();
                    ExoPlaybackEngine.this.textTracks.size();
                }
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
                boolean debug = DEBUG;
                AppUtils.bundleToMap(parameters.toBundle()).toString();
            }

            // ExoPlayer 2.19 no longer calls this form; onTracksChanged(Tracks) below gets the changes.
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                boolean debug = DEBUG;
                int length = trackSelections.length;
            }

            @Override
            public void onTracksChanged(Tracks tracksInfo) {
                boolean debug = DEBUG;
                tracksInfo.getGroups().size();
                AppUtils.bundleToMap(tracksInfo.toBundle()).toString();
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                boolean debug = DEBUG;
                AppUtils.bundleToMap(size.toBundle()).toString();
            }

            @Override
            public void onVolumeChanged(float volume) {
                boolean debug = DEBUG;
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
            }
        };
        this.mediaSourceListener = new MediaSourceEventListener() {
            @Override
            public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData data) {
                boolean debug = DEBUG;
                ExoPlaybackEngine.describeLoadData(data);
                if (data.dataType == 1 && data.trackType == 2) {
                    Format format = data.trackFormat;
                    if (format != null) {
                        ExoPlaybackEngine engine = ExoPlaybackEngine.this;
                        int bitrate = format.bitrate;
                        int width = format.width;
                        int height = format.height;
                        Objects.requireNonNull(engine);
                    }
                }
            }

            @Override
            public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo info, MediaLoadData data) {
                boolean debug = DEBUG;
                ExoPlaybackEngine.describeLoadData(data);
            }

            @Override
            public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo info, MediaLoadData data) {
                if (ExoPlaybackEngine.this.player == null) {
                    boolean debug = DEBUG;
                    ExoPlaybackEngine.describeLoadData(data);
                    Objects.toString(info.dataSpec);
                    BasePlayer base = ExoPlaybackEngine.this;
                    boolean waitingForFirstRender = base.isWaitingForFirstRender;
                    boolean awaitingDuration = base.awaitingDuration;
                }
            }

            @Override
            public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo info, MediaLoadData data,
                    IOException error, boolean wasCanceled) {
                // Maps a failed load to a PlayerError. Manifest and DRM loads map by data type;
                // media (1) and initialisation (2) loads map by track type. A video initialisation
                // chunk gives LOAD_ERROR_VIDEO_INIT, and an audio media chunk LOAD_ERROR_AUDIO.
                int dataType = data.dataType;
                int trackType = data.trackType;
                PlayerError fallback = PlayerError.PLAYER_ERROR;
                PlayerError loadError;
                if (dataType != 1 && dataType != 2) {
                    if (dataType == 3) {
                        loadError = PlayerError.LOAD_ERROR_DRM;
                    } else if (dataType == 4) {
                        loadError = PlayerError.LOAD_ERROR_MANIFEST;
                    } else {
                        loadError = null;
                    }
                } else if (trackType == 1) {
                    loadError = dataType == 1 ? PlayerError.LOAD_ERROR_AUDIO : PlayerError.LOAD_ERROR_AUDIO_INIT;
                } else if (trackType == 2) {
                    loadError = dataType == 1 ? PlayerError.LOAD_ERROR_VIDEO : PlayerError.LOAD_ERROR_VIDEO_INIT;
                } else if (trackType == 3) {
                    loadError = dataType == 1 ? PlayerError.LOAD_ERROR_TEXT : PlayerError.LOAD_ERROR_TEXT_INIT;
                } else {
                    loadError = null;
                }

                boolean debug = DEBUG;
                ExoPlaybackEngine.describeLoadData(data);
                Objects.toString(loadError);
                // Mapped errors go through the throttled reportError. Any other load failure is
                // sent straight to ErrorReporter as unexpected behaviour, outside the throttle.
                if (loadError != null) {
                    ExoPlaybackEngine.reportError(ExoPlaybackEngine.this, "ERROR [" + data.trackFormat + "] : ", loadError, null, error, "onLoadError");
                } else {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior("l",
                            "mediaSourceEventListener.onLoadError NO ERROR RESOLUTION for " + ExoPlaybackEngine.describeLoadData(data)));
                }
            }

            @Override
            public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData data) {
                boolean debug = DEBUG;
                ExoPlaybackEngine.describeLoadData(data);
                if (data.dataType == 1 && data.trackType == 2) {
                    Format format = data.trackFormat;
                    if (format != null) {
                        ExoPlaybackEngine engine = ExoPlaybackEngine.this;
                        int bitrate = format.bitrate;
                        int width = format.width;
                        int height = format.height;
                        Objects.requireNonNull(engine);
                    }
                }
            }

            @Override
            public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo info, MediaLoadData data) {
            }
        };
        this.bandwidthListener = new BandwidthMeter.EventListener() {
            @Override
            public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
                Objects.requireNonNull(ExoPlaybackEngine.this);
            }
        };
        // In this class it is attached only to the license data sources built in
        // createDrmCallback, so these callbacks see license transfers.
        this.transferListener = new TransferListener() {
            public final String describeSource(DataSource source) {
                if (source == null) {
                    return null;
                }
                return "DataSrc:[" + source.getUri() + " , ResponseHeaders:\n" + source.getResponseHeaders() + "]";
            }

            @Override
            public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
                boolean debug = DEBUG;
                Objects.toString(dataSpec);
                this.describeSource(source);
            }

            @Override
            public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                boolean debug = DEBUG;
                boolean keysPending = ExoPlaybackEngine.this.awaitingKeys;
                Objects.toString(dataSpec);
                this.describeSource(source);
            }

            @Override
            public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                boolean debug = DEBUG;
                Objects.toString(dataSpec);
                this.describeSource(source);
                BasePlayer base = ExoPlaybackEngine.this;
                // The first transfer that starts after firstTransferPending was raised runs a
                // PlayerTask with code 6 synchronously on the main thread. The flag is cleared on
                // every start, so at most one task runs per raise.
                if (base.firstTransferPending) {
                    AppUtils.runOnMainThreadNow(new PlayerTask(base, 6));
                }
                base.firstTransferPending = false;
            }

            @Override
            public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                boolean debug = DEBUG;
                Objects.toString(dataSpec);
                this.describeSource(source);
            }
        };
        this.drmSessionListener = new DrmSessionEventListener() {
            @Override
            public void onDrmKeysLoaded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                boolean debug = DEBUG;
                Objects.toString(mediaPeriodId);
                // Loaded keys clear awaitingKeys, which the transfer listener also reads.
                BasePlayer base = ExoPlaybackEngine.this;
                boolean keysPending = base.awaitingKeys;
                base.awaitingKeys = false;
            }

            @Override
            public void onDrmKeysRemoved(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                boolean debug = DEBUG;
                Objects.toString(mediaPeriodId);
                PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
            }

            @Override
            public void onDrmKeysRestored(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                boolean debug = DEBUG;
                Objects.toString(mediaPeriodId);
                PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
            }

            @Override
            public void onDrmSessionAcquired(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                boolean debug = DEBUG;
                Objects.toString(mediaPeriodId);
                PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
            }

            @Override
            public void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception error) {
                boolean debug = DEBUG;
                Objects.toString(mediaPeriodId);
                HttpDataSource.InvalidResponseCodeException responseError;
                // An HTTP response failure exposes its headers and data spec for logging. Every
                // session manager error is then reported as DRM_ERROR through the throttled path.
                if (error instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseError = (HttpDataSource.InvalidResponseCodeException) error;
                } else {
                    responseError = null;
                }
                if (responseError != null) {
                    Objects.toString(responseError.headerFields);
                    Objects.toString(responseError.dataSpec);
                }
                ExoPlaybackEngine.reportError(ExoPlaybackEngine.this, "DRMError", PlayerError.DRM_ERROR, null, error, "onDrmSessionManagerError");
            }

            @Override
            public void onDrmSessionReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                boolean debug = DEBUG;
                Objects.toString(mediaPeriodId);
                PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
            }
        };
        this.videoRendererListener = new VideoRendererEventListener() {
            @Override
            public void onDroppedFrames(int count, long elapsedMs) {
                boolean debug = DEBUG;
                PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
            }

            @Override
            public void onRenderedFirstFrame(Object output, long renderTimeMs) {
                // Finds the surface info for the view's holder, so the logs can compare that
                // surface with currentSurface.
                BasePlayer base = ExoPlaybackEngine.this;
                SurfaceView view = base.surfaceView;
                SurfaceInfo surfaceInfo = null;
                if (view != null && view.getHolder() != null) {
                    surfaceInfo = base.findSurfaceInfo(base.surfaceView.getHolder());
                }
                SurfaceHolder holder;
                Surface surface;
                if (surfaceInfo != null && (holder = surfaceInfo.holder) != null) {
                    surface = holder.getSurface();
                } else {
                    surface = null;
                }

                // A first frame that arrives after release is only reported as unexpected
                // behaviour; nothing else runs, since the start seek below needs a player.
                if (ExoPlaybackEngine.this.player == null) {
                    ErrorReporter reporter = ErrorReporter.getInstance();
                    boolean debug = DEBUG;
                    String message = "VideoRendererEventListener.onRenderedFirstFrame NULL PLAYER !! could be because of going back releasing player while first render coming , in which case myNotifiableOwner should be null !!  , isWaitingForFirstRender : "
                            + ExoPlaybackEngine.this.isWaitingForFirstRender + " , startPosition " + ExoPlaybackEngine.this.startPosition
                            + " , isSeeking? " + ExoPlaybackEngine.this.isSeeking + " , myNotifiableOwner : " + ExoPlaybackEngine.this.notifiableOwner
                            + " , isCurrentSurfaceCreated? " + ExoPlaybackEngine.this.isCurrentSurfaceCreated() + " , " + ExoPlaybackEngine.this.currentSurface
                            + " , " + (surface == null ? null : surface + " , " + (surface == ExoPlaybackEngine.this.currentSurface))
                            + " , pip?" + isInPictureInPicture(AppUtils.getHostFromView(ExoPlaybackEngine.this.surfaceView))
                            + " , " + ExoPlaybackEngine.this.surfaceView;
                    reporter.report(new L.UnExpectedBehavior("l", message));
                    return;
                }

                boolean debug = DEBUG;
                BasePlayer state = ExoPlaybackEngine.this;
                boolean waitingForFirstRender = state.isWaitingForFirstRender;
                long start = state.startPosition;
                boolean seeking = state.isSeeking;
                state.isCurrentSurfaceCreated();
                Objects.toString(ExoPlaybackEngine.this.currentSurface);
                if (surface != null) {
                    new StringBuilder().append(surface).append(" , ").append(surface == ExoPlaybackEngine.this.currentSurface);
                }
                BasePlayer ownerState = ExoPlaybackEngine.this;
                BasePlayer renderState = ExoPlaybackEngine.this;
                boolean waitingAgain = renderState.isWaitingForFirstRender;
                long startAgain = renderState.startPosition;
                boolean seekingAgain = renderState.isSeeking;
                PlayerCallback owner = ownerState.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }

                // This block marks the start time, tells the owner playback started and posts true
                // to firstFrameRendered. isWaitingForFirstRender is cleared only near the end of
                // this method, so every check below still sees the first-render state.
                ExoPlaybackEngine engine = ExoPlaybackEngine.this;
                if (engine.isWaitingForFirstRender) {
                    engine.markStart(engine.playbackStart, -1L);
                    if (engine.notifiableOwner != null && !engine.isReleased()) {
                        String url = engine.sourceUrl;
                        engine.notifiableOwner.notifyPlayerStart(url);
                    }
                    engine.firstFrameRendered.postValue(Boolean.TRUE);
                }

                PlaySession currentPlaySession;
                if (engine.notifiableOwner != null && !engine.isReleased()) {
                    // With restarting enabled, the first frame calls togglePause(TRUE, false)
                    // before the render-start notice reaches the owner.
                    if (engine.isWaitingForFirstRender && engine.restartEnabled) {
                        engine.togglePause(Boolean.TRUE, false);
                    }
                    String url = engine.sourceUrl;
                    boolean firstRender = engine.isWaitingForFirstRender;
                    engine.notifiableOwner.notifyPlayerRenderStart(url, firstRender);
                    currentPlaySession = engine.notifiableOwner.getCurrentPlaySession();
                } else {
                    currentPlaySession = null;
                }

                // When the session has an ad spot, only the first spot records
                // playbackStartMillis. Otherwise PLAYBACK_STARTED carries startup time as
                // playbackStartMillis minus sessionStartMillis: 3,500 minus 1,000 gives 2,500 ms.
                // A known session start without a playback start takes now. Both times then return
                // to -1, so the next playback measures afresh.
                if (engine.isWaitingForFirstRender && engine.analyticsEnabled) {
                    AnalyticsTracker tracker = AnalyticsTracker.instance;
                    Boolean vp9 = engine.isVp9Preferred();
                    String codecInfo = engine.getVideoCodecInfo();
                    Objects.requireNonNull(tracker);
                    if (currentPlaySession != null && currentPlaySession.hasCurrentSpot()) {
                        if (currentPlaySession.isFirstSpot()) {
                            tracker.playbackStartMillis = System.currentTimeMillis();
                        }
                    } else {
                        UserInfo userInfo = UserCache.getInstance().userInfo.getData();
                        String affiliateName = null;
                        AffiliateInfo affiliate;
                        if (userInfo != null && (affiliate = userInfo.metricsConfig) != null) {
                            affiliateName = affiliate.name;
                        }
                        String contentId = currentPlaySession != null && currentPlaySession.getContent() != null
                                ? currentPlaySession.getContent().id : null;
                        boolean preroll = currentPlaySession != null && currentPlaySession.isPreroll();
                        boolean prerollSkipped = currentPlaySession != null && currentPlaySession.isPrerollSkipped();
                        if (tracker.sessionStartMillis > 0L && tracker.playbackStartMillis <= 0L) {
                            tracker.playbackStartMillis = System.currentTimeMillis();
                        }
                        tracker.trackEvent("PLAYBACK_STARTED", null, "startup_time_milliseconds", tracker.playbackStartMillis - tracker.sessionStartMillis,
                                "affiliate_name", affiliateName, "content_id", contentId, "view_id", tracker.getViewId(),
                                "download_info", tracker.getDownloadInfo(), "preroll", preroll,
                                "preroll_skipped", preroll ? Boolean.valueOf(prerollSkipped) : null, "player_dialog", tracker.playerDialog,
                                "type", tracker.playbackType, "os_name", "Android", "os_version", Build.VERSION.RELEASE,
                                "platform_name", Build.MANUFACTURER, "platform_version", Build.MODEL, "device_type", tracker.getDeviceType(),
                                "app_version", AppUtils.versionName, "is_vp9", "" + vp9, "codecs", "" + codecInfo,
                                "drm_info", describeDrm(true));
                        FirebaseTracker.getInstance().sendStarzAppStartedPlaybackEvent();
                        tracker.playerDialog = null;
                        tracker.sessionStartMillis = -1L;
                        tracker.playbackStartMillis = -1L;
                        tracker.schedulePlaybackUpdate();
                    }
                }

                // Clearing the flag means later frame callbacks skip all first-render work.
                // startPosition is zeroed after seeking, so the start seek runs once.
                engine.isWaitingForFirstRender = false;
                ExoPlaybackEngine seekEngine = ExoPlaybackEngine.this;
                long startPosition = seekEngine.startPosition;
                if (startPosition > 0L) {
                    seekEngine.player.seekTo(startPosition);
                    ExoPlaybackEngine.this.startPosition = 0L;
                }
            }

            @Override
            public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                boolean debug = DEBUG;
                boolean transferPending = ExoPlaybackEngine.this.firstTransferPending;
            }

            @Override
            public void onVideoDisabled(DecoderCounters counters) {
                boolean debug = DEBUG;
                Objects.toString(counters);
            }

            @Override
            public void onVideoEnabled(DecoderCounters counters) {
                boolean debug = DEBUG;
                Objects.toString(counters);
            }

            @Override
            public void onVideoInputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
                boolean debug = DEBUG;
                Objects.toString(format);
                String codecs = format.codecs;
                Objects.toString(evaluation);
                PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
                Objects.requireNonNull(ExoPlaybackEngine.this);
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                ExoPlaybackEngine engine = ExoPlaybackEngine.this;
                int height = size.height;
                // Display aspect is width times pixel aspect over height: 1440 by 1080 with a
                // pixel ratio of 1.333 gives about 1.777. A zero height keeps the 16:9 default.
                engine.videoAspectRatio = height == 0 ? 1.7777778F : size.width * size.pixelWidthHeightRatio / height;
                engine.updateAspectRatio();
                boolean debug = DEBUG;
                ExoPlaybackEngine current = ExoPlaybackEngine.this;
                float aspectRatio = current.videoAspectRatio;
                PlayerCallback owner = current.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
            }
        };
        this.audioRendererListener = new AudioRendererEventListener() {
            @Override
            public void onAudioCodecError(Exception error) {
                boolean debug = DEBUG;
            }

            @Override
            public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                boolean debug = DEBUG;
            }

            @Override
            public void onAudioDecoderReleased(String decoderName) {
                boolean debug = DEBUG;
            }

            @Override
            public void onAudioDisabled(DecoderCounters counters) {
                boolean debug = DEBUG;
                Objects.toString(counters);
            }

            @Override
            public void onAudioEnabled(DecoderCounters counters) {
                boolean debug = DEBUG;
                Objects.toString(counters);
            }

            @Override
            public void onAudioInputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
                boolean debug = DEBUG;
                Objects.toString(format);
                Objects.toString(evaluation);
                BasePlayer base = ExoPlaybackEngine.this;
                int bitrate = format.bitrate;
                PlayerCallback owner = base.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
            }

            @Override
            public void onAudioPositionAdvancing(long playoutStartSystemTimeMs) {
                boolean debug = DEBUG;
            }

            @Override
            public void onAudioSinkError(Exception error) {
                boolean debug = DEBUG;
            }

            @Override
            public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                boolean debug = DEBUG;
                PlayerCallback owner = ExoPlaybackEngine.this.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
                boolean debug = DEBUG;
            }
        };
        this.audioCapabilitiesListener = new AudioCapabilitiesUtil.Tracker.Listener() {
            @Override
            public void audioCapabilitiesChangeDetected(boolean succeeded) {
                // A change in output capabilities clears the AC-3 fallback, logs the format
                // support and calls togglePause(TRUE, false), the same call the first frame makes
                // when restarting is enabled.
                ExoPlaybackEngine engine = ExoPlaybackEngine.this;
                engine.ac3FallbackActive = false;
                boolean debug = DEBUG;
                describeCodecs(ExoPlaybackEngine.this.getAudioFormatSupport());
                PlayerCallback owner = engine.notifiableOwner;
                if (owner != null) {
                    Objects.requireNonNull(owner);
                }
                ExoPlaybackEngine.this.togglePause(Boolean.TRUE, false);
            }
        };
        this.userAgent = AppUtils.getUserAgent("l", " ExoPlayerLib/2.16.1");
        // The tracker is created with audioCapabilitiesListener, so it must come after that field
        // is set; the capability check then runs once for the new engine.
        this.audioCapabilitiesTracker = new AudioCapabilitiesUtil.Tracker(this.audioCapabilitiesListener, AppUtils.appContext);
        if (this.checkAudioCapabilities()) {
            Objects.toString(AppUtils.appContext);
            Objects.toString(this.audioCapabilitiesTracker.getAudioCapabilities());
        } else {
            Objects.toString(AppUtils.appContext);
        }
    }
}

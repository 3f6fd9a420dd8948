/*
 * Catalogues playback failures as enum constants, each with a description, report tag, reportable
 * flag, PlaybackError category and a code in the 30000 range. classify walks a Throwable's cause
 * chain to pick the most specific constant. When a DrmSession.DrmSessionException turns up, it
 * switches to matching patterns in a lowercased stack trace. reportError asks shouldReport whether
 * to report. If so, it builds a PlayerErrorTask with a title, a detail string and a JSON snapshot
 * of codec state from PreferredCodecSelector. The task runs at once when the player has a
 * notifiable owner; otherwise it waits in player.pendingErrorTask with pendingErrorTime stamped.
 */
package player;

import android.media.MediaCodec;
import android.media.MediaCryptoException;

import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import errors.ErrorDescriber;

import org.json.JSONObject;

public enum PlayerError implements BasePlayer.PlayerConfig {
    /**
     * Fallback from classify when no cause matched and the caller passed no starting constant.
     */
    PLAYER_ERROR("Player Error", null, true, PlaybackError.GENERIC_ERROR, "Play Unknown Error", 99),
    AUDIO_TRACK_INIT_ERROR("Audio Track Initialization Error", AudioSink.InitializationException.class, true, PlaybackError.GENERIC_ERROR, "Play Error", 100),
    AUDIO_TRACK_WRITE_ERROR("Audio Track Write Error", AudioSink.WriteException.class, true, PlaybackError.GENERIC_ERROR, "Play Error", 101),
    AUDIO_TRACK_TIMESTAMP_ERROR("Audio Track Timestamp Error", DefaultAudioSink.InvalidAudioTrackTimestampException.class, true, PlaybackError.GENERIC_ERROR, "Play Error", 102),
    AUDIO_TRACK_CONFIGURATION_ERROR("Audio Track Configuration Error", AudioSink.ConfigurationException.class, true, PlaybackError.GENERIC_ERROR, "Play Error", 103),
    /**
     * The three decoder-initialization constants are told apart by the exception's mime type
     * prefix in classify.
     */
    DECODER_INIT_ERROR("Decoder Initialization Error(NA)", MediaCodecRenderer.DecoderInitializationException.class, true, PlaybackError.DEVICE_FATAL_ERROR, "Play Error", 200),
    DECODER_INIT_ERROR_VIDEO("Decoder Initialization Error(Video)", MediaCodecRenderer.DecoderInitializationException.class, true, PlaybackError.DEVICE_FATAL_ERROR, "Play Error", 205),
    DECODER_INIT_ERROR_AUDIO("Decoder Initialization Error(Audio)", MediaCodecRenderer.DecoderInitializationException.class, true, PlaybackError.DEVICE_FATAL_ERROR, "Play Error", 206),
    CRYPTO_ERROR("Crypto Error", MediaCryptoException.class, true, PlaybackError.GENERIC_ERROR, "Play Error", 201),
    NETWORK_ERROR("Playback Desperate Network Error", IOException.class, true, PlaybackError.NETWORK_ERROR, "Play Network", 202),
    SUBTITLE_DECODER_ERROR("Subtitle Error", SubtitleDecoderException.class, true, PlaybackError.GENERIC_ERROR, "Play Error", 203),
    /**
     * Chosen for an IllegalStateException thrown from inside android.media.MediaCodec and for
     * MediaCodec.CryptoException.
     */
    MEDIA_CODEC_ERROR("MediaCodec Error", IllegalStateException.class, true, PlaybackError.DEVICE_FATAL_ERROR, "Play Codec Error", 204),
    /**
     * Its null category becomes GENERIC_ERROR in the constructor.
     */
    DRM_ERROR("DRM Error", Exception.class, false, null, "Play Error", 300),
    DRM_UNSUPPORTED("DRM Unsupported", UnsupportedDrmException.class, true, PlaybackError.UNSUPPORTED_REACTIVE, "Play Unsupported", 301),
    /**
     * classify never returns this constant; it has no exception type and is marked with a
     * no-report tag.
     */
    DRM_UNSUPPORTED_PROACTIVE("DRM Unsupported Proactive", null, true, PlaybackError.UNSUPPORTED_PROACTIVE, "Play-NoReport", 302),
    /**
     * Serves both as the marker that switches classify into DRM trace matching and as that
     * matching's fallback when no pattern or HTTP cause fits.
     */
    DRM_PLAYER_ERROR("DRM Session Error", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 303),
    DRM_PLAYER_ERROR_RESPONSE("DRM Session Error Response", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 304),
    DRM_PLAYER_ERROR_HTTP_CONN("DRM Session Error Connection", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 305),
    DRM_PLAYER_ERROR_RESPONSE_400("DRM Session Error Response 400", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 306),
    DRM_PLAYER_ERROR_RESPONSE_403("DRM Session Error Response 403", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 307),
    DRM_PLAYER_ERROR_RESPONSE_420("DRM Session Error Response 420", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 308),
    DRM_PLAYER_ERROR_RESPONSE_500("DRM Session Error Response 500", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 309),
    DRM_PLAYER_ERROR_RESPONSE_400_PROVISION("DRM Session Error Response 400 Provision", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 310),
    DRM_PLAYER_ERROR_RESPONSE_403_PROVISION("DRM Session Error Response 403 Provision", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 311),
    DRM_PLAYER_ERROR_PROVISION("DRM Session Error Provision", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 312),
    DRM_PLAYER_ERROR_VENDOR("DRM Session Error Vendor", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 313),
    DRM_PLAYER_ERROR_VENDOR_PROVISION("DRM Session Error Vendor Provision", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 314),
    DRM_PLAYER_ERROR_SESSION_OPEN("DRM Session Error OpenSession", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 315),
    DRM_PLAYER_ERROR_DOWNLOADED("Download Playback DRM", DrmSession.DrmSessionException.class, true, PlaybackError.GENERIC_ERROR, "Play DRM Session Error", 316),
    /**
     * The four timeout constants are chosen by ExoTimeoutException.timeoutOperation; none is
     * reportable by default and all use NO_SHOW.
     */
    TIMEOUT("Timeout Unknown", ExoTimeoutException.class, false, PlaybackError.NO_SHOW, "Play-NoReport", 400),
    TIMEOUT_RELEASE("Timeout Release", ExoTimeoutException.class, false, PlaybackError.NO_SHOW, "Play-NoReport", 401),
    TIMEOUT_FOREGROUND("Timeout SetForegroundMode", ExoTimeoutException.class, false, PlaybackError.NO_SHOW, "Play-NoReport", 402),
    TIMEOUT_DETACH_SURFACE("Timeout DetachSurface", ExoTimeoutException.class, false, PlaybackError.NO_SHOW, "Play-NoReport", 403),
    /**
     * The LOAD_ERROR constants have no category or tag and are not reportable by default.
     * shouldReport still reports them for an HTTP 415 response when not silent.
     */
    LOAD_ERROR_MANIFEST("Manifest Error", IOException.class, false, null, null, 10),
    LOAD_ERROR_VIDEO("Load Video Error", IOException.class, false, null, null, 11),
    LOAD_ERROR_AUDIO("Load Audio Error", IOException.class, false, null, null, 12),
    LOAD_ERROR_TEXT("Load Text Error", IOException.class, false, null, null, 13),
    LOAD_ERROR_DRM("Load DRM Error", IOException.class, false, null, null, 14),
    LOAD_ERROR_VIDEO_INIT("Load Init Video Error", IOException.class, false, null, null, 15),
    LOAD_ERROR_AUDIO_INIT("Load Init Audio Error", IOException.class, false, null, null, 16),
    LOAD_ERROR_TEXT_INIT("Load Init Text Error", IOException.class, false, null, null, 17);

    /**
     * Never null after construction, since a null argument becomes GENERIC_ERROR.
     */
    public final PlaybackError category;
    public final String description;
    public final String reportTag;
    public final boolean reportable;
    /**
     * Stored with the 30000 offset already added.
     */
    public final int code;

    PlayerError(String description, Class<? extends Throwable> exceptionClass, boolean reportable, PlaybackError category, String reportTag, int code) {
        this.description = description;
        this.reportable = reportable;
        // This gives DRM_ERROR and every LOAD_ERROR constant the GENERIC_ERROR category.
        this.category = category == null ? PlaybackError.GENERIC_ERROR : category;
        this.reportTag = reportTag;
        // All player error codes live in the 30000 range
        this.code = code + 30000;
    }

    /**
     * visible is inverted into shouldReport's silent flag. When extra is non-null it is appended
     * to both the title and the details. For example, NETWORK_ERROR with extra "x" gives the title
     * "Playback Desperate Network Error - x". Returns whether a task was built.
     */
    public static boolean reportError(BasePlayer player, PlayerError playerError, Throwable error, String extra, boolean visible) {
        boolean shouldReport = playerError.shouldReport(error, !visible);
        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append(playerError.description);
        titleBuilder.append(extra == null ? "" : " - " + extra);
        String title = titleBuilder.toString();
        StringBuilder detailsBuilder = new StringBuilder();
        detailsBuilder.append(playerError.describe(error));
        detailsBuilder.append(extra != null ? " - " + extra : "");
        String details = detailsBuilder.toString();
        int code = playerError.code;
        if (shouldReport) {
            PlaybackError category = playerError.category;
            String reportTag = playerError.reportTag;
            PreferredCodecSelector selector = PreferredCodecSelector.obtain();
            Objects.requireNonNull(selector);
            JSONObject json = new JSONObject();
            // An exception while collecting codec state stops filling the JSON but keeps the
            // fields already put, and the report still goes out.
            try {
                json.put("currentVideoCodec", PreferredCodecSelector.describe(selector.getCachedCodec()));
                json.put("currentAudioCodec", PreferredCodecSelector.describe(selector.selectedAudioCodec));
                json.put("usage", PreferredCodecSelector.describeMap(selector.codecStates, null));
                // When the selector has no preferredInfos, the current player's videoTracks are
                // used instead; otherwise preferredInfos is copied into a new list.
                json.put("videoTracksSupported", BasePlayer.describeTracks(selector.markSupported(true, selector.getCachedCodec(),
                        selector.preferredInfos == null ? BasePlayer.getInstance().videoTracks : new ArrayList<>(selector.preferredInfos))));
            } catch (Exception ignored) {
                // codec details are optional in the report
            }
            // The title appears twice in the final text, as "<title> - detail : <describe output>
            // - <extra>".
            String detail = title + " - detail : " + details;
            PlayerErrorTask playerErrorTask = new PlayerErrorTask(player, category, code, title, detail, error, json, reportTag);
            // Stored in both branches, so the player always holds the most recent task, run or
            // not.
            player.pendingErrorTask = playerErrorTask;
            BasePlayer.PlayerCallback playerMonitor = player.notifiableOwner;
            if (playerMonitor == null) {
                // no monitor yet: the pending task is picked up later
                Objects.toString(playerMonitor);
                // The timestamp records when the task was left waiting for an owner.
                player.pendingErrorTime = System.currentTimeMillis();
            } else {
                playerErrorTask.run();
            }
        }
        return shouldReport;
    }

    /**
     * Only error's causes are tested, never error itself, so the first cause down the chain with a
     * known type wins. Each recursive call moves one cause deeper, so the walk ends at the bottom
     * of the chain. trace is used only in DRM mode and must then be non-null and lowercase.
     */
    public static PlayerError classify(Throwable error, PlayerError playerError, String trace) {
        if (playerError == DRM_PLAYER_ERROR) {
            // At the bottom of a DRM chain, the trace patterns are checked in this order: restore
            // keys, provisioning, vendor-defined, then session open.
            if (error == null || error.getCause() == null) {
                if (trace.contains("failed to restore keys")) {
                    return DRM_PLAYER_ERROR_DOWNLOADED;
                }
                if (trace.contains("provisioningmanagerimpl")) {
                    // A provisioning trace that also mentions a vendor-defined error gets the
                    // vendor-provision constant.
                    return trace.contains("drm vendor-defined error") ? DRM_PLAYER_ERROR_VENDOR_PROVISION : DRM_PLAYER_ERROR_PROVISION;
                } else if (trace.contains("drm vendor-defined error")) {
                    return DRM_PLAYER_ERROR_VENDOR;
                } else {
                    if (trace.contains("failed to open session") && trace.contains("drmsession.openinternal")) {
                        return DRM_PLAYER_ERROR_SESSION_OPEN;
                    }
                    return playerError;
                }
            }
            Throwable cause = error.getCause();
            // InvalidResponseCodeException is tested before HttpDataSourceException because in
            // ExoPlayer it is a subclass of it.
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                // Response codes are checked as 500, 420, 403, then 400, with 403 and 400 split on
                // whether provisioning appears. For example, "response code: 403" plus
                // "provisioningmanagerimpl" gives DRM_PLAYER_ERROR_RESPONSE_403_PROVISION; any
                // other code gives DRM_PLAYER_ERROR_RESPONSE.
                return trace.contains("response code: 500") ? DRM_PLAYER_ERROR_RESPONSE_500 : trace.contains("response code: 420") ? DRM_PLAYER_ERROR_RESPONSE_420 : trace.contains("response code: 403") ? trace.contains("provisioningmanagerimpl") ? DRM_PLAYER_ERROR_RESPONSE_403_PROVISION : DRM_PLAYER_ERROR_RESPONSE_403 : trace.contains("response code: 400") ? trace.contains("provisioningmanagerimpl") ? DRM_PLAYER_ERROR_RESPONSE_400_PROVISION : DRM_PLAYER_ERROR_RESPONSE_400 : DRM_PLAYER_ERROR_RESPONSE;
            } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                return DRM_PLAYER_ERROR_HTTP_CONN;
            } else {
                // Keeps DRM mode and the same trace while descending.
                return classify(error.getCause(), playerError, trace);
            }
        } else if (error != null && error.getCause() != null) {
            Throwable cause = error.getCause();
            if (cause instanceof AudioSink.InitializationException) {
                return AUDIO_TRACK_INIT_ERROR;
            }
            if (cause instanceof DrmSession.DrmSessionException) {
                // The trace is taken from the wrapping error and lowercased once, so every later
                // pattern test compares lowercase text.
                String stackTrace = ErrorDescriber.stackTrace(error);
                return classify(error.getCause(), DRM_PLAYER_ERROR, stackTrace.toLowerCase());
            } else if (cause instanceof AudioSink.WriteException) {
                return AUDIO_TRACK_WRITE_ERROR;
            } else {
                if (cause instanceof MediaCryptoException) {
                    return CRYPTO_ERROR;
                }
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
                    PreferredCodecSelector.describe(decoderInitializationException.codecInfo);
                    String mimeType = decoderInitializationException.mimeType;
                    // For example, "video/avc" gives DECODER_INIT_ERROR_VIDEO, "audio/mp4a-latm"
                    // gives DECODER_INIT_ERROR_AUDIO, and a null or other prefix gives
                    // DECODER_INIT_ERROR.
                    if (mimeType == null) {
                        return DECODER_INIT_ERROR;
                    }
                    if (mimeType.toLowerCase().startsWith("audio")) {
                        return DECODER_INIT_ERROR_AUDIO;
                    }
                    return decoderInitializationException.mimeType.toLowerCase().startsWith("video") ? DECODER_INIT_ERROR_VIDEO : DECODER_INIT_ERROR;
                } else if (cause instanceof DefaultAudioSink.InvalidAudioTrackTimestampException) {
                    return AUDIO_TRACK_TIMESTAMP_ERROR;
                } else {
                    if (cause instanceof AudioSink.ConfigurationException) {
                        return AUDIO_TRACK_CONFIGURATION_ERROR;
                    }
                    if (cause instanceof SubtitleDecoderException) {
                        return SUBTITLE_DECODER_ERROR;
                    }
                    // An IllegalStateException thrown from anywhere other than MediaCodec falls
                    // through to the later checks and may end in recursion.
                    if ((cause instanceof IllegalStateException) && ErrorDescriber.stackTrace(error.getCause()).contains("at android.media.MediaCodec.")) {
                        return MEDIA_CODEC_ERROR;
                    }
                    if (cause instanceof MediaCodec.CryptoException) {
                        return MEDIA_CODEC_ERROR;
                    }
                    if (cause instanceof ExoTimeoutException) {
                        int timeoutOperation = ((ExoTimeoutException) cause).timeoutOperation;
                        // Operation 1 maps to TIMEOUT_RELEASE, 2 to TIMEOUT_FOREGROUND, 3 to
                        // TIMEOUT_DETACH_SURFACE, and any other value to TIMEOUT.
                        return timeoutOperation != 1 ? timeoutOperation != 2 ? timeoutOperation != 3 ? TIMEOUT : TIMEOUT_DETACH_SURFACE : TIMEOUT_FOREGROUND : TIMEOUT_RELEASE;
                    } else if (ErrorDescriber.isNetworkError(error)) {
                        return NETWORK_ERROR;
                    } else {
                        // The caller's starting constant is passed down, so it becomes the result
                        // if the chain runs out without a match.
                        return classify(error.getCause(), playerError, trace);
                    }
                }
            }
        } else if (playerError == null) {
            // Reached when error is null or has no cause.
            return PLAYER_ERROR;
        } else {
            return playerError;
        }
    }

    /**
     * There is one override for an HTTP 415 response, on either error or its direct cause. Then a
     * LOAD_ERROR constant reports when not silent, PLAYER_ERROR reports exactly when not silent,
     * and any other constant keeps its flag. For example, LOAD_ERROR_VIDEO with a 415 reports when
     * silent is false and does not when it is true.
     */
    public boolean shouldReport(Throwable error, boolean silent) {
        if (error != null) {
            boolean causeIs415 = true;
            boolean is415 = error.getMessage() != null && error.getMessage().contains("415") && HttpDataSource.InvalidResponseCodeException.class.isAssignableFrom(error.getClass());
            // causeIs415 starts true and is cleared when any part of the check fails.
            if (error.getCause() == null || error.getCause().getMessage() == null || !error.getCause().getMessage().contains("415") || !HttpDataSource.InvalidResponseCodeException.class.isAssignableFrom(error.getCause().getClass())) {
                causeIs415 = false;
            }
            if (is415 || causeIs415) {
                if (name().startsWith("LOAD_ERROR") && !silent) {
                    return true;
                }
                return this == PLAYER_ERROR ? !silent : this.reportable;
            }
        }
        return this.reportable;
    }

    /**
     * Gives a result like "[Subtitle Error] :: [<ErrorDescriber output>]".
     */
    public String describe(Throwable error) {
        StringBuilder sb = new StringBuilder("[");
        sb.append(this.description);
        sb.append("]");
        sb.append(" :: ");
        sb.append("[");
        sb.append(ErrorDescriber.describe(error));
        sb.append("]");
        return sb.toString();
    }
}

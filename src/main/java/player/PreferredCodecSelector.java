/*
 * Chooses one decoder per ExoPlayer mime-type query and returns it as a one-element list, or an
 * empty list. For video when mode is 0, each candidate decoder is scored with countSupported
 * against the player's tracks, or against a list given at construction. Decoders mapped to TRUE in
 * codecStates are skipped, and the .google. decoder serves only as a fallback. Other queries take
 * the first secure or unsecure decoder. Picks are kept in selectedVideoCodec, selectedVp9Codec and
 * selectedAudioCodec, which getCachedCodec reads, and the formats the last non-VP9 video pick
 * could not decode feed supportsAvc. The static instance, reset through configure, carries this
 * state across queries.
 */
package player;

import android.os.Build;
import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.alroto.android.starzcommon.util.AppUtils;

import app.debugsettings.DebugSettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Selects a single preferred decoder for each mime type.
 */

public class PreferredCodecSelector implements MediaCodecSelector {
    /**
     * Mode 0, the default of a new instance, turns on scored video selection in getDecoderInfos;
     * any other value makes video queries take the first listed decoder.
     */
    public int mode;
    /**
     * Shared instance returned by obtain and configure; its selections and usage map persist
     * between decoder queries.
     */
    public static PreferredCodecSelector instance = new PreferredCodecSelector();

    /**
     * Returns the shared instance unchanged, since configure ignores a mode of -1.
     */
    public static PreferredCodecSelector obtain() {
        return configure(-1);
    }

    /**
     * A mode of 0 or more clears the three selected decoders and the fallback flag before storing
     * the mode; codecStates, unsupportedFormats and avcChecked are kept.
     */
    public static PreferredCodecSelector configure(int mode) {
        if (mode > -1) {
            describe(instance.getCachedCodec());
            describe(instance.selectedAudioCodec);
            describeMap(instance.codecStates, "usage");
            instance.mode = mode;
            instance.selectedVp9Codec = null;
            instance.selectedVideoCodec = null;
            instance.selectedAudioCodec = null;
            instance.unsecureFallback = false;
        }
        return instance;
    }

    /**
     * Formats a decoder as its name plus its adaptive, secure and tunneling flags, or as {} for
     * null.
     */
    public static String describe(MediaCodecInfo mediaCodecInfo) {
        if (mediaCodecInfo == null) {
            return "{}";
        }
        return String.format("{%1$s,adaptive:%2$s,secure:%3$s,tunneling:%4$s}", new Object[]{
            mediaCodecInfo.name,
            mediaCodecInfo.adaptive + "",
            mediaCodecInfo.secure + "",
            mediaCodecInfo.tunneling + ""});
    }

    public static String describeList(List<MediaCodecInfo> list, String label) {
        StringBuilder sb = new StringBuilder(label + ":size:" + list.size() + ":[");
        for (MediaCodecInfo info : list) {
            sb.append(describe(info));
        }
        return sb + "]";
    }

    /**
     * Each entry shows its Boolean, where TRUE marks a decoder that selection skips.
     */
    public static String describeMap(Map<MediaCodecInfo, Boolean> map, String label) {
        if (map.isEmpty()) {
            return label + ":[]";
        }
        StringBuilder sb = new StringBuilder(label + ":size:" + map.size() + ":[");
        for (MediaCodecInfo mediaCodecInfo : map.keySet()) {
            sb.append(String.format("{%1$s => error?%2$s}", new Object[]{describe(mediaCodecInfo), map.get(mediaCodecInfo)}));
        }
        return sb + "]";
    }

    /**
     * Writes into the json of each non-null track whether the decoder can decode that track's
     * Format, ignoring any failure of the put; returns the same list, or null when no decoder is
     * given.
     */
    public final List<BasePlayer.BaseTrack> markSupported(boolean isVp9, MediaCodecInfo mediaCodecInfo, List<BasePlayer.BaseTrack> list) {
        if (mediaCodecInfo == null) {
            return null;
        }
        describe(mediaCodecInfo);
        list.size();
        int i = 0;
        while (true) {
            if (i < list.size()) {
                BasePlayer.BaseTrack track = list.get(i);
                if (track == null) {
                    describe(mediaCodecInfo);
                    list.size();
                    BasePlayer.describeTracks(list);
                } else {
                    boolean supported = mediaCodecInfo.isFormatFunctionallySupported((Format) track.owner);
                    try {
                        track.json.put("supported", supported);
                    } catch (Exception e) {
                    }
                }
                i++;
            } else {
                describe(mediaCodecInfo);
                BasePlayer.describeTracks(list);
                return list;
            }
        }
    }

    /**
     * Returns the VP9 selection or the other video selection according to the track selector's
     * vp9Preferred flag, or null while the selector or the flag is unset; the player instance must
     * be an ExoPlaybackEngine for the cast to succeed.
     */
    public MediaCodecInfo getCachedCodec() {
        Boolean vp9Preferred;
        ExoPlaybackEngine exoPlaybackEngine = (ExoPlaybackEngine) BasePlayer.getInstance();
        if (!(exoPlaybackEngine.trackSelector == null || (vp9Preferred = exoPlaybackEngine.trackSelector.vp9Preferred) == null)) {
            return vp9Preferred.booleanValue() ? this.selectedVp9Codec : this.selectedVideoCodec;
        }
        return null;
    }

    /**
     * Tracks scored against instead of the player's own video or audio tracks; null in the shared
     * instance.
     */
    public final List<BasePlayer.VideoTrack> preferredInfos;

    public PreferredCodecSelector() {
        this.codecStates = new HashMap<>();
        this.selectedVideoCodec = null;
        this.selectedVp9Codec = null;
        this.selectedAudioCodec = null;
        this.unsecureFallback = false;
        this.unsupportedFormats = new HashSet<>();
        this.avcChecked = false;
        this.preferredInfos = null;
    }

    public PreferredCodecSelector(List<BasePlayer.VideoTrack> list) {
        this.codecStates = new HashMap<>();
        this.selectedVideoCodec = null;
        this.selectedVp9Codec = null;
        this.selectedAudioCodec = null;
        this.unsecureFallback = false;
        this.unsupportedFormats = new HashSet<>();
        this.avcChecked = false;
        this.preferredInfos = list;
    }

    /**
     * Usage by decoder: getDecoderInfos stores FALSE for each decoder it picks and skips any
     * decoder mapped to TRUE; a missing key counts the same as FALSE.
     */
    public final Map<MediaCodecInfo, Boolean> codecStates;
    public MediaCodecInfo selectedVideoCodec;
    public MediaCodecInfo selectedVp9Codec;
    public MediaCodecInfo selectedAudioCodec;
    /**
     * Set when the only unsecure VP9 decoder is the .google. one and no secure decoder is needed
     * or present; isSelectable then reports false.
     */
    public boolean unsecureFallback;
    /**
     * Formats the last non-VP9 video pick could not decode, refilled on each such pick and read by
     * supportsAvc.
     */
    public final Set<Format> unsupportedFormats;
    /**
     * Once supportsAvc sets it, it stays set, because configure does not clear it.
     */
    public boolean avcChecked;

    private static final String AVC_LEGACY_CODEC_MAX = "avc1.640028";//HP

    /**
     * Returns true only when the AVC gate is open and the codecs string sorts at or after
     * avc1.64001F, or the size is exactly 1280x720. The comparison is by characters, so
     * avc1.640028 passes because its '2' at index 9 beats '1'. avc1.4D401F fails because '4' sorts
     * before '6', unless the size is 720p.
     */
    public boolean supportsAvc(String codecs, int width, int height) {
        if (codecs == null) {
            return false;
        }
        boolean avcEnabled = false;
        if (avcChecked) {
            avcEnabled = true;
        } else if (!AppUtils.isTv && !AppUtils.isVr) {
            // avc is enabled once a format at or above the legacy profile was found unsupported
            for (Format format : unsupportedFormats) {
                // A format is skipped unless its codecs sort at or after avc1.640028; for example,
                // an unsupported avc1.64001F is skipped, while avc1.640033 opens the gate.
                if (format == null || AVC_LEGACY_CODEC_MAX.compareTo(format.codecs) > 0) {
                    continue;
                }
                format.toString();
                AVC_LEGACY_CODEC_MAX.compareTo(format.codecs);
                Objects.toString(unsupportedFormats);
                avcChecked = true;
                avcEnabled = true;
                break;
            }
        }
        if (avcEnabled && ("avc1.64001F".compareTo(codecs) <= 0 || (width == 1280 && height == 720))) {
            return true;
        }
        return false;
    }

    /**
     * Counts the tracks the decoder can decode and adds each undecodable Format to unsupported,
     * which is a throwaway set when null is passed. Returns 0 for a null decoder and -1 as soon as
     * a null track is met. A track whose Format is null or has empty codecs counts as supported.
     */
    public final int countSupported(boolean isVideo, boolean isVp9, MediaCodecInfo mediaCodecInfo, Set<Format> unsupported, List<BasePlayer.BaseTrack> list) {
        if (mediaCodecInfo == null) {
            return 0;
        }
        if (unsupported == null) {
            unsupported = new HashSet<>();
        }
        boolean isSupported;
        boolean isUnsupported;
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            BasePlayer.BaseTrack track = list.get(i);
            if (track == null) {
                return -1;
            }
            Format codec = (Format) track.owner;
            // With isVideo, a video track is judged only when its VP9 flag equals isVp9, while
            // non-video tracks and audio queries are always judged; a VP9 query over one VP9 track
            // and one AVC track counts at most 1.
            if (!isVideo || !(track instanceof BasePlayer.VideoTrack) || isVp9 == ((BasePlayer.VideoTrack) track).isVp9()) {
                if (codec == null || TextUtils.isEmpty(codec.codecs)) {
                    isSupported = true;
                    isUnsupported = false;
                } else {
                    isSupported = mediaCodecInfo.isFormatFunctionallySupported(codec);
                    isUnsupported = !isSupported;
                }
            } else {
                // video tracks of the other codec family are not counted
                isSupported = false;
                isUnsupported = false;
            }
            if (isUnsupported) {
                unsupported.add(codec);
            }
            if (isSupported) {
                count++;
            }
        }
        describe(mediaCodecInfo);
        list.size();
        unsupported.toString();
        return count;
    }

    /**
     * True when a VP9 decoder is selected, the .google. fallback was not taken, and that decoder
     * is not mapped to TRUE in codecStates.
     */
    public boolean isSelectable() {
        Boolean selectedVp9Supported = this.codecStates.get(this.selectedVp9Codec);
        return this.selectedVp9Codec != null && !this.unsecureFallback && (selectedVp9Supported == null || !selectedVp9Supported);
    }

    /**
     * Returns at most one decoder. Both the secure and the unsecure lists are always queried, so
     * selection can move from one list to the other.
     */
    @Override
    public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        // Both are substring tests, so any mime containing vp9 counts as VP9 and any containing
        // video/ counts as video.
        boolean isVideo = mimeType.contains("video/");
        boolean preferBest = mode == 0;
        boolean isVp9 = mimeType.contains("vp9");
        List tracks = this.preferredInfos;
        if (tracks == null) {
            BasePlayer player = BasePlayer.getInstance();
            if (isVideo) {
                tracks = player.videoTracks;
            } else {
                tracks = player.audioTracks;
            }
        }
        // Copied so that scoring runs over its own list rather than the source list.
        List<BasePlayer.BaseTrack> possibilities = new ArrayList<>(tracks);
        List<MediaCodecInfo> secureInfos = MediaCodecUtil.getDecoderInfos(mimeType, true, requiresTunnelingDecoder);
        List<MediaCodecInfo> unsecureInfos = MediaCodecUtil.getDecoderInfos(mimeType, false, requiresTunnelingDecoder);

        // drop the secure requirement where secure decoding is unavailable or disabled
        if (requiresSecureDecoder) {
            if (!AppUtils.isSecureDecoderUnavailable()) {
                DebugSettingsManager debugSettings = DebugSettingsManager.instance;
                if (debugSettings != null && debugSettings.isSecureDecoderDisabled()) {
                    AppUtils.isSecureDecoderUnavailable();
                    requiresSecureDecoder = false;
                }
            } else {
                AppUtils.isSecureDecoderUnavailable();
                requiresSecureDecoder = false;
            }
        }

        if (isVideo && preferBest) {
            // hasIntel becomes true if any secure decoder's name contains .intel.
            boolean hasIntel = false;
            for (MediaCodecInfo d : secureInfos) {
                if (d.name.contains(".intel.")) {
                    hasIntel = true;
                }
            }
            MediaCodecInfo googleCodec = null;
            // googleCodec ends as the last unsecure decoder whose name contains .google., or null
            // if none does.
            for (MediaCodecInfo d : unsecureInfos) {
                if (d.name.contains(".google.")) {
                    googleCodec = d;
                }
            }
            // secure decoders come first unless an intel decoder is present or security is not required
            List<MediaCodecInfo> lstFirst = !hasIntel && requiresSecureDecoder ? secureInfos : unsecureInfos;
            List<MediaCodecInfo> lstSecond = !hasIntel && requiresSecureDecoder ? unsecureInfos : secureInfos;

            // A candidate replaces item if it is not mapped to TRUE and either decodes more tracks
            // than count or item is still googleCodec; googleCodec itself is taken only while
            // count is 0. With lstFirst [A:2, G:3], A wins and G is refused. With [G:3, B:1], G is
            // taken and then replaced by B. When googleCodec is null, item starts equal to it, so
            // the first unflagged candidate is taken whatever its count.
            int count = 0;
            MediaCodecInfo item = null;
            for (MediaCodecInfo candidate : lstFirst) {
                Boolean codecState = codecStates.get(candidate);
                int supportedTracks = countSupported(isVideo, isVp9, candidate, null, possibilities);
                if ((codecState == null || !codecState)
                        && (supportedTracks > count || item == googleCodec)
                        && (candidate != googleCodec || count == 0)) {
                    describe(candidate);
                    describe(item);
                    count = supportedTracks;
                    item = candidate;
                } else {
                    describe(candidate);
                    describe(item);
                }
            }
            // The second list continues from the first list's item and count, so its decoders win
            // only under the same rule.
            for (MediaCodecInfo candidate : lstSecond) {
                Boolean codecState = codecStates.get(candidate);
                int supportedTracks = countSupported(isVideo, isVp9, candidate, null, possibilities);
                if ((codecState == null || !codecState) &&
                        (supportedTracks > count
                                || item == googleCodec)
                        && (candidate != googleCodec || count == 0)) {
                    describe(candidate);
                    describe(item);
                    count = supportedTracks;
                    item = candidate;
                } else {
                    describe(candidate);
                    describe(item);
                }
            }
            // Reached when no candidate qualified, for example when googleCodec is present and no
            // decoder handles any track, or every candidate is mapped to TRUE.
            if (item == null && !possibilities.isEmpty()) {
                if (!this.codecStates.isEmpty() && (!lstFirst.isEmpty() || !lstSecond.isEmpty())) {
                    if (isVp9) {
                        describeMap(this.codecStates, "usage-vp9-fail");
                        describeList(lstFirst, "lstFirst");
                        describeList(lstSecond, "lstSecond");
                        // For VP9 the query returns no decoder and the usage map is kept.
                        return Collections.emptyList();
                    }
                    // every decoder has been used: forget the usage and select again
                    describeMap(this.codecStates, "usage-being-cleared");
                    describeList(lstFirst, "lstFirst");
                    describeList(lstSecond, "lstSecond");
                    // The recursive call cannot come back here, because codecStates stays empty
                    // until a decoder is picked; if nothing qualifies again, it ends in the
                    // first-decoder fallback below.
                    this.codecStates.clear();
                    return getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
                }
                // With no usage recorded, the fallback takes the first decoder of lstFirst, else
                // the first of lstSecond.
                if (!lstFirst.isEmpty()) {
                    item = lstFirst.get(0);
                } else if (!lstSecond.isEmpty()) {
                    item = lstSecond.get(0);
                }
                possibilities.size();
                describe(item);
            }
            // The pick is rescored to refill unsupportedFormats for supportsAvc, except for VP9
            // picks, and is recorded in codecStates as used.
            if (item != null) {
                if (!isVp9) {
                    this.unsupportedFormats.clear();
                    countSupported(isVideo, isVp9, item, this.unsupportedFormats, possibilities);
                }
                this.codecStates.put(item, Boolean.FALSE);
                describe(item);
                Objects.toString(this.unsupportedFormats);
            }
            MediaCodecInfo previous = isVp9 ? this.selectedVp9Codec : this.selectedVideoCodec;
            if (previous == null || !previous.equals(item)) {
                BasePlayer player = BasePlayer.getInstance();
                describe(item);
                BasePlayer.CodecListener codecListener = player.codecListener;
                if (codecListener != null) {
                    Objects.requireNonNull(codecListener);
                }
            }
            // A null result from a tunneling query leaves the previous selection in place;
            // otherwise the selection is overwritten, even with null.
            if (item != null || !requiresTunnelingDecoder) {
                if (isVp9) {
                    // unsecureFallback is set only here and cleared only by configure.
                    if (item != null && unsecureInfos.size() == 1 &&
                            unsecureInfos.contains(googleCodec) &&
                            (!requiresSecureDecoder || secureInfos.isEmpty())) {
                        this.unsecureFallback = true;
                        describe(googleCodec);
                        describeList(unsecureInfos, "unsecure");
                        describeList(secureInfos, "secure");
                    }
                    // On a TV whose manufacturer contains sony, VP9 queries return no decoder and
                    // clear selectedVp9Codec, even though the pick is already recorded in
                    // codecStates.
                    boolean usePassThrough = AppUtils.isTv && Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("sony");
                    if (usePassThrough) {
                        this.selectedVp9Codec = null;
                        item = null;
                    } else {
                        this.selectedVp9Codec = item;
                    }
                } else {
                    this.selectedVideoCodec = item;
                }
            }
            if (item != null) {
                return Collections.singletonList(item);
            }
            return Collections.emptyList();
        }

        // For audio, or for video when mode is not 0, this takes the first secure decoder if
        // security is still required, else the first unsecure one, with no fallback between the
        // lists.
        MediaCodecInfo item = null;
        if (requiresSecureDecoder) {
            if (!secureInfos.isEmpty()) {
                item = secureInfos.get(0);
            }
        } else if (!unsecureInfos.isEmpty()) {
            item = unsecureInfos.get(0);
        }
        // && binds before ||, so only the first pick of each kind is stored; later queries return
        // a decoder without replacing the stored one.
        if (isVideo && this.selectedVideoCodec == null || !isVideo && this.selectedAudioCodec == null) {
            countSupported(isVideo, isVp9, item, null, possibilities);
            if (isVideo) {
                this.selectedVideoCodec = item;
            } else {
                this.selectedAudioCodec = item;
            }
        }
        if (item != null) {
            return Collections.singletonList(item);
        }
        return Collections.emptyList();
    }
}

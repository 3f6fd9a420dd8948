/*
 * Reads DASH and SmoothStreaming manifests into the player's audio, text and video track lists,
 * plus a per-language map of audio requests. It also extends ExoPlayer's DefaultTrackSelector so
 * that each audio, text and video choice follows the player's state. The collect methods fill the
 * lists first and then call updateAudioLanguage, which writes the chosen language into the
 * selector parameters. The selection overrides then read those lists, write selectedAudioLanguage
 * or selectedTextLanguage back to the player, and report the chosen track when the application
 * context is a QueueListener. setPreferredVideo and setSelectionSuppressed call invalidate so the
 * player runs a fresh selection against the new state.
 */
package player;

import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import app.norvefen.catalog.AudioFormat;
import app.debugsettings.DebugSettingsManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.ImmutableList;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ManifestTrackSelector extends DefaultTrackSelector {
    /**
     * Owner whose track lists, language map and selected languages this selector reads and
     * overwrites; the Smooth collectors and updateAudioLanguage dereference it without a null
     * check.
     */
    public final BasePlayer player;
    /**
     * True only when the DRM scheme passed to the constructor equals the Widevine UUID; together
     * with capable it decides whether video above 576 lines is dropped.
     */
    public final boolean widevine;
    /**
     * When non-null, selectVideoTrack keeps only tracks matching this track's codec, bitrate, size
     * and sample MIME type, unless the track's own codec passes supportsAvc.
     */
    public BasePlayer.VideoTrack preferredVideo;
    /**
     * Result of BasePlayer.detectCapability, read once at construction; while false and widevine
     * is true, video tracks taller than 576 are excluded.
     */
    public final boolean capable;
    /**
     * Three-state outcome of the last video selection: TRUE when a VP9 group was returned, FALSE
     * when a fallback group was returned, null when nothing was selected or no selection has run
     * yet.
     */
    public Boolean vp9Preferred;
    /**
     * Read by selectAudioTrack, which returns no audio selection while this is true;
     * setSelectionSuppressed stores the negation of its argument here.
     */
    public boolean selectionEnabled;

    /**
     * Builds the base selector on the application context and applies any initial parameters
     * before the capability and DRM flags are fixed for the selector's lifetime.
     */
    public ManifestTrackSelector(ExoTrackSelection.Factory trackSelectionFactory, BasePlayer player, DefaultTrackSelector.Parameters initialParameters, UUID drmUUID) {
        super(AppUtils.appContext, trackSelectionFactory);
        // With null parameters, the base selector's defaults stay in place.
        if (initialParameters != null) {
            setParameters(initialParameters);
        }
        this.capable = BasePlayer.detectCapability();
        this.vp9Preferred = null;
        // Calling equals on the constant keeps this a plain false when drmUUID is null.
        this.widevine = C.WIDEVINE_UUID.equals(drmUUID);
        this.player = player;
    }

    /**
     * Fills audioTracks from the audio adaptation sets of a single-period DASH manifest. When both
     * languages and player are given, it also groups a LanguageRequest per usable representation
     * under its language. Each track's JSON keeps the adaptation-set index as idxG and the
     * representation index as idxGI, so later code can locate the representation again. If a
     * selector is given, it ends by pushing the audio language into the parameters.
     */
    public static void collectAudioDash(DashManifest manifest, List<BasePlayer.BaseTrack> audioTracks, BasePlayer player, ManifestTrackSelector selector, Map<CodecName, List<BasePlayer.LanguageRequest>> languages) {
        int periodCount = manifest.getPeriodCount();
        // Multi-period or empty manifests return before anything is cleared, so the caller's lists
        // and map keep their earlier contents.
        if (manifest.getPeriodCount() != 1) {
            return;
        }
        Period period = manifest.getPeriod(0);
        int n = period.adaptationSets.size();
        // The map is rebuilt only when a player is also present, because LanguageRequest is an
        // inner class that needs a player instance to be created.
        if (languages != null && player != null) {
            languages.clear();
        }
        audioTracks.clear();
        // Index of the last track added to audioTracks; it starts at -1 and moves only when a JSON
        // build succeeds, so the Dolby check below reads the track just added.
        int audioTrackCount = -1;
        for (int i = 0; i < period.adaptationSets.size(); ++i) {
            AdaptationSet adaptationSet = period.adaptationSets.get(i);
            // Other adaptation sets are ignored.
            if (adaptationSet.type != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            for (int j = 0; j < adaptationSet.representations.size(); ++j) {
                Representation representation = adaptationSet.representations.get(j);
                String url = Objects.toString(representation.baseUrls);
                // The codec is resolved from the codecs string first; when that yields NA, the
                // sample MIME type is tried instead.
                AudioFormat format = AudioFormat.fromMimeType(representation.format.codecs);
                CodecName lang = CodecName.fromName(representation.format.language);
                if (format == AudioFormat.NA) {
                    format = AudioFormat.fromMimeType(representation.format.sampleMimeType);
                    String formatName = format.toString();
                    String codecs = representation.format.codecs;
                }
                // A representation is skipped entirely when either its codec or its language
                // cannot be resolved, so it appears neither in audioTracks nor in the language
                // map.
                if (format == AudioFormat.NA || lang == null || lang == CodecName.UNKNOWN) {
                    String formatName = format.toString();
                    String codecs = representation.format.codecs;
                    String codecLang = Objects.toString(lang);
                    String lang2 = representation.format.language;
                    continue;
                }
                if (languages != null && player != null) {
                    if (languages.get(lang) == null) {
                        languages.put(lang, new ArrayList<>());
                    }
                    List<BasePlayer.LanguageRequest> requests = languages.get(lang);
                    // The request records the adaptation-set and representation indices, i and j,
                    // so a language choice can be traced back to one representation.
                    BasePlayer.LanguageRequest request = player.new LanguageRequest(format, lang, i, j);
                    requests.add(request);
                }
                // A JSONException drops only this track; the loop goes on with the next
                // representation.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("idxG", i);
                    obj.put("idxGI", j);
                    obj.put("name", firstBaseUrl(representation.baseUrls));
                    obj.put("codec", representation.format.codecs);
                    obj.put("smimeType", representation.format.sampleMimeType);
                    obj.put("bitrate", representation.format.bitrate);
                    obj.put("averageBitrate", representation.format.averageBitrate);
                    obj.put("durationMs", manifest.durationMs);
                    obj.put("channels", representation.format.channelCount);
                    obj.put("lang", representation.format.language);
                    obj.put("selection", representation.format.selectionFlags);
                    obj.put("id", representation.format.id);
                    BasePlayer.AudioTrack track = new BasePlayer.AudioTrack(obj, representation.format);
                    audioTracks.add(track);
                    ++audioTrackCount;
                } catch (JSONException e) {
                }
                // The Dolby channel check runs only for representations that carry a container
                // MIME type.
                if (representation.format.containerMimeType == null) {
                    String codecs2 = representation.format.codecs;
                    String codecLang2 = Objects.toString(representation.baseUrls);
                } else if (format == AudioFormat.Dolby) {
                    // A Dolby track with fewer than 6 channels, for example 2, is reported through
                    // the owner's notifiableOwner when one is attached; 6 or more raises no
                    // notice.
                    if (representation.format.channelCount < 6) {
                        String trackLanguage = Objects.toString(audioTracks.get(audioTrackCount));
                        if (player != null && player.notifiableOwner != null) {
                            player.notifiableOwner.notifyPlayerUnexpectedDolby(representation.format.channelCount);
                        }
                    } else {
                        String trackLanguage = Objects.toString(audioTracks.get(audioTrackCount));
                    }
                }
            }
        }
        // Re-runs the language choice now that the set of available tracks has changed, and pushes
        // it into the selector parameters.
        if (selector != null) {
            selector.updateAudioLanguage(null);
        }
        if (player != null) {
            player.logDebug("v" + "-analyzeAudioDash", "AdAssets ==\n" + BasePlayer.describeTracks(audioTracks));
            // The player must be an ExoPlaybackEngine, or this cast throws.
            player.logDebug("v" + "-analyzeAudioDash", "AdCaps ==\n" + BasePlayer.describeCodecs(((ExoPlaybackEngine) player).getAudioFormatSupport()));
        }
    }

    /**
     * Fills textTracks from the text adaptation sets of a single-period DASH manifest. A
     * representation is kept only when both its caption format and its language resolve. Each
     * SubtitleTrack is built from the JSON and the full representation, with idxG and idxGI giving
     * its position in the period. Multi-period manifests return before textTracks is cleared.
     */
    public static void collectTextDash(DashManifest manifest, List<BasePlayer.BaseTrack> textTracks, BasePlayer player) {
        int periodCount = manifest.getPeriodCount();
        if (manifest.getPeriodCount() != 1) {
            return;
        }
        Period period = manifest.getPeriod(0);
        int n = period.adaptationSets.size();
        textTracks.clear();
        for (int i = 0; i < period.adaptationSets.size(); ++i) {
            AdaptationSet adaptationSet = period.adaptationSets.get(i);
            if (adaptationSet.type != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int k = 0; k < adaptationSet.representations.size(); ++k) {
                // The caption format is read from the codecs string, with the sample MIME type as
                // a fallback when that gives null or NA.
                Caption.CaptionFormat formatType = Caption.CaptionFormat.fromMimeType(adaptationSet.representations.get(k).format.codecs);
                CodecName lang = CodecName.fromName(adaptationSet.representations.get(k).format.language);
                if (formatType == null || formatType == Caption.CaptionFormat.NA) {
                    formatType = Caption.CaptionFormat.fromMimeType(adaptationSet.representations.get(k).format.sampleMimeType);
                    String f = Objects.toString(formatType);
                    String c = adaptationSet.representations.get(k).format.codecs;
                    String sM = adaptationSet.representations.get(k).format.sampleMimeType;
                    String cM = adaptationSet.representations.get(k).format.containerMimeType;
                }
                if (formatType == null || formatType == Caption.CaptionFormat.NA || lang == null || lang == CodecName.UNKNOWN) {
                    String f = Objects.toString(formatType);
                    String codecs = adaptationSet.representations.get(k).format.codecs;
                    String codecLang = Objects.toString(lang);
                    String lang2 = adaptationSet.representations.get(k).format.language;
                    String lang3 = adaptationSet.representations.get(k).format.language;
                    continue;
                }
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("idxG", i);
                    obj.put("idxGI", k);
                    obj.put("cmimeType", adaptationSet.representations.get(k).format.containerMimeType);
                    obj.put("smimeType", adaptationSet.representations.get(k).format.sampleMimeType);
                    obj.put("codec", adaptationSet.representations.get(k).format.codecs);
                    obj.put("lang", adaptationSet.representations.get(k).format.language);
                    obj.put("selection", adaptationSet.representations.get(k).format.selectionFlags);
                    obj.put("url", firstBaseUrl(adaptationSet.representations.get(k).baseUrls));
                    obj.put("id", adaptationSet.representations.get(k).format.id);
                    // A JSONException leaves this representation out and does not stop the loop.
                    BasePlayer.SubtitleTrack track = new BasePlayer.SubtitleTrack(obj, adaptationSet.representations.get(k), 1);
                    textTracks.add(track);
                    String s = Objects.toString(adaptationSet.representations.get(k).format) + " " + describeSelectionFlags(adaptationSet.representations.get(k).format.selectionFlags);
                    String string = obj.toString();
                } catch (JSONException e) {
                }
            }
        }
        // refreshTracks runs once after the whole list is rebuilt, and only when a player is
        // present.
        if (player != null) {
            player.refreshTracks();
            player.logDebug("v" + "-analyzeTextDash", "TxAssets ==\n" + BasePlayer.describeTracks(textTracks));
        }
    }

    /**
     * Fills videoTracks from every video adaptation set of a single-period DASH manifest,
     * recording the set and representation indices along with size, bitrates, codecs and MIME
     * types. Multi-period manifests return before the list is cleared.
     */
    public static void collectVideoDash(DashManifest manifest, List<BasePlayer.BaseTrack> videoTracks, BasePlayer player) {
        int periodCount = manifest.getPeriodCount();
        if (manifest.getPeriodCount() != 1) {
            return;
        }
        Period period = manifest.getPeriod(0);
        int i = period.adaptationSets.size();
        videoTracks.clear();
        for (int setIndex = 0; setIndex < period.adaptationSets.size(); ++setIndex) {
            AdaptationSet set = period.adaptationSets.get(setIndex);
            // Every representation is listed without any codec or
            // language filtering.
            if (set.type != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            for (int j = 0; j < set.representations.size(); ++j) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("idxG", setIndex);
                    obj.put("idxGI", j);
                    obj.put("width", set.representations.get(j).format.width);
                    obj.put("height", set.representations.get(j).format.height);
                    obj.put("bitrate", set.representations.get(j).format.bitrate);
                    obj.put("averageBitrate", set.representations.get(j).format.averageBitrate);
                    obj.put("durationMs", manifest.durationMs);
                    obj.put("codec", set.representations.get(j).format.codecs);
                    obj.put("smimeType", set.representations.get(j).format.sampleMimeType);
                    obj.put("cmimeType", set.representations.get(j).format.containerMimeType);
                    obj.put("lang", set.representations.get(j).format.language);
                    obj.put("selection", set.representations.get(j).format.selectionFlags);
                    obj.put("id", set.representations.get(j).format.id);
                    // A JSONException skips only this representation.
                    BasePlayer.VideoTrack track = new BasePlayer.VideoTrack(obj, set.representations.get(j).format);
                    videoTracks.add(track);
                } catch (JSONException e) {
                }
            }
        }
        // The track summary is logged only when a player is present.
        if (player != null) {
            player.logDebug("v" + "-analyzeVideoDash", "VdAssets ==\n" + BasePlayer.describeTracks(videoTracks));
        } else {
            String log = "VdAssets ==\n" + BasePlayer.describeTracks(videoTracks);
        }
    }

    /**
     * Gives the URL of the first base URL, or null when the list is null or empty; for example, a
     * representation with no BaseURL yields a JSON "name" or "url" with no value.
     */
    public static String firstBaseUrl(List<BaseUrl> baseUrls) {
        return (baseUrls == null || baseUrls.isEmpty()) ? null : baseUrls.get(0).url;
    }

    /**
     * Renders the raw flag value followed by a label for each set bit, in the order default (bit
     * 1), auto (bit 4), forced (bit 2). For example, 5 gives "SelectionFlags[5,default,auto]" and
     * 0 gives "SelectionFlags[0]".
     */
    public static String describeSelectionFlags(int selectionFlags) {
        StringBuilder sb = new StringBuilder();
        sb.append("SelectionFlags[");
        sb.append(selectionFlags);
        sb.append(((selectionFlags & 1) > 0) ? ",default" : "");
        sb.append(((selectionFlags & 4) > 0) ? ",auto" : "");
        sb.append(((selectionFlags & 2) > 0) ? ",forced" : "");
        sb.append("]");
        return sb.toString();
    }

    /**
     * Sets the player's audio language when one is given, then makes sure it names an available
     * language. If the current language is not available, it takes the first available entry from
     * CodecName.canonicalInstances. The result is written into the selector parameters as the
     * preferred audio language, together with the player's channel cap when one is set.
     */
    public void updateAudioLanguage(CodecName newLanguage) {
        // A null argument keeps the player's current choice and only re-checks its availability.
        if (newLanguage != null) {
            player.selectedAudioLanguage = newLanguage;
        }
        // When no canonical language is available either, the previous choice is kept unchanged.
        if (!player.isLanguageAvailable(player.selectedAudioLanguage, null)) {
            List<CodecName> cnList;
            // The collection is copied while holding its own lock, so the loop below iterates a
            // snapshot and calls isLanguageAvailable without holding that lock.
            synchronized (CodecName.canonicalInstances) {
                cnList = new ArrayList<>(CodecName.canonicalInstances);
            }
            for (CodecName lang : cnList) {
                if (player.isLanguageAvailable(lang, null)) {
                    player.selectedAudioLanguage = lang;
                    break;
                }
            }
        }
        DefaultTrackSelector.Parameters oldParameters = getParameters();
        // The player's selectedAudioLanguage must be non-null here, since its display name becomes
        // the preferred audio language.
        DefaultTrackSelector.Parameters.Builder paramsBuilder = oldParameters.buildUpon().setPreferredAudioLanguage(player.selectedAudioLanguage.getDisplayName());
        // Without a player cap, the channel limit from the earlier parameters is kept through
        // buildUpon.
        if (player.maxAudioChannels != null) {
            paramsBuilder.setMaxAudioChannelCount(player.maxAudioChannels);
        }
        TrackSelectionParameters params = paramsBuilder.build();
        String propertiesString = Objects.toString(oldParameters.preferredAudioLanguages);
        int maxAudioChannelCount = params.maxAudioChannelCount;
        String propertiesString2 = Objects.toString(params.preferredAudioLanguages);
        // Installing the new parameters is what makes the base selector re-run audio selection
        // with this language.
        setParameters(params);
    }

    /**
     * SmoothStreaming counterpart of collectAudioDash, writing straight into the player's
     * languageTracks and audioTracks. Only the first format of each audio stream element is
     * examined. The language comes from the element, falling back to that format's language, and
     * the codec comes from its codecs, falling back to its sample MIME type. Each kept element
     * adds one LanguageRequest with format index 0 and one AudioTrack whose JSON "id" is the
     * element index.
     */
    public final void collectSmoothAudio(SsManifest manifest) {
        for (int i = 0; i < manifest.streamElements.length; ++i) {
            int type = manifest.streamElements[i].type;
        }
        // Both collections are cleared on every call, including a manifest with no audio elements.
        player.languageTracks.clear();
        player.audioTracks.clear();
        int audioTrackCount = -1;
        for (int idx = 0; idx < manifest.streamElements.length; ++idx) {
            if (manifest.streamElements[idx].type != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            // Elements that list no formats are skipped, since everything below reads formats[0].
            if (manifest.streamElements[idx].formats.length == 0) {
                int format = manifest.streamElements[idx].formats.length;
                String subType = manifest.streamElements[idx].language;
                String formatType = manifest.streamElements[idx].name;
                String path = manifest.streamElements[idx].subType;
            } else {
                String audioLanguage = manifest.streamElements[idx].language;
                String audioMimeType = manifest.streamElements[idx].name;
                String dolby = manifest.streamElements[idx].subType;
                int id = manifest.streamElements[idx].chunkCount;
                int format2 = manifest.streamElements[idx].formats.length;
                String container = manifest.streamElements[idx].formats[0].codecs;
                String drmCodec = manifest.streamElements[idx].formats[0].id;
                String width = manifest.streamElements[idx].formats[0].containerMimeType;
                String height = manifest.streamElements[idx].formats[0].sampleMimeType;
                String format3 = manifest.streamElements[idx].formats[0].language;
                int bits = manifest.streamElements[idx].formats[0].channelCount;
                int bitrate = manifest.streamElements[idx].formats[0].bitrate;
                int rotation = manifest.streamElements[idx].formats[0].stereoMode;
                int sarN = manifest.streamElements[idx].formats[0].sampleRate;
                AudioFormat level = AudioFormat.fromMimeType(manifest.streamElements[idx].formats[0].codecs);
                // The element's language has priority; the format's own language is consulted only
                // when that resolves to null or UNKNOWN.
                CodecName trackLanguage2 = CodecName.fromName(manifest.streamElements[idx].language);
                if (trackLanguage2 == null || trackLanguage2 == CodecName.UNKNOWN) {
                    trackLanguage2 = CodecName.fromName(manifest.streamElements[idx].formats[0].language);
                    String trackLanguage3 = Objects.toString(trackLanguage2);
                    String language = manifest.streamElements[idx].formats[0].language;
                    String language2 = manifest.streamElements[idx].language;
                }
                if (level == AudioFormat.NA) {
                    level = AudioFormat.fromMimeType(manifest.streamElements[idx].formats[0].sampleMimeType);
                    String levelFormat = level.toString();
                    String codecs = manifest.streamElements[idx].formats[0].codecs;
                    String c = manifest.streamElements[idx].formats[0].sampleMimeType;
                    String language3 = manifest.streamElements[idx].formats[0].containerMimeType;
                }
                // Elements whose codec or language still cannot be resolved add nothing to either
                // collection.
                if (level == AudioFormat.NA || trackLanguage2 == null || trackLanguage2 == CodecName.UNKNOWN) {
                    String levelFormat = level.toString();
                    String codecs = manifest.streamElements[idx].formats[0].codecs;
                    String trackLanguage3 = Objects.toString(trackLanguage2);
                    String language = manifest.streamElements[idx].formats[0].language;
                    String language2 = manifest.streamElements[idx].language;
                    continue;
                }
                if (player.languageTracks.get(trackLanguage2) == null) {
                    player.languageTracks.put(trackLanguage2, new ArrayList<>());
                }
                List<BasePlayer.LanguageRequest> requests = player.languageTracks.get(trackLanguage2);
                // The request stores the element index and 0 for the format, because only the
                // first format is ever considered.
                BasePlayer.LanguageRequest request = player.new LanguageRequest(level, trackLanguage2, idx, 0);
                requests.add(request);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("id", idx);
                    obj.put("name", manifest.streamElements[idx].name);
                    obj.put("subtype", manifest.streamElements[idx].subType);
                    obj.put("tracks", manifest.streamElements[idx].formats.length);
                    obj.put("codec", manifest.streamElements[idx].formats[0].codecs);
                    obj.put("smimeType", manifest.streamElements[idx].formats[0].sampleMimeType);
                    obj.put("lang", manifest.streamElements[idx].formats[0].language);
                    obj.put("bitrate", manifest.streamElements[idx].formats[0].bitrate);
                    obj.put("channels", manifest.streamElements[idx].formats[0].channelCount);
                    obj.put("selection", manifest.streamElements[idx].formats[0].selectionFlags);
                    BasePlayer.AudioTrack track = new BasePlayer.AudioTrack(obj, manifest.streamElements[idx].formats[0]);
                    player.audioTracks.add(track);
                    ++audioTrackCount;
                } catch (JSONException e) {
                }
                // The Dolby check is skipped when the first format has no container MIME type;
                // otherwise a Dolby stream with fewer than 6 channels is reported to the owner's
                // notifiableOwner.
                if (manifest.streamElements[idx].formats[0].containerMimeType == null) {
                    int id2 = manifest.streamElements[idx].formats.length;
                    String name = manifest.streamElements[idx].formats[0].codecs;
                    String codecs2 = manifest.streamElements[idx].formats[0].id;
                    String mimeType = manifest.streamElements[idx].formats[0].containerMimeType;
                    String sr = manifest.streamElements[idx].formats[0].language;
                    String dolby2 = manifest.streamElements[idx].language;
                    String language4 = manifest.streamElements[idx].language;
                    String availableData = manifest.streamElements[idx].name;
                    String format4 = manifest.streamElements[idx].subType;
                } else if (level == AudioFormat.Dolby) {
                    if (manifest.streamElements[idx].formats[0].channelCount < 6) {
                        String trackLanguage4 = Objects.toString(player.audioTracks.get(audioTrackCount));
                        if (player.notifiableOwner != null) {
                            player.notifiableOwner.notifyPlayerUnexpectedDolby(manifest.streamElements[idx].formats[0].channelCount);
                        }
                    } else {
                        String trackLanguage5 = Objects.toString(player.audioTracks.get(audioTrackCount));
                    }
                }
            }
        }
        // Re-applies the audio language choice against the rebuilt collections before selection
        // reads the parameters.
        updateAudioLanguage(null);
        BasePlayer.describeTracks(player.audioTracks);
        // The player must be an ExoPlaybackEngine here, as in collectAudioDash, or the cast
        // throws.
        BasePlayer.describeCodecs(((ExoPlaybackEngine) player).getAudioFormatSupport());

    }

    /**
     * SmoothStreaming counterpart of collectTextDash: each text stream element with at least one
     * format adds one SubtitleTrack built from its first format. This happens only when both its
     * caption format and its language resolve. The JSON "id" here is the format's own id rather
     * than an index.
     */
    public final void collectSmoothText(SsManifest manifest) {
        for (int i = 0; i < manifest.streamElements.length; ++i) {
            int type = manifest.streamElements[i].type;
        }
        // The text list is cleared even when the manifest has no text elements.
        player.textTracks.clear();
        for (int idx = 0; idx < manifest.streamElements.length; ++idx) {
            if (manifest.streamElements[idx].type != C.TRACK_TYPE_TEXT) {
                continue;
            }
            if (manifest.streamElements[idx].formats.length == 0) {
                int cnt = manifest.streamElements[idx].formats.length;
                String tL = manifest.streamElements[idx].language;
                String tS = manifest.streamElements[idx].name;
                String tS2 = manifest.streamElements[idx].subType;
            } else {
                String tL2 = manifest.streamElements[idx].language;
                String tS3 = manifest.streamElements[idx].name;
                String tS4 = manifest.streamElements[idx].subType;
                int nChunks = manifest.streamElements[idx].chunkCount;
                int cnt2 = manifest.streamElements[idx].formats.length;
                String codecs = manifest.streamElements[idx].formats[0].codecs;
                String tS5 = manifest.streamElements[idx].formats[0].id;
                String firstFormatCodecs = manifest.streamElements[idx].formats[0].containerMimeType;
                String tS6 = manifest.streamElements[idx].formats[0].sampleMimeType;
                String tL3 = manifest.streamElements[idx].formats[0].language;
                int bits = manifest.streamElements[idx].formats[0].channelCount;
                int bitrate = manifest.streamElements[idx].formats[0].bitrate;
                int rotation = manifest.streamElements[idx].formats[0].stereoMode;
                int sarN = manifest.streamElements[idx].formats[0].sampleRate;
                // The caption format is read from the first format's codecs, falling back to its
                // sample MIME type when that gives null or NA.
                Caption.CaptionFormat trackFormat2 = Caption.CaptionFormat.fromMimeType(manifest.streamElements[idx].formats[0].codecs);
                CodecName trackLanguage2 = CodecName.fromName(manifest.streamElements[idx].language);
                // As in the audio case, the element language has priority and the format language
                // is the fallback.
                if (trackLanguage2 == null || trackLanguage2 == CodecName.UNKNOWN) {
                    trackLanguage2 = CodecName.fromName(manifest.streamElements[idx].formats[0].language);
                    String capsFormat2 = Objects.toString(trackLanguage2);
                    String tL4 = manifest.streamElements[idx].formats[0].language;
                    String tL5 = manifest.streamElements[idx].language;
                }
                if (trackFormat2 == null || trackFormat2 == Caption.CaptionFormat.NA) {
                    trackFormat2 = Caption.CaptionFormat.fromMimeType(manifest.streamElements[idx].formats[0].sampleMimeType);
                    String capsFormat2 = Objects.toString(trackFormat2);
                    String codecs2 = manifest.streamElements[idx].formats[0].codecs;
                    String tL6 = manifest.streamElements[idx].formats[0].sampleMimeType;
                    String firstFormatCodecs2 = manifest.streamElements[idx].formats[0].containerMimeType;
                }
                // Elements whose format or language cannot be resolved are left out.
                if (trackFormat2 == null || trackFormat2 == Caption.CaptionFormat.NA || trackLanguage2 == null || trackLanguage2 == CodecName.UNKNOWN) {
                    String capsFormat2 = Objects.toString(trackFormat2);
                    String codecs2 = manifest.streamElements[idx].formats[0].codecs;
                    String trackLanguage3 = Objects.toString(trackLanguage2);
                    String tL7 = manifest.streamElements[idx].formats[0].language;
                    String tL8 = manifest.streamElements[idx].language;
                    continue;
                }
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("id", manifest.streamElements[idx].formats[0].id);
                    obj.put("cmimeType", manifest.streamElements[idx].formats[0].containerMimeType);
                    obj.put("smimeType", manifest.streamElements[idx].formats[0].sampleMimeType);
                    obj.put("codec", manifest.streamElements[idx].formats[0].codecs);
                    obj.put("lang", manifest.streamElements[idx].formats[0].language);
                    obj.put("selection", manifest.streamElements[idx].formats[0].selectionFlags);
                    BasePlayer.SubtitleTrack track = new BasePlayer.SubtitleTrack(obj, manifest.streamElements[idx].formats[0], 1);
                    player.textTracks.add(track);
                    // refreshTracks runs after each added track, so a manifest with three text
                    // elements triggers three refreshes.
                    player.refreshTracks();
                } catch (JSONException e) {
                }
            }
        }
        BasePlayer.describeTracks(player.textTracks);
    }

    /**
     * Lists every format of the first video stream element of a SmoothStreaming manifest as a
     * VideoTrack whose JSON "id" is its format index. Later video elements are not read.
     */
    public final void collectSmoothVideo(SsManifest manifest) {
        int idx;
        // find the first video stream element
        for (idx = 0; idx < manifest.streamElements.length && manifest.streamElements[idx].type != C.TRACK_TYPE_VIDEO; ++idx) {
        }
        // With no video element, the method returns before clearing, so the player's earlier video
        // list stays as it was.
        if (idx >= manifest.streamElements.length) {
            return;
        }
        int i = idx;
        SsManifest.StreamElement vTracks = manifest.streamElements[i];
        player.videoTracks.clear();
        for (int k = 0; k < vTracks.formats.length; ++k) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", k);
                obj.put("width", vTracks.formats[k].width);
                obj.put("height", vTracks.formats[k].height);
                obj.put("bitrate", vTracks.formats[k].bitrate);
                obj.put("codec", vTracks.formats[k].codecs);
                obj.put("smimeType", vTracks.formats[k].sampleMimeType);
                obj.put("cmimeType", vTracks.formats[k].containerMimeType);
                obj.put("selection", vTracks.formats[k].selectionFlags);
                BasePlayer.VideoTrack track = new BasePlayer.VideoTrack(obj, vTracks.formats[k]);
                player.videoTracks.add(track);
            } catch (JSONException e) {
            }
        }
        BasePlayer.describeTracks(player.videoTracks);
    }

    /**
     * Stores the preferred video track, which may be null, and asks the base selector to re-run
     * selection so selectVideoTrack applies or drops the preference.
     */
    public void setPreferredVideo(BasePlayer.VideoTrack pref) {
        if (pref instanceof BasePlayer.VideoTrack || pref == null) {
            preferredVideo = pref;
            super.invalidate();
        } else {
            String s = pref.toString();
        }
    }

    /**
     * Finds the track whose id matches, ignoring case, the id of the group's first format, and
     * returns the first match. It returns null when no id matches, when the format id is null, or
     * when the list is empty; tracks with a null id never match. The group must hold at least one
     * format.
     */
    public final BasePlayer.BaseTrack findTrackById(TrackGroup group, List<BasePlayer.BaseTrack> tracks) {
        Format form = group.getFormat(0);
        BasePlayer.BaseTrack foundTrack = null;
        for (BasePlayer.BaseTrack track : tracks) {
            if (track.getId() == null || !track.getId().equalsIgnoreCase(form.id)) {
                continue;
            }
            foundTrack = track;
            break;
        }
        return foundTrack;
    }

    /**
     * Calling this with true sets selectionEnabled to false, and with false sets it to true;
     * invalidate then makes the selector re-run so selectAudioTrack sees the new value.
     */
    public void setSelectionSuppressed(boolean suppressed) {
        selectionEnabled = !suppressed;
        super.invalidate();
    }

    /**
     * Returns null at once while selectionEnabled is true; otherwise it takes the base selector's
     * audio choice unchanged. After that choice it updates the player's selected audio language
     * from the group's first format and reports the matching audio track, or null, to the
     * application context when that context is a QueueListener.
     */
    @Override
    public Pair<ExoTrackSelection.Definition, Integer> selectAudioTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int[][][] formatSupport, int[] mixedMimeTypeAdaptationSupport, DefaultTrackSelector.Parameters params) throws ExoPlaybackException {
        if (params != null) {
            String p = Objects.toString(params.preferredAudioLanguages);
        }
        // while set, no audio track is selected
        if (selectionEnabled) {
            return null;
        }
        // The base selector applies the preferred audio language and channel cap set earlier by
        // updateAudioLanguage.
        Pair<ExoTrackSelection.Definition, Integer> pairOriginal = super.selectAudioTrack(mappedTrackInfo, formatSupport, mixedMimeTypeAdaptationSupport, params);
        if (pairOriginal != null) {
            // The first format of the chosen group is used, not the format at the selected track
            // index, and it is null when the group is empty.
            Format format = ((ExoTrackSelection.Definition) pairOriginal.first).group.length > 0 ? ((ExoTrackSelection.Definition) pairOriginal.first).group.getFormat(0) : null;
            AudioFormat setCodec = AudioFormat.fromMimeType(format == null ? null : format.sampleMimeType);
            int ln = ((ExoTrackSelection.Definition) pairOriginal.first).group.length;
            String selFormat = Objects.toString(format);
            String setCodecName = setCodec.toString();
            boolean writeable = AppUtils.isFireStick;
            if (format != null) {
                // The language is overwritten only when a format exists; a null selection leaves
                // the previous language in place.
                player.selectedAudioLanguage = CodecName.fromName(format.language);
            }
            String debugFormat = Objects.toString(format);
        }
        // The listener is told even when nothing was selected, in which case it receives a null
        // track.
        if (AppUtils.appContext instanceof MediaSessionManager.QueueListener) {
            BasePlayer.BaseTrack nullTrack = null;
            if (pairOriginal != null) {
                nullTrack = findTrackById(((ExoTrackSelection.Definition) pairOriginal.first).group, player.audioTracks);
            }
            ((MediaSessionManager.QueueListener) AppUtils.appContext).onAudioTrackChanged((BasePlayer.AudioTrack) nullTrack);
        }
        return pairOriginal;
    }

    /**
     * Chooses at most one text track for the first text renderer. The language list comes from the
     * parameters when that list is non-empty; otherwise it falls back to the selected audio
     * language, or to no language at all. Among tracks whose language fits, it picks the one whose
     * caption format ranks earliest in player.getSubtitleFormats(). The player's
     * selectedTextLanguage is updated and, for a QueueListener context, the chosen subtitle track
     * or null is reported.
     */
    @Override
    public Pair<ExoTrackSelection.Definition, Integer> selectTextTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int[][][] rendererFormatSupports, DefaultTrackSelector.Parameters params, String selectedAudioLanguage) throws ExoPlaybackException {
        // The text renderer's groups and format support, as the selection below reads them.
        int renderer = rendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT);
        if (renderer < 0) {
            return null;
        }
        TrackGroupArray groups = mappedTrackInfo.getTrackGroups(renderer);
        int[][] formatSupport = rendererFormatSupports[renderer];
        List<String> preferredTextLanguages;
        List<String> preferredTextLanguages2 = params.preferredTextLanguages;
        // True when the parameters name no text language; in that mode only tracks flagged default
        // can be chosen, and the chosen language is recorded as UNKNOWN.
        boolean selectTextByDefaultFlags = preferredTextLanguages2 == null || preferredTextLanguages2.isEmpty();
        if (!selectTextByDefaultFlags) {
            preferredTextLanguages = params.preferredTextLanguages;
        } else if (TextUtils.isEmpty(selectedAudioLanguage)) {
            preferredTextLanguages = Collections.emptyList();
        } else {
            preferredTextLanguages = ImmutableList.of(selectedAudioLanguage);
        }
        // A format's position in this array is its rank; a lower index wins, and formats absent
        // from it are never chosen.
        List<Caption.CaptionFormat> preferredFormats = Arrays.asList(player.getSubtitleFormats());
        // Starts above every valid rank so the first qualifying track always replaces it.
        int bestRate = Integer.MAX_VALUE;
        int availA = -1;
        int availB = -1;
        if (preferredTextLanguages != null) {
            for (String preferredLang : preferredTextLanguages) {
                int rI = 0;
                while (rI < groups.length) {
                    TrackGroup tGroup = groups.get(rI);
                    for (int tJ = 0; tJ < tGroup.length; ++tJ) {
                        Format format = tGroup.getFormat(tJ);
                        // Bit 1 of the selection flags is read as the default flag.
                        boolean autoSelected = (format.selectionFlags & 1) > 0;
                        String trackLanguage = Util.normalizeLanguageCode(format.language);
                        // A track with no language or "und" matches any preferred language;
                        // otherwise the normalized code must equal the preferred one exactly.
                        boolean testInArray = TextUtils.isEmpty(trackLanguage) || TextUtils.equals("und", trackLanguage) || TextUtils.equals(preferredLang, trackLanguage);
                        // In the default-flags mode a track must carry the default bit; when
                        // languages come from the parameters, a track carrying the default bit is
                        // passed over.
                        boolean isOkFollowingAudio = (selectTextByDefaultFlags && autoSelected) || (!selectTextByDefaultFlags && !autoSelected);
                        // The caption format is tried from the container MIME type, then the
                        // sample MIME type, then the codecs string, stopping at the first that is
                        // not NA.
                        Caption.CaptionFormat capsFormat = Caption.CaptionFormat.fromMimeType(format.containerMimeType);
                        if (capsFormat == Caption.CaptionFormat.NA) {
                            capsFormat = Caption.CaptionFormat.fromMimeType(format.sampleMimeType);
                        }
                        if (capsFormat == Caption.CaptionFormat.NA) {
                            capsFormat = Caption.CaptionFormat.fromMimeType(format.codecs);
                        }
                        String trackName = format.toString();
                        String pString = Objects.toString(params.preferredAudioLanguages);
                        String pText = Objects.toString(params.preferredTextLanguages);
                        String trackInfo = Objects.toString(capsFormat);
                        int rate = preferredFormats.indexOf(capsFormat);
                        String rate2 = Objects.toString((bestRate < 0 || bestRate >= preferredFormats.size()) ? null : preferredFormats.get(bestRate));

                        // Only a strictly better rank replaces the current pick, so on a tie the
                        // track found first wins. The order is language, then group, then track. A
                        // later language can still win with a better format: if the first
                        // language's match ranks 1 and the second's ranks 0, the second is chosen.
                        if (testInArray && isOkFollowingAudio && rate >= 0 && rate < bestRate) {
                            bestRate = rate;
                            availA = rI;
                            availB = tJ;
                        }
                    }
                    rI++;
                }
            }
        }
        Pair<ExoTrackSelection.Definition, Integer> returnVInfo;
        Format findFormat = null;
        // Both indices are set together, so either both are valid or neither is.
        if (availA >= 0 && availB >= 0) {
            TrackGroup group = groups.get(availA);
            int[] formatSupport2 = formatSupport[availA];
            Integer returnV = renderer;
            // The definition selects the single track availB in its group, paired with the text
            // renderer index.
            returnVInfo = Pair.create(new ExoTrackSelection.Definition(groups.get(availA), availB), returnV);
            Format tempFormat = ((ExoTrackSelection.Definition) returnVInfo.first).group.getFormat(availB);
            int fJ = ((ExoTrackSelection.Definition) returnVInfo.first).group.length;
            String capsFormat2 = Objects.toString(tempFormat);
            findFormat = tempFormat;
        } else {
            returnVInfo = null;
        }
        if (findFormat != null) {
            // In default-flags mode the language is recorded as UNKNOWN; otherwise it comes from
            // the chosen track's own language.
            player.selectedTextLanguage = selectTextByDefaultFlags ? CodecName.UNKNOWN : CodecName.fromName(findFormat.language);
            String trackInfo2 = findFormat.toString();
        } else {
            if (groups.length > 0) {
                for (int fJ2 = 0; fJ2 < groups.length; ++fJ2) {
                    if (groups.get(fJ2).length > 0) {
                        int trackType2 = groups.get(fJ2).getFormat(0).selectionFlags;
                        int trackLength = groups.get(fJ2).length;
                        String trackDescr = Objects.toString(groups.get(fJ2).getFormat(0));
                    } else {
                        int trackLength2 = groups.get(fJ2).length;
                    }
                }
            }
        }
        if (AppUtils.appContext instanceof MediaSessionManager.QueueListener) {
            BasePlayer.BaseTrack todoItem = null;
            if (returnVInfo != null) {
                // The lookup wraps the chosen format in a new group so findTrackById compares the
                // id of that exact track.
                todoItem = findTrackById(new TrackGroup(findFormat), player.textTracks);
            }
            ((MediaSessionManager.QueueListener) AppUtils.appContext).onSubtitleTrackChanged((BasePlayer.SubtitleTrack) todoItem);
        }
        return returnVInfo;
    }

    /**
     * Runs the base video selection once per group of the video renderer and trims each result by
     * bitrate, DRM capability, codec support and the preferred video track. Each group is then
     * classed as all-VP9, all-AVC or mixed by the sample MIME types of every format in it. A VP9
     * group is returned when PreferredCodecSelector says it is selectable; otherwise the last AVC
     * group, or failing that the group the loop last left in defT2. vp9Preferred records which of
     * these happened.
     */
    @Override
    public Pair<ExoTrackSelection.Definition, Integer> selectVideoTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                          int[][][] rendererFormatSupports, int[] mixedMimeTypeAdaptationSupport,
                                          DefaultTrackSelector.Parameters params) throws ExoPlaybackException {
        // The video renderer's groups; video selection is always adaptive.
        int renderer = rendererIndex(mappedTrackInfo, C.TRACK_TYPE_VIDEO);
        if (renderer < 0) {
            return null;
        }
        // Groups are visited in array order; later AVC or VP9 groups replace earlier ones of the
        // same kind.
        TrackGroupArray groups = mappedTrackInfo.getTrackGroups(renderer);
        boolean enableAdaptiveTrackSelection = true;
        ExoTrackSelection.Definition defTemp = null;
        ExoTrackSelection.Definition defT2 = null;
        ExoTrackSelection.Definition defVP9 = null;
        for (int trackGroupsI = 0; trackGroupsI < groups.length; ++trackGroupsI) {
            TrackGroup trackGroup = groups.get(trackGroupsI);
            // The base selector is run on one group at a time, so each group gets its own
            // definition and the codec kind can be judged per group. Every other group's format
            // support is masked out to match.
            Pair<ExoTrackSelection.Definition, Integer> baseSelection = super.selectVideoTrack(mappedTrackInfo, onlyGroup(rendererFormatSupports, renderer, trackGroupsI), mixedMimeTypeAdaptationSupport, params);
            // The base selector may return null for a group whose tracks it rejects under the
            // parameters; such a group is skipped below.
            defT2 = baseSelection != null ? baseSelection.first : null;
            if (defT2 != null) {
                // Both flags start true and each format can only clear them, so a group with both
                // H.264 and VP9 formats ends with both false and counts as mixed.
                boolean allVP9 = true;
                boolean allAVC = true;
                int r = 0;
                while (r < defT2.group.length) {
                    allAVC = allAVC && defT2.group.getFormat(r).sampleMimeType != null && defT2.group.getFormat(r).sampleMimeType.contains("avc");
                    allVP9 = allVP9 && defT2.group.getFormat(r).sampleMimeType != null && defT2.group.getFormat(r).sampleMimeType.contains("vp9");
                    r++;
                }
                if (enableAdaptiveTrackSelection) {
                    AppUtils.isMainThread();
                    TrackGroup group = defT2.group;
                    // The base selector's chosen track indices are copied so exclusions can be
                    // applied without touching its definition.
                    int selectedIndexFromFormatSupport = defT2.tracks.length;
                    int[] adaptiveTracks = new int[selectedIndexFromFormatSupport];
                    for (int wI = 0; wI < defT2.tracks.length; ++wI) {
                        adaptiveTracks[wI] = defT2.tracks[wI];
                    }
                    HashSet<Integer> excluded = new HashSet<>();
                    BasePlayer pl = BasePlayer.getInstance();
                    // The bitrate ceiling comes from the player singleton, not from the owner
                    // field: the high limit for all-VP9 groups and the low limit for every other
                    // group.
                    int maxBR = allVP9 ? pl.maxHighBitrate : pl.maxLowBitrate;
                    for (int indI : adaptiveTracks) {
                        // A track is kept only with a bitrate from 100000 up to the ceiling
                        // inclusive; for example, with a ceiling of 3000000, a 5000000 track is
                        // excluded.
                        if (group.getFormat(indI).bitrate >= 100000 && group.getFormat(indI).bitrate <= maxBR) {
                            // Without the detected capability, Widevine content is capped at 576
                            // lines, so a 720-line track is excluded.
                            if (!capable && widevine && group.getFormat(indI).height > 576) {
                                excluded.add(indI);
                            } else if (!allVP9 && PreferredCodecSelector.obtain().supportsAvc(group.getFormat(indI).codecs, group.getFormat(indI).width, group.getFormat(indI).height)) {
                                excluded.add(indI);
                            }
                        } else {
                            excluded.add(indI);
                        }

                        // drop tracks that do not match the preferred video track
                        if (preferredVideo != null && !PreferredCodecSelector.obtain().supportsAvc(preferredVideo.getCodec(), preferredVideo.getWidth(), preferredVideo.getHeight()) && ((!preferredVideo.getCodec().equals(group.getFormat(indI).codecs) && !TextUtils.isEmpty(preferredVideo.getCodec()) && !TextUtils.isEmpty(group.getFormat(indI).codecs)) || preferredVideo.getBitrate() != group.getFormat(indI).bitrate || preferredVideo.getWidth() != group.getFormat(indI).width || preferredVideo.getHeight() != group.getFormat(indI).height || !preferredVideo.json.optString("smimeType").equals(group.getFormat(indI).sampleMimeType))) {
                            // The preference filters only when its own codec fails supportsAvc.
                            // Then any mismatch in bitrate, width, height or sample MIME type
                            // drops the track, as does a codec mismatch when both codec strings
                            // are non-empty.
                            excluded.add(indI);
                        } else if (preferredVideo != null) {
                            boolean supAVC = PreferredCodecSelector.obtain().supportsAvc(preferredVideo.getCodec(), preferredVideo.getWidth(), preferredVideo.getHeight());
                        }
                    }


                    // If every track is excluded, the array is left as it was, so the definition
                    // keeps all of the base selector's tracks; for example, with 3 tracks and 3
                    // excluded, all 3 stay.
                    if (excluded.size() < adaptiveTracks.length) {
                        int[] adaptTracks2 = new int[adaptiveTracks.length - excluded.size()];
                        int cnt = 0;
                        for (int i = 0; i < adaptiveTracks.length; i++) {
                            if (!excluded.contains(Integer.valueOf(adaptiveTracks[i]))) {
                                adaptTracks2[cnt++] = adaptiveTracks[i];
                            }
                        }
                        adaptiveTracks = adaptTracks2;
                    }

                    // Only an empty track list from the base selector leads to a null definition
                    // here.
                    defT2 = adaptiveTracks.length > 0 ? new ExoTrackSelection.Definition(defT2.group, adaptiveTracks) : null;
                }

                // A mixed group with a usable definition ends the search at once and stays in
                // defT2 for the fallback below.
                if (defT2 != null && !allVP9 && !allAVC) {
                    break;
                }
                if (defT2 == null) {
                    continue;
                }
                // An all-AVC group is held as the fallback and does not end the loop.
                if (allAVC) {
                    defTemp = defT2;
                    continue;
                }
                defVP9 = defT2;
            }
        }


        // Kept so the toast below fires only when the VP9 decision changes.
        Boolean previousVP9preferred=vp9Preferred;

        // A VP9 definition is returned only when PreferredCodecSelector allows it; otherwise
        // selection falls back to AVC.
        if(defVP9 !=null && PreferredCodecSelector.obtain().isSelectable()){
            vp9Preferred=Boolean.TRUE;
        } else {
            boolean isSelectable = defVP9 !=null && PreferredCodecSelector.obtain().isSelectable();
               // Without an AVC group, the fallback is whatever the loop left in defT2: a mixed
               // group on an early exit, else the last group visited, which may be a VP9 group or
               // null.
               if(defTemp==null){
                   defTemp=defT2;
               }
               // FALSE means a non-VP9 selection was made; null means there is nothing to return.
               vp9Preferred=defTemp==null? null:Boolean.FALSE;
               defVP9=defTemp;
        }

        DebugSettingsManager mgr = DebugSettingsManager.instance;
        // The Boolean values are compared by reference, which works because this method assigns
        // only Boolean.TRUE, Boolean.FALSE or null.
        if (mgr != null && mgr.isToastEnabled() && previousVP9preferred != vp9Preferred) {
            Toast.makeText(AppUtils.appContext, "SelectVideo VP9 ? " + vp9Preferred + "\n" + PreferredCodecSelector.describe(PreferredCodecSelector.obtain().getCachedCodec()), Toast.LENGTH_LONG).show();
        }

        if (defVP9 != null) {
            String dname = defVP9.group.getFormat(0).toString();
            int lK = defVP9.tracks.length;
            String e = defVP9.group.getFormat(0).toString();
        } else {
            String dname = Objects.toString(defVP9);
        }
        // A null result leaves the video renderer without a selection.
        return defVP9 != null ? Pair.create(defVP9, renderer) : null;
    }

    /**
     * The index of the first renderer of the given track type, or -1.
     */
    public static int rendererIndex(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int trackType) {
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == trackType) {
                return i;
            }
        }
        // Callers treat -1 as having no renderer of that type and select nothing.
        return -1;
    }

    /**
     * A copy of the format support in which only one group of one renderer is supported, so the
     * base selector picks from that group alone.
     */
    public static int[][][] onlyGroup(int[][][] rendererFormatSupports, int renderer, int group) {
        // The outer arrays are new, so the caller's array is never modified; only the one kept row
        // is shared by reference.
        int[][][] masked = new int[rendererFormatSupports.length][][];
        for (int r = 0; r < rendererFormatSupports.length; r++) {
            // Every other group row becomes a zero-filled array of the same length. For example,
            // with renderer 1 and group 2, masked[1][2] is the original row, while masked[1][0]
            // and every row of renderer 0 are all zeros.
            masked[r] = new int[rendererFormatSupports[r].length][];
            for (int g = 0; g < rendererFormatSupports[r].length; g++) {
                // the last row (groups no renderer takes) holds nulls past its groups
                masked[r][g] = (r == renderer && g == group) || rendererFormatSupports[r][g] == null ? rendererFormatSupports[r][g] : new int[rendererFormatSupports[r][g].length];
            }
        }
        // The base selector sees support only for the one kept group, so its result draws on that
        // group alone.
        return masked;
    }

}

/*
 * Holds one playback session parsed from a play or download response: media url, DRM license
 * parameters, CDN hosts, captions, playlist variants, thumbnail manifests, preroll spots and
 * offline expiry settings. JSON fields are dispatched by tag through FieldKey into parseField,
 * which can also replay a value read earlier when called without a reader, and records every
 * applied value in the caller's changes map. finishParse runs afterwards to start the trick-play
 * manifest request and fill download defaults and debug overrides. Players then read urls through
 * resolveUrl and getMediaUrl, walk preroll spots through spotIndex, and report position and CDN
 * failures back here.
 */
package model;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import analytics.AnalyticsTracker;
import app.account.BaseModel;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.ContentRegistry;
import app.account.FileListRequest;
import app.account.PromotedLink;
import app.config.AppConfig;
import app.debugsettings.DebugSettingsManager;
import player.BasePlayer;
import player.Caption;
import player.CodecName;
import player.PrerollParameters;
import reporting.ErrorReporter;
import app.api.BaseApiRequest;
import app.api.PlaybackRequest;
import app.api.RequestManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Play-session data returned for a stream or a download: media and CDN urls, DRM license parameters,
 * captions, thumbnails, preroll spots and download expiry settings.
 */
public class PlaySession extends CachedModel implements BasePlayer.PlaySession {

    /**
     * Parcel creator built by the shared model factory for this class.
     */
    public static final Parcelable.Creator<PlaySession> CREATOR
        = new BaseModel.ModelCreator<>(PlaySession.class);

    public String mediaUrl;
    public String licenseToken;
    /**
     * License server base url; getLicenseUrl appends the url-encoded licenseToken as its "token"
     * query parameter.
     */
    public String drmEndpoint;
    /**
     * Keep-alive period in seconds as sent by the server; getKeepAliveCapped limits it to 600.
     */
    public long keepAliveSeconds;
    public long resumePointSeconds;
    /**
     * When non-empty, switches url building to CDN mode: media and thumbnail urls are prefixed
     * with a host, and the first variant replaces mediaUrl.
     */
    public String cdnPrimary;
    public final List<String> cdnAlternates = new ArrayList<>();
    /**
     * Which alternate host resolveUrl uses; -1, or any value outside cdnAlternates, means
     * cdnPrimary. onCdnChanged cycles it.
     */
    public int cdnIndex = -1;
    /**
     * Full preroll description; when non-null its links take precedence over prerollUrls for every
     * spot lookup.
     */
    public PrerollParameters preroll;
    public final List<String> prerollUrls = new ArrayList<>();

    public final Map<Caption.CaptionKey, Caption> captions = new HashMap<>();
    public final List<Variant> variants = new ArrayList<>();
    public final List<Thumb> thumbnails = new ArrayList<>();
    public final List<Thumb> thumbManifests = new ArrayList<>();
    /**
     * Merged by each metrics field rather than replaced, so keys from earlier responses stay
     * unless overwritten.
     */
    public final Map<String, String> metricsConfig = new HashMap<>();

    public boolean guest;
    public boolean parentalControlsNotNeeded;

    public Date downloadExpiry;
    public long downloadLicenseDuration, downloadExpiryAfterPlay;
    public boolean downloadExpiryMild;
    public boolean downloadExpiryMildSet = false;

    public String sessionLabel = null;
    public boolean stopped = false, forDownload = false;
    /**
     * Start time of stopping in milliseconds; -1 means not stopping, and hasStoppingFrom and
     * toString only treat positive values as set.
     */
    public long stoppingFrom = -1L;

    /**
     * Both start at -1, so getElapsed reports 0 until the player sets either one.
     */
    public long position = -1L, startPosition = -1L;
    /**
     * Index of the current preroll spot; -1 before any spot, and updateSpotCount moves it one past
     * the last spot so hasCurrentSpot turns false.
     */
    public int spotIndex = -1;
    /**
     * Set once the first preroll spot has started, so PREROLL_STARTED is sent once per session.
     */
    public boolean prerollStarted = false;
    public boolean offlinePlayback = false;


    /**
     * Catalog entry looked up by contentId while parsing; roundToInterval and onCdnChanged
     * dereference it, so they need it set.
     */
    public CatalogContent content = null;

    /**
     * Rounds value to a multiple of interval (0 means 10); rounding down clamps negatives to 0,
     * rounding up clips to the duration rounded down. Example with interval 10: 37 gives 30 down
     * or 40 up, and with a duration of 35 the 40 becomes 30. A negative value such as -17 gives
     * -10, clamped to 0. content.duration is read whenever the result isn't clamped to zero, so
     * content must be set.
     */
    public int roundToInterval(long value, long interval, boolean roundDown_OtherwiseUpOrClip) {
        int result;
        if (interval == 0) interval = 10;
        // Java's remainder keeps the sign of value, so this truncates toward zero: 37 becomes 30
        // and -17 becomes -10.
        result = (int) (value - value % interval);
        if (value != result && !roundDown_OtherwiseUpOrClip) result += interval;

        if (result < 0 && roundDown_OtherwiseUpOrClip) {
            result = 0;
        } else {
            // Rounding up past the end falls back to the last whole interval inside the content
            // instead of returning a position beyond it.
            if (result > content.duration && !roundDown_OtherwiseUpOrClip)
                result = roundToInterval(content.duration, interval, true);
        }

        return result;
    }

    public long getKeepAliveCapped() {
        return keepAliveSeconds > 600 ? 600L : keepAliveSeconds;
    }

    /**
     * Returns endpoint?token=<url-encoded token> only when both parameters are non-empty and the
     * session is still alive; otherwise it reports the problem and returns null, so callers must
     * handle a null license url.
     */
    public String getLicenseUrl() {
        String token = licenseToken;
        String endpoint = drmEndpoint;
        String licenseUrl = null;
        String encodedToken;
        try {
            // Encoding keeps characters such as '&', '=' or '+' in the token from breaking the
            // query string.
            encodedToken = token == null ? null : URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return licenseUrl;
        }
        if (!TextUtils.isEmpty(endpoint) && !TextUtils.isEmpty(encodedToken)) {
            // An expired or stopped session gets no license url; the report records its age and
            // capped keep-alive to show why.
            if (!isAlive()) {
                long life = System.currentTimeMillis() - getLastUpdated();
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("Entity-PlaySession",
                        "isGoodSession NOT GOOD life:" + DateUtils.formatElapsedTime(life / 1000L)
                                + " , kal : " + DateUtils.formatElapsedTime(getKeepAliveCapped())
                                + " ,, isStopped?" + stopped + " ,, " + this));
            } else {
                licenseUrl = endpoint + "?token=" + encodedToken;
            }
        } else {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("Entity-PlaySession", "No-License-Params-" + this));
        }
        return licenseUrl;
    }

    public boolean isDash() {
        return AppUtils.isDashManifest(getMediaUrl());
    }

    public final boolean hasCdnPrimary() {
        return !TextUtils.isEmpty(cdnPrimary);
    }

    public boolean hasStoppingFrom() {
        return stoppingFrom > 0L;
    }

    /**
     * Marks the session stopped and detaches it from its content; only allowed from the request
     * handling the Stop action. Any other request state or action throws, and a request that is
     * not a PlaybackRequest fails on the cast.
     */
    public <R extends BaseApiRequest<?>> void markStopped(R playbackRequest) {
        if (!isRequestReady(playbackRequest))
            throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + playbackRequest.synchronous + "/" + playbackRequest.responded);

        PlaybackRequest.PlaybackAction action = ((PlaybackRequest) playbackRequest).getPlayState();
        if (PlaybackRequest.PlaybackAction.Stop != action) {
            throw new RuntimeException("DEV ERROR - markStopped called from " + action);
        }
        this.stopped = true;
        if (content != null) {
            content.releasePlaySession(playbackRequest, this);
            // Clears the stored resume point so the next play doesn't reuse this session's
            // position.
            content.setResumeState(null, 0L, false);
        }
    }

    /**
     * Moves spotIndex to the number of spots, from preroll links if present else from prerollUrls,
     * which puts it one past the last spot, so hasCurrentSpot and isFirstSpot become false. With
     * three spots it becomes 3.
     */
    public void updateSpotCount() {
        prerollUrls.size();

        if (preroll != null) this.spotIndex = this.preroll.links.size();
        else this.spotIndex = prerollUrls.size();

    }

    /**
     * Only exact PlaybackRequest class matches; subclasses are not accepted.
     */
    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> playbackRequest) {
        return playbackRequest.equals(PlaybackRequest.class);
    }

    @Override
    public long getElapsed(Object playerBase) {
        return position - startPosition;
    }

    @Override
    public String getSessionId() {
        return id;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public Object getOwnerState() {
        return null;
    }

    @Override
    public CatalogContent getContent() {
        return content;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public boolean isPlayingLive() {
        return false;
    }

    @Override
    public boolean isFirstSpot() {
        return spotIndex == 0;
    }

    @Override
    public boolean isOffline() {
        return offlinePlayback;
    }

    @Override
    public void setStartPosition(long force, Object player) {
        this.startPosition = force;
    }

    /**
     * Position updates arriving while the player seeks or after release are dropped, so position
     * keeps the last stable value; player must be a BasePlayer or the cast throws.
     */
    @Override
    public void updatePosition(long pos, Object player) {
        BasePlayer basePlayer = (BasePlayer) player;
        if (!basePlayer.isSeeking && !basePlayer.isReleased()) {
            this.position = pos;
        }
    }

    public PrerollParameters getPreroll() {
        return preroll;
    }

    /**
     * The server resume point is only honoured for content whose type is trackable; any other
     * content, or no content, always starts at 0.
     */
    public long getResumePointSeconds() {
        if (content != null && content.contentType != null && content.contentType.trackable) {
            return resumePointSeconds;
        }
        if (resumePointSeconds > 0) {
            toString();
        }
        return 0L;
    }

    /**
     * Uses the same list choice as getCurrentSpotName: preroll links when a full preroll exists,
     * otherwise the plain url list, and checks spotIndex lies inside it.
     */
    @Override
    public boolean hasCurrentSpot() {
        if (this.preroll != null) return spotIndex >= 0 && spotIndex < preroll.links.size();
        else return spotIndex >= 0 && spotIndex < prerollUrls.size();
    }

    /**
     * In CDN mode prefixes the given path with the chosen host; without cdnPrimary, or for an
     * empty input, returns the input unchanged.
     */
    public String resolveUrl(String urlRelativeOrAbsolute) {
        if (hasCdnPrimary() && !TextUtils.isEmpty(urlRelativeOrAbsolute)) {

            // An out-of-range cdnIndex, including the -1 that onCdnChanged wraps to, falls back to
            // the primary host.
            String host = cdnIndex >= 0 && cdnIndex < cdnAlternates.size() ? cdnAlternates.get(cdnIndex) : cdnPrimary;
            // A slash is inserted only when neither side has one: host "cdn1" with "a/b.mpd" gives
            // "cdn1/a/b.mpd", while "cdn1/" or "/a/b.mpd" is joined as is.
            String fixer = host.endsWith("/") || urlRelativeOrAbsolute.startsWith("/") ? "" : "/";
            urlRelativeOrAbsolute = String.format("%s%s%s", host, fixer, urlRelativeOrAbsolute);
        }
        return urlRelativeOrAbsolute;
    }

    /**
     * Returns the url of the current spot from whichever list hasCurrentSpot checked, or null when
     * spotIndex is outside it.
     */
    public String getCurrentSpotName() {
        prerollUrls.size();
        if (hasCurrentSpot()) {
            if (preroll != null) {
                return preroll.links.get(spotIndex).url;
            }
            return prerollUrls.get(spotIndex);
        }
        return null;
    }

    /**
     * Only full preroll links can be returned as PromotedLink; sessions with plain prerollUrls
     * always get null here.
     */
    @Override
    public PromotedLink getCurrentSpot() {
        return preroll != null && hasCurrentSpot() ? preroll.links.get(spotIndex) : null;
    }

    /**
     * In CDN mode with at least one variant, the first variant's url is resolved against the
     * current host; otherwise the plain mediaUrl is returned as received.
     */
    public String getMediaUrl() {
        if (hasCdnPrimary() && !variants.isEmpty()) {
            Variant v = variants.get(0);
            return v.owner.resolveUrl(v.url);
        }
        return mediaUrl;
    }

    /**
     * Follows the same rule as getMediaUrl so captions belong to the stream being played:
     * top-level captions outside CDN mode, else the first variant's captions, each time as a new
     * list.
     */
    @Override
    public List<Caption> getCaptions(Context ctx) {
        if (!hasCdnPrimary() || variants.isEmpty())
            return new ArrayList<>(captions.values());

        Variant v = variants.get(0);
        return new ArrayList<>(v.captions.values());
    }

    /**
     * Applies one response field. With a reader it consumes the JSON value and applies it; with a
     * null reader it applies the already read value passed in result. Each handled field stores
     * its value under the tag in changes and returns true; an unknown tag returns false without
     * consuming anything.
     */
    @Override
    public boolean parseField(String tag, JsonReader jsonReader, Object result, Map<String, Object> changes, boolean apiMain, boolean isFullReadIntended) throws IOException, IllegalAccessException, InstantiationException {
        final FieldKey key = FieldKey.byKey.get(tag);

        if (key == null) {
            Objects.toString(key);
            return false;
        }
        switch (key) {
            case CC_List:
                final Map<Caption.CaptionKey, Caption> captions;
                // Captions are collected into a fresh map first, so the session's own map is only
                // replaced once the whole array has been read.
                if (jsonReader != null) {
                    captions = new HashMap<>();
                    result = captions;
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.nextNull();
                        // A JSON null ends the case early: this.captions stays as it was, but the
                        // empty map is still recorded in changes.
                        break;
                    }
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        Caption item = new Caption(this);
                        jsonReader.beginObject();
                        {
                            // Fields Caption doesn't recognise are skipped one by one so the
                            // reader stays aligned on the next name.
                            while (jsonReader.hasNext()) {
                                if (!item.readField(jsonReader, jsonReader.nextName()))
                                    jsonReader.skipValue();
                            }
                            // Drains anything left before endObject; the same drain follows every
                            // object and array read in this method.
                            while (jsonReader.hasNext()) {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();

                        // captions whose format doesn't match their file name are left out
                        if (item.format == Caption.CaptionFormat.fromFileName(item.url))
                        {
                            // The key combines format, language and type, so one entry is kept per
                            // combination.
                            captions.put(item.new CaptionKey(item.format, item.language, item.type), item);
                        }
                    }
                    while (jsonReader.hasNext()) {
                        jsonReader.skipValue();
                    }
                    jsonReader.endArray();
                } else {
                    // Replay mode: result is expected to hold the caption map recorded by an
                    // earlier parse.
                    captions = (Map<Caption.CaptionKey, Caption>) result;
                }

                if (captions != null) {
                    this.captions.clear();
                    this.captions.putAll(captions);
                }
                break;
            case Variant_List:

                final List<Variant> variants;
                // Each playlist becomes a Variant owned by this session; its captions go through
                // the same format filter as the top-level captions.
                if (jsonReader != null) {
                    variants = new ArrayList<>();
                    result = variants;
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.nextNull();
                        break;
                    }
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        Variant v = new Variant();
                        {
                            jsonReader.beginObject();
                            {
                                while (jsonReader.hasNext()) {
                                    final String name = jsonReader.nextName();
                                    // Variant keys are looked up in the same tag table as session
                                    // fields, but only captions, url/uri and language are handled
                                    // here.
                                    final FieldKey k = FieldKey.byKey.get(name);
                                    boolean parsed;
                                    if (k != null) {
                                        switch (k) {
                                            case CC_List:
                                                v.captions.clear();
                                                if (jsonReader.peek() == JsonToken.NULL) {
                                                    jsonReader.nextNull();
                                                } else {
                                                    jsonReader.beginArray();
                                                    while (jsonReader.hasNext()) {
                                                        Caption item = new Caption(v.owner);
                                                        jsonReader.beginObject();
                                                        while (jsonReader.hasNext()) {
                                                            if (!item.readField(jsonReader, jsonReader.nextName()))
                                                                jsonReader.skipValue();
                                                        }
                                                        while (jsonReader.hasNext()) {
                                                            jsonReader.skipValue();
                                                        }
                                                        jsonReader.endObject();

                                                        // As for top-level captions, entries whose format
                                                        // differs from the one derived from their file name
                                                        // are dropped.
                                                        if (item.format == Caption.CaptionFormat.fromFileName(item.url)) {
                                                            v.captions.put(item.new CaptionKey(item.format, item.language, item.type), item);
                                                        }
                                                    }
                                                    while (jsonReader.hasNext()) {
                                                        jsonReader.skipValue();
                                                    }
                                                    jsonReader.endArray();
                                                }
                                                parsed = true;
                                                break;
                                            case ListItem_Url:
                                            case ListItem_Uri:
                                                v.url = BaseModel.readString(jsonReader, v.url);
                                                parsed = true;
                                                break;
                                            case ListItem_Language:
                                                // The "language" value is read as a string,
                                                // defaulting to the current key system's base name,
                                                // and converted into a CodecName stored in
                                                // keySystem.
                                                v.keySystem = CodecName.fromName(BaseModel.readString(jsonReader, v.keySystem.getBaseName()));
                                                parsed = true;
                                                break;
                                            default:
                                                parsed = false;
                                                break;
                                        }
                                    } else {
                                        Objects.toString(k);
                                        parsed = false;
                                    }

                                    // Unhandled or unknown names must be skipped, or the next
                                    // nextName call would land on a value.
                                    if (!parsed) {
                                        jsonReader.skipValue();
                                    }
                                }
                                while (jsonReader.hasNext()) {
                                    jsonReader.skipValue();
                                }
                            }
                            jsonReader.endObject();
                        }

                        variants.add(v);
                        v.toString();
                    }
                    while (jsonReader.hasNext()) {
                        jsonReader.skipValue();
                    }
                    jsonReader.endArray();

                } else {
                    variants = (List<Variant>) result;
                }
                // Like captions, the variant list is swapped as a whole after parsing, so a
                // failure while reading leaves the previous list untouched.
                if (variants != null) {
                    this.variants.clear();
                    this.variants.addAll(variants);
                }

                break;

            case Metrics:
                final Map<String, String> metric;
                if (jsonReader != null) {

                    // A JSON null returns false before reading, leaving the null value unconsumed
                    // for the caller and nothing recorded in changes.
                    if (jsonReader.peek() == JsonToken.NULL) {
                        return false;
                    }

                    metric = new HashMap<>();
                    result = metric;
                    {
                        jsonReader.beginObject();
                        {
                            while (jsonReader.hasNext()) {
                                String key1 = jsonReader.nextName();
                                String value = BaseModel.readString(jsonReader, null);
                                // Entries whose value reads as null are dropped rather than
                                // stored.
                                if (key1 != null && value != null) metric.put(key1, value);
                            }

                            while (jsonReader.hasNext()) {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();
                    }

                } else {
                    metric = (Map<String, String>) result;
                }
                if (metric != null) {
                    // Merges into the existing config instead of clearing it, unlike the list
                    // fields.
                    this.metricsConfig.putAll(metric);
                }
                Objects.toString(metricsConfig);
                break;
            case ID:
                result = id = jsonReader != null ? BaseModel.readString(jsonReader, id) : (String) result;

                break;
            case MediaURL:
                result = mediaUrl = jsonReader != null ? BaseModel.readString(jsonReader, mediaUrl) : (String) result;

                break;
            case ContentId:
                if (jsonReader != null) {
                    // The previous content id serves as default; in replay mode result already
                    // holds the id.
                    result = BaseModel.readString(jsonReader, content != null ? content.id : null);
                }
                // Both modes end with a registry lookup, so content follows whatever id was read
                // or replayed.
                this.content = ContentRegistry.getInstance().getByKey((String) result, CatalogContent.class);
                break;
            case LicenseToken:
                result = licenseToken = jsonReader != null ? BaseModel.readString(jsonReader, licenseToken) : (String) result;
                break;
            case DRM_Endpoint:
                result = drmEndpoint = jsonReader != null ? BaseModel.readString(jsonReader, drmEndpoint) : (String) result;
                break;
            case KeepAlive:
                // In replay mode the stored value is unboxed from a Long; the same holds for the
                // other numeric fields.
                result = keepAliveSeconds = jsonReader != null ? BaseModel.readLong(jsonReader, keepAliveSeconds) : (Long) result;
                break;
            case ResumePoint:
                result = resumePointSeconds = jsonReader != null ? BaseModel.readLong(jsonReader, resumePointSeconds) : (Long) result;
                break;
            case CDN_Primary:
                result = cdnPrimary = jsonReader != null ? BaseModel.readString(jsonReader, cdnPrimary) : (String) result;
                break;
            case CDN_Alternate:
                final List<String> alternateHosts;
                // Empty host strings are dropped; the list replaces cdnAlternates as a whole and
                // cdnIndex keeps its value.
                if (jsonReader != null) {
                    alternateHosts = new ArrayList<>();
                    result = alternateHosts;
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        String item = BaseModel.readString(jsonReader, null);
                        if (!TextUtils.isEmpty(item)) {
                            alternateHosts.add(item);
                        }
                    }
                    while (jsonReader.hasNext()) {
                        jsonReader.skipValue();
                    }
                    jsonReader.endArray();

                } else {
                    alternateHosts = (List<String>) result;
                }
                if (alternateHosts != null) {
                    cdnAlternates.clear();
                    cdnAlternates.addAll(alternateHosts);
                }
                break;

            // Parsed like the manifest list, but stored in thumbnails, which finishParse prefers
            // in CDN mode.
            case Thumbnail_List:
                final List<Thumb> list;

                if (jsonReader != null) {
                    list = new ArrayList<>();
                    result = list;
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.nextNull();
                        break;
                    }
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        final Thumb item = new Thumb();
                        jsonReader.beginObject();
                        {
                            while (jsonReader.hasNext()) {
                                if (!item.readField(jsonReader, jsonReader.nextName()))
                                    jsonReader.skipValue();
                            }
                            while (jsonReader.hasNext()) {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();

                        list.add(item);
                        item.toString();
                    }
                    while (jsonReader.hasNext()) {
                        jsonReader.skipValue();
                    }
                    jsonReader.endArray();
                } else {
                    list = (List<Thumb>) result;
                }
                // The list is replaced as a whole, so thumbs from earlier responses, with their
                // pending requests, are no longer in it.
                if (list != null) {
                    thumbnails.clear();
                    thumbnails.addAll(list);
                }
                break;
            case Thumb_Manifest_List:
                final List<Thumb> manifestThumbs;

                if (jsonReader != null) {
                    manifestThumbs = new ArrayList<>();
                    result = manifestThumbs;
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.nextNull();
                        break;
                    }
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        final Thumb item = new Thumb();
                        jsonReader.beginObject();
                        {
                            while (jsonReader.hasNext()) {
                                if (!item.readField(jsonReader, jsonReader.nextName()))
                                    jsonReader.skipValue();
                            }
                            while (jsonReader.hasNext()) {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();

                        manifestThumbs.add(item);
                        item.toString();
                    }
                    while (jsonReader.hasNext()) {
                        jsonReader.skipValue();
                    }
                    jsonReader.endArray();
                } else {
                    manifestThumbs = (List<Thumb>) result;
                }
                if (manifestThumbs != null) {
                    thumbManifests.clear();
                    thumbManifests.addAll(manifestThumbs);
                }
                break;

            case PrerollSimple:
                final List<String> prerollUrlsTemp;
                // Empty strings are left out, so spotIndex values line up with real preroll urls
                // only.
                if (jsonReader != null) {
                    prerollUrlsTemp = new ArrayList<>();
                    result = prerollUrlsTemp;
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        String item = BaseModel.readString(jsonReader, null);
                        if (!TextUtils.isEmpty(item)) {
                            prerollUrlsTemp.add(item);
                        }
                    }
                    while (jsonReader.hasNext()) {
                        jsonReader.skipValue();
                    }
                    jsonReader.endArray();

                } else {
                    prerollUrlsTemp = (List<String>) result;
                }
                if (prerollUrlsTemp != null)

                {
                    prerollUrls.clear();
                    prerollUrls.addAll(prerollUrlsTemp);
                }
                break;

            // adverts
            case PrerollFull:
                if (jsonReader != null) {
                    final PrerollParameters advertParams = new PrerollParameters();
                    result = advertParams;
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.nextNull();
                    } else {
                        jsonReader.beginObject();
                        {
                            String tag2;
                            while (jsonReader.hasNext()) {
                                tag2 = jsonReader.nextName();
                                // JSON names map onto the generic PrerollParameters fields: "key"
                                // to primaryValue, "name" to secondaryValue, "forContentId" to
                                // intValue, "skippable" to flag, and "spots" to links.
                                if (tag2.equals("key")) {
                                    advertParams.primaryValue = BaseModel.readString(jsonReader, advertParams.primaryValue);
                                } else if (tag2.equals("name")) {
                                    advertParams.secondaryValue = BaseModel.readString(jsonReader, advertParams.secondaryValue);
                                } else if (tag2.equals("forContentId")) {
                                    advertParams.intValue = BaseModel.readInt(jsonReader, advertParams.intValue);
                                } else if (tag2.equals("skippable")) {
                                    advertParams.flag = BaseModel.readBoolean(jsonReader, advertParams.flag);
                                } else if (tag2.equals("spots")) {
                                    advertParams.links.clear();
                                    advertParams.links.addAll(CachedModel.readList(jsonReader, PromotedLink.class, "PrerollContent", true, false));
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                            while (jsonReader.hasNext()) {
                                jsonReader.skipValue();
                            }
                        }

                        jsonReader.endObject();
                        // preroll is replaced only after the whole object is read; a JSON null
                        // leaves the previous preroll untouched.
                        preroll = advertParams;
                    }
                }
                break;

            case Guest:
                result = guest = jsonReader != null ? BaseModel.readBooleanValue(jsonReader, guest) : (Boolean) result;
                break;

            case ParentalControlsNotNeeded:
                result = parentalControlsNotNeeded = jsonReader != null ? BaseModel.readBooleanValue(jsonReader, parentalControlsNotNeeded) : (Boolean) result;
                break;

            case DownloadExpiry:
                if (jsonReader != null) {
                    // Starting from the current value means a JSON null leaves downloadExpiry
                    // unchanged.
                    result = downloadExpiry;
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.nextNull();
                    } else {
                        result = BaseModel.parseDate(jsonReader.nextString(), downloadExpiry);
                    }
                }
                // Shared by both modes: the read date, the unchanged value, or the replayed Date.
                downloadExpiry = (Date) result;
                break;

            case DownloadLicenseDuration:
                result = downloadLicenseDuration = jsonReader == null ? (Long) result
                        : BaseModel.readLong(jsonReader, downloadLicenseDuration);
                break;

            case DownloadExpiryDurationAfterPlay:
                result = downloadExpiryAfterPlay = jsonReader == null ? (Long) result
                        : BaseModel.readLong(jsonReader, downloadExpiryAfterPlay);
                break;

            case DownloadExpiryMild:
                // Read or replay is handled by readBooleanOrDefault, with the current value as
                // default.
                result = downloadExpiryMild = BaseModel.readBooleanOrDefault(jsonReader, result, downloadExpiryMild);
                // keeps finishParse from replacing the read value with the configured default
                downloadExpiryMildSet = true;
                break;
            default:
                return false;
        }

        // Only reached by the handled cases, including those that ended early on a JSON null.
        if (changes != null) changes.put(key.tag, result);

        return true;
    }


    @Override
    public void finishParse() {
        super.finishParse();

        Thumb t1 = null;

        // In CDN mode the thumbnails list is used when non-empty; otherwise the manifest list,
        // even if it is empty.
        final List<Thumb> thumbList = hasCdnPrimary() && !thumbnails.isEmpty()
                ? thumbnails : thumbManifests;
        for (Thumb t : thumbList) {
            // Only XML manifests count; the suffix check ignores case, so ".XML" matches too.
            if (t.url != null && t.url.toLowerCase().endsWith(".xml")) {
                // A later candidate replaces the current pick when its interval is shorter or its
                // height greater: picked 10s at 180 high, a 5s entry replaces it; picked 5s at 90
                // high, a 10s entry at 180 replaces it again.
                if (t1 == null || t1.interval > t.interval || t1.height < t.height)
                    t1 = t;
            }
        }

        // the trick-play manifest is requested only when nothing is loaded or pending for it
        if (t1 != null) {
            // The lock map is both the monitor and the store for the manifest; the error listener
            // takes the same monitor to clear request.
            synchronized (t1.lock) {
                if (t1.lock.isEmpty() && t1.request == null) {
                    t1.startedAt = System.currentTimeMillis();
                    FileListRequest request = new FileListRequest(t1, 0,
                            t1.owner.resolveUrl(t1.url), t1.listener);
                    t1.request = request;
                    RequestManager.instance.add(request);
                }
            }
        }

        // Without an explicit value from the response, the partner property decides, falling back
        // to false.
        if (!downloadExpiryMildSet) {
            downloadExpiryMild = AppConfig.getInstance().partnerProperties.getData()
                    .getBooleanAttribute("downloadExpireMild", "true", false);
        }

        if (DebugSettingsManager.instance != null) {
            int duration = DebugSettingsManager.instance.getDownloadExpiryAfterDownload();
            // Debug durations are seconds; a positive value sets the expiry that many seconds from
            // now, overriding the server date.
            if (duration > 0)
                this.downloadExpiry = new Date(System.currentTimeMillis() + duration * 1000L);

            duration = DebugSettingsManager.instance.getDownloadExpiryAfterPlay();
            if (duration > 0)
                this.downloadExpiryAfterPlay = duration;
        }
    }

    /**
     * One playlist of the session with its own captions; created only while parsing, as the
     * constructor is private.
     */
    public class Variant {
        public String url;
        public CodecName keySystem = CodecName.UNKNOWN;
        /**
         * Keyed the same way as the session's captions, by format, language and type.
         */
        public final Map<Caption.CaptionKey, Caption> captions = new HashMap<>();
        // session that created this variant
        public final PlaySession owner = PlaySession.this;

        private Variant() {
        }

        @Override
        public String toString() {
            return "PlaySession-Variant{" +
                    url +
                    '}' + "-cc:" + captions;
        }
    }

    /**
     * One thumbnail entry; for XML manifests it also carries the state of its download request
     * between finishParse and the error listener.
     */
    public class Thumb {
        public String quality, encoding, url;
        // session that created this thumb
        public final PlaySession owner = PlaySession.this;
        public final String tag = Thumb.class.getSimpleName();
        public int interval, width, height;

        /**
         * Pending manifest request; non-null blocks a new request in finishParse, and the error
         * listener resets it so a later parse can retry.
         */
        public com.android.volley.Request<Void> request = null;
        /**
         * Time in milliseconds when the manifest request was started.
         */
        public long startedAt;

        /**
         * Stays empty until manifest data is stored in it; finishParse only requests when it is
         * empty, and it doubles as the lock object.
         */
        public final Map<Integer, String> lock = new ConcurrentHashMap<>();

        @Override
        public String toString() {
            return "Thumb[" +
                    "" + width + "," + height + "," + interval + "," + quality + "," + encoding + "," +
                    url + ']';
        }

        /**
         * On a failed request only request is cleared, under the same monitor finishParse uses, so
         * lock stays empty and a retry is possible.
         */
        public com.android.volley.Response.ErrorListener listener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (lock) {
                    request = null;
                }
            }
        };

        /**
         * Reads one thumb field by tag; returns false for a tag it doesn't handle so the caller
         * skips the value.
         */
        public boolean readField(JsonReader jsonReader, String tag) throws IOException {
            final FieldKey key = FieldKey.byKey.get(tag);

            if (key == null) {
                Objects.toString(key);
                return false;
            }
            switch (key) {
                case Thumb_Manifest_ListItem_Interval:
                    interval = BaseModel.readInt(jsonReader, interval);
                    break;
                case Thumb_Manifest_ListItem_Width:
                    width = BaseModel.readInt(jsonReader, width);
                    break;
                case Thumb_Manifest_ListItem_Height:
                    height = BaseModel.readInt(jsonReader, height);
                    break;
                case Thumb_Manifest_ListItem_Encoding:
                    encoding = BaseModel.readString(jsonReader, encoding);
                    break;
                case Thumb_Manifest_ListItem_Quality:
                    quality = BaseModel.readString(jsonReader, quality);
                    break;
                case ListItem_Url:
                case ListItem_Uri:
                    url = BaseModel.readString(jsonReader, url);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Moves to the next CDN host and returns the media url rebuilt for it; without cdnPrimary the
     * url is returned unchanged. With two alternates cdnIndex goes -1, 0, 1, then back to -1, the
     * primary host.
     */
    @Override
    public String onCdnChanged(String code) {
        if (hasCdnPrimary()) {
            cdnIndex++;
            if (cdnIndex > cdnAlternates.size() - 1) {
                cdnIndex = -1;
            }

            // Each switch raises the tracker's retry count; content must be set since its id is
            // sent, and the bit rate is sent as "NA" when not positive.
            AnalyticsTracker.instance.trackEvent("CDN_CHANGED", null,
                    "reason", code,
                    "switch_count", ++AnalyticsTracker.instance.retryCount,
                    "content_id", content.id,
                    "view_id", this.id,
                    "position_milliseconds", BasePlayer.getInstance().getCurrentPosition(),
                    "bit_rate", BasePlayer.getInstance().bitrateInfo.renderBitrate > 0L
                            ? Long.valueOf(BasePlayer.getInstance().bitrateInfo.renderBitrate) : "NA");
        }

        return getMediaUrl();
    }

    /**
     * Debug text; stoppingFrom is shown as elapsed time only when positive, and the license field
     * shows the endpoint alone so the token isn't included.
     */
    @Override
    public String toString() {
        long stoppingFor = System.currentTimeMillis() - stoppingFrom;
        return "PlaySession[" +
                " sessionId = " + id +
                " , isStopped?" + stopped +
                " , stoppingFrom:" + (stoppingFrom > 0 ? DateUtils.formatElapsedTime(stoppingFor / 1000L) + "[" + stoppingFor + "]" : null) +
                " , isForDownload?" + forDownload +
                " , dash : " + isDash() +
                " , lastUpdated " + getLastUpdated() +
                " , life: " + (System.currentTimeMillis() - getLastUpdated()) +
                ", content : " + content +
                ", mediaUrl:" + getMediaUrl() +
                ", licenseUrl(NonFinal):" + drmEndpoint +
                ", licenseTokenEmpty?:" + TextUtils.isEmpty(licenseToken);
    }

    /**
     * Alive means not stopped, or stopped while kept for download, and younger than the expiry
     * window since the last update. The window is 100 s by default, three times content.duration
     * in milliseconds when positive, or 3 hours for trackable content without a duration.
     */
    @Override
    public boolean isAlive() {
        long life = (System.currentTimeMillis() - getLastUpdated());

        long exp = 100000;

        if (content != null) {
            if (content.duration > 0) {
                // For example a duration of 1800 gives 5,400,000 ms, a 90 minute window.
                exp = content.duration * 3 * 1000;
            } else if (content.contentType != null && content.contentType.trackable) {
                exp = 3 * 60 * 60 * 1000;
            }
        }

        boolean isGoodSession = (!stopped || forDownload)
                && (life < exp);

        DateUtils.formatElapsedTime(life / 1000L);
        DateUtils.formatElapsedTime(getKeepAliveCapped());
        toString();

        return isGoodSession;
    }

    /**
     * Maps JSON names to parse cases; byKey is built from all values, and both session and thumb
     * parsing look up tags in it.
     */
    public enum FieldKey implements BaseModel.Tagged {
        ID("playbackSessionId"),
        MediaURL("mediaUrl"),
        ContentId("contentId"),
        LicenseToken("mediaLicenseToken"),
        DRM_Endpoint("mediaDrmEndpoint"),
        KeepAlive("keepAliveSeconds"),
        ResumePoint("mediaResumePointSeconds"),

        CDN_Primary("preferredCdnHost"),
        CDN_Alternate("alternateCdnHosts"),

        Variant_List("playlists"),
        CC_List("captions"),
        Thumbnail_List("thumbnails"),
        Thumbnail_ListItem_Interval("timeInterval"),
        Thumbnail_ListItem_Width("width"),
        Thumbnail_ListItem_Height("height"),
        Thumbnail_ListItem_Encoding("encoding"),
        Thumbnail_ListItem_Quality("jpegQuality"),
        Thumb_Manifest_List("thumbnailManifests"),
        Thumb_Manifest_ListItem_Interval("timeInterval"),
        Thumb_Manifest_ListItem_Width("width"),
        Thumb_Manifest_ListItem_Height("height"),
        Thumb_Manifest_ListItem_Encoding("encoding"),
        Thumb_Manifest_ListItem_Quality("jpegQuality"),
        ListItem_Url("url"),
        ListItem_Uri("uri"),
        ListItem_Language("language"),
        ListItem_Type("type"),

        PrerollSimple("prerollUrls"),
        PrerollFull("preRoll"),
        Metrics("metricsPlayConfig"),
        Guest("isGuestPlayback"),
        ParentalControlsNotNeeded("noControlsSetWhileHasPin"),
        DownloadExpiry("downloadExpirationDate"),
        DownloadLicenseDuration("downloadValidityOfflineSeconds"),
        DownloadExpiryDurationAfterPlay("downloadExpirationAfterPlayStartSeconds"),
        DownloadExpiryMild("TODO-PutTheName-WhenReadyFromPlayAuth'sPlay/DownloadResponse"),;

        public final String tag;

        /**
         * Shared lookup used by parseField, the variant loop and Thumb.readField; a name not in it
         * yields null and the value is skipped.
         */
        public static final Map<String, FieldKey> byKey = BaseModel.buildTagMap(FieldKey.values());

        /**
         * Each constant stores its JSON name, returned by getTag.
         */
        FieldKey(String key) {
            this.tag = key;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}

/*
 * Holds one catalog entry, such as a film, series, season, episode or preview, parsed from JSON
 * one field at a time and linked into a parent and child tree. parseField maps each key through
 * ContentField.BY_KEY to one case. With a reader it reads the value, using the current field as
 * the default. Without a reader it takes the already parsed value from the parent argument, and
 * records the value in outMap. Children live in a flat children list and in per-type lists in
 * childrenByType, which addChild keeps sorted. finishParse hooks the entry under its top content
 * and trims the lists, and the getters hand out copies taken under each list's lock.
 */
package app.account;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.alroto.android.starzcommon.util.DebugFlags;
import com.alroto.android.starzcommon.util.L;

import app.api.BaseApiRequest;
import app.api.PlaybackRequest;
import app.norvefen.catalog.AudioFormat;
import app.norvefen.catalog.ContentType;
import app.norvefen.catalog.StreamingService;
import app.content.ContentRequest;
import models.DescribedItem;
import models.MediaGroup;
import models.NamedItem;
import model.PlaySession;
import reporting.ErrorReporter;
import user.UserHistoryRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scalar fields are public and are written directly by parseField. Collection fields are final, so
 * only their contents change, and each is guarded by synchronizing on itself, except children,
 * which shares the childrenByType lock.
 */
public class CatalogContent extends CachedModel
{
    /**
     * Android Parcelable creator, delegating to ModelCreator for this class.
     */
    public static final Parcelable.Creator<CatalogContent> CREATOR = new ModelCreator<CatalogContent>(CatalogContent.class);

    /**
     * Each constant pairs the key used for parsing and as a query value with a listKey. Several
     * constants write the same field: Duration1/Duration2, SeasonNumber1/SeasonNumber2,
     * ReleaseYear/ReleaseYearMin and Order/EpisodeOrder.
     */
    public enum ContentField implements ContentRequest.QueryKey.QueryValue, Tagged
    {
        /**
         * ID and ID_FromArtistCall both set id; the artist-call variant matches the plain key
         * "id".
         */
        ID("contentId", "contentIds", true),
        ID_FromArtistCall("id"),

        Type("contentType", "contentTypes", true),
        Type_FromArtistCall("type"),

        Studio("studio"),
        StudioId("studioId"),

        ScheduleID("scheduledItemId"),
        MediaID("mediaId"),
        MediaSource("mediaSourceType"),
        MpaaRating("mpaaRating"),

        /**
         * Whichever of runtime and firstEpisodeRuntime is parsed last decides duration.
         */
        Duration1("runtime"),
        Duration2("firstEpisodeRuntime"),
        ReleaseYear("releaseYear"),
        ReleaseYearMin("minReleaseYear"),
        ReleaseYearMax("maxReleaseYear"),

        Title("title", "titleSearch", false),

        Description("logLine"),

        TitleBriefed("titleBrief"),

        TitleSort("titleSort"),
        TitlePCase("properCaseTitle"),

        EpisodeTitle("episodeLabel"),

        TopID("topContentId"),
        NextID("nextContentId"),
        PreviousID("previousContentId"),

        Rating("ratingCode"),
        RatingSystem("ratingSystem"),
        RatingRank("ratingRank"),

        SeriesName("seriesName"),
        SeriesTitle("seriesTitle"),

        /**
         * Both season keys land in seasonNumber, which findSeason compares with a season's order.
         */
        SeasonNumber1("seasonNumber"),
        SeasonNumber2("season"),
        EpisodeCount("episodeCount"),

        CreditTime("creditTimeIn"),
        SeasonAvailableDate("seasonStartDate"),

        Product("product", "products", false),
        StartDate("startDate"),
        @Deprecated EndDate("endDate"),

        Popularity("popularity"),

        AudioType("audioType"),
        IsFree("free"),
        IsOriginal("original"),
        IsHD("hd"),
        IsCCed("closedCaption"),
        IsComingSoon("comingSoon"),
        IsDownloadable("downloadable"),

        IsNew("newContent"),
        Bing("bingId"),

        Spot("spotURL"),
        SpotRating("spotMPAARating"),

        Order("order"),
        EpisodeOrder("episodeNumber"),

        Category("categories", "categoryKeys", true),
        StuntCategory("stuntCategories"),

        Genre("genres", "genreDescription", false),

        Child("childContent"),
        Bonus("bonusMaterials"),
        Preview("previews"),

        /**
         * Actor, Director and a number of other constants have no parse case. They fall to the
         * default branch, so parseField reports them as unhandled.
         */
        Artist("credits", "artistIds", true),
        Actor("actors", "artistIds", true),
        Director("directors"),

        Country("countryOfOrigin", "country", false),

        CCLanguageArray("closedCaptionedLanguages"),

        ResumePoint("progressResumePointSeconds"),
        LastViewed("progressLastViewed"),

        IsPlayable("IsPlayable"),

        @Deprecated SpotifyPlaylist("spotifyPlaylists"),
        SpotifyAlbums("spotifyAlbums"),
        Linear("linear"),

        Files("files"),
        TmsId("tmsId"),
        EIDR_ID("eidrId"),
        DOWNLOAD_DURATION("downloadDuration"),
        PlayerRating("playerRating"),
        PlayerRatingUrl("playerRatingUrl"),

        PlayerAdvisory("playerAdvisory"),
        PlayerAdvisoryUrls("playerAdvisoryUrls"),;

        /**
         * Built from getTag, so the item key, not listKey, indexes it. parseField returns false
         * for any key absent here.
         */
        public static final Map<String, ContentField> BY_KEY = BaseModel.buildTagMap(ContentField.values());
        public final String key;
        public final String listKey;

        /**
         * One-key constants use the same string as key and listKey.
         */
        ContentField(String onlyKey)
        {
            this.key = onlyKey;
            this.listKey = onlyKey;
        }

        /**
         * A null listKey falls back to key. The third argument affects neither field.
         */
        ContentField(String key, String listKey, boolean listOnly)
        {
            this.key = key;
            this.listKey = (listKey != null ? listKey : key);
        }

        /**
         * buildTagMap indexes constants by this tag.
         */
        @Override
        public String getTag()
        {
            return key;
        }

        /**
         * Queries receive the item key, not listKey.
         */
        @Override
        public String asQueryValue()
        {
            return key;
        }
    }

    /**
     * NA until a type is parsed, which keeps hasType false.
     */
    public ContentType contentType = ContentType.NA;

    /**
     * NA here makes getProductType fall back to the top content's product.
     */
    public StreamingService product = StreamingService.NA;

    public String title;
    public String titleBrief;
    public String titleSort;
    public String titleProper;

    public String seriesName;
    public String episodeTitle;

    /**
     * For episodes, the number of the season they belong to. A negative value makes
     * getSeasonOfParent skip the lookup.
     */
    public int seasonNumber;
    public int episodeCount;

    /**
     * Filled from runtime or firstEpisodeRuntime.
     */
    public long duration;

    /**
     * getReleaseYear(false) prefers releaseYearMax when it is positive; otherwise releaseYear is
     * used.
     */
    public int releaseYear;
    public int releaseYearMax;

    public String description;

    /**
     * Raw credit start read from creditTimeIn.
     */
    public int creditTime;

    /**
     * Ten below creditTime when that is positive, else 0. For example, 3600 gives 3590 and 0 gives
     * 0.
     */
    public int creditStartOffset;

    /**
     * Raw date text. A new value clears startDateValue so that getStartDate parses it again.
     */
    public String startDate;

    @Deprecated
    public String endDate;

    /**
     * Parsed form of startDate, filled lazily by getStartDate.
     */
    public Date startDateValue;

    public String studio;
    public int studioId;

    /**
     * Same pattern as startDate: a new string clears seasonAvailableDateValue.
     */
    public String seasonAvailableDate;
    public Date seasonAvailableDateValue;

    /**
     * Compared without subtraction in popularityComparator, so large values cannot overflow the
     * result.
     */
    public long popularity;

    public String bingId;

    /**
     * reset clears isFree, isDownloadable and isComingSoon but leaves isOriginal, isHD and isCCed
     * as they are.
     */
    public boolean isOriginal, isHD, isCCed , isFree = false, isDownloadable = false, isComingSoon = false;

    public boolean isNew;

    public String audioType = null;

    /**
     * Id of the parent entry, resolved through ContentRegistry by getTopContent. finishParse
     * stamps previews with this entry's id.
     */
    public String topId;

    public String nextId;
    public String previousId;

    public NamedItem country = null;

    /**
     * rating is interned only once both strings are known, whichever arrives second.
     */
    public String ratingCode, ratingSystem;
    /**
     * RatingRank writes its rank onto whatever object rating currently refers to.
     */
    public StoreKey rating = StoreKey.UNKNOWN;
    /**
     * -1 means unset. addChild sorts only for children with order > -1, and indexComparator then
     * falls back to titles.
     */
    public int order = -1;

    /**
     * Set together through setResumeState.
     */
    public String resumeKey;
    public long resumeTime;
    public boolean resumeCompleted;

    public String playerRatingUrl = null, playerRating = null;
    public String playerAdvisoryUrls = null, playerAdvisory = null;

    /**
     * Replaced as a whole by the Child field; the per-type lists are filled separately by
     * addChild.
     */
    public final List<CatalogContent> children = new ArrayList<CatalogContent>();
    public final List<CatalogContent> bonusMaterials = new ArrayList<CatalogContent>();
    public final List<CatalogContent> previews = new ArrayList<CatalogContent>();

    /**
     * Weak link to the object passed to setParent. finishParse reads it once and then sets it to
     * null.
     */
    public WeakReference<CatalogContent> parentRef = new WeakReference<CatalogContent>(null);

    /**
     * Per-type child lists created lazily by childrenListOf. The same lock also guards children.
     */
    public final Map<ContentType, List<CatalogContent>> childrenByType = new HashMap<ContentType, List<CatalogContent>>();
    /**
     * Artist parsing appends to this list without duplicates and never clears it.
     */
    public final List<RoleGroup> artists = new ArrayList<RoleGroup>();

    public final List<MediaGroup> categories = new ArrayList<MediaGroup>();
    public final List<MediaGroup> stuntCategories = new ArrayList<MediaGroup>();

    public final List<DescribedItem> genres = new ArrayList<DescribedItem>();

    /**
     * releasePlaySession clears this only when handed this exact instance.
     */
    public PlaySession playSession = null;

    /**
     * Null means nothing is known, so hasAllFields returns false. An empty set makes hasAllFields
     * true for any request.
     */
    public Set<ContentField> loadedFields = null;

    /**
     * Resolves role_id to an ArtistRole in the registry and returns an immutable empty list when
     * it is unknown. Otherwise it walks artists in order and keeps each group holding that role,
     * once, unless the group appears in any of the except lists. For example, with groups A and B
     * both holding the role and B in an except list, the result is [A].
     */
    public List<RoleGroup> getCreditsFor(final String role_id, final List<RoleGroup>... except)
    {
        final ArrayList<RoleGroup> creditList = new ArrayList<RoleGroup>();
        final ArtistRole role = ContentRegistry.getInstance().getByKey(role_id, ArtistRole.class);

        if(role == null)
            return Collections.emptyList();

        // Locked because Artist parsing adds to this list.
        synchronized (artists )
        {
            for(RoleGroup cast : artists)
            {
                if(cast.roles.contains(role) && !creditList.contains(cast) )
                {
                    boolean ok = true;
                    if(except.length > 0)
                    {
                        for(List exs : except)
                        {
                            if(exs.contains(cast))
                            {
                                ok = false;
                                break;
                            }
                        }
                    }
                    if(ok)
                        creditList.add(cast);
                }
            }
        }

        return creditList;
    }

    /**
     * Copies are taken under the lock so callers can iterate while parsing replaces the contents.
     */
    public List<CatalogContent> getBonusMaterials()
    {
        synchronized (bonusMaterials)
        {
            return new ArrayList<CatalogContent>(bonusMaterials);
        }
    }

    public List<MediaGroup> getStuntCategories()
    {
        synchronized (stuntCategories)
        {
            return new ArrayList<MediaGroup>(stuntCategories);
        }
    }

    /**
     * Through childrenListOf, asking for a type that is not yet present creates and stores an
     * empty list for it.
     */
    public List<CatalogContent> getChildrenOfType(ContentType type)
    {
        synchronized (childrenByType)
        {
            return new ArrayList<CatalogContent>(childrenListOf(type));
        }
    }

    /**
     * Raw comparator that casts both arguments. When both orders are set, or when either title is
     * null, entries are compared by contentType and then by order. Otherwise titles decide. For
     * example, orders 3 and 1 of the same type put the order-1 entry first, while order 2 against
     * -1 with both titles set compares the titles.
     */
    public static Comparator<CatalogContent> indexComparator = new Comparator() {
        @Override
        public int compare(Object lc, Object rc)
        {
            final CatalogContent l = (CatalogContent) lc;
            final CatalogContent r = (CatalogContent) rc;

            // titles decide only when an order is missing on either side
            if(l.order != -1 && r.order != -1 || l.title == null || r.title == null)
            {
                // Enum compareTo uses declaration order, so mixed types group by ContentType
                // position before order is considered.
                if(l.contentType != r.contentType)
                {
                    L.e("indexComparator !!    l ===" + l + " .." + l.order + ".." + l.title + " :: [" + r + " .." + r.order + ".." + r.title);
                    return l.contentType.compareTo(r.contentType);
                }
                // With a null title and an unset order, -1 sorts ahead of any set order.
                return Integer.compare(l.order, r.order);
            }
            else
            {
                L.e("indexComparator !! l === [" + l + " .." + l.title + " :: [" + r + " .." + r.title);
                // String.compareTo orders by UTF-16 code units, so it is case-sensitive.
                return l.title.compareTo(r.title);
            }
        }
    };

    /**
     * Raw comparator that casts both arguments; equal popularity ties.
     */
    public static Comparator<CatalogContent> popularityComparator = new Comparator() {
        @Override
        public int compare(Object l, Object r)
        {
            final CatalogContent _l = (CatalogContent) l;
            final CatalogContent _r = (CatalogContent) r;

            // higher popularity first
            return _l.popularity == _r.popularity ? 0 : _l.popularity > _r.popularity ? -1 : 1;
        }
    };

    /**
     * Ascending by getReleaseYear(false), so releaseYearMax counts when positive. Ties are broken
     * by nameComparator; for example, 2019 sorts before 2021.
     */
    public static Comparator<CatalogContent> countComparator = new Comparator<CatalogContent>() {
        @Override
        public int compare(CatalogContent l, CatalogContent r)
        {
            return l.getReleaseYear(false) == r.getReleaseYear(false) ? nameComparator.compare(l,r)
                    : l.getReleaseYear(false) > r.getReleaseYear(false) ? 1 : -1;
        }
    };

    /**
     * Null titles sort first and two nulls are equal. Otherwise the order is case-sensitive
     * String.compareTo.
     */
    public static Comparator<CatalogContent> nameComparator = new Comparator<CatalogContent>()
    {
        @Override
        public int compare(CatalogContent l, CatalogContent r)
        {
            if(l.title == null || r.title == null)
                return l.title == null && r.title == null ? 0 : l.title == null ? -1 : 1;

            return l.title.compareTo(r.title);
        }
    };

    public String getCopyrightLine()
    {
        String line = studio;
        if(!TextUtils.isEmpty(line))
        {
            if(line.charAt(0) == '\u00A9')
                return line;

            int year = getReleaseYear(true);
            if(year > 0)
                return '\u00A9' + " " + year + " " + line
                        + (DebugFlags.enabled ? " [ id:" + studioId + " ]" : "") + "";
        }
        return null;
    }

    /**
     * A null description becomes an empty string, except for previews, which keep null.
     */
    public String getDescription()
    {
        return description == null && contentType != ContentType.Preview ? "": description;
    }

    /**
     * Run after all fields are parsed. It hooks this entry under its top content, re-hooks its
     * children under theirs, trims the lists and stamps previews with this id before the base
     * class finishes.
     */
    @Override
    public void finishParse()
    {
        // Each getTopContent call is a registry lookup. When the top is not registered yet, the
        // object from setParent is used, but only if its id equals topId.
        if(this.getTopContent() != null)
            this.getTopContent().addChild(this);
        else if(this.topId != null)
        {
            final CatalogContent ref = parentRef != null ? parentRef.get() : null;
            if(ref != null && topId.equals(ref.id))
                ref.addChild(this);
        }

        // Later calls read parentRef only after a null check, so clearing it here is tolerated.
        parentRef = null; //once finished parsing, "parentRef" is no longer useful.

        // A child's top may be this entry; addChild ignores children already in the per-type list.
        for(CatalogContent child : getChildren())
            if(child.getTopContent() != null)
                child.getTopContent().addChild(child);


        // children is trimmed under childrenByType because that lock guards it.
        synchronized (childrenByType)
        {
            ((ArrayList<CatalogContent>) children).trimToSize();
        }

        synchronized (bonusMaterials)
        {
            ((ArrayList<CatalogContent>) bonusMaterials).trimToSize();
        }

        synchronized (previews)
        {
            // This makes each preview's getTopContent resolve to this entry. It happens after the
            // linking step, so previews are not added through addChild here.
            for(CatalogContent prev : previews)
            {
                prev.topId = id;
            }
            ((ArrayList<CatalogContent>) previews).trimToSize();
        }

        ((ArrayList<MediaGroup>) categories).trimToSize();
        ((ArrayList<MediaGroup>) stuntCategories).trimToSize();
        ((ArrayList<DescribedItem>) genres).trimToSize();

        super.finishParse();
    }

    /**
     * Copy of the flat list, not of the per-type lists.
     */
    public List<CatalogContent> getChildren()
    {
        synchronized (childrenByType)
        {
            return new ArrayList<CatalogContent>(children);
        }
    }

    /**
     * isIncomplete compares this flat count with the per-type counts.
     */
    public int getChildCount()
    {
        synchronized (childrenByType)
        {
            return children.size();
        }
    }

    public List<DescribedItem> getGenres()
    {
        synchronized (genres)
        {
            return new ArrayList<DescribedItem>(genres);
        }
    }

    /**
     * Registry lookup of a WatchProgress stored under this entry's id.
     */
    public WatchProgress getSeries()
    {
        return ContentRegistry.getInstance().getByKey(id, WatchProgress.class);
    }

    /**
     * Reports 0 instead of the stored time for a forced refresh, or when isIncomplete finds the
     * series or season tree inconsistent.
     */
    @Override
    public long getLastUpdated()
    {
        if(forceRefresh)
            return 0;

        if(isIncomplete())
            return 0;

        return super.getLastUpdated();
    }

    /**
     * Falls back to the top content when no matching season is found.
     */
    public CatalogContent getSeasonOrParent()
    {
        CatalogContent season = getSeasonOfParent();

        return season == null ? getTopContent(): season;
    }

    /**
     * Passing attach=true to findSeason also adds the parent's matching episodes to the season. No
     * top content or a negative seasonNumber gives null; season 0 is still looked up.
     */
    public CatalogContent getSeasonOfParent()
    {
        CatalogContent parent = getTopContent();
        L.e("getSeasonOfParent   " + this + ".. " + seasonNumber + " .. " + parent );

        return parent == null || seasonNumber < 0 ? null: parent.findSeason(seasonNumber, true);
    }

    /**
     * Registry lookup by nextId; null when no id is set.
     */
    public CatalogContent getNextContent()
    {
        return nextId != null ? ContentRegistry.getInstance().getByKey(nextId, CatalogContent.class): null;
    }

    /**
     * For example, "42" gives "42", while "0", "-3" and non-numeric text all give null.
     */
    public String getValidNextId()
    {
        // only positive numeric ids count as a valid next content
        try
        {
            return nextId == null || Long.parseLong(nextId) <= 0 ? null : nextId;
        }
        catch (NumberFormatException nfe)
        {
        }
        return null;
    }

    /**
     * Zeroing lastUpdated and loadedFields makes the entry look unloaded. The per-type lists,
     * artists, categories and genres are left as they are.
     */
    @Override
    public void reset(Context context)
    {
        lastUpdated = 0;
        loadedFields = null;
        isNew = false;
        isComingSoon = false;
        isDownloadable = false;
        isFree  = false;
        playerAdvisoryUrls = null;
        playerAdvisory = null;
        playerRatingUrl = null;
        playerRating = null;

        synchronized (previews)
        {
            previews.clear();
        }
        synchronized (childrenByType)
        {
            children.clear();
        }
        synchronized (bonusMaterials)
        {
            bonusMaterials.clear();
        }
    }

    public PlaySession getPlaySession()
    {
        return getPlaySessionChecked(false);
    }


    /**
     * With loose_check false, a missing, stopped or stopping session is reported to ErrorReporter.
     * The session is returned either way, and loose_check true skips the report.
     */
    public PlaySession getPlaySessionChecked(boolean loose_check)
    {
        if((playSession == null || playSession.stopped || playSession.hasStoppingFrom()) && !loose_check)
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("Entity-Content", "getPlaySession INVALID ! " + playSession));
        return playSession;
    }

    /**
     * Matches exact classes with equals, so subclasses of these requests are not accepted.
     */
    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(final Class<R> request)
    {
        return request.equals(ContentRequest.class) || request.equals(PlaybackRequest.class) || request.equals(UserHistoryRequest.class);
    }

    public List<CatalogContent> getPreviews()
    {
        synchronized (previews)
        {
            return new ArrayList<CatalogContent>(previews);
        }
    }

    public CatalogContent getPreviousContent()
    {
        return previousId != null ? ContentRegistry.getInstance().getByKey(previousId, CatalogContent.class): null;
    }

    /**
     * The crumb is cast to CatalogContent, so any other object type throws ClassCastException.
     */
    @Override
    public void setParent(Object crumb)
    {
        this.parentRef = new WeakReference<CatalogContent>((CatalogContent)crumb);
    }

    /**
     * Adds only to the per-type list for the child's type, not to children, and skips a child
     * already present by equals. The list is re-sorted only when the new child has order > -1. For
     * example, orders [1,3] plus 2 give [1,2,3], while a child with order -1 is just appended. An
     * IllegalArgumentException from the sort is logged, and the child stays added.
     */
    public final void addChild(CatalogContent child)
    {
        synchronized (childrenByType)
        {
            final List<CatalogContent> items = childrenListOf(child.contentType);
            if(!items.contains(child))
            {
                items.add(child);

                if(child.order > -1)
                {
                    try
                    {
                        Collections.sort(items, indexComparator);
                    }
                    catch (IllegalArgumentException e)
                    {
                        L.e("!!!!!!!!!!!!! for child[" + child + " " + child.order + ".." + child.contentType + "] content ===" + this + "::" + items);
                    }
                }

                ((ArrayList<CatalogContent>) items).trimToSize();
            }
        }
    }

    /**
     * Stores an empty list for a missing type, so the result is never null. Every shown caller
     * holds the childrenByType lock.
     */
    public final List<CatalogContent> childrenListOf(ContentType type)
    {
        if(!childrenByType.containsKey(type))
        {
            ArrayList<CatalogContent> grouped = new ArrayList<CatalogContent>();
            grouped.trimToSize();
            childrenByType.put(type, grouped);
        }
        return childrenByType.get(type);
    }

    /**
     * Delegates with force=true, so incoming titles and descriptions overwrite existing ones.
     */
    @Override
    public boolean parseField(String key, JsonReader reader, Object parent, Map<String, Object> outMap, boolean weak_merge, boolean merge) throws IOException, InstantiationException, IllegalAccessException
    {
        return parseField(key, reader, parent, outMap, weak_merge, merge, true);
    }

    @Override
    public String toString()
    {
        return super.toString() + "{" + title + " ,, " + contentType + " ,, " + product + "}";
    }

    /**
     * For a key not in BY_KEY, and for constants without a parse case, it returns false without
     * reading the value, leaving the caller to skip it. Handled fields read with the current value
     * as default, or take parent as the value when reader is null, then return true.
     */
    public boolean parseField(String key, JsonReader reader, Object parent, Map<String, Object> outMap, boolean weak_merge, boolean merge, boolean force) throws IOException, InstantiationException, IllegalAccessException
    {
        ContentField field = ContentField.BY_KEY.get(key);

        if (field == null)
            return false;

        Object val = null;

        // without a reader, "parent" carries the already parsed value
        switch (field)
        {
            case IsComingSoon:
                val = reader != null ? BaseModel.readBooleanValue(reader, isComingSoon) : parent;
                isComingSoon = (Boolean) val;
                break;
            case IsDownloadable:
                val = reader != null ? BaseModel.readBooleanValue(reader, isDownloadable) : parent;
                isDownloadable = (Boolean) val;
                break;

            case IsFree:
                val = reader != null ? BaseModel.readBooleanValue(reader, isFree): parent;
                isFree = (Boolean) val;
                break;

            case IsOriginal:
                val = reader != null ? BaseModel.readBooleanValue(reader, isOriginal) : parent;
                isOriginal = (Boolean) val;
                break;

            case IsHD:
                val = reader != null ? BaseModel.readBooleanValue(reader, isHD) : parent;
                isHD = (Boolean) val;
                break;

            case IsCCed:
                val = reader != null ? BaseModel.readBooleanValue(reader, isCCed) : parent;
                isCCed = (Boolean) val;
                break;

            case ID:
                val = reader != null ? BaseModel.readString(reader, id) : parent;
                id = (String) val;
                break;

            case Type:
                // The current type's display name is the read default, and the text is converted
                // through ContentType.fromName.
                val = reader != null ? readString(reader, contentType.getDisplayName()) : parent;
                contentType = ContentType.fromName((String) val);
                break;
            case Type_FromArtistCall:
                val = reader != null ? readString(reader, contentType.getDisplayName()) : parent;
                contentType = ContentType.fromName((String) val);
            break;

            case Studio:
                val = reader != null ? BaseModel.readString(reader, studio) : parent;
                studio = (String) val;
                break;
            case StudioId:
                val = reader != null ? BaseModel.readInt(reader, studioId) : parent;
                studioId = (Integer) val;
                break;

            case StartDate:
                val = reader != null ? BaseModel.readString(reader, startDate) : parent;
                startDate = (String) val;
                // Clearing the cached Date makes getStartDate parse the new text.
                if(startDate != null)
                    startDateValue = null;
                break;

            case EndDate:
                val = reader != null ? BaseModel.readString(reader, endDate) : parent;
                endDate = (String) val;
                break;

            case RatingRank:
                val = reader != null ? BaseModel.readInt(reader, rating.rank) : parent;
                rating.rank = (Integer) val;
                break;

            case Rating:
                val = reader != null ? BaseModel.readString(reader, ratingCode) : parent;
                ratingCode = (String) val;

                // Whichever of the code and the system arrives second builds the interned rating,
                // so key order in the JSON does not matter.
                if (ratingCode != null && ratingSystem != null)
                    rating = StoreKey.intern(ratingCode, ratingSystem);

                break;
            case RatingSystem:
                val = reader != null ? BaseModel.readString(reader, ratingSystem) : parent;
                ratingSystem = (String) val;
                if (ratingCode != null && ratingSystem != null)
                    rating = StoreKey.intern(ratingCode, ratingSystem);

                break;

            case Duration1:
                val = reader != null ? BaseModel.readLong(reader, duration) : parent;
                duration = (Long) val;
                break;
            case Duration2:
                val = reader != null ? BaseModel.readLong(reader, duration) : parent;
                duration = (Long) val;
            break;

            case Popularity:
                val = reader != null ? BaseModel.readLong(reader, popularity) : parent;
                popularity = (Long) val;
                break;

            // Expects an array of objects. The first key of each object and the reader go to
            // readAndCache to get the Artist. Remaining keys are offered to the RoleGroup, then to
            // the Artist, and are skipped if neither handles them. The group is added once.
            // Without a reader, groups from parent are merged in without duplicates and existing
            // groups are kept.
            case Artist:

                synchronized (artists)
                {
                    if (reader != null)
                    {
                        // A JSON null is consumed and leaves artists unchanged.
                        if (reader.peek() == JsonToken.NULL)
                        {
                            reader.skipValue();
                            val = parent;
                        }
                        else
                        {
                            reader.beginArray();
                            while (reader.hasNext())
                            {
                                reader.beginObject();
                                try
                                {
                                    Artist actor = readAndCache(reader.nextName(), reader, Artist.class, false, true);
                                    if (actor != null)
                                    {
                                        RoleGroup group = getOrCreateMerged(RoleGroup.class, actor, this);
                                        while (reader.hasNext())
                                        {
                                            String god = reader.nextName();
                                            boolean handled = group.parseField(god, reader, null, null, false, false);
                                            if (!handled)
                                                handled = actor.parseField(god, reader, null, null, false, false);
                                            if (!handled)
                                                reader.skipValue();
                                        }
                                        if(!artists.contains(group))
                                            artists.add(group);
                                    }
                                }
                                catch (IllegalAccessException | InstantiationException re)
                                {
                                    // the rest of this entry is skipped below
                                }
                                // Drains keys left after a failed or partial read so that
                                // endObject stays valid.
                                while (reader.hasNext())
                                {
                                    reader.skipValue();
                                }
                                reader.endObject();
                            }
                            while (reader.hasNext())
                            {
                                reader.skipValue();
                            }

                            reader.endArray();
                            val = artists;
                        }
                    }
                    else if (parent != null)
                    {
                        List<RoleGroup> old_ones = (List<RoleGroup>) parent;
                        for (RoleGroup group : old_ones)
                        {
                            if(!artists.contains(group))
                                artists.add(group);
                        }

                        val = parent;
                    }
                }


                break;
            case Genre:
                // A non-null list replaces the genres as a whole; a null one leaves the old genres
                // in place.
                val = reader != null ? readList(reader, DescribedItem.class, key, true, false) : parent;
                if (val != null)
                {
                    synchronized (genres)
                    {
                        genres.clear();
                        genres.addAll((List<DescribedItem>) val);
                    }
                }
                break;

            case Category:
                if ((val = reader != null ? readList(reader, MediaGroup.class, key, true, false) : parent) != null)
                {
                    synchronized (categories)
                    {
                        categories.clear();
                        // Groups pass through MediaGroup.resolveGroups before they are stored.
                        categories.addAll(MediaGroup.resolveGroups((List<MediaGroup>) val));
                    }
                }
                break;

            case StuntCategory:
                if ((val = reader != null ? readList(reader, MediaGroup.class, key, true, false) : parent) != null)
                {
                    synchronized (stuntCategories)
                    {
                        stuntCategories.clear();
                        stuntCategories.addAll(MediaGroup.resolveGroups((List<MediaGroup>) val));
                    }
                }
                break;

            case AudioType:
                val = reader != null ? BaseModel.readString(reader, audioType) : parent;
                audioType = (String) val;
                AudioFormat audioFormat = AudioFormat.NA;
                audioFormat = audioType == null ? AudioFormat.NA : AudioFormat.byLabel.get(audioType);
                break;

            case SeriesName:
            case SeriesTitle:
                // The value is read before the force check, so the reader stays aligned even when
                // the existing name is kept.
                val = reader != null ? BaseModel.readString(reader, seriesName) : parent;

                // With force off, a non-empty existing name wins. outMap still records the
                // incoming value.
                if(!force && !TextUtils.isEmpty(seriesName))
                    break;

                seriesName = (String) val;
                break;

            case ID_FromArtistCall:
                val = reader != null ? BaseModel.readString(reader, id) : parent;
                id = (String) val;
                break;

            case SeasonNumber1:
            case SeasonNumber2:
                val = reader != null ? BaseModel.readInt(reader, seasonNumber) : parent;
                seasonNumber = (Integer) val;
                break;

            case EpisodeCount:
                val = reader != null ? BaseModel.readInt(reader, episodeCount) : parent;
                episodeCount = (Integer) val;
                break;

            case CreditTime:
                val = reader != null ? BaseModel.readInt(reader, creditTime) : parent;
                // Stores creditTime, then derives the offset. For example, 120 gives 110, and 0 or
                // a negative value gives 0.
                creditStartOffset = (creditTime = (Integer) val) > 0 ? creditTime - 10 : 0;
                break;

            case SeasonAvailableDate:
                val = reader != null ? BaseModel.readString(reader, seasonAvailableDate) : parent;
                seasonAvailableDate = (String) val;
                if(seasonAvailableDate != null)
                    seasonAvailableDateValue = null;
                break;

            case Product:
                // The current product id is the read default; the text is resolved through
                // StreamingService.fromPlayName.
                val = reader != null ? BaseModel.readString(reader, product.id) : parent;
                product = StreamingService.fromPlayName((String) val);
                break;

            case ReleaseYear:
            case ReleaseYearMin:
                // Both the plain and the minimum release year keys fill releaseYear.
                val = reader != null ? BaseModel.readInt(reader, releaseYear) : parent;
                releaseYear = (Integer) val;
                break;

            case ReleaseYearMax:
                val = reader != null ? BaseModel.readInt(reader, releaseYearMax) : parent;
                releaseYearMax = (Integer) val;
                break;

            case TitleBriefed:
                val = reader != null ?BaseModel.readString(reader, titleBrief) : parent;
                if(!force && !TextUtils.isEmpty(titleBrief))
                    break;
                titleBrief = (String) val;
                break;

            case TitleSort:
                val = reader != null ? BaseModel.readString(reader, titleSort) : parent;
                if(!force && !TextUtils.isEmpty(titleSort))
                    break;
                titleSort = (String) val;
                break;

            case TitlePCase:
                val = reader != null ? BaseModel.readString(reader, titleProper) : parent;
                if(!force && !TextUtils.isEmpty(titleProper))
                    break;
                titleProper = (String) val;
                break;

            case Country:
                // The country text is turned into a cached NamedItem through getOrCreate.
                val = reader != null ? CachedModel.getOrCreate(BaseModel.readString(reader, null), NamedItem.class, false): parent;
                country = (NamedItem) val;
                break;

            case Order:
            case EpisodeOrder:
                // Both keys fill order, which indexComparator and findSeason use.
                val = reader != null ? BaseModel.readInt(reader, order) : parent;
                order = (Integer) val;
                break;

            case Title:
                val = reader != null ? BaseModel.readString(reader, title) : parent;
                if(!force && !TextUtils.isEmpty(title))
                    break;

                title = (String) val;
                break;

            case EpisodeTitle:
                val = reader != null ? BaseModel.readString(reader, episodeTitle) : parent;
                if(!force && !TextUtils.isEmpty(episodeTitle))
                    break;
                episodeTitle = (String) val;
                break;

            case Description:
                val = reader != null ? BaseModel.readString(reader, description) : parent;

                if(!force && !TextUtils.isEmpty(description))
                    break;

                description = (String) val;
                break;

            case TopID:
                val = reader != null ? BaseModel.readString(reader, topId) : parent;
                topId = (String) val;
                break;

            case NextID:
                val = reader != null ? BaseModel.readString(reader, nextId) : parent;
                nextId = (String) val;
                break;

            case PreviousID:
                val = reader != null ? BaseModel.readString(reader, previousId) : parent;
                previousId = (String) val;
                break;

            case Bing:
                val = reader != null ? BaseModel.readString(reader, bingId) : parent;
                bingId = (String) val;
                break;

            case Child:
                // A non-null list replaces children. The per-type lists in childrenByType are not
                // touched here.
                val = reader != null ? CachedModel.readObjectList(reader, CatalogContent.class, weak_merge, merge, this) : parent;
                if(val != null)
                {
                    synchronized (childrenByType)
                    {
                        children.clear();
                        children.addAll((List<CatalogContent>) val);
                    }
                }
                break;

            case Bonus:
                val = reader != null ? CachedModel.readObjectList(reader, CatalogContent.class, weak_merge, merge, this) : parent;
                if(val != null)
                {
                    synchronized (bonusMaterials)
                    {
                        bonusMaterials.clear();
                        bonusMaterials.addAll((List<CatalogContent>) val);
                    }
                }
                break;

            case Preview:
                val = reader != null ? CachedModel.readObjectList(reader, CatalogContent.class, weak_merge, merge, this) : parent;
                if(val != null)
                {
                    synchronized (previews)
                    {
                        previews.clear();
                        previews.addAll((List<CatalogContent>) val);
                    }
                }

                break;

            case IsNew:
                val = reader != null ? BaseModel.readBooleanValue(reader, this.isNew) : parent;
                isNew = (Boolean) val;
            break;

            // These return before outMap is written, so the value stays unread in the reader.
            case SpotifyAlbums:
            case Linear:
            case SpotifyPlaylist:
            default:
                return false;

            case PlayerRating:
                val = reader != null ? BaseModel.readString(reader, playerRating) : parent;
                playerRating = (String) val;
                break;
            case PlayerRatingUrl:
                val = reader != null ? BaseModel.readString(reader, playerRatingUrl) : parent;
                playerRatingUrl = (String) val;
                break;
            case PlayerAdvisory:
                val = reader != null ? BaseModel.readString(reader, playerAdvisory) : parent;
                playerAdvisory = (String) val;
           break;
            case PlayerAdvisoryUrls:
                val = reader != null ? BaseModel.readString(reader, playerAdvisoryUrls) : parent;
                playerAdvisoryUrls = (String) val;
                break;

        }

        // Records the value under the item key, even when a force=false case kept the old field.
        if(outMap != null)
            outMap.put(field.key, val);

        return true;
    }

    /**
     * Each call is a fresh registry lookup and returns null while topId is unset or unregistered.
     */
    public CatalogContent getTopContent()
    {
        return topId != null ? ContentRegistry.getInstance().getByKey(String.valueOf(topId), CatalogContent.class) : null;
    }

    /**
     * Walks up the top chain until a set product is found. For example, an episode with NA under a
     * series with a product returns the series' product.
     */
    public StreamingService getProductType()
    {
        return product != null && product != StreamingService.NA ?  product : getTopContent() != null ? getTopContent().getProductType() : product;
    }

    /**
     * Registry lookup of another model type stored under the same id.
     */
    public OrderedItem getContentDetails()
    {
        return ContentRegistry.getInstance().getByKey(id, OrderedItem.class);
    }

    public ScoredItem getContentMeta()
    {
        return ContentRegistry.getInstance().getByKey(id, ScoredItem.class);
    }

    /**
     * No season children gives null. Otherwise the last season whose order equals seasonNumber is
     * chosen, since the loop does not stop at the first match.
     */
    public CatalogContent findSeason(int seasonNumber, boolean attach)
    {
        List<CatalogContent> seasons = getChildrenOfType(ContentType.Season);
        L.e(toString() + "  --- " + seasons.size());
        if(seasons.isEmpty())
            return null;

        CatalogContent season = null;
        for(CatalogContent con : seasons)
        {
            if(con.order == seasonNumber)
            {
                season = con;
            }
        }
        // Episodes already in the season are skipped by addChild.
        if(season != null && attach)
        {
            // attach the parent's episodes of that season to it
            for(CatalogContent item : getChildrenOfType(ContentType.Episode))
            {
                if(item.seasonNumber == seasonNumber)
                {
                    season.addChild(item);
                }
            }
        }
        return season;
    }

    /**
     * Parses lazily and caches the result. A series without its own date borrows the first
     * episode's startDate and writes it into startDate. It returns null when no date is available.
     */
    public Date getStartDate()
    {
        if(startDateValue == null)
        {
            if (startDate == null && (contentType == ContentType.Series || contentType == ContentType.SeriesSeasoned) && getChildrenOfType(ContentType.Episode).size() > 0)
                startDate = getChildrenOfType(ContentType.Episode).get(0).startDate;
            if (startDate != null)
                startDateValue = BaseModel.parseDate(startDate, startDateValue);
        }
        return startDateValue;
    }

    /**
     * Seasons carry their number in order, matching what findSeason compares against.
     */
    public int getSeasonNumber()
    {
        return contentType == ContentType.Season ? order : seasonNumber;
    }

    /**
     * For example, releaseYear 2010 and releaseYearMax 2014 give 2014 for centric=false and 2010
     * for centric=true; a max of 0 always gives 2010.
     */
    public int getReleaseYear(boolean centric)
    {
        return !centric && releaseYearMax > 0 ? releaseYearMax : releaseYear;
    }

    /**
     * A seasoned series whose episodeCount is known and equal to 0 counts as coming soon. If it is
     * not flagged itself and has exactly one season, the answer comes from that season. Otherwise
     * its own flag decides.
     */
    public boolean isComingSoonInSeason()
    {
        if (this.contentType == ContentType.SeriesSeasoned && hasAllFields(ContentField.EpisodeCount) && this.episodeCount == 0)
            return true;
        if (!this.isComingSoon && this.contentType == ContentType.SeriesSeasoned)
        {
            synchronized (childrenByType)
            {
                List<CatalogContent> seasons = childrenListOf(ContentType.Season);

                if (seasons.size() != 1)
                    return false;

                return seasons.get(0).isComingSoonInSeason();
            }
        }

        return this.isComingSoon;
    }

    public Boolean getIsFree()
    {
        return this.isFree;
    }

    public void setResumeState(String resume_key, long resume_time, boolean completed)
    {
        resumeKey = resume_key;
        resumeTime = resume_time;
        resumeCompleted = completed;
    }

    public boolean hasType()
    {
        return contentType != null && contentType != ContentType.NA;
    }

    /**
     * Empty loadedFields means everything is loaded; null means nothing is known.
     */
    public boolean hasAllFields(List<ContentField> fields)
    {
        return loadedFields != null && (loadedFields.isEmpty() || loadedFields.containsAll(fields));
    }

    public boolean hasAllFields(ContentField... fields)
    {
        return hasAllFields(Arrays.asList(fields));
    }

    /**
     * For a series, every flat child must be a season, and the seasons' child counts must add up
     * to the series' episode list. For example, 2 children, seasons holding 5 and 4, and 9
     * episodes pass; then any expired season or episode still marks it incomplete. A season needs
     * every child to be playable and unexpired. Other types are never incomplete.
     */
    public boolean isIncomplete()
    {
        if(contentType == ContentType.SeriesSeasoned || contentType == ContentType.Series)
        {
            // The lock is reentrant, so the nested getChildCount calls can take it again.
            synchronized (childrenByType)
            {
                final List<CatalogContent> seasons = childrenListOf(ContentType.Season);
                final List<CatalogContent> episodes = childrenListOf(ContentType.Episode);
                int count = 0;
                for (CatalogContent season : seasons)
                {
                    count += season.getChildCount();
                }

                if(seasons.size() != getChildCount())
                {
                    L.e("incomplete_content -- (3-1) " + this);
                    return true;
                }
                else
                if(count != episodes.size())
                {
                    L.e("incomplete_content -- (3-2) " + this);
                    return true;
                }
                else
                {
                    for(CatalogContent season : seasons)
                    {
                        if(season.isExpired())
                        {
                            // Looked up only for logging; the result is true either way.
                            final BaseModel top = season.getSeasonOrParent();
                            L.e("incomplete_content -- Season ::"  + this + " has episode :: " + season + " has top ???" + top);
                            if(top != null)
                                L.e("incomplete_content::" + top.isExpired());
                            return true;
                        }
                    }

                    for(CatalogContent episode : episodes)
                    {
                        if(episode.isExpired())
                        {
                            final BaseModel top = episode.getSeasonOfParent();
                            L.e("incomplete_content -- Episode ::"  + this + "   -- " + episode  + " has top ???" + top);
                            if(top != null)
                                L.e("incomplete_content::" + top.isExpired());
                            return true;
                        }
                    }
                }
            }
        }
        else
        if(contentType == ContentType.Season)
        {
            synchronized (childrenByType)
            {
                List<CatalogContent> my_episodes = EntityHelper.getPlayableChildren(this);
                if(my_episodes.size() != getChildCount())
                {
                    L.e("incomplete_content == season -- " + this);
                    return true;
                }

                for(CatalogContent episode : my_episodes)
                {
                    if(episode.isExpired())
                    {
                        final BaseModel top = episode.getSeasonOfParent();
                        L.e("incomplete_content -- " + this + " has episode :: " + episode  + " has top ???" + top);
                        if(top != null)
                            L.e("incomplete_top::" + top.isExpired());
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public String getName()
    {
        // Episodes use titleProper. Seasons are prefixed with the top content's title and " - ",
        // or shown alone without a top. Every other type uses title.
        return contentType == ContentType.Episode ? titleProper : contentType == ContentType.Season ? (getTopContent() == null ? "" : getTopContent().title + " - ") + title : title;
    }

    public <R extends BaseApiRequest<?>> void releasePlaySession(R req, PlaySession session)
    {
        // req is cast to PlaybackRequest, so any other request type throws ClassCastException.
        final PlaybackRequest.PlaybackAction action = ((PlaybackRequest) req).getPlayState();
        if((action == PlaybackRequest.PlaybackAction.Stop || action == PlaybackRequest.PlaybackAction.Download ))
        {
            // The instances are compared by identity, so an older session cannot clear a newer
            // one.
            if(session == playSession)
            {
                L.e("let me reset session - " + session + ".. " + playSession);
                playSession = null;
            }
            else
                L.e("can't release session - " + session + ".. " + playSession);
        }
    }

}

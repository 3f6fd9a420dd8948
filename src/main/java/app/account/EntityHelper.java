/*
 * Static helpers that turn the app's model wrappers into catalog content and answer questions
 * about it: its rating, which item to play, its playable children, how far the user has watched,
 * and whether paywall rules apply. toEntity is the shared unwrapping step that getProgress and
 * isPaywallBlocked build on. getProgress also relies on getMostImportantVideo, which falls back to
 * getMainPlayableChildren. Many answers read shared singletons: the auth state, the user cache
 * with its watch history and product set, the app config, and debug settings that can override
 * products and badges.
 */
package app.account;

import android.content.Context;

import app.api.BaseApiRequest;
import app.norvefen.catalog.ContentType;
import app.norvefen.catalog.StreamingService;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.UserCache;
import app.debugsettings.DebugSettingsManager;
import reporting.ErrorReporter;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EntityHelper {

    /**
     * Returns a new list, but when the first element is an Affiliate it first sorts the caller's
     * list in place by Affiliate.ORDER_COMPARATOR. An empty list returns an empty result.
     */
    public static List<NamedItem> sortAndFilterVisible(List<NamedItem> items , boolean showHidden){
        List<NamedItem> ret = new ArrayList<>();
        if(!items.isEmpty() && items.get(0) instanceof Affiliate){
            Collections.sort(items, Affiliate.ORDER_COMPARATOR);
        }
        for(NamedItem item : items){

            // Java precedence groups this as (!hidden && showHidden) || editable. Editable items
            // are always dropped. With showHidden true, only hidden non-editable items are kept;
            // with showHidden false, every non-editable item is kept.
            if(!item.isHidden() && showHidden || item.isEditable())
                continue;

            ret.add(item);
        }
        return ret;
    }

    /**
     * Finds a rating by walking up and then down the content tree. An item's own known rating
     * wins. Otherwise the search recurses into the top content, so an episode without a rating
     * takes its series' rating. A series with no rating of its own uses its last child by index
     * order.
     */
    public static StoreKey getRating(CatalogContent contentInfo) {
        if(contentInfo == null){
            return StoreKey.UNKNOWN;
        }
        if(contentInfo.rating != null && contentInfo.rating != StoreKey.UNKNOWN){
            return contentInfo.rating;
        }
        // The recursion ends at an item with a known rating, at one with no top content, or at a
        // series.
        if(contentInfo.getTopContent() != null){
            return getRating(contentInfo.getTopContent());
        }
        if(contentInfo.contentType == ContentType.Series || contentInfo.contentType == ContentType.SeriesSeasoned){
            Comparator<CatalogContent> compareByOrder = CatalogContent.indexComparator;

            // If the series has no episodes, its bonus materials are used instead. Either list is
            // sorted in place, and the last entry after sorting supplies the rating, even when
            // that entry's own rating is UNKNOWN or null.
            List<CatalogContent> episodes = contentInfo.getChildrenOfType(ContentType.Episode);

            if(episodes.size() == 0){
                episodes = contentInfo.getBonusMaterials();
            }

            CatalogContent highestLevel = null;

            if(episodes.size() > 0){
                Collections.sort(episodes, compareByOrder);
                highestLevel = episodes.get(episodes.size()-1);
            }

            if(highestLevel != null){
                return highestLevel.rating;
            }

            return StoreKey.UNKNOWN;
        }

        return StoreKey.UNKNOWN;
    }

    /**
     * Unwraps a model to the CatalogContent it carries. The first matching branch wins. Any other
     * type, or a wrapper holding nothing, gives null.
     */
    public static CatalogContent toEntity(BaseModel m){
        CatalogContent item = null;
        if(m instanceof CatalogContent){
            item = (CatalogContent) m;
        }else if(m instanceof WatchProgress){
            item = ((WatchProgress) m).getContentInfo();
        }else if(m instanceof OrderedItem){
            item = ((OrderedItem)m).getContent();
        }else if(m instanceof PageBlock){
            // Page blocks and content items are searched for an embedded CatalogContent rather
            // than read from a fixed field.
            item = ((PageBlock)m).findItemOfType(CatalogContent.class);
        } else if(m instanceof ScoredItem){
            item = ((ScoredItem) m).getContent();
        }else if(m instanceof ContentItem){
            item = (((ContentItem)m).findItemOfType(CatalogContent.class));
        }else if(m instanceof SwimLaneItem){
            // Only swim lane items whose content type's playable class is CatalogContent resolve.
            // All others yield null.
            if(CatalogContent.class.equals(((SwimLaneItem)m).contentType.modelClass)){
                try {
                    item = (CatalogContent) CachedModel.getOrCreate(((SwimLaneItem) m).contentId, CatalogContent.class, false);
                }catch (Exception e){
                    // If the cache lookup throws, the registered item for the same id is used, if
                    // any.
                    item = ContentRegistry.getInstance().getByKey(((SwimLaneItem) m).contentId, CatalogContent.class);
                }
            }

        } else if(m instanceof Promotion){
            item = ((Promotion) m).mainContent;
        }else if(m instanceof DownloadItem){
            item = ((DownloadItem) m).getContentMetadata();
        }
        return item;
    }


    /**
     * Lists the episodes that belong to a series or season. A series returns its Episode children
     * unsorted. A season returns the episodes of its parent whose season number equals the
     * season's order, sorted by index. Any other type, or a season with no parent, returns an
     * empty list.
     */
    public static List<CatalogContent> getPlayableChildren(CatalogContent content) {
        ContentType target = ContentType.Episode;

        if(content.contentType == ContentType.Series || content.contentType == ContentType.SeriesSeasoned){
            return content.getChildrenOfType(target);

        }else {
            int order = content.order;
            ArrayList<CatalogContent> ret = new ArrayList<>();


            if(content.contentType == ContentType.Season && content.getTopContent() != null) {
                for (CatalogContent item : content.getTopContent().getChildrenOfType(target)) {
                    // Example: a season with order 2 keeps only the parent's episodes for which
                    // getSeasonNumber() returns 2.
                    if(item.getSeasonNumber() == order)
                        ret.add(item);
                }
                Collections.sort(ret, CatalogContent.indexComparator);
                return ret;
            }
            return ret;
        }
    }

    /**
     * Returns an empty list for null content or for a type that is neither playable nor a series
     * or season. A playable item yields a one-element list holding itself. A series, seasoned
     * series or season yields its direct Episode children. Sorting is done with
     * AppUtils.sortSafely, and only when a comparator is given.
     */
    public static List<CatalogContent> getMainPlayableChildren(CatalogContent content , Comparator<CatalogContent> compareByOrder) {
        List<CatalogContent> items = new ArrayList<>();
        if(content == null){
            return items;
        }
        if(content.contentType.playable){
            items.add(content);
        }else if(content.contentType == ContentType.Series || content.contentType == ContentType.SeriesSeasoned || content.contentType == ContentType.Season) {
            items.addAll(content.getChildrenOfType(ContentType.Episode));
        } else {
            return items;
        }

        if(compareByOrder != null) {
            AppUtils.sortSafely(items, compareByOrder);
        }
        return items;
    }

    /**
     * Picks what to play for a piece of content. A playable item is returned as is. Otherwise, for
     * a signed-in user whose watch history is fully loaded, the last history entry whose top
     * content is this exact object (compared by reference) is chosen. If nothing is found and
     * forceDefault is false, the first main playable child by index order is used. Returns null
     * for null content or a null type.
     */
    public static CatalogContent getMostImportantVideo(CatalogContent c , boolean forceDefault) {
        if(c == null || c.contentType == null){
            return null;
        }

        CatalogContent playable = null;

        if(c.contentType.playable){
            playable = c;
        }

        if(playable == null && AuthManager.getInstance().isAuthenticated()) {
            // check for Resume point
            UserCache u = UserCache.getInstance();
            List<WatchProgress> inProgress = u.historyMiv.getData();
            boolean historyInProgress = inProgress != null;

            // History entries are only scanned once the list is loaded and not reloading, so a
            // partial list is never used to choose a resume target.
            if (historyInProgress && !u.historyMiv.isLoading() && u.historyMiv.isLoaded()) {
                for(WatchProgress i : inProgress)
                    if(i.getContentInfo() != null && i.getContentInfo().getTopContent() == c)
                        playable = i.getContentInfo();
            }else {
                boolean updating    = u.historyMiv.isLoading();
                boolean updated     = u.historyMiv.isLoaded();
            }

        }


        if(playable == null && !forceDefault){
            try {
                List<CatalogContent> childList = getMainPlayableChildren(c , CatalogContent.indexComparator);
                if (!childList.isEmpty()) {
                    playable = childList.get(0);
                }
            }catch (Exception e){
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("EntityHelper","getMostImportantVideo-getMainPlayableChildren-compareByOrder-isAuthenticated?: "+AuthManager.getInstance().isAuthenticated()+" , content : "+c, e));
            }
        }
        return playable;
    }

    /**
     * Returns a watched fraction for a progress bar, and 0 for signed-out users. A download uses
     * its own resume position and its metadata's duration. Any other model is unwrapped with
     * toEntity. It returns 0 when the unwrapped item is missing, when it is not playable and
     * aggregateSeries is set, when no video is found, when the video is outside the user's plan,
     * when the video has no series, or when completeSeries is set and the series is completed.
     */
    public static  float getProgress(BaseModel entity, boolean aggregateSeries,  boolean completeSeries) {
        float res = 0f;
        if(!AuthManager.getInstance().isAuthenticated())
            return 0;
        float progress;
        long duration;

        if(entity instanceof DownloadItem){
            DownloadItem item = (DownloadItem) entity;
            progress = item.resumePosition * 1f;
            duration = item.getContentMetadata().duration;

        }else {
            CatalogContent content = toEntity(entity);
            if (content == null || !content.contentType.playable && aggregateSeries) {
                return res;
            }

            // forceDefault true means only the item itself or a history match can be used, never a
            // first-child default.
            CatalogContent video = getMostImportantVideo(content, true);
            if (video == null || isNotInPlan(video)
                    || (video.getSeries() != null ? video.getSeries().completed : true) && completeSeries
                    || video.getSeries() == null) {
                return res;
            }

            // The numerator is the series-level resume point, not a value stored on the video, and
            // it is divided by the video's duration.
            progress = video.getSeries().getResumeSeconds() * 1f;
            duration = video.duration;
        }
        // A zero duration returns 0 rather than dividing.
        if (duration == 0) {
            return res;
        }
        float ratio = progress / duration;
        // Tiny positive ratios are raised to 0.01 so some progress still shows. For example, a
        // progress of 30 over a duration of 6000 gives 0.005, which becomes 0.01. A ratio of 0 or
        // below stays 0, and 0.5 is returned as 0.5.
        if (ratio < 0.01f) {
            if (ratio > 0f) {
                res = 0.01f;
            }
        } else {
            res = ratio;
        }

        return  res;
    }

    /**
     * True only for a non-null video and a signed-in user whose products, as reported by
     * UserInfo.hasProduct, do not include the video's product type. Signed-out users are never
     * reported as outside their plan.
     */
    public static boolean isNotInPlan(CatalogContent video) {
        return video != null && AuthManager.getInstance().isAuthenticated()
                && !UserCache.getInstance().userInfo.getData().hasProduct(video.getProductType());
    }

    /**
     * Returns true only when the context is null. Signed-out users and every other case return
     * false.
     */
    public static boolean isMoviePlexBlocked(Context dContext) {
        if(dContext == null)
            return true;
        if(!AuthManager.getInstance().isAuthenticated()){
            return false;
        }
        UserInfo u = UserCache.getInstance().userInfo.getData();
        if((!u.hasProduct(StreamingService.MoviePlex)
                || u.hasProduct(StreamingService.Starz)
                || u.hasProduct(StreamingService.Encore))
                && u.hasProduct(StreamingService.MoviePlex)
                && u.hasProduct(StreamingService.Starz)){
            u.hasProduct(StreamingService.Encore);
        }
        return false;
    }

    /**
     * A debug badge flag of "FREE" forces true. Otherwise, only free content can return true: it
     * does so when the disableFreeBanners setting is false and the user is either signed out or
     * authorized. Non-free content and unresolvable models return false.
     */
    public static boolean isPaywallBlocked(BaseModel item) {
        DebugSettingsManager settingsManager = DebugSettingsManager.instance;
        if(settingsManager != null && settingsManager.getBadgeFlags().contains("FREE")){
            return true;
        }

        BannerConfig app = AppConfig.getInstance().appMessage.getData();
        CatalogContent content = EntityHelper.toEntity(item);

        if(content != null && content.getIsFree()){
            BannerConfig.BannerFlag setting = app.disableFreeBanners;
            ServerMessage profile = setting.banner;
            Object disabled;
            // The flag value comes from the banner message's property under the setting's key, or
            // from the setting's default when there is no banner or no such property.
            if(profile == null){
                disabled = setting.defaultValue;
            }else {
                MessageBody.MessageProperty entry = profile.content.getProperty(setting.key);
                if(entry == null){
                    disabled = setting.defaultValue;
                }else {
                    Class type = setting.valueType;
                    // Boolean settings parse the property text, so for example "TRUE" gives true
                    // and any other text gives false. String settings are used unparsed, and any
                    // other value type throws.
                    if(type == Boolean.class){
                        disabled = type.cast(Boolean.parseBoolean(entry.value));
                    }else {
                        if(type != String.class){
                            throw new RuntimeException("DEV ERROR : UNSUPPORTED TYPE(" + setting.valueType + ") IN getValue !! ");
                        }
                        disabled = type.cast(entry.value);
                    }
                }
            }
            if(!(Boolean) disabled && (!AuthManager.getInstance().isAuthenticated() || AuthManager.getInstance().isAuthorized())){
                return true;
            }
        }
        return false;

    }

    /**
     * Marks the entity as updated, and may only be called for a request that is asynchronous and
     * has already responded. Any other request state throws at once, with both flags in the
     * message.
     */
    public static <D extends BaseModel> void refreshAfterRequest(BaseApiRequest<List<D>> request, D entity) {
        if(!request.synchronous && request.responded){
            entity.markUpdated();
        }else{
            throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "+request.synchronous+"/"+request.responded);
        }
    }
}

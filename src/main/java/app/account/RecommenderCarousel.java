/*
 * Models a cached carousel of ContentItems, cached under a key that CarouselType builds from its
 * title, optionally a parent item id, and an index. parseField reads the carousel's own fields.
 * Items add themselves to items from their own finishParse while holding the list's lock, and this
 * class's finishParse then trims and sorts that list under the same lock. reloadWith resets a
 * carousel for an ongoing request and finishes it at once. getType recovers the CarouselType from
 * the id prefix that getOrCreate put there.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import androidx.annotation.Nullable;

import com.lionsgate.norvefen.R;

import app.api.BaseApiRequest;
import app.api.PlaybackRequest;
import app.content.RecommenderRequest;
import app.norvefen.catalog.ContentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RecommenderCarousel extends CachedModel {

    public static final Parcelable.Creator<RecommenderCarousel> CREATOR = new BaseModel.ModelCreator<RecommenderCarousel>(RecommenderCarousel.class);

    /**
     * title is the key prefix that getType matches. titleRes is a string resource used as a format
     * in getTitle. usesIndex and usesItem decide whether the order and the parent item id go into
     * the key.
     */
    public static enum CarouselType {
        Recommendation("Recommendation", R.string.urlRecommenderRecommendations, false, false),
        MoreLike("MoreLike", R.string.urlRecommenderRecommendations, false, true),
        SpoolUp("SpoolUp", R.string.urlRecommenderSpoolUpCarousel, false, false),
        Carousel("Personalized", R.string.urlRecommenderCarousel, true, false);
        public final String title;
        public final int titleRes;
        public final boolean usesIndex;
        public final boolean usesItem;
        private CarouselType(String title, int titleRes, boolean usesIndex, boolean usesItem) {
            this.title = title;
            this.titleRes = titleRes;
            this.usesIndex = usesIndex;
            this.usesItem = usesItem;
        }
        public RecommenderCarousel create() {
            return getOrCreate(null, null);
        }
        public RecommenderCarousel createWithOrder(Integer order) {
            return getOrCreate(null, order);
        }

        /**
         * @param item parent item, part of the key only when this type uses the item
         * @param order order, part of the key only when this type uses the index
         * @return the cached carousel, or null if it could not be created
         */
        public RecommenderCarousel getOrCreate(CatalogContent item, Integer order) {
            // Example: MoreLike with item id "42" and order 3 gives "MoreLike+42+null", since
            // MoreLike ignores the index. Carousel with order 3 gives "Personalized+null+3".
            String key = title
                    + "+" + (item == null || !usesItem ? "null" : item.id)
                    + "+" + (order == null || !usesIndex ? "null" : order);
            // Any failure while creating or loading the carousel is swallowed, and the caller gets
            // null.
            try {
                return CachedModel.getOrCreate(key, RecommenderCarousel.class, false);
            } catch (Exception e) {
                // fall through.
            }
            return null;
        }

        /**
         * @param request the ongoing request this carousel is filled from
         * @param item parent item, part of the key only when this type uses the item
         * @param index part of the key only when this type uses the index
         * @return the reset carousel
         */
        public <R extends BaseApiRequest<?>> RecommenderCarousel reloadWith(R request, CatalogContent item, Integer index) {
            RecommenderCarousel me = getOrCreate(item, index);
            // Fails fast unless the carousel reports the request as ready. The message shows the
            // request's synchronous and responded flags.
            if (!me.isRequestReady(request)) {
                throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "
                        + request.synchronous + "/" + request.responded);
            }

            // Order matters here. reset empties items and clears the update time, then the
            // carousel is marked fresh with the request's max age, the request is marked
            // delivered, and finishParse trims and sorts whatever items are present.
            me.reset(null);
            me.forceRefresh = false;
            me.markUpdated();
            me.setMaxAgeFromRequest(request);
            request.markDelivered();
            me.finishParse();
            return me;
        }

        public String getTitle(Resources res) {

            // Builds a formatted string from a resource, the selected endpoint and the partner
            // service URL taken from AppConfig.
            AppConfig config = BaseModel.loadInstance(AppConfig.class, false, null, null);

            int format = titleRes;
            String param = "";
            // a single shared endpoint uses the type's own format
            boolean weird = !TextUtils.isEmpty(config.recommenderEndpoint)
                    && config.recommenderEndpoint.equalsIgnoreCase(config.personalizedRecommenderEndpoint)
                    && config.recommenderEndpoint.equalsIgnoreCase(config.spoolUpEndpoint)
                    ;
            if (weird) {
                format = titleRes;
                param = config.recommenderEndpoint;
            } else {
                format = R.string.url2Recommender;
                switch (this) {
                    case Carousel:
                        param = config.personalizedRecommenderEndpoint;
                        break;

                    case SpoolUp:
                        param = config.spoolUpEndpoint;
                        break;

                    case MoreLike:
                    case Recommendation:
                        param = config.recommenderEndpoint;
                        break;
                }
            }

            // The format receives two arguments: the endpoint and the partner service URL.
            return res.getString(format, param, config.getPartnerServiceUrl());
        }
    }

    /**
     * Returns the first type whose title plus "+" starts the id, so "Personalized+null+3" gives
     * Carousel. A null id or a name that matches no type gives null.
     */
    public CarouselType getType() {
        String key = this.id;
        if (key != null) {
            for (CarouselType type : CarouselType.values()) {
                if (key.startsWith(type.title + "+")) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Tags are the JSON field names of a carousel. byKey maps each tag to its constant.
     */
    public enum CarouselKey implements BaseModel.Tagged {
        Name("name"),
        SpoolUpType("spoolUpType"),
        IsAutoPlay("isAutoPlayActive"),
        ContentTypeToPlay("contentType"),
        ImageDelay("imageDelayDuration"),
        ;

        public final String tag;

        @Override
        public String getTag() {
            return tag;
        }

        CarouselKey(String tag) {
            this.tag = tag;
        }
        public static final Map<String, CarouselKey> byKey = BaseModel.buildTagMap(CarouselKey.values());
    }

    /**
     * ContentItem.finishParse adds to this list while holding its lock. Readers should hold the
     * same lock or use getItemsCopy.
     */
    public final List<ContentItem> items = new ArrayList<>();

    public int imageDelay = -1;
    public String spoolUpType;
    public boolean autoPlay;
    @Nullable public CatalogContent parent;

    /**
     * Items whose CatalogContent is not found are skipped. The result is a new list built under the
     * items lock.
     */
    public List<CatalogContent> getContentItems() {
        // Items whose kind's model class is not CatalogContent, or whose content is not in the
        // registry, produce null and are left out.
        ArrayList<CatalogContent> list = new ArrayList<>();
        synchronized (items) {
            for (ContentItem item : items) {
                CatalogContent itemContent = item.findItemOfType(CatalogContent.class);
                if (itemContent != null) {
                    list.add(itemContent);
                }
            }
        }
        return list;
    }

    public List<ContentItem> getItemsCopy() {
        synchronized (items) {
            // Copying under the lock gives callers a snapshot they can iterate while items are
            // added concurrently.
            return new ArrayList<>(items);
        }
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public boolean parseField(String fieldName, JsonReader json, Object acc, Map<String, Object> result,
                                 boolean newItem, boolean requireAll) throws IOException, InstantiationException, IllegalAccessException {

        CarouselKey key = CarouselKey.byKey.get(fieldName);
        if (key == null) {
            return false;
        } else switch (key) {

            case Name:
                // The name becomes the carousel id. getType reads its prefix, and ContentItem
                // cache keys embed it.
                if (json != null) acc = BaseModel.readString(json, this.id);
                this.id = (String) acc;
                break;

            case SpoolUpType:
                if (json != null) acc = BaseModel.readString(json, this.spoolUpType);
                this.spoolUpType = (String) acc;
                break;

            case IsAutoPlay:
                if (json != null) acc = BaseModel.readBooleanValue(json, this.autoPlay);
                this.autoPlay = (boolean) acc;
                break;

            case ImageDelay:
                if (json != null) acc = BaseModel.readInt(json, this.imageDelay);
                this.imageDelay = (int) acc;
                break;

            case ContentTypeToPlay:
                // The string is converted with ContentType.fromName. The converted value is only
                // checked and recorded in result, not kept on the carousel.
                if (json != null) acc = ContentType.fromName(BaseModel.readString(json, null));
                if (acc != null && acc != ContentType.NA) {
                    // the content type is checked but not stored on the carousel
                    ContentType contentType = (ContentType) acc;
                }
                break;

            default:
                return false;
        }
        // Unlike ContentItem, the value is recorded even when acc is null.
        if (result != null) result.put(key.tag, acc);
        return true;
    }

    @Override
    public void finishParse() {
        super.finishParse();

        synchronized (items) {
            ((ArrayList<ContentItem>) items).trimToSize();

            CarouselType type = getType();
            if (type == CarouselType.Recommendation || type == CarouselType.MoreLike) {
                // recommendations are shown in descending order
                Collections.sort(items, Collections.<ContentItem>reverseOrder(ContentItem.ORDER));
            } else {
                // Other types, or an unknown type, sort ascending by order. For orders 1, 3, 2
                // this gives 1, 2, 3, while Recommendation and MoreLike give 3, 2, 1.
                Collections.sort(items, ContentItem.ORDER);
            }
        }
    }

    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        // Only recommender and playback requests can fill this carousel.
        return requestClass.equals(RecommenderRequest.class) || requestClass.equals(PlaybackRequest.class);
    }

    @Override
    public void reset(Context unused) {
        // Clears the update time, the items (under their lock), the parent and imageDelay. id,
        // spoolUpType and autoPlay stay.
        lastUpdated = 0L;
        synchronized (items) {
            items.clear();
        }
        parent = null;
        imageDelay = -1;
    }
}

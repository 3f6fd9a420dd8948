/*
 * Models one entry of a recommender carousel, parsed field by field from JSON and cached under a
 * key built from its kind, content id or order, and its carousel. parseField fills the fields and
 * rebuilds the cache key in super.id whenever kind, id or order changes. setParent must supply the
 * owning RecommenderCarousel before finishParse runs, because finishParse appends the item to that
 * carousel's items list under the list's lock and then may override autoPlay from a debug
 * preference. The kind decides how the target is reached: deeplink items resolve deepLink to a
 * PageBlock, and other items are looked up in ContentRegistry by id and the kind's model class.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.JsonReader;

import androidx.annotation.Nullable;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtils;

import app.debugsettings.DebugSettingsManager;
import app.norvefen.catalog.ItemKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * One entry of a RecommenderCarousel. When parsing finishes, it adds itself to that carousel's item list.
 */
public class ContentItem extends CachedModel implements ItemKind.Kinded {

    /**
     * Parcels are rebuilt through BaseModel's reflective creator for this class.
     */
    public static final Parcelable.Creator<ContentItem> CREATOR = new BaseModel.ModelCreator<ContentItem>(ContentItem.class);

    /**
     * Non-static inner class, so each ImageInfo keeps a reference to the ContentItem that created
     * it. Both fields are fixed at construction.
     */
    public class ImageInfo {
        public final String url;
        public final String imageType;
        public ImageInfo(String url, String imageType) {
            this.url = url;
            this.imageType = imageType;
        }
    }

    /**
     * Returns 0 for equal items and otherwise compares by order ascending, so two distinct items
     * with the same order also compare as 0. For example, orders 3 and 5 give a negative result
     * and place 3 first.
     */
    public static Comparator<ContentItem> ORDER = new Comparator<ContentItem>() {
        @Override
        public int compare(ContentItem lh, ContentItem rh) {
            return lh.equals(rh) ? 0 : Integer.compare(lh.order, rh.order);
        }
    };

    /**
     * Starts as NA, and buildCacheKey yields no key while the kind is NA. The CarouselType,
     * Content, contentId and curatorId fields change it.
     */
    @Nullable public ItemKind contentType = ItemKind.NA;
    @Nullable public RecommenderCarousel carousel;

    /**
     * Holds the id of the referenced content. It hides the inherited id, which this class sets
     * through super.id to the cache key from buildCacheKey.
     */
    @Nullable public String id;
    public String carouselType;
    @Nullable public String title = null;
    @Nullable public String deepLink = null;
    @Nullable public String deepLinkUniversal = null;
    public int order = 0;
    public List<ImageInfo> images = new ArrayList<>();
    public boolean autoPlay = false;
    /**
     * -1 means unset. reset puts it back to -1.
     */
    public int imageDelay = -1;
    @Nullable public String specialityLabel = null;
    @Nullable public String detail = null;

    /**
     * Returns null unless the kind is Deeplink. Otherwise it parses deepLink as a Uri and returns
     * the resolved campaign's PageBlock, or null when nothing resolves.
     */
    @Nullable public PageBlock getDeeplinkIntent(Resources res) {
        if (contentType != ItemKind.Deeplink) {
            return null;
        }
        IntegrationActivity.CampaignData resolved = IntegrationActivity.parseDeeplink(null, Uri.parse(deepLink), res);
        return resolved != null && resolved.getPageBlock() != null ? resolved.getPageBlock() : null;
    }

    @Override
    public void finishParse() {
        // Base finishing runs first. The carousel list update and the debug override below come
        // after it.
        super.finishParse();

        // The carousel must be set through setParent first. This locks the same list RecommenderCarousel
        // locks, and the contains check keeps a reparsed item from being added twice.
        synchronized (carousel.items) {
            if (!carousel.items.contains(this)) {
                carousel.items.add(this);
            }
        }

        // The override applies only while a DebugSettingsManager instance exists. Otherwise the
        // parsed autoPlay stands.
        DebugSettingsManager debugSettings = DebugSettingsManager.instance;
        if (debugSettings != null) {
            int order = this.order;
            // debug override of autoplay: 0 all items, 1 odd orders, 2 even orders, -1 none
            int forceFlag = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
                    .getInt("com.alroto.force.autoplay.flag", -1);
            Boolean forced;
            if (forceFlag == -1) {
                forced = null;
            } else {
                // Example: with flag 1, order 3 gives 3 % 2 == 1, so forced is true, while order 4
                // gives false. Flag 0 always gives true. Any flag other than -1, 0, 1 or 2 gives
                // false and switches autoplay off. A negative odd order gives -1 from %, so flag 1
                // treats it as not odd.
                forced = forceFlag == 0 || forceFlag == 1 && order % 2 == 1 || forceFlag == 2 && order % 2 == 0;
            }
            // A null value (flag -1) leaves autoPlay as parsed.
            if (forced != null) this.autoPlay = forced;
        }
    }

    @Override
    public void reset(Context unused) {
        // Clears only imageDelay and the update time. Title, links, images and the cache key keep
        // their values.
        imageDelay = -1;
        lastUpdated = 0;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public boolean parseField(String fieldName, JsonReader json, Object acc, Map<String,Object> result, boolean newItem, boolean requireAll) throws IOException, InstantiationException, IllegalAccessException {

        // An unknown field name returns false so the caller can deal with it.
        ContentItem.ContentItemKey key = ContentItem.ContentItemKey.byKey.get(fieldName);
        if (key == null) {
            return false;
        } else switch (key) {
            case Name_1:
            case Name_2:
                // Each case follows the same pattern. With a reader, the value is read using the
                // current field as default. Without one, the value already in acc is applied. The
                // result then goes into the field.
                if (json != null) acc = BaseModel.readString(json, title);
                title = (String) acc;
                break;
            case Deeplink:
                if (json != null) acc = BaseModel.readString(json, deepLink);
                deepLink = (String) acc;
                break;
            case DeeplinkUniversal:
                if (json != null) acc = BaseModel.readString(json, deepLinkUniversal);
                deepLinkUniversal = (String) acc;
                break;
            case CarouselType:
                if (json != null) acc = BaseModel.readString(json, carouselType);
                carouselType = (String) acc;
                // a deeplink carousel type turns this item into a deeplink
                ItemKind valueOf = ItemKind.fromName(carouselType);
                if (valueOf == ItemKind.Deeplink) {
                    contentType = ItemKind.Deeplink;
                    // The kind changed, so the cache key is rebuilt. Until setParent has run, the
                    // key stays null.
                    super.id = buildCacheKey();
                }
                break;

            case Content:
                // The nested CatalogContent's key becomes this item's id, and the kind and id are
                // also recorded in result.
                if (json != null) acc = readObject(json, CatalogContent.class, true, true);
                // Reaching this line sets the kind to ContentItem, and acc must then hold a
                // CatalogContent, since its id is read next.
                contentType = ItemKind.ContentItem;
                CatalogContent item = (CatalogContent) acc;
                id = item.id;
                // The new id and kind make a cache key possible, provided the carousel is already
                // set.
                super.id = buildCacheKey();
                if (result != null) {
                    result.put(ContentItemKey.Type.tag, contentType);
                    result.put(ContentItemKey.EntityIdContent.tag, id);
                }
                break;

            case EntityIdContent:
            case EntityIdCurator:
                if (json != null) acc = BaseModel.readString(json, id);
                id = (String) acc;
                // an id of "0" means no id
                if ("0".equalsIgnoreCase(id)) {
                    id = null;
                    acc = null;
                }
                if (id != null) {
                    // contentId gives kind ContentItem and curatorId gives CuratorItem. The key is
                    // rebuilt because both kind and id feed into it.
                    contentType = key == ContentItemKey.EntityIdContent ? ItemKind.ContentItem : ItemKind.CuratorItem;
                    super.id = buildCacheKey();
                    if (result != null) {
                        result.put(ContentItemKey.Type.tag, contentType);
                    }
                }
                break;

            case Order:
            case OrderFromRecommended:
                // "order" and "value" both set order. The key is rebuilt because buildCacheKey
                // appends order when there is no id.
                if (json != null) acc = BaseModel.readInt(json, order);
                order = (int) acc;
                super.id = buildCacheKey();
                break;
            case AUTO_PLAY_1:
            case AUTO_PLAY_2:
                if (json != null) acc = BaseModel.readBooleanValue(json, autoPlay);
                autoPlay = (boolean) acc;
                break;
            case IMAGE_DELAY:
                if (json != null) acc = BaseModel.readInt(json, imageDelay);
                imageDelay = (int) acc;
                break;

            case Images:
                // array of { "imageType": ..., "url": ... }
                if (json != null) {
                    List<ImageInfo> images = new ArrayList<>();
                    json.beginArray();
                    acc = images;
                    // Each entry is read as an object. Entries that lack imageType or url are
                    // dropped, and other fields inside an entry are skipped.
                    while (json.hasNext()) {
                        json.beginObject();
                        String imageType = null;
                        String url = null;
                        while (json.hasNext()) {
                            String name = json.nextName();
                            if (ContentItemKey.ImageType.tag.equals(name)) {
                                imageType = BaseModel.readString(json, null);
                            } else if (ContentItemKey.ImageUrl.tag.equals(name)) {
                                url = BaseModel.readString(json, null);
                            } else {
                                json.skipValue();
                            }
                        }
                        if (imageType != null && url != null) {
                            images.add(new ImageInfo(url, imageType));
                        }
                        while (json.hasNext()) {
                            json.skipValue();
                        }
                        json.endObject();
                    }
                    while (json.hasNext()) {
                        json.skipValue();
                    }
                    json.endArray();
                }
                // The list is replaced rather than appended, so parsing images again does not
                // duplicate entries. Without a reader, acc must already be a List of ImageInfo.
                this.images.clear();
                this.images.addAll((List<ImageInfo>) acc);
                break;

            case SPECIAL_LABEL:
                if (json != null) acc = BaseModel.readString(json, specialityLabel);
                specialityLabel = (String) acc;
                break;

            case DETAIL:
                if (json != null) acc = BaseModel.readString(json, detail);
                detail = (String) acc;
                break;

            default:
                return false;
        }
        // Unlike RecommenderCarousel, null values are never recorded.
        if (result != null && acc != null) result.put(key.tag, acc);
        return true;
    }

    @Override
    public <T extends CachedModel> T findItemOfType(Class<T> loadClass) {
        // Looks up the registry only when the requested class equals the model class of the item's
        // kind. Otherwise it returns null without a lookup.
        if (loadClass.equals(contentType.modelClass)) {
            return (T) ContentRegistry.getInstance().getByKey(id, loadClass);
        } else {
            return null;
        }
    }


    @Override
    public String toString() {
        return super.toString() + "{" + contentType + "," + carousel + "," + id + "," + order + "," + deepLink + "," + deepLinkUniversal + "}" ;
    }

    /**
     * buildCacheKey and finishParse both read carousel, so keys built before this call stay null.
     */
    @Override
    public void setParent(Object parent) {
        // The parent must be a RecommenderCarousel.
        carousel = (RecommenderCarousel) parent;
    }

    /**
     * Returns null until the item is ready. Otherwise it joins kind, content id and carousel id
     * with "+", adds the order only when there is no id, and normalizes the result.
     */
    public final String buildCacheKey() {
        RecommenderCarousel myCarousel = (RecommenderCarousel) this.carousel;
        ItemKind type = this.contentType;
        String contentId = id;
        int order = this.order;
        String key = null;
        // no key until type, carousel and id (or order) are known
        if (type == null || type == ItemKind.NA || myCarousel == null) {
            // not ready yet
        } else if (contentId == null && (type.modelClass != null || order < 1)) {
            // not ready yet
        } else {
            // Example: kind K, id "abc" and carousel id "Personalized+null+2" give
            // "K+abc+Personalized+null+2". With a null id and order 4, string concatenation gives
            // "K+null+Personalized+null+2+4".
            key = type
                    + "+" + contentId
                    + "+" + myCarousel.id
                    + (contentId == null ? "+" + order : "");
            key = normalizeKey(key);
        }
        return key;
    }

    @Nullable
    public CachedModel getContentObject() {
        // Kinds without a model class have nothing to look up, so the method returns null.
        if (contentType.modelClass == null) {
            return null;
        }
        return ContentRegistry.getInstance().getByKey(id, contentType.modelClass);
    }

    /**
     * The tags are the JSON field names. Type, ImageType and ImageUrl have no parseField case:
     * Type only serves as a key in the result map, and the other two are matched inside image
     * entries.
     */
    public enum ContentItemKey implements BaseModel.Tagged {
        Content("content"),
        @Deprecated EntityIdContent("contentId"),
        EntityIdCurator("curatorId"),
        CarouselType("carouselType"),
        Type("type"),
        Name_1("title"),
        Name_2("header"),
        Deeplink("deepLink"),
        DeeplinkUniversal("universalDeepLink"),
        Order("order"),
        OrderFromRecommended("value"),
        Images("images"),
        ImageType("imageType"),
        ImageUrl("url"),
        AUTO_PLAY_1("autoPlayTrailer"),
        AUTO_PLAY_2("autoPlayPreview"),
        IMAGE_DELAY("imageDelayDuration"),
        SPECIAL_LABEL("specialityLabel"),
        DETAIL("detail"),
        ;

        private ContentItemKey(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }

        public final String tag;

        /**
         * Maps each tag string to its constant and is used by parseField to dispatch.
         */
        public static final Map<String, ContentItemKey> byKey = BaseModel.buildTagMap(ContentItemKey.values());
    }

    /** The content object when it is of the given class, else null. */
    @Nullable
    public <T extends CachedModel> T getContentAs(Class<T> cls) {
        // isInstance is false for null, so missing content or content of another class both give
        // null.
        CachedModel content = getContentObject();
        return cls.isInstance(content) ? cls.cast(content) : null;
    }
}

/*
 * Builds content queries, sends them through the shared RequestManager and turns the
 * "playContentArray"/"playContents" body into CatalogContent trees. QueryKey describes one query
 * parameter and how its values are encoded. QueryParams collects keys and values, renders them as
 * the query string that serves as the request key, and derives a last-modified time from the
 * ContentRegistry. Each constructor passes its params through withDefaults, so every request
 * carries an includes list and the current language. parseResponse checks the registry to decide
 * how readObject treats cached items, then binds the request's max age and included fields onto
 * each parsed tree. getEmptyResponse serves requested ids straight from the registry.
 */
package app.content;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.JsonReader;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import reporting.ErrorReporter;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.CatalogContent.ContentField;
import app.account.ContentRegistry;
import app.account.EntityHelper;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.norvefen.catalog.ContentType;
import app.update.LocaleManager;
import models.DescribedItem;
import models.MediaGroup;
import player.CodecName;
import com.android.volley.toolbox.RequestFuture;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Queries content items with QueryParams and parses the "playContentArray"/"playContents" body
 * into CatalogContent trees.
 */
public class ContentRequest extends app.config.ContentRequest {

    /**
     * Passes a null callback, so only the blocking fetch and parse happen.
     */
    public static List<CatalogContent> parseContents(QueryParams params, String response, Context context) {
        return parseContentsWithCallback(params, response, context, null);
    }

    /**
     * A marker type only. parseContentsWithCallback checks which of the two sub-interfaces a
     * callback implements to decide how to call it.
     */
    public interface ContentCallback {

    }

    public static interface ContentItemCallback extends ContentCallback {
        /**
         * Called once per top-level item, in response order, and only after the whole response has
         * been parsed.
         */
        public void onItem(CatalogContent item);
    }

    public static interface ContentListCallback extends ContentCallback {
        /**
         * Called once with the complete parsed list.
         */
        public void onList(List<CatalogContent> items);
    }

    // Queues the request and waits for its parsed items; null when cancelled or failed
    public static List<CatalogContent> parseContentsWithCallback(QueryParams params, String response, Context context, ContentCallback parseCallback) {
        // The future serves as the request's listener. get() below blocks the calling thread until
        // the request delivers a result or an error.
        RequestFuture<List<CatalogContent>> builder = RequestFuture.newFuture();
        long preLoad = System.currentTimeMillis();
        RequestManager manager = RequestManager.instance;
        ContentRequest req = new ContentRequest(context, builder, params);
        manager.enqueue(response, req);
        // If the future is already cancelled right after queuing, null is returned without
        // waiting.
        if (builder.isCancelled()) {
            Objects.toString(params);
            return null;
        }
        Objects.toString(params);
        try {
            // An error delivered to the future surfaces here as an exception, which the catch
            // below turns into a null return.
            List<CatalogContent> response_items = builder.get();
            long loadTime = System.currentTimeMillis() - preLoad;
            // A null callback matches neither instanceof test, so nothing is called.
            if (parseCallback instanceof ContentItemCallback) {
                for (CatalogContent item : response_items) {
                    ((ContentItemCallback) parseCallback).onItem(item);
                }
            } else if (parseCallback instanceof ContentListCallback) {
                ((ContentListCallback) parseCallback).onList(response_items);
            }
            long combinedTime = System.currentTimeMillis() - preLoad;
            // This is the time spent in the callbacks. With loadTime 1200 ms and combinedTime 1500
            // ms, cTime is 300 ms.
            long cTime = combinedTime - loadTime;
            long parseTime = req.parseDuration;
            long nTime = req.getNetworkTime();
            long tTime = req.totalDuration;
            if (response_items != null) {
                response_items.size();
            }
            DateUtils.formatElapsedTime(loadTime / 1000);
            DateUtils.formatElapsedTime(cTime / 1000);
            DateUtils.formatElapsedTime(combinedTime / 1000);
            DateUtils.formatElapsedTime(nTime / 1000);
            DateUtils.formatElapsedTime(parseTime / 1000);
            DateUtils.formatElapsedTime(tTime / 1000);
            // The request is released on both the success path and the exception path.
            req.release();
            return response_items;
        } catch (Exception e) {
            req.release();
            return null;
        }
    }

    /**
     * The default field set. withDefaults copies these includes into any query that has none, and
     * parseResponse compares requested includes against them.
     */
    public final static QueryParams fullQuery = new QueryParams();

    static {
        fullQuery.addParam(QueryKey.includesKey, ContentField.ID, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Type, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.TopID, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.NextID, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.PreviousID, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Title, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.TitlePCase, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Description, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Order, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.SeasonNumber1, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.EpisodeCount, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.SeriesName, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.IsComingSoon, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.IsNew, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.IsFree, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.IsOriginal, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.IsDownloadable, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.IsHD, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Country, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Studio, false);
        // Marked internal, so addParam drops it outside debug builds. The default include set
        // therefore differs between debug and release.
        fullQuery.addParam(QueryKey.includesKey, ContentField.StudioId, true);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Product, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Duration1, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.CreditTime, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.ReleaseYear, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.ReleaseYearMin, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.ReleaseYearMax, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Rating, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.RatingSystem, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.RatingRank, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.SeasonAvailableDate, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.StartDate, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.AudioType, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Genre, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Child, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Preview, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Bonus, false);
        fullQuery.addParam(QueryKey.includesKey, ContentField.Artist, false);
    }

    /**
     * A smaller field set. Unlike fullQuery, it also asks for Popularity and Duration2.
     */
    public final static QueryParams summaryQuery = new QueryParams();

    static {
        summaryQuery.addParam(QueryKey.includesKey, ContentField.ID, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.Title, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.Type, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.ReleaseYear, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.ReleaseYearMin, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.ReleaseYearMax, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.Popularity, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.Product, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.EpisodeCount, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.CreditTime, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.Duration1, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.Duration2, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.IsComingSoon, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.IsNew, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.IsFree, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.Rating, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.RatingSystem, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.RatingRank, false);
        summaryQuery.addParam(QueryKey.includesKey, ContentField.Genre, false);
    }

    /**
     * A null argument becomes a new instance, and a query without includes takes them from
     * fullQuery. The argument itself is modified and returned, not copied.
     */
    public static QueryParams withDefaults(QueryParams params) {
        if (params == null) {
            params = new QueryParams();
        }
        if (!params.hasParam(QueryKey.includesKey)) {
            QueryParams.copyParam(fullQuery, QueryKey.includesKey, params);
        }
        // The language is replaced every time, so a reused QueryParams always follows the current
        // locale.
        params.resetLang();
        return params;
    }

    /**
     * Describes one query parameter: its name, whether it may hold several values, and whether
     * those values are joined with commas or repeated as name=value pairs. The type parameter ties
     * the key to the value type addParam accepts.
     */
    public static class QueryKey<T> {

        public interface QueryValue {
            /**
             * Lets a value choose its own URL text instead of toString().
             */
            public String asQueryValue();
        }

        /**
         * Each value is URL-encoded as UTF-8 before joining, so a comma inside a value becomes %2C
         * and cannot be mistaken for the separator. For example, comma key "includes" with values
         * a and b gives "includes=a,b". A repeated key "genre" with x and y gives
         * "genre=x&genre=y". An empty list yields an empty string.
         */
        public static String encodeValues(QueryKey param, List values) {
            Objects.requireNonNull(param);
            Class<QueryValue> qv = QueryValue.class;
            StringBuilder sb = new StringBuilder();
            String tail = "";
            for (Object value : values) {
                try {
                    String str = qv.isAssignableFrom(value.getClass()) ? URLEncoder.encode(((QueryValue) value).asQueryValue(), "UTF-8")
                            : URLEncoder.encode(value.toString(), "UTF-8");
                    if (param.commaSeparated) {
                        sb.append(tail).append(str);
                        // The separator starts empty and is set after the first value, so the
                        // result never begins with one.
                        if (tail.isEmpty()) tail = ",";
                    } else {
                        sb.append(tail).append(param.name).append("=").append(str);
                        if (tail.isEmpty()) tail = "&";
                    }
                } catch (UnsupportedEncodingException uee) {
                }
            }
            // For comma keys, the name is put in front only when at least one value was written.
            if (param.commaSeparated && sb.length() > 0) {
                sb.insert(0, "=").insert(0, param.name);
            }
            return sb.toString();
        }

        public final static QueryKey<Long> idKey = new QueryKey<>(true, ContentField.ID.listKey, true);
        public final static QueryKey<ContentType> typeKey = new QueryKey<>(true, ContentField.Type.listKey, true);
        public final static QueryKey<ContentField> includesKey = new QueryKey<>(true, "includes", true); // we always use comma separated values here, but you can still use multiple..
        public final static QueryKey<CodecName> langKey = new QueryKey<>(false, "lang", false); // only one lang can be supplied at a time
        public final static QueryKey<String> searchKey = new QueryKey<String>(false, "searchString", false); // only one search string can be supplied at a time

        public final static QueryKey<MediaGroup> categoryKey = new QueryKey<>(true, ContentField.Category.listKey, true);
        /**
         * Allows several genres but sends them as repeated pairs rather than one comma list.
         */
        public final static QueryKey<DescribedItem> genreKey = new QueryKey<>(true, ContentField.Genre.listKey, false);

        /**
         * The parameter name as it appears in the URL and in the request key.
         */
        public final String name;
        /**
         * When false, addParam keeps at most one value for this key.
         */
        public final boolean allowsList;
        public final boolean commaSeparated;

        public QueryKey(boolean list, String name, boolean comma) {
            allowsList = list;
            this.name = name;
            this.commaSeparated = comma;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Holds optional top and orderBy values plus a map from each QueryKey to its values. The
     * rendered query string doubles as the request key, and equality is delegated to
     * BaseApiRequest.sameParams.
     */
    public static class QueryParams implements BaseApiRequest.RequestParams, BaseApiRequest.ModifiedSinceProvider, BaseApiRequest.Keyed {

        /**
         * Copies every value of key from source into dest through addParam, so duplicates are
         * dropped. The source must hold a list for that key.
         */
        public static void copyParam(QueryParams source, QueryKey key, QueryParams dest) {
            for (Object val : source.getParam(key)) {
                dest.addParam(key, val, false);
            }
        }

        /**
         * A null top or orderBy is left out of the key.
         */
        public final Integer top;
        public final String orderBy;
        /**
         * Every access to this map synchronizes on the map itself.
         */
        public final Map<QueryKey<?>, List<?>> params = new HashMap<>();

        public QueryParams() {
            this(null, null);
        }

        public QueryParams(Integer top, String orderBy) {
            this.top = top;
            this.orderBy = orderBy;
        }

        @Override
        public long getLastModified() {
            List<Long> contentIds = getParam(QueryKey.idKey);
            // Without an id list there is nothing to compare, so 0 is returned.
            if (contentIds == null) return 0;
            List<ContentField> includedObjects = getParam(QueryKey.includesKey);
            long minLastUpdate = Long.MAX_VALUE;
            CatalogContent obj;
            for (Long id : contentIds) {
                // A null id, an uncached item, or a cached item missing a requested field forces
                // 0, so a partial cache never yields a last-modified time.
                if (id == null) return 0;
                obj = ContentRegistry.getInstance().getByKey(id.toString(), CatalogContent.class);
                if (obj == null) return 0;
                if (includedObjects != null && !includedObjects.isEmpty() && !obj.hasAllFields(includedObjects)) {
                    return 0;
                }
                long lastUpdate = obj.getLastUpdated();
                // The oldest update wins. For example, ids updated at 500 and 300 give 300, the
                // time of the least fresh item.
                minLastUpdate = lastUpdate < minLastUpdate ? lastUpdate : minLastUpdate;
            }
            // An empty id list leaves the minimum at Long.MAX_VALUE and falls through to 0.
            if (minLastUpdate < Long.MAX_VALUE) {
                return minLastUpdate;
            }
            return 0;
        }

        @Override
        public boolean equals(Object other) {
            return BaseApiRequest.sameParams(this, other);
        }

        @Override
        public String getKey() {
            // For example, top 20, orderBy "title" and includes [a, b] render as
            // "?top=20&orderby=title&includes=a,b". Keys follow HashMap iteration order.
            String sep = "";
            StringBuilder sb = new StringBuilder();
            if (top != null) {
                sb.append(sep).append("top=").append(top);
                sep = "&";
            }
            if (orderBy != null) {
                sb.append(sep).append("orderby=").append(orderBy);
                if (sep.isEmpty()) sep = "&";
            }
            synchronized (params) {
                for (QueryKey<?> key : params.keySet()) {
                    String p = QueryKey.encodeValues(key, params.get(key));
                    sb.append(sep).append(p);
                    if (sep.isEmpty()) sep = "&";
                }
            }
            // The question mark is added only when something was written, so an empty QueryParams
            // gives an empty string.
            if (sb.length() > 0) {
                sb.insert(0, "?");
            }
            return sb.toString();
        }

        public final <T> QueryParams addParam(QueryKey<T> key, T value, boolean internal) {
            // Values marked internal are kept only in debug builds. The method returns this for
            // chaining.
            if (internal && !AppUtils.isDebug) {
                return this;
            }
            synchronized (params) {
                List<T> list = (List<T>) params.get(key);
                if (list == null) {
                    params.put(key, list = new ArrayList<>());
                } else if (!list.isEmpty() && !key.allowsList) {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior("RequestContent.Query", "DEV ERROR : Query parameter of " + key + " Does not accept list of values " + list));
                    list.clear();
                }
                // Values already present, by equals(), are not added again.
                if (!list.contains(value)) {
                    list.add(value);
                }
            }
            return this;
        }

        /**
         * Removing the key first keeps the addParam call below off the single-value error path.
         */
        public QueryParams resetLang() {
            QueryKey<CodecName> Lkey = QueryKey.langKey;
            synchronized (params) {
                params.remove(Lkey);
            }
            addParam(Lkey, LocaleManager.instance.getLanguage(), false);
            return this;
        }

        public <T> List<T> getParam(QueryKey<T> key) {
            synchronized (params) {
                // Returns the stored list itself, or null if the key was never added. Callers use
                // it outside this lock.
                return (List<T>) params.get(key);
            }
        }

        public <T> boolean hasParam(QueryKey<T> key) {
            synchronized (params) {
                // True only for a non-empty list; an empty list counts as absent.
                return params.get(key) != null && !params.get(key).isEmpty();
            }
        }

        @Override
        public String toString() {
            return getKey();
        }
    }


    /**
     * Applies this request's max age to an item and, recursively, to its children, previews and
     * bonus materials.
     */
    public final void bindTree(CatalogContent item) {
        if (item == null) return;
        item.setMaxAgeFromRequest(this);
        for (CatalogContent child : item.getChildren()) bindTree(child);
        for (CatalogContent child : item.getPreviews()) bindTree(child);
        for (CatalogContent child : item.getBonusMaterials()) bindTree(child);
    }

    /**
     * Records the requested fields on the item and its whole tree, creating loadedFields on first
     * use.
     */
    public final void applyIncludes(CatalogContent item, QueryParams params) {
        if (item == null) return;
        if (item.loadedFields == null) item.loadedFields = new HashSet<>();
        List<ContentField> fields = params.getParam(QueryKey.includesKey);
        // With no includes, the set is cleared. Otherwise the new fields are added to those
        // already present.
        if (fields == null || fields.isEmpty()) {
            item.loadedFields.clear();
        } else {
            item.loadedFields.addAll(fields);
        }
        // Children, previews and bonus materials are walked together, so every nested item gets
        // the same fields.
        List<CatalogContent> children = item.getChildren();
        children.addAll(item.getPreviews());
        children.addAll(item.getBonusMaterials());
        for (CatalogContent child : children) {
            applyIncludes(child, params);
        }
    }

    /**
     * Both constructors send method code 0 to the content URL with params completed by
     * withDefaults. They differ only in listener type; the future form is the one
     * parseContentsWithCallback uses.
     */
    public ContentRequest(Context context, ResponseListener<List<CatalogContent>> listener, QueryParams params) {
        super(context, 0, BaseApiRequest.buildUserUrl(context.getResources(), R.string.url2Content), withDefaults(params), listener);
    }

    public ContentRequest(Context context, RequestFuture<List<CatalogContent>> listener, QueryParams params) {
        super(context, 0, BaseApiRequest.buildUserUrl(context.getResources(), R.string.url2Content), withDefaults(params), listener);
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        // params is the field held by the base request, set from the constructor argument.
        QueryParams requestParams = (QueryParams) params;
        // Includes are refreshed when they don't cover the default ones and some requested item lacks the default fields
        boolean refreshIncludes = false;
        if (requestParams != null) {
            List<ContentField> includes = requestParams.getParam(QueryKey.includesKey);
            List<ContentField> defaultIncludes = fullQuery.getParam(QueryKey.includesKey);
            List<Long> requestContentIds = requestParams.getParam(QueryKey.idKey);
            boolean contentWithIncludesPresent = includes != null && !includes.isEmpty();
            boolean fieldsAvailableForContent;
            if (contentWithIncludesPresent) {
                if (requestContentIds != null) {
                    boolean allIncludesAvailableForAllContent = true;
                    for (Long id : requestContentIds) {
                        CatalogContent contentItem = ContentRegistry.getInstance().getByKey(id.toString(), CatalogContent.class);
                        // An id counts only if its cached item exists, is complete and has every
                        // default include, not just the requested ones.
                        if (contentItem == null || contentItem.isIncomplete() || !contentItem.hasAllFields(defaultIncludes)) {
                            allIncludesAvailableForAllContent = false;
                            break;
                        }
                    }
                    if (allIncludesAvailableForAllContent) {
                        fieldsAvailableForContent = true;
                    } else {
                        fieldsAvailableForContent = false;
                    }
                } else {
                    fieldsAvailableForContent = false;
                }
            } else {
                fieldsAvailableForContent = false;
            }

            boolean defaultFieldsAvailable;
            if (includes != null && defaultIncludes != null) {
                // True when the requested includes cover every field of fullQuery.
                defaultFieldsAvailable = includes.containsAll(defaultIncludes);
            } else {
                defaultFieldsAvailable = false;
            }
            // Trace: includes [ID, Title] with no ids leaves fieldsAvailableForContent false and
            // does not cover the defaults, so refreshIncludes becomes true. Includes equal to the
            // defaults keep it false whatever the cache holds.
            if (contentWithIncludesPresent && !fieldsAvailableForContent && !defaultFieldsAvailable) {
                refreshIncludes = true;
            }
        }


        // Cached items are not reused when they lack the requested fields, or when a modified-since request has ids but no includes
        boolean refreshContent = true;
        if (requestParams != null) {
            List<ContentField> incs = requestParams.getParam(QueryKey.includesKey);
            List<Long> ids = requestParams.getParam(QueryKey.idKey);
            boolean modified = hasModifiedSince();
            // True when the request names at least one id.
            boolean includesSpecified = ids != null && !ids.isEmpty();
            // True when the request names at least one include.
            boolean fieldsAvailableForContent = incs != null && !incs.isEmpty();
            boolean invalidCacheRequest = false;
            if (includesSpecified) {
                for (Long id : ids) {
                    CatalogContent contentItem = ContentRegistry.getInstance().getByKey(id.toString(), CatalogContent.class);
                    if (contentItem == null || contentItem.isIncomplete() || !contentItem.hasAllFields(incs)) {
                        invalidCacheRequest = true;
                        break;
                    }
                }
            }

            // Trace: a modified-since request for ids [7] with no includes sets refreshContent. So
            // does a request for [7] whose cached item lacks a requested field. A request with no
            // ids and no modified-since time gives false, while null params keep the initial true.
            refreshContent = (modified && includesSpecified && !fieldsAvailableForContent) || invalidCacheRequest;
        }
        TextUtils.isEmpty(response);
        ArrayList<CatalogContent> categories = new ArrayList<CatalogContent>();
        // Expected body: {"playContentArray": {"playContents": [item, ...]}}. Only the first key
        // of each object is compared, case-insensitively; if it differs, nothing is read.
        JsonReader reader = new JsonReader(new StringReader(response));

        reader.beginObject();

        if (reader.hasNext() && reader.nextName().equalsIgnoreCase("playContentArray")) {
            if (reader.hasNext()) {
                reader.beginObject();

                if (reader.hasNext() && reader.nextName().equalsIgnoreCase("playContents")) {
                    if (reader.hasNext()) {
                        reader.beginArray();

                        // Reading stops once the request is cancelled. While it is flagged
                        // synchronous, no element is read at all and the loop below skips the
                        // whole array.
                        while (reader.hasNext() && !this.synchronous && !isCanceled()) {
                            try {
                                // refreshContent is passed inverted as the third argument and
                                // refreshIncludes as the fourth, so the cache checks above shape
                                // how each item is read.
                                CatalogContent content = CachedModel.readObject(reader, CatalogContent.class, !refreshContent, refreshIncludes);
                                // Expired items are not bound to this request's max age, but
                                // applyIncludes still runs for every item.
                                if (!content.isExpired()) {
                                    bindTree(content);
                                }
                                applyIncludes(content, requestParams);

                                categories.add(content);
                            } catch (IllegalAccessException | InstantiationException e) {
                                // An element that cannot be instantiated is skipped so the rest
                                // still parse.
                                reader.skipValue();
                            }
                        }
                        // Skip remaining items if cancelled...
                        while (reader.hasNext()) reader.skipValue();
                        // JsonReader throws when a container is closed with values left, which is
                        // why each end call follows a skip loop.
                        reader.endArray();
                    }
                }
                while (reader.hasNext()) reader.skipValue();
                reader.endObject();
            }
        }
        while (reader.hasNext()) reader.skipValue();
        reader.endObject();
        reader.close();
        return categories;
    }

    /**
     * Refreshes the item and, recursively, its children against this request. Previews and bonus
     * materials are not walked here.
     */
    public final void cacheTree(CatalogContent item) {
        if (item == null) return;
        EntityHelper.refreshAfterRequest(this, item);
        for (CatalogContent c : item.getChildren()) {
            cacheTree(c);
        }
    }

    @Override
    public Object getEmptyResponse() {
        // Answers from the registry without parsing a body. Each requested id found there is
        // refreshed through cacheTree and returned.
        QueryParams requestParams = (QueryParams) params;
        ArrayList<CatalogContent> data = new ArrayList<>();


        List<Long> requestIds = null;
        CatalogContent obj = null;

        if (requestParams != null) {
            QueryParams qp = (QueryParams) params;
            List<Long> requestedObjects = qp.getParam(QueryKey.idKey);
            if (requestedObjects != null && requestParams != null) {
                requestIds = requestedObjects;
                for (Long id : requestedObjects) {
                    // Null ids and ids missing from the registry are skipped, so the list may be
                    // shorter than the request. It is empty when no ids were given.
                    if (id == null) continue;
                    obj = ContentRegistry.getInstance().getByKey(id.toString(), CatalogContent.class);
                    if (obj != null) {
                        cacheTree(obj);
                        data.add(obj);
                    }
                }
            }
        }
        Objects.toString(requestParams);
        Objects.toString(requestIds);
        Objects.toString(obj);
        return data;
    }

    @Override
    public int getAuthMode() {
        return 4;
    }

    @Override
    public String getDescription() {
        return "Content";
    }

    @Override
    public boolean supportsIfModifiedSince() {
        return true;
    }

    @Override
    public Object getDebugInfo() {
        // Returns the params object, whose toString() is the rendered query string.
        return params;
    }
}

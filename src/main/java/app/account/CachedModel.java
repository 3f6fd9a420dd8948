/*
 * Keeps models as one shared instance per id in ContentRegistry, with static readers that turn
 * JSON into those instances. readObjectWithParent parses an object's fields until getId returns
 * non-null, buffering each value in a map. Then, under a lock on the class object, it either
 * reuses the registered master, registers the new instance, or skips the rest. Buffered fields are
 * replayed onto an existing master through applyFields, and the remaining fields are parsed
 * straight into it between startParse and finishParse. Subclasses implement the six-argument
 * parseField, which reads from the reader when one is given and otherwise takes the passed value.
 */
package app.account;

import android.util.JsonReader;
import android.util.JsonToken;

import app.api.BaseApiRequest;
import com.alroto.android.starzcommon.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CachedModel extends BaseModel {
    /**
     * Per-class numeric prefixes used by getCacheKey to build prefixedNumericId; fixed after the
     * static block.
     */
    public final static Map<Class<? extends CachedModel>, Long> CLASS_IDS;

    static {
        Map<Class<? extends CachedModel>, Long> temp = new HashMap<>();
        temp.put(Affiliate.class, 11L);
        temp.put(Artist.class, 12L);
        temp.put(CatalogContent.class, 13L);
        temp.put(MediaContent.class, 14L);
        temp.put(PromotedLink.class, 15L);
        temp.put(Curator.class, 16L);
        temp.put(RoleGroup.class, 17L);
        temp.put(ArtistEntry.class, 18L);
        // These classes reuse CatalogContent's value (13), so their prefixed keys match
        // CatalogContent's for the same id.
        temp.put(OrderedItem.class, temp.get(CatalogContent.class));
        temp.put(WatchProgress.class, temp.get(CatalogContent.class));
        temp.put(DownloadItem.class, temp.get(CatalogContent.class));
        temp.put(ScoredItem.class, temp.get(CatalogContent.class));
        temp.put(Carousel.class, 19L);
        temp.put(CarouselEntity.class, 20L);
        temp.put(PageBlock.class, 21L);

        CLASS_IDS = Collections.unmodifiableMap(temp);
    }

    public String id = null;
    public BaseModel[] mergedSources;
    /**
     * Stays -1 until getCacheKey parses the id; any value of zero or below makes getCacheKey try
     * again.
     */
    public long numericId = -1L;
    public long prefixedNumericId = -1L;

    /**
     * Builds a fresh instance whose id is its sources' ids joined with "+", so sources "12" and
     * "3" give "12+3". It returns the registered instance for that id if there is one, and
     * otherwise registers the fresh one. At least one source is needed, since the first is read
     * unconditionally.
     */
    public static <T extends CachedModel> T getOrCreateMerged(Class<T> cls, BaseModel... mergedSources) throws IOException, InstantiationException, IllegalAccessException {
        T inst = (T) cls.newInstance();

        inst.mergedSources = mergedSources;
        StringBuilder sb = new StringBuilder(mergedSources[0].getId());
        for (int i = 1; i < inst.mergedSources.length; i++) {
            sb.append("+" + inst.mergedSources[i].getId());
        }
        inst.id = sb.toString();
        final String k = inst.getId();
        if (k == null) {
            cls.toString();
            throw new InstantiationException("BACKEND DEV FATALLY BAD DESIGN, MERGED FIELDS WAS ORDERED , THEN NOT ORDERED , THEN NOW MOREOVER IT IS UNEXPECTED ORDER, ......");
        }

        // Locking on the class object makes lookup and register one step for that class, so two
        // threads building the same key end up with the same instance.
        synchronized (cls) {
            T master = (T) ContentRegistry.getInstance().getByKey(k, cls);

            if (master != null) {
                return master; // already registered
            }
            cls.toString();
            if (master == null) {
                master = inst;

                ContentRegistry.getInstance().register(master);
            } else {
                cls.toString();
                master.toString();
            }
            return master;
        }
    }

    /**
     * Parses the single field named key onto a fresh instance and throws if that field is unknown
     * or leaves the id null. An existing registered instance is returned; a missing one yields
     * null when readFromCachedOkay is set. Otherwise the fresh instance is registered with
     * forceRefresh taken from forceFieldRefresh.
     */
    public static <T extends CachedModel> T readAndCache(String key, JsonReader reader, Class<T> cls, boolean readFromCachedOkay, boolean forceFieldRefresh) throws IOException, InstantiationException, IllegalAccessException {
        T read = cls.newInstance();
        boolean aftermathOn = read.parseField(key, reader, null, new HashMap<String, Object>(), true, false);
        if (!aftermathOn) {
            throw new InstantiationException("BACKEND DEV FATALLY BAD DESIGN, MERGED FIELDS WAS ORDERED , THEN NOT ORDERED , THEN NOW MOREOVER IT IS UNEXPECTED ORDER, ......");
        }
        final String k = read.getId();
        if (k == null) {
            cls.toString();
            throw new InstantiationException("BACKEND DEV FATALLY BAD DESIGN, MERGED FIELDS WAS ORDERED , THEN NOT ORDERED , THEN NOW MOREOVER IT IS UNEXPECTED ORDER, ......");
        }
        synchronized (cls) {
            T master = (T) ContentRegistry.getInstance().getByKey(k, cls);

            if (master != null) {
                return master; // already registered
            }
            if (readFromCachedOkay) {
                return null;
            }

            cls.toString();
            read.forceRefresh = forceFieldRefresh;

            ContentRegistry.getInstance().register(read);
            return read;
        }
    }

    /**
     * Returns the registered instance for key, or null for a null key or for a missing one when
     * readFromCachedOkay is set. Otherwise it registers a placeholder holding only the id.
     */
    public static <T extends CachedModel> T getOrCreate(String key, Class<T> cls, Object parent, boolean readFromCachedOkay) throws IOException, InstantiationException, IllegalAccessException {
        if (key == null) {
            return null;
        }

        synchronized (cls) {
            T master = (T) ContentRegistry.getInstance().getByKey(key, cls);
            if (master != null) {
                return master;
            }
            if (readFromCachedOkay) {
                return null;
            }
            master = cls.newInstance();
            master.id = key;

            // only the id is known, so the rest must be fetched
            master.forceRefresh = true;

            // setParent does nothing in this class; subclasses that keep a parent override it.
            if (parent != null) {
                master.setParent(parent);
            }

            ContentRegistry.getInstance().register(master);
            return master;
        }
    }

    public static <T extends CachedModel> T getOrCreate(String key, Class<T> cls, boolean readFromCachedOkay) throws IOException, InstantiationException, IllegalAccessException {
        return getOrCreate(key, cls, null, readFromCachedOkay);
    }

    /**
     * Lower-cases with the default locale, so "AbC" becomes "abc"; null is returned as is.
     */
    public static String normalizeKey(String id) {
        if (id == null) {
            return id;
        }
        return id.toLowerCase();
    }

    public static <T extends CachedModel> T readObject(JsonReader reader, Class<T> cls, boolean readFromCachedOkay, boolean forceFieldRefresh) throws IOException, InstantiationException, IllegalAccessException {
        return readObjectWithParent(reader, cls, readFromCachedOkay, forceFieldRefresh, null);
    }

    public static <T extends CachedModel> T readObjectWithParent(JsonReader reader, Class<T> cls, boolean readFromCachedOkay, boolean forceFieldRefresh, Object parent) throws IOException, InstantiationException, IllegalAccessException {
        T master = null;
        T inst = cls.newInstance();
        String k = null;

        // The parent is set before any field is read, so a getId that falls back on the parent, as
        // in UserProfileParentalControls, can yield a key after the first field even when the JSON
        // has no id.
        inst.setParent(parent);

        // Receives every field read onto inst before the id is known, through parseField's dst
        // argument.
        Map<String, Object> tempValues = new HashMap<>();
        boolean skipRest = false;
        reader.beginObject();
        // read fields until the object's id is known
        while (reader.hasNext() && k == null) {
            String name = reader.nextName();
            if (!inst.parseField(name, reader, null, tempValues, readFromCachedOkay, forceFieldRefresh)) {
                reader.skipValue();
            }
            k = inst.getId();
        }
        // The object ended without an id. Under a CachedModel parent that itself has no id, inst
        // is returned unregistered; in every other case master stays null and null is returned.
        if (k == null) {
            if (parent == null || !(parent instanceof CachedModel)) {
                cls.toString();
            } else {
                CachedModel parentCached = ((CachedModel) parent);
                if (parentCached.getId() == null) {
                    master = inst;
                } else {
                    cls.toString();
                    parent.toString();
                    inst.toString();
                }
            }
            skipRest = true;
        }

        if (!skipRest) {
            boolean queueing;
            synchronized (cls) {
                master = (T) ContentRegistry.getInstance().getByKey(k, cls);
                queueing = true;

                // A registered instance that the caller accepts from cache and that is not flagged
                // for refresh is returned as is, and the rest of this object is skipped. Since
                // queueing stays true, the thread first waits out any parse in progress on it.
                if (master != null && readFromCachedOkay && !master.forceRefresh) {
                    skipRest = true;
                } else {
                    cls.toString();

                    if (master == null) {
                        master = inst;
                        ContentRegistry.getInstance().register(master);
                    } else {
                        cls.toString();
                        master.toString();
                    }
                    master.forceRefresh = forceFieldRefresh;

                    // queueing tells startParse whether an already registered instance is being
                    // reparsed. It is then cleared, so this branch always goes on to parse into
                    // master below.
                    queueing = master != inst;
                    master.startParse(queueing);

                    queueing = false;
                }
            }
            if (queueing) {
                synchronized (master.lock) { // waits for others to finish the parsing
                    boolean interrupted = false;
                    // Loops until parsing is false, so spurious wake-ups and interruptions do not
                    // end the wait early; an interruption is remembered and restored afterwards.
                    while (master.parsing) {
                        try {
                            master.lock.wait();
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            } else {
                // Holding master's monitor keeps two threads from parsing into the same instance
                // at once.
                synchronized (master) {
                    try {
                    master.setParent(parent);

                    // When master is inst the buffered fields are already on it; otherwise they
                    // are copied over before the remaining fields.
                    if (master != inst) {
                        master.applyFields(tempValues);
                    }

                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (!master.parseField(name, reader, null, null, readFromCachedOkay, forceFieldRefresh)) {
                            reader.skipValue();
                        }
                    }
                    } finally {
                        // In finally, so finishParse runs even when parseField throws.
                        master.finishParse();
                    }
                }
            }
        }
        // Consumes whatever fields remain so endObject finds the object's end.
        if (skipRest) {
            while (reader.hasNext()) {
                reader.skipValue();
            }
        }
        reader.endObject();
        return master;
    }

    /**
     * Reads an array of numeric ids into placeholders fetched or created through getOrCreate. A JSON null
     * leaves res untouched, even when clearIfNonEmpty is set. Duplicate instances are added once.
     */
    public static List readIdList(JsonReader reader, Class cls, List res, boolean clearIfNonEmpty) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            // skip
            reader.skipValue();
            return res;
        }
        reader.beginArray();
        if (clearIfNonEmpty) {
            res.clear();
        }
        while (reader.hasNext()) {
            try {
                // Each number becomes a string key, so 42 becomes "42".
                long id = reader.nextLong();

                // With readFromCachedOkay false, getOrCreate returns an instance or throws. A
                // class that cannot be instantiated drops that id, and because the number is
                // already consumed the loop stays aligned.
                CachedModel master = CachedModel.getOrCreate(Long.toString(id), cls, false);

                if (!res.contains(master)) {
                    res.add(master);
                }
            } catch (IllegalAccessException | InstantiationException e) {
            }
        }

        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endArray();
        return res;
    }

    public static <T extends CachedModel> List<T> readList(JsonReader reader, Class<T> cls, String parentID, boolean readFromCachedOkay, boolean forceFieldRefresh) throws IOException {
        return readObjectList(reader, cls, readFromCachedOkay, forceFieldRefresh, null);
    }

    /**
     * A JSON null gives null rather than an empty list. Instances with an id are added once,
     * judged by contains; id-less ones are added each time, and null results are dropped.
     */
    public static List readObjectList(JsonReader reader, Class cls, boolean readFromCachedOkay, boolean forceFieldRefresh, Object parent) throws IOException {
        List res = new ArrayList<>();
        if (reader.peek() == JsonToken.NULL) {
            // skip NULL to be null result
            reader.skipValue();
            return null;
        }
        reader.beginArray();
        while (reader.hasNext()) {
            try {
                CachedModel master = readObjectWithParent(reader, cls, readFromCachedOkay, forceFieldRefresh, parent);
                if (master != null) {
                    if (master.getId() != null) {
                        if (!res.contains(master)) {
                            res.add(master);
                        }
                    } else {
                        res.add(master);
                    }
                }
            } catch (IllegalAccessException | InstantiationException e) {
                // When newInstance fails before beginObject, the reader still sits on the
                // element's object, and skipping it lets the loop go on with the next element.
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                }
            }
        }

        while (reader.hasNext()) {
            reader.skipValue();
        }

        reader.endArray();
        return res;
    }

    @Override
    public boolean parseField(String tag, JsonReader reader) throws IOException, InstantiationException, IllegalAccessException {
        // Passes readFromCachedOkay true, forceFieldRefresh false and no buffer map.
        return parseField(tag, reader, null, null, true, false);
    }

    public void setParent(Object parent) {

    }

    @Override
    public void setId(String id) {
        // Ids are set through the id field; this method throws in debug builds and does nothing
        // otherwise.
        if (AppUtils.isDebug) {
            throw new RuntimeException("DEV ERROR - NOT SUPPORTED");
        }
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Addon, UserProfile and UserProfileParentalControls follow this contract. They read the value
     * from reader when it is non-null and otherwise use fieldValue, and record it in dst when dst
     * is non-null. They return false for an unknown tag so readObjectWithParent skips its value.
     */
    public abstract boolean parseField(String tag, JsonReader reader, Object fieldValue, Map<String, Object> dst, boolean readFromCachedOkay, boolean forceFieldRefresh) throws IOException, InstantiationException, IllegalAccessException;

    public <R extends BaseApiRequest<?>> boolean parseRequestField(R reader, String tag, JsonReader jsonReader, Object valueBridge, Map<String, Object> bridgeBack, boolean readFromCachedObjectOkay, boolean forcedRefreshRequired) throws IOException, InstantiationException, IllegalAccessException {
        // Throws unless isRequestReady holds for the request, then parses the field without
        // buffering.
        if (!isRequestReady(reader)) {
            throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + ("" + reader.synchronous) + "/" + reader.responded);
        }
        return parseField(tag, jsonReader, null, null, readFromCachedObjectOkay, forcedRefreshRequired);
    }

    /**
     * Replays each buffered value through parseField with a null reader, so the value comes from
     * the map; dst is null, so nothing is recorded again.
     */
    public void applyFields(Map<String, Object> tempValues) throws IOException, InstantiationException, IllegalAccessException {
        for (String key : tempValues.keySet()) {
            parseField(key, null, tempValues.get(key), null, true, false);
        }
    }

    public abstract String getName();

    // numeric id, optionally prefixed with the class id. A merged id ("12+3") has none, as its
    // joined digits would match other merges ("1+23") or overflow a long: it gets -1.
    public long getCacheKey(boolean hashClass) {
        // Computed once and kept while numericId is positive. An Artist (prefix 12) with id "345"
        // gives numericId 345 and prefixedNumericId 12345, from parsing "12" + "345". Classes
        // without a prefix get -1 on every call, and a non-numeric id makes parseLong throw
        // NumberFormatException.
        if (numericId <= 0 && getId() != null) {
            if (CLASS_IDS.get(getClass()) != null && !getId().contains("+")) {
                numericId = Long.parseLong(getId());
                prefixedNumericId = Long.parseLong(CLASS_IDS.get(getClass()) + getId());
                return hashClass ? prefixedNumericId : numericId;
            } else {
                return -1L;
            }
        }
        return hashClass ? prefixedNumericId : numericId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + "]";
    }
}

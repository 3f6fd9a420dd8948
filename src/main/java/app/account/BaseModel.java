/*
 * Base of the app's JSON-parsed, registry-held models. loadInstance and getInstance keep one
 * registered instance per class and id, and readObject fills it by running startParse, then
 * parseField for each JSON name, then finishParse, which stamps lastUpdated. lastUpdated, maxAge
 * and forceRefresh decide whether cached data is still usable. A parcel carries only the registry
 * key, so ModelCreator gives back the registered instance.
 */
package app.account;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import app.api.BaseApiRequest;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import app.config.ContentLoaders;
import reporting.ErrorReporter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

abstract public class BaseModel implements Parcelable {
    public static final String TAG = BaseModel.class.getSimpleName();
    /**
     * parseDate tries these in this order; only the three patterns with a literal Z are set to
     * UTC, and the others parse in the device's default time zone.
     */
    public static final SimpleDateFormat[] DATE_FORMATS = {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    };

    static {
        DATE_FORMATS[0].setTimeZone(TimeZone.getTimeZone("UTC"));
        DATE_FORMATS[1].setTimeZone(TimeZone.getTimeZone("UTC"));
        DATE_FORMATS[2].setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The initializer runs on the subclass instance, so every CachedModel subclass gets null here
     * and its unknown JSON fields are skipped rather than stored.
     */
    public final Map<String, String> attributes = !(this instanceof CachedModel) ? new ConcurrentHashMap<String, String>() : null;

    public long lastUpdated = 0;
    public long maxAge = 0;
    public boolean forceRefresh = false;
    public String instanceId = null;
    public boolean parsing = false;

    public static <T extends BaseModel> T getInstance(Class<T> type, boolean reset, Context context) {
        // A null id selects the class's single shared instance.
        return loadInstance(type, reset, context, (String) null);
    }


    public static <T extends BaseModel> T loadInstance(Class<T> clazz, boolean forceFlush, Context context, String id) {
        T model;
        // Locking on the class object stops two threads from each creating and registering an
        // instance for the same id.
        synchronized (clazz) {
            model = ContentRegistry.getInstance().getByIdString(clazz, id);
            if (model == null) {
                try {
                    // Needs an accessible no-argument constructor; if reflection fails the caller
                    // gets null and nothing is registered.
                    model = clazz.newInstance();
                    model.setId(id);
                    ContentRegistry.getInstance().register(model);
                } catch (InstantiationException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }

        // The reset runs under the model's monitor, the same one readObject holds while parsing.
        synchronized (model) {
            if (forceFlush) model.reset(context);
            return model;
        }
    }

    public boolean isCacheValid(long maxAgeFallback) {
        if (isExpired()) return false;
        // With maxAge set, isTimedOut decides; otherwise the data must be newer than the fallback:
        // updated 10000 ms ago with a fallback of 60000 gives true, and lastUpdated 0 always gives
        // false.
        return (maxAge > 0) ? isTimedOut() : System.currentTimeMillis() - lastUpdated < maxAgeFallback && lastUpdated > 0;
    }

    /**
     * Resets the update time; subclasses clear their own state as well.
     *
     * @param context not used by the base implementation
     */
    public void reset(Context context) {
        lastUpdated = 0;
    }

    public void finishParse() {
        // finishParse and startParse share this monitor, and notifyAll wakes any thread waiting on
        // it for the parse to end.
        synchronized (lock) {
            parsing = false;
            markUpdated();
            lock.notifyAll();
        }
    }

    public void startParse(boolean isMultiread) {
        synchronized (lock) {
            if (parsing && !forceRefresh) {
                toString();
            }
            parsing = true;
        }
    }

    public long getLastUpdated() {
        // A forced refresh reports 0 so callers treat the data as never loaded.
        return forceRefresh ? 0 : lastUpdated;
    }

    /*
     * Returns true if the field was consumed from the reader
     */
    public abstract boolean parseField(final String fieldName, JsonReader reader) throws IOException, InstantiationException, IllegalAccessException;

    final public boolean isExpired() {
        return lastUpdated == 0 || forceRefresh;
    }

    public boolean isTimedOut() {
        if (isExpired()) return false;
        // Despite the name, this is true while fewer than maxAge ms have passed since the last
        // update, which is what makes isCacheValid succeed.
        return System.currentTimeMillis() - lastUpdated < maxAge && lastUpdated > 0;
    }

    /*
     *  Override this to allow the model to be read / written this way
     */

    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        return false;
    }

    public final <R extends BaseApiRequest<?>> boolean isRequestReady(R request) {
        // Ready means an asynchronous request that has responded and whose class this model
        // supports.
        return request != null && !request.synchronous && request.responded && supportsRequest(request.getClass());
    }

    @Override
    public boolean equals(Object o) {
        // Two models are equal only when they have the same class and the same registry key.
        if (o != null && o instanceof BaseModel) {
            BaseModel other = (BaseModel) o;
            if (this.getClass().equals(other.getClass())) return getId().equals(other.getId());
        }
        return false;
    }

    public void setId(String id) {
        instanceId = id;
    }

    public String getId() {
        // The key combines the class and instanceId through ContentRegistry.cacheKey, so a null id
        // gives the class's single-instance key.
        return ContentRegistry.cacheKey(getClass(), instanceId);
    }

    public final void markUpdated() {
        this.lastUpdated = System.currentTimeMillis();
    }

    final public void setMaxAgeFromRequest(final BaseApiRequest request) {
        // Only a ready request may set maxAge; anything else throws instead of leaving a wrong
        // TTL.
        if (!isRequestReady(request)) {
            throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + (request != null ? (request.synchronous + "/" + request.responded) : null));
        }
        maxAge = request.getCacheTtl();
    }

    /**
     * A monitor separate from the instance itself, so waiting on parse state does not need the
     * lock that readObject and loadInstance hold.
     */
    final public Object lock = new Object();

    @SuppressWarnings("unchecked")
    final static public <T extends BaseModel> T readObject(JsonReader reader, T instance) throws IOException {
        synchronized (instance) {
            // A JSON null is consumed and returns null, leaving the instance untouched and not
            // marked as parsed.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            reader.beginObject();
            instance.startParse(true);

            while (reader.hasNext()) {
                final String name = reader.nextName();
                boolean parsed = false;
                try {
                    // A name the subclass does not consume goes to attributes as a non-empty
                    // string under its lowercased name, or is skipped when attributes is null.
                    parsed = instance.parseField(name, reader);
                    if (!parsed) {
                        if (instance.attributes != null) {
                            final String value = readAsString(reader, true);
                            if (!TextUtils.isEmpty(value)) instance.attributes.put(name.toLowerCase(), value);
                        } else {
                            reader.skipValue();
                        }
                    }
                } catch (InstantiationException e) {
                    // A reflection failure drops only that field's value, and the loop continues
                    // with the next name.
                    instance.toString();
                    reader.skipValue();
                } catch (IllegalAccessException e) {
                    instance.toString();
                    reader.skipValue();
                }
            }
            // Runs before endObject, so lastUpdated is stamped once every field has been read.
            instance.finishParse();
            while (reader.hasNext()) reader.skipValue();
            reader.endObject();
            return instance;
        }
    }

    static public int readInt(JsonReader reader, int currentValue) throws IOException {
        // The read helpers all consume a JSON null and return the current value, so a null never
        // overwrites a field.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return currentValue;
        }
        return reader.nextInt();
    }

    static public long readLong(JsonReader reader, long currentValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return currentValue;
        }
        return reader.nextLong();
    }

    static public Boolean readBoolean(JsonReader reader, Boolean currentValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return currentValue;
        }
        return reader.nextBoolean();
    }

    static public String readString(JsonReader reader, String currentValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return currentValue;
        }
        return reader.nextString();
    }

    static public boolean readBooleanValue(JsonReader reader, boolean currentValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return currentValue;
        }
        return reader.nextBoolean();
    }

    /**
     * Numbers are returned in their literal string form, so fractions and long values are kept. Objects
     * and arrays return null, and they are only consumed when the flag is true. With false, the
     * caller must consume them.
     */
    static public String readAsString(JsonReader reader, boolean dontBreakWillYouMaybe) throws IOException {
        switch (reader.peek()) {
            // A name here means the caller asked for a value before reading the field name.
            case NAME:
                throw new RuntimeException("DEV ERROR");
            case BOOLEAN:
                // Booleans become "true" or "false".
                return "" + reader.nextBoolean();
            case STRING:
                return reader.nextString();
            case NUMBER:
                return reader.nextString();
            case NULL:
                reader.nextNull();
                return null;
            default:
                if (dontBreakWillYouMaybe) {
                    reader.skipValue();
                }
                return null;
        }
    }

    static public Date parseDate(String date, Date _default) {
        // A null string returns the default without trying any format.
        if (date == null) return _default;
        for (SimpleDateFormat parser : BaseModel.DATE_FORMATS) {
            try {
                synchronized (parser) {
                    // SimpleDateFormat is not thread-safe, hence the lock per parser.
                    // parse(String) may stop before the end of the text, so the formats without Z
                    // would also accept a string ending in Z; that is why the UTC ones come first
                    // and the first successful parse wins.
                    return parser.parse(date);
                }
            } catch (ParseException ignored) {
            }
        }
        return _default;
    }

    static public <T extends Tagged> Map<String, T> buildTagMap(T[] values) {
        // Tags match case-insensitively; with duplicate tags the later value wins, and the result
        // cannot be modified.
        Map<String, T> map = new TreeMap<String, T>(String.CASE_INSENSITIVE_ORDER);
        for (T value : values) {
            map.put(value.getTag(), value);
        }
        return Collections.unmodifiableMap(map);
    }

    static public int readIntOrDefault(JsonReader reader, Object index, int _default) throws IOException {
        // Without a reader, index is the value already read and is cast as it is; with one, the
        // JSON is read and a null gives the default.
        return reader == null ? (Integer) index : readInt(reader, _default);
    }

    static public Boolean readBooleanOrDefault(JsonReader reader, Object index, Boolean _default) throws IOException {
        return reader == null ? (Boolean) index : readBoolean(reader, _default);
    }

    static public String readStringOrDefault(JsonReader reader, Object index, String _default) throws IOException {
        return reader == null ? (String) index : readString(reader, _default);
    }


    static public class ModelCreator<T extends BaseModel> implements Creator {

        public final Class<T> itemClass;

        public ModelCreator(Class<T> modelClass) {
            itemClass = modelClass;
        }

        @SuppressWarnings("unchecked")
        public T createFromParcel(Parcel source) {
            // The id string is the one writeToParcel wrote, so both sides must keep this
            // single-string layout.
            final String instanceId = source.readString();
            T instance = ContentRegistry.getInstance().getByKey(instanceId, itemClass);
            // When the id is not registered, the problem is reported with catalog and loader
            // state, and null is returned.
            if (instance == null) {
                AppConfig config = app.config.AppConfig.getInstance().configuration.getData();
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior(TAG, "createFromParcel None Found For [" + instanceId + "," + itemClass + "]"
                        + " , Catalog:" + (config == null ? null : (config.getPartnerServiceUrl() + "," + config.catalogCountry + "," + config.catalogPartnerUrl))
                        + " , thinCatalogTop?" + ContentLoaders.instance.thinTopLoader.isLoaded()
                        + " , thinCatalogSeason?" + ContentLoaders.instance.thinSeasonLoader.isLoaded()
                        + SpecialExceptionHandler.getDetails()
                ));
            }
            return instance;
        }

        public T[] newArray(int size) {
            // Reflection builds an array of the real model class, which a generic T[] cannot do.
            return (T[]) Array.newInstance(itemClass, size);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Only the registry key is written; createFromParcel finds the model through the registry,
        // and its state is not copied.
        dest.writeString(getId());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[singleInstance]";
    }

    public interface Tagged {
        String getTag();
    }


    public String getStringAttribute(final String key) {
        // Keys are lowercased here, as readObject does when storing, so lookups ignore case.
        final String stringResponse = attributes != null ? attributes.get(key.toLowerCase()) : null;
        // An empty or missing value gives null, and the two-character sequence backslash-n is
        // turned into a real newline.
        return TextUtils.isEmpty(stringResponse) ? null : stringResponse.replace("\\n", "\n");
    }

    public int getIntAttribute(final String key, int _default) {
        final String stringResponse = attributes != null ? attributes.get(key.toLowerCase()) : null;
        // A missing, empty or non-numeric value gives the default.
        if (TextUtils.isEmpty(stringResponse)) return _default;
        try {
            return Integer.parseInt(stringResponse);
        } catch (NumberFormatException e) {
            return _default;
        }
    }

    public boolean getBooleanAttribute(final String key, final String yepThisOne, boolean _default) {
        final String stringResponse = attributes != null ? attributes.get(key.toLowerCase()) : null;
        if (TextUtils.isEmpty(stringResponse)) return _default;
        boolean result = Boolean.parseBoolean(stringResponse);
        if (result) return result;
        // A value that is not "true" still counts when it equals yepThisOne, ignoring case: with
        // yepThisOne "yes", "YES" gives true and "no" gives false.
        result = stringResponse.equalsIgnoreCase(yepThisOne);
        return result;
    }


}

/*
 * Keeps one process-wide map from a class-plus-id string to a parsed model, so models can reach
 * each other by id. Objects are added with register, removed with unregister and fetched with the
 * getBy methods, all of which build their keys through makeKey. reloadTypes flags and resets every
 * stored object whose class is in the given list.
 */
package app.account;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentRegistry {

    public static ContentRegistry instance;

    /**
     * Synchronized so that two threads calling this for the first time at once cannot each build a
     * registry.
     */
    public synchronized static ContentRegistry getInstance() {
        if (null == instance) {
            instance = new ContentRegistry();
        }
        return instance;
    }

    /**
     * A ConcurrentHashMap lets register, the lookups and the iteration in reloadTypes run on
     * different threads without locking; that iteration is weakly consistent and does not throw
     * ConcurrentModificationException.
     */
    public Map<String, BaseModel> entries = new ConcurrentHashMap<>();

    public static <T extends BaseModel> String cacheKey(Class<T> clazz, String key) {
        // No separator is added here, unlike makeKey: MediaGroup with key "5" gives
        // "models.MediaGroup5".
        return key == null ? clazz.getName() : clazz.getName() + key;
    }

    public void register(BaseModel item) {
        // Uses the runtime class, so a subclass instance is stored under the subclass name, and a
        // lookup through its parent class will not find it.
        String key = makeKey(item.getClass(), item.getId());
        entries.put(key, item);
    }

    /**
     * For example, id 42 with CatalogContent looks up "app.account.CatalogContent.42".
     */
    public <T extends BaseModel> T getById(int id, Class<T> clazz) {
        String key = makeKey(clazz, String.valueOf(id));
        return (T) entries.get(key);
    }

    public <T extends BaseModel> T getByIdString(Class<T> clazz, String id) {
        String key = makeKey(clazz, cacheKey(clazz, id));
        try {
            return (T) entries.get(key);
        }
        catch (Throwable e) {
            return null;
        }
    }

    public <T extends BaseModel> T getByKey(String key, Class<T> clazz) {
        key = makeKey(clazz, key);
        try {
            return (T) entries.get(key);
        }
        catch (Throwable e) {
            return null;
        }
    }

    public final String makeKey(Class clazz, String key) {
        return clazz.getName() + "." + key;
    }

    public void reloadTypes(Context context, Class<? extends BaseModel>... btypes) {
        List<Class<? extends BaseModel>> types = Arrays.asList(btypes);
        for (Map.Entry<String,BaseModel> entry : entries.entrySet()) {
            // contains compares classes with equals, so only the exact classes listed match, not
            // their subclasses; each match is flagged with forceRefresh and then reset with the
            // context.
            if (types.contains(entry.getValue().getClass())) {
                entry.getValue().forceRefresh = true;
                entry.getValue().reset(context);
            }
        }
    }

    public void unregister(BaseModel item) {
        // The key is rebuilt from the current class and id, so the item's id must still be the one
        // it had when it was registered.
        String key = makeKey(item.getClass(), item.getId());
        entries.remove(key);
    }
}

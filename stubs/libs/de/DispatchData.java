// Stand-in for the Tealium library's dispatch payload (com.tealium:library, not served), under the name the app's code uses.
package de;

import java.util.HashMap;
import java.util.Map;

/** The key/value data of one tracking call. */
public class DispatchData {
    public final Map<String, Object> data = new HashMap<>();

    public DispatchData(Map<String, ?> values) {
        if (values != null) {
            data.putAll(values);
        }
    }

    public void set(String key, Object value) {
        data.put(key, value);
    }

    /** Adds the value unless the key already has one. */
    public void add(String key, Object value) {
        if (!data.containsKey(key)) {
            data.put(key, value);
        }
    }

    public Object get(String key) {
        return data.get(key);
    }

    @Override
    public String toString() {
        return "DispatchData" + data;
    }
}

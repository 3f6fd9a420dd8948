/*
 * Keeps cookies in an in-memory store and mirrors them to private preferences as one JSON array
 * under "cookies". Reads come only from memory, and each add or remove rewrites the whole array.
 * Saved expiries are absolute times, so a cookie's remaining life is rebuilt after a restart.
 */
package sdk.engine.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.SoftReference;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store of the download engine that keeps its cookies across process starts, in the app's
 * private preferences of the client authority. Cookies of the store it replaces are carried over.
 */
public class PersistentCookieStore implements CookieStore {
    public static SoftReference<PersistentCookieStore> cachedInstance = null;

    /**
     * Holds the live cookies; the preferences are only read in the constructor.
     */
    private final CookieStore memory = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;
    /**
     * Absolute expiry in milliseconds per cookie; HttpCookie equality is by name, domain and path,
     * so re-adding such a cookie replaces its entry.
     */
    private final Map<HttpCookie, Long> expiry = new ConcurrentHashMap<>();

    public PersistentCookieStore(Context context, String authority, CookieStore previous) {
        // The authority is part of the file name, so each authority keeps its own cookies.
        prefs = context.getSharedPreferences("virtuoso_cookies_" + authority, Context.MODE_PRIVATE);
        try {
            JSONArray saved = new JSONArray(prefs.getString("cookies", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject o = saved.getJSONObject(i);
                // A missing name or value throws JSONException, which ends the loop: that cookie
                // and all later ones are dropped, and earlier ones stay.
                HttpCookie c = new HttpCookie(o.getString("name"), o.getString("value"));
                c.setDomain(o.optString("domain", null));
                c.setPath(o.optString("path", null));
                long maxAge = o.optLong("maxAge", -1);
                if (o.has("expiresAt")) {
                    // Example: expiresAt 90 999 ms from now gives maxAge 90 after integer
                    // division; a past expiry gives 0, which counts as expired.
                    maxAge = Math.max(0, (o.getLong("expiresAt") - System.currentTimeMillis()) / 1000);
                }
                c.setMaxAge(maxAge);
                // Must follow setMaxAge, because track reads the max age to set the new absolute
                // expiry.
                track(c);
                c.setSecure(o.optBoolean("secure", false));
                String uri = o.optString("uri", null);
                memory.add(uri != null ? URI.create(uri) : null, c);
            }
        } catch (JSONException ignored) {
            // unreadable saved cookies are dropped
        }
        // Cookies of the replaced store go in after the saved ones and replace equal ones; they
        // reach the preferences only at the next save.
        if (previous != null) {
            for (URI uri : previous.getURIs()) {
                for (HttpCookie c : previous.get(uri)) {
                    memory.add(uri, c);
                    track(c);
                }
            }
        }
    }

    private void track(HttpCookie c) {
        // Example: maxAge 3600 gives now + 3 600 000 ms; -1 (a session cookie) gets no entry, so
        // no expiresAt is saved for it.
        if (c.getMaxAge() >= 0) expiry.put(c, System.currentTimeMillis() + c.getMaxAge() * 1000L);
        else expiry.remove(c);
    }

    /**
     * Synchronized so two saves do not build their arrays at once; expired cookies are left out.
     */
    private synchronized void save() {
        JSONArray out = new JSONArray();
        try {
            for (URI uri : memory.getURIs()) {
                for (HttpCookie c : memory.get(uri)) {
                    if (c.hasExpired()) continue;
                    JSONObject o = new JSONObject();
                    o.put("uri", uri.toString());
                    o.put("name", c.getName());
                    o.put("value", c.getValue());
                    o.put("domain", c.getDomain());
                    o.put("path", c.getPath());
                    o.put("maxAge", c.getMaxAge());
                    Long expiresAt = expiry.get(c);
                    if (expiresAt != null) o.put("expiresAt", expiresAt.longValue());
                    o.put("secure", c.getSecure());
                    out.put(o);
                }
            }
        } catch (JSONException ignored) {
        }
        // apply writes asynchronously; the last save wins.
        prefs.edit().putString("cookies", out.toString()).apply();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        memory.add(uri, cookie);
        track(cookie);
        // Runs after track so the new cookie is written with its expiresAt.
        save();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return memory.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return memory.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return memory.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = memory.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public boolean removeAll() {
        boolean removed = memory.removeAll();
        save();
        return removed;
    }
}

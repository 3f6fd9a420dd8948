/*
 * Holds the debug menu's lists of choices and reads or writes the matching settings in the app's
 * default shared preferences. The constructor fills four insertion-ordered collections: auth
 * environments by title, badge labels, country proxies by name and campaigns by key. All but the
 * badge list begin with a "NONE" entry. The getters map a stored string back to one of those
 * entries. Each preference getter reads the stored value on every call, so it sees the latest save
 * without caching. applyProxyFromPrefs installs a process-wide ProxySelector from a stored
 * host:port, and isUrlReachable is the HTTP probe SaveSettingsRunnable uses before saving an
 * environment.
 */
package app.debugsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alroto.android.starzcommon.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.account.Subscription;

import app.norvefen.catalog.StreamingService;

import app.servers.ServerAddresses;
import app.update.AppPrefs;

public class DebugSettingsManager {

    /**
     * Marker type with no members; SaveSettingsRunnable receives one and casts it to
     * SelectionState to reach the chosen values.
     */
    public interface SettingsHolder {
    }

    /**
     * Non-static inner class, so each instance is bound to an enclosing DebugSettingsManager; the
     * constructor below creates every one of them.
     */
    public class AuthEnvironment {
        public final String title;
        public final String endpoint;

        public AuthEnvironment(String title, String endpoint) {
            this.title = title;
            if (!TextUtils.isEmpty(endpoint)) {
                this.endpoint = "https://" + endpoint + "/";
            } else {
                this.endpoint = endpoint;
            }
        }

        @Override
        public String toString() {
            return "QAEnvironment{" +
                    "title='" + title + '\'' +
                    ",endpoint='" + endpoint + '\'' +
                    '}';
        }
    }

    /**
     * Country choice for the debug menu; host is null for NONE and otherwise the value
     * ServerAddresses.countryIps holds for that name.
     */
    public class ProxyEntry {
        public String host;
        public String name;

        public ProxyEntry(String name, String host) {
            this.host = host;
            this.name = name;
        }
    }

    /**
     * key is the value saved to preferences and looked up by getCampaign; label is the display
     * text.
     */
    public class CampaignEntry {
        public String key;
        public String label;

        public CampaignEntry(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    /**
     * Insertion-ordered so lists show entries in the order added; keyed by title, which is exactly
     * what setAuthEnvironment stores.
     */
    public final Map<String, AuthEnvironment> authEnvironments = new LinkedHashMap<>();
    public final List<String> badgeLabels = new ArrayList<>();
    /**
     * Keyed by name; a repeated name replaces the earlier value but keeps its original position in
     * the iteration order.
     */
    public final Map<String, ProxyEntry> ipProxies = new LinkedHashMap<>();
    public final Map<String, CampaignEntry> campaigns = new LinkedHashMap<>();

    /**
     * Static shared instance; SaveSettingsRunnable makes its writes through this rather than
     * through its own settings field.
     */
    public static DebugSettingsManager instance;

    public final List<Subscription> observers = new ArrayList<>();

    public DebugSettingsManager() {
        List<AuthEnvironment> environments = new ArrayList<>();
        // NONE has a null endpoint and is the entry returned when no environment has been stored.
        environments.add(new AuthEnvironment("NONE", null));
        environments.add(new AuthEnvironment("Prod", "auth.streaming.example"));
        environments.add(new AuthEnvironment("Client Dev", "auth-clientdev.streaming.example"));
        environments.add(new AuthEnvironment("Dev", "auth-dev.streaming.example"));
        environments.add(new AuthEnvironment("QA 01", "auth-qa01.streaming.example"));
        environments.add(new AuthEnvironment("QA 02", "auth-qa02.streaming.example"));
        environments.add(new AuthEnvironment("QA 03", "auth-qa03.streaming.example"));
        environments.add(new AuthEnvironment("QA 04", "auth-qa04.streaming.example"));
        environments.add(new AuthEnvironment("Blue Env", "auth02.streaming.example"));
        for (AuthEnvironment environment : environments) {
            authEnvironments.put(environment.title, environment);
        }
        badgeLabels.add("FREE");
        badgeLabels.add("NEW");
        badgeLabels.add("COMING SOON");
        List<ProxyEntry> proxies = new ArrayList<>();
        // NONE comes first with a null host; the country entries follow in the iteration order of
        // ServerAddresses.countryIps.
        proxies.add(new ProxyEntry("NONE", null));
        for (Map.Entry<String, String> ci : ServerAddresses.countryIps.entrySet()) {
            proxies.add(new ProxyEntry(ci.getKey(), ci.getValue()));
        }
        for (ProxyEntry entry : proxies) {
            ipProxies.put(entry.name, entry);
        }
        List<CampaignEntry> campaignList = new ArrayList<>();
        campaignList.add(new CampaignEntry("NONE", "NONE"));
        campaignList.add(new CampaignEntry("qa1", "QA1"));
        campaignList.add(new CampaignEntry("qa2", "QA2"));
        campaignList.add(new CampaignEntry("qa3", "QA3"));
        campaignList.add(new CampaignEntry("qa4", "QA4"));
        campaignList.add(new CampaignEntry("dev1", "DEV1"));
        campaignList.add(new CampaignEntry("dev2", "DEV2"));
        campaignList.add(new CampaignEntry("dev3", "DEV3"));
        campaignList.add(new CampaignEntry("dev4", "DEV4"));
        for (CampaignEntry entry : campaignList) {
            campaigns.put(entry.key, entry);
        }
    }

    /**
     * Returns the stored proxy string once it splits into host and a numeric port and the default
     * selector has been set. It returns null in release builds, when nothing is stored, when the
     * port is not a number, or when the value does not split into exactly two parts. An IPv6
     * literal with several colons is one such value.
     */
    public String applyProxyFromPrefs() {
        if (!AppUtils.isDebug) return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        // Stored as "host:port"
        String proxy = prefs.getString("TROXYT", null);
        String[] parts = proxy != null ? proxy.split(":") : null;
        if (parts != null && parts.length == 2) {
            try {
                int port = Integer.parseInt(parts[1]);
                String host = parts[0];
                // An empty host or a port of zero or less installs a null selector instead of a
                // proxy. For example, "h:8888" proxies through h on port 8888, while ":8888" or
                // "h:0" clear it but still return the string.
                ProxySelector selector = AppUtils.isDebug ? (TextUtils.isEmpty(host) || port <= 0 ? null : new ProxyOverrideSelector(this, host, port)) : null;
                // setDefault is process-wide, so later connections that consult the default
                // selector go through this one.
                ProxySelector.setDefault(selector);
                return proxy;
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Defaults to true when never saved; SaveSettingsRunnable writes this key from its restore
     * chip.
     */
    public boolean isAutorestoreEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getBoolean("com.alroto.flow.create.autorestore", true);
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. The first failure
     * stops the walk and returns false, leaving the remaining entries in place. null, or a path
     * that is neither a directory nor a file, also returns false.
     */
    public final boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public boolean hasObserver(Subscription observer) {
        return observers.contains(observer);
    }

    /**
     * Writes the gdpr_force_show key only; the separate always flag is written directly by
     * SaveSettingsRunnable.
     */
    public void setForceShowGdpr(Context context, boolean enabled) {
        AppPrefs.putBool(context, null, "gdpr_force_show", enabled);
    }

    /**
     * Returns an empty set when nothing is saved; SharedPreferences requires that the returned set
     * is not modified.
     */
    public Set<String> getBadgeFlags() {
        return PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getStringSet("pref_badge_flags", Collections.emptySet());
    }

    /**
     * Maps the stored country name back to its entry: an unset key gives the NONE entry, while a
     * name that is not in ipProxies gives null.
     */
    public ProxyEntry getIpProxy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return ipProxies.get(prefs.getString("pref_int_ip", "NONE"));
    }

    /**
     * Same lookup as getIpProxy, keyed by title: unset gives NONE and an unknown title gives null.
     */
    public AuthEnvironment getAuthEnvironment() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return authEnvironments.get(prefs.getString("playAuth_BaseUrl_QA", "NONE"));
    }

    /**
     * Returns 0 when no override has been saved.
     */
    public int getDownloadExpiryAfterDownload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getInt("download_override_exp_after_download", 0);
    }

    /**
     * Returns 0 when no override has been saved.
     */
    public int getDownloadExpiryAfterPlay() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getInt("download_override_exp_after_play", 0);
    }

    /**
     * Looks up by stored key, so "qa1" returns the QA1 entry; unset gives NONE and an unknown key
     * gives null.
     */
    public CampaignEntry getCampaign() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return campaigns.get(prefs.getString("pref_ga360_campaign", "NONE"));
    }

    /**
     * Returns the stored string as is, with a fixed default when unset; no table constrains the
     * value.
     */
    public String getSunsetPlatform() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getString("pref_norvefen_sunset_platform", "google");
    }

    /**
     * Converts stored names with StreamingService.valueOf, which needs an exact constant name. An
     * unknown name throws IllegalArgumentException, which is caught and leaves p null, so finally
     * skips it. The result is a new mutable set, empty when nothing is saved.
     */
    public Set<StreamingService> getPermittedProducts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        Set<String> prod = prefs.getStringSet("pref_user_products_permitted", Collections.emptySet());
        Set<StreamingService> products = new HashSet<>();
        if (prod != null) {
            for (String s : prod) {
                StreamingService p = null;
                try {
                    p = StreamingService.valueOf(s);
                } catch (IllegalArgumentException e) {
                } finally {
                    if (p != null) {
                        products.add(p);
                    }
                }
            }
        }
        return products;
    }

    /**
     * This and the next four playback switches default to false; SaveSettingsRunnable writes each
     * one from its matching chip.
     */
    public boolean isVideoCaptureEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getBoolean("video_playback_enable_capture", false);
    }

    public boolean isGraphEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getBoolean("video_playback_graph", false);
    }

    public boolean isOnscreenLogEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getBoolean("video_playback_onscreen_log", false);
    }

    public boolean isToastEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getBoolean("video_playback_toast", false);
    }

    public boolean isTrackSelectEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getBoolean("video_playback_track_select", false);
    }

    /** QA switch that lets protected streams use a non-secure decoder; off unless set. */
    public boolean isSecureDecoderDisabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getBoolean("video_playback_disable_secure_decoder", false);
    }

    /**
     * Returns true only for an HTTP 200 answer. No network, a malformed URL, an I/O error or any
     * other status all give false. Only the connect step is limited to ten seconds and no read
     * timeout is set, so the call blocks for the whole exchange. The connection is instrumented by
     * Firebase Performance and disconnected in finally whenever it was opened.
     */
    public final boolean isUrlReachable(String endpoint) {
        if (AppUtils.isNetworkConnected()) {
            URL url = null;
            HttpURLConnection urlc = null;
            try {
                url = new URL(endpoint);
                urlc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlc.setConnectTimeout(10 * 1000); // 10 secs
                urlc.connect();
                if (urlc.getResponseCode() == 200) {
                    return true;
                }
                else{
                    Integer.toString(urlc.getResponseCode());
                }
            } catch (MalformedURLException e) {
                Objects.toString(url);
                e.toString();
            } catch (IOException e) {
                Objects.toString(url);
                e.toString();
                return false;
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        }
        return false;
    }

    /**
     * SaveSettingsRunnable writes this from its offers chip; false when unset.
     */
    public boolean isOffersAlwaysOff() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        return prefs.getBoolean("pref_offers_always_off", false);
    }

    /**
     * Saves the entry's name; a null entry passes null to putString, which SharedPreferences
     * treats as removing the key, so getIpProxy then reads NONE. Returns whether the new entry
     * differs by reference from the one stored before. Because getIpProxy hands back the shared
     * map object, choosing the same map entry returns false. commit writes synchronously.
     */
    public boolean setIpProxy(ProxyEntry entry) {
        ProxyEntry current = getIpProxy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        prefs.edit().putString("pref_int_ip", entry == null ? null : entry.name).commit();
        return current != entry;
    }

    /**
     * Stores only the title, so getAuthEnvironment finds the entry again only while that title is
     * a key of authEnvironments; environment must not be null.
     */
    public void setAuthEnvironment(AuthEnvironment environment) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        prefs.edit().putString("playAuth_BaseUrl_QA", environment.title).commit();
    }

    /**
     * Shows a long toast with the caller's class name, the stored environment's title and
     * endpoint, the stored country name and the given proxy string. context supplies only the
     * class name, and the application context shows the toast. Both lookups must resolve to
     * entries for the text to be built.
     */
    public void showEnvironmentToast(Context context, String proxy) {

        DebugSettingsManager.AuthEnvironment authEnvironment = getAuthEnvironment();
        DebugSettingsManager.ProxyEntry ipProxy = getIpProxy();

        Toast.makeText(AppUtils.appContext,
                "ENV SELECTION ENABLED " + context.getClass().getSimpleName()
                        + " Current \n[Env: " + authEnvironment.title + " , " + authEnvironment.endpoint + "] , \n" +
                        "[Country: " + ipProxy.name +
                        " ] , \n Proxy : " + proxy,
                Toast.LENGTH_LONG).show();
    }

}

/*
 * Reads and writes app settings and flags in Android SharedPreferences under the string keys
 * declared at the top, mostly in the default preferences file chosen by getPrefs. getBool and
 * putBool ignore their preference argument, so the typed getters and setters built on them always
 * use the default file. String sets are kept in a file named after their key, while lists are
 * joined into one string. Some setters write with apply and others with commit. setWifiOnly also
 * passes the resulting network rule to BaseDownloadManager when an instance exists.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.account.CachedModel;
import app.account.UserProfile;
import app.config.UserCache;
import app.download.BaseDownloadManager;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPrefs {

    // ui
    public static final String TOOL_TIP_SHOWN = "com.alroto.detailMoreActionToolTipBeenShown";
    public static final String PROFILE_NEW_WELCOME = "com.alroto.isShowNewProfileWelcome";
    public static final String NEWSLETTER_APPROVED = "com.alroto.mobile.is_send_newsletter_create_account";

    // settings

    public static final String SETTINGS_TELLTALE_DQ = "com.alroto.mobile.settings.dq.islow";
    /**
     * These strings are the stored entry names, and changing one leaves values written under the
     * old name unread.
     */
    public static final String SETTINGS_NETWORK_CELL = "com.lg.play.download.network.is.warn.cellular";
    public static final String SETTINGS_NETWORK_WIFI_ONLY = "com.lg.play.download.network.is.wifi.only";
    public static final String SETTINGS_AUTOPLAY_BROWSING = "com.alroto.mobile.settings.autoplay.browsing";

    // downloads
    public static final String DOWNLOADS_DISPLAY_COMPLETE = "com.alroto.mobile.downloads.display.complete";
    public static final String DOWNLOADS_MIGRATION_1 = "com.alroto.downloads.flag.exo.migration.newrules.done";
    public static final String DOWNLOADS_UNSEEN = "com.alroto.mobile.downloads.unseen";

    // ratings
    public static final String RATINGS_TEST = "com.lg.ratings.test";
    public static final String RATINGS_LAUNCH_COUNT = "com.lg.ratings.app.launch.count";
    public static final String RATINGS_CONTENT_COUNT = "com.lg.ratings.content.count";

    // debug
    public static final String CAST_USE_RELEASE = "com.alroto.mobile.debug.cast_app_id.use_release";
    public static final String DYN_RESTRICT_FREE = "com.alroto.mobile.debug.restrict.free.only";
    
    public static final int NONE = 0;
    
    public static boolean getBool(Context context, String preference, String key, boolean defVal) {
        return getPrefs(context, null).getBoolean(key, defVal);
    }

    public static void putBool(Context context, String preference, String key, boolean value) {
        getPrefs(context, null).edit().putBoolean(key, value).apply();
    }

    /**
     * key serves as both the preferences file name and the entry key, so each set lives in its own
     * file. The returned set comes straight from SharedPreferences and must not be modified.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defVal) {
    	return getPrefs(context, key).getStringSet(key, defVal);
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
       	// clear wipes the whole file named by key before writing, so for a file written only
       	// through this method it amounts to replacing the set.
       	getPrefs(context, key).edit()
       		  .clear()
       		  .putStringSet(key, value)
       		  .apply();
    }

    // Set toolTip after showing it to a user
    public static void setToolTipShown(String key, boolean beenShown, Context context) {

        // A null or empty key stores nothing.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // copy, the stored set instance must not be modified
        Set<String> storedIndices = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet(AppPrefs.TOOL_TIP_SHOWN, new HashSet<>()));

        // Adding a key that is already present, or removing one that is absent, is skipped, but
        // the set is written back either way.
        if (beenShown && !storedIndices.contains(key)) {
            storedIndices.add(key);
        } else if (!beenShown && storedIndices.contains(key)) {
            storedIndices.remove(key);
        }

        // commit writes synchronously on the calling thread, unlike the apply used by putBool.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putStringSet(TOOL_TIP_SHOWN,storedIndices)
                .commit();
    }


    /**
     * The set records users for whom the welcome should not show: shouldShow true removes the id
     * and false adds it.
     */
    public  static void setNewProfileWelcome(String userId, boolean shouldShow, Context context) {

        // copy, the stored set instance must not be modified
        Set<String> storedIndices = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet(AppPrefs.PROFILE_NEW_WELCOME,new HashSet<>()));

        if (shouldShow) {
            storedIndices.remove(userId);
        } else {
            storedIndices.add(userId);
        }

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putStringSet(PROFILE_NEW_WELCOME,storedIndices)
                .commit();
    }

    /**
     * True only for a non-empty id that is present in the set, which is the state
     * setNewProfileWelcome(id, false) leaves.
     */
    public static boolean isNewProfileWelcomeShown(String userId, Context context) {
        return !TextUtils.isEmpty(userId) && PreferenceManager.getDefaultSharedPreferences(context).getStringSet(PROFILE_NEW_WELCOME, new HashSet<>()).contains(userId);
    }

    public static SharedPreferences getPrefs(Context context, String preferenceName) {
        // A null or empty name selects the default preferences, and any other name opens a private
        // file of that name.
        return TextUtils.isEmpty(preferenceName) ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * The list is stored as one string joined by the U+27D1 character, and preferenceName is not
     * used. A missing or empty value returns defVal, or an immutable empty list when defVal is
     * null.
     */
    public static List<String> getStringList(Context context, String key, List<String> defVal, String preferenceName) {
        SharedPreferences p = getPrefs(context, null);
        String list = p.getString(key, null);

        if (TextUtils.isEmpty(list)) {
            if (defVal == null) {
                defVal = Collections.emptyList();
            }
            return defVal;
        } else {
            if (defVal == null) {
                return Arrays.asList(list.split("\u27d1"));
            } else {
                // A non-null defVal is filled and returned, so it must be mutable, and its earlier
                // contents stay in front.
                defVal.addAll(Arrays.asList(list.split("\u27d1")));
                return defVal;
            }
        }
    }
    
    public static void putStringList(Context context, String key, List<String> value, String preferenceName) {
        SharedPreferences p = getPrefs(context, null);
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < value.size(); i++) {
            String s = value.get(i);
            str.append(s);
            str.append(i == value.size() - 1 ? "" : "\u27d1");
        }
        p.edit().putString(key, str.toString()).apply();
    }

    /**
     * Prefixes key with the current profile id, or with UNAUTH when there is no profile or its id
     * is empty: id "42" and key "k" give "42.k".
     */
    public static String buildUserKey(String key) {
        UserProfile um = UserCache.getInstance().getCurrentProfile();
        String userId = um == null ? null : um.id;
        StringBuilder result = new StringBuilder();
        result.append(TextUtils.isEmpty(userId) ? "UNAUTH" : userId).append(".").append(key);
        return result.toString();
    }

    public static void setLowQuality(Context context, boolean isLowQuality) {
        putBool(context, null, SETTINGS_TELLTALE_DQ, isLowQuality);
    }

    public static void setWifiOnly(boolean is, Context context) {

        // The old wifi-only value is read here before it is overwritten below, so the order
        // matters. Turning wifi-only on, or leaving it off, clears the cellular warning flag,
        // while switching it from on to off sets the flag again.
        if (is || !isWifiOnly(context)) {
            putBool(context, null, SETTINGS_NETWORK_CELL, false);
        } else {
            putBool(context, null, SETTINGS_NETWORK_CELL, true);
        }

        putBool(context, null, SETTINGS_NETWORK_WIFI_ONLY, is);

        BaseDownloadManager manager = BaseDownloadManager.instance;
        if (manager != null) {
            // apply updates the in-memory preferences at once, so isWifiOnly already sees the new
            // value, and the manager gets true when wifi-only is now off.
            manager.applyRequirements(!isWifiOnly(context));
        }
    }

    public static void setExoMigrationDone(Context context) {
        putBool(context, null, DOWNLOADS_MIGRATION_1, true);
    }

    public static void setDisplayComplete(Context context, boolean displayComplete) {
        putBool(context, null, DOWNLOADS_DISPLAY_COMPLETE, displayComplete);
    }

    public static int getLaunchCount(Context context) {
        return getPrefs(context, null).getInt(RATINGS_LAUNCH_COUNT, 0);
    }

    public static int getContentCount(Context context) {
        // Counts the entries of the set kept in this key's own file, giving 0 when none is stored.
        Set<String> set = getStringSet(context, RATINGS_CONTENT_COUNT, null);
        return set == null ? 0 : set.size();
    }

    public static String[] getUnseenDownloads(Context context) {
        Set<String> value = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(DOWNLOADS_UNSEEN, null);

        // Returns null, not an empty array, when nothing was ever stored.
        return value == null ? null : value.toArray(new String[0]);
    }

    public static boolean hasLowQualitySetting(Context context) {
       // TextUtils.isEmpty(null) is true, so only the first branch runs. It checks whether the
       // default preferences hold the key at all, whatever its value.
       return TextUtils.isEmpty(null) ? PreferenceManager.getDefaultSharedPreferences(context).contains(SETTINGS_TELLTALE_DQ) : context.getSharedPreferences((String) null, Context.MODE_PRIVATE).contains(SETTINGS_TELLTALE_DQ);
    }

    public static boolean isLowQuality(Context context) {
        // Defaults to true when never set, and hasLowQualitySetting is what tells an unset value
        // apart.
        return getBool(context, null, SETTINGS_TELLTALE_DQ, true);
    }

    public static boolean isAutoplayBrowsing(Context context) {
        return getBool(context, null, SETTINGS_AUTOPLAY_BROWSING, true);
    }

    public static boolean isWifiOnly(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTINGS_NETWORK_WIFI_ONLY, false);
    }

    public static boolean shouldWarnCellular(Context context) {
        // Wifi-only wins and means no warning; otherwise the stored flag is used, true by default.
        return !isWifiOnly(context) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTINGS_NETWORK_CELL, true);
    }

    public static boolean isNewsletterOptedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NEWSLETTER_APPROVED, false);
    }

    public static boolean isRatingsTestEnabled(Context context) {
        // Always false outside debug builds, whatever is stored.
        return AppUtils.isDebug && getBool(context, null, RATINGS_TEST, false);
    }

    public static void setRatingsTest(Context context, boolean isTestEnabled) {
        putBool(context, null, RATINGS_TEST, isTestEnabled);
    }

    public static boolean isCastUseRelease(Context context) {
        // Always true outside debug builds; in debug builds the stored flag is used, true by
        // default.
        return  !AppUtils.isDebug || getBool(context, null, CAST_USE_RELEASE, true);
    }

    public static void setCastUseRelease(Context context, boolean useReleaseCast) {
        putBool(context, null, CAST_USE_RELEASE, useReleaseCast);
    }

    public static boolean isRestrictFreeOnly(Context context) {
        return getBool(context, null, DYN_RESTRICT_FREE, false);
    }
}

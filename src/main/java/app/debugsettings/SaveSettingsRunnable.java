/*
 * Runs the save of the debug screen. It first checks that a chosen environment answers over HTTP,
 * then copies the DebugFragment's choices into preferences, and finally hands off to
 * ResetAndExitRunnable. Its network checks block, and everything it shows the user is posted with
 * runOnUiThread. The environment probed is the one passed to the constructor, while the
 * environment saved is the first choice of the SelectionState held in state.
 */
package app.debugsettings;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import app.config.UserCache;

import app.ui.DebugFragment;
import app.ui.SelectionState;

import app.update.AppPrefs;

public final class SaveSettingsRunnable implements Runnable {
    public final DebugSettingsManager settings;
    public final boolean restart;
    public final DebugSettingsManager.AuthEnvironment environment;
    public final Fragment fragment;
    public final Activity activity;
    public final DebugSettingsManager.SettingsHolder state;

    public SaveSettingsRunnable(DebugSettingsManager debugSettingsManager, boolean restart, DebugSettingsManager.AuthEnvironment authEnvironment, Fragment fragment, Activity activity, DebugSettingsManager.SettingsHolder settingsHolder) {
        this.settings = debugSettingsManager;
        this.restart = restart;
        this.environment = authEnvironment;
        this.fragment = fragment;
        this.activity = activity;
        this.state = settingsHolder;
    }

    @Override
    public final void run() {
        Objects.toString(this.environment);
        Objects.toString(this.fragment);
        Objects.toString(this.activity);
        String none = "NONE";
        // Abort when the selected environment answers on none of its known endpoints
        if (this.environment != null && !this.environment.title.equals("NONE")) {
            // Tries the base URL, then "api/V4/Setup", then "calls", stopping at the first 200.
            // For example, a base that answers 404 whose Setup path answers 200 still passes.
            boolean reachable = this.settings.isUrlReachable(this.environment.endpoint);
            if (!reachable) {
                reachable = this.settings.isUrlReachable(this.environment.endpoint + "api/V4/Setup");
            }
            if (!reachable && !this.settings.isUrlReachable(this.environment.endpoint + "calls")) {
                if (AppUtils.isActivityAlive(this.activity, false)) {
                    // The notice receives the activity, fragment, environment and 2, and the early
                    // return leaves every preference untouched.
                    this.activity.runOnUiThread(new SaveSettingsNotice(this.activity, this.fragment, this.environment, 2));
                }
                return;
            }
        }
        Objects.toString(this.state);
        Objects.toString(this.environment);
        Objects.toString(this.fragment);
        Objects.toString(this.activity);
        Context context = AppUtils.appContext;
        context.getResources();
        // state must be a SelectionState, or this cast throws ClassCastException.
        SelectionState selection = (SelectionState) this.state;
        DebugFragment debugFragment = selection.fragment;
        DebugSettingsManager.AuthEnvironment selectedEnvironment = selection.firstChoice;
        DebugSettingsManager.ProxyEntry selectedProxy = selection.secondChoice;
        DebugSettingsManager.CampaignEntry selectedCampaign = selection.thirdChoice;
        // The cache directory is wiped only in debug builds, even when the chip is checked.
        if (debugFragment.clearCacheChip.isChecked()) {
            if (AppUtils.isDebug) {
                DebugSettingsManager.instance.deleteRecursively(AppUtils.appContext.getCacheDir());
            }
        }
        // The cast release flag is written only when it disagrees with the chips; for example, a
        // stored true with any chip other than prod checked writes false. With no chip checked,
        // the id is not chromecast_prod, so it counts as not prod.
        boolean chromecastProd = debugFragment.chromecastGroup.getCheckedChipId() == R.id.chromecast_prod;
        if (AppPrefs.isCastUseRelease(context) && !chromecastProd) {
            AppPrefs.setCastUseRelease(context, false);
        } else if (!AppPrefs.isCastUseRelease(context) && chromecastProd) {
            AppPrefs.setCastUseRelease(context, true);
        }
        // Saves the selection's environment, which must not be null; a null proxy below clears the
        // stored country, so it reads back as NONE.
        DebugSettingsManager.instance.setAuthEnvironment(selectedEnvironment);
        DebugSettingsManager.instance.setIpProxy(selectedProxy);
        AppPrefs.putBool(AppUtils.appContext, null, "pref_int_ip_residency", debugFragment.applyResidencyCheckBox.isChecked());
        AppPrefs.putBool(AppUtils.appContext, null, "pref_offers_always_off", debugFragment.offersAlwaysOffChip.isChecked());
        DebugSettingsManager.instance.getCampaign();
        // A null campaign is saved as the NONE key.
        PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit()
                .putString("pref_ga360_campaign", selectedCampaign != null ? selectedCampaign.key : none).commit();
        HashSet<String> badgeFlags = new HashSet<>();
        HashSet<String> products = new HashSet<>();
        // Each checked chip's tag string becomes a saved value: badge tags go to pref_badge_flags,
        // and product tags go to the set that getPermittedProducts later matches against
        // StreamingService names.
        for (Integer chipId : debugFragment.flagsGroup.getCheckedChipIds()) {
            int id = chipId;
            badgeFlags.add(((Chip) debugFragment.flagsGroup.findViewById(id)).getTag().toString());
        }
        for (Integer chipId : debugFragment.lockContentGroup.getCheckedChipIds()) {
            int id = chipId;
            products.add(((Chip) debugFragment.lockContentGroup.findViewById(id)).getTag().toString());
        }
        // The new sets replace the stored ones, so unchecked chips drop out and an empty set is
        // saved when nothing is checked.
        PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit()
                .putStringSet("pref_badge_flags", badgeFlags).commit();
        PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit()
                .putStringSet("pref_user_products_permitted", products).commit();
        AppPrefs.putBool(AppUtils.appContext, null, "video_playback_enable_capture", debugFragment.videoCaptureChip.isChecked());
        AppPrefs.putBool(AppUtils.appContext, null, "video_playback_graph", debugFragment.videoGraphChip.isChecked());
        AppPrefs.putBool(AppUtils.appContext, null, "video_playback_onscreen_log", debugFragment.videoLogChip.isChecked());
        AppPrefs.putBool(AppUtils.appContext, null, "video_playback_toast", debugFragment.videoToastChip.isChecked());
        AppPrefs.putBool(AppUtils.appContext, null, "video_playback_track_select", debugFragment.videoTrackChip.isChecked());
        AppPrefs.putBool(AppUtils.appContext, null, "com.alroto.flow.create.autorestore", debugFragment.sftRestoreChip.isChecked());
        AppPrefs.setRatingsTest(context, debugFragment.ratingsPromptChip.isChecked());
        // Tooltips are marked as shown, keyed by the cached account id, unless the reset chip is
        // checked.
        AppPrefs.setToolTipShown(UserCache.getInstance().getAccountId(), !debugFragment.resetTooltipChip.isChecked(), debugFragment.getContext());
        DebugSettingsManager.instance.setForceShowGdpr(debugFragment.getContext(), debugFragment.forceShowGdprChip.isChecked());
        Context fragmentContext = debugFragment.getContext();
        // The always variant is written straight to the fragment context's default preferences
        // rather than through setForceShowGdpr.
        boolean gdprAlways = debugFragment.forceShowGdprAlwaysChip.isChecked();
        PreferenceManager.getDefaultSharedPreferences(fragmentContext).edit().putBoolean("gdpr_force_show_always", gdprAlways)
                .commit();
        ChipGroup autoplayGroup = debugFragment.autoplayGroup;
        // With no chip checked, getCheckedChipId gives View.NO_ID and findViewById returns null
        // for it, so the override is removed below.
        View checkedView = autoplayGroup.findViewById(autoplayGroup.getCheckedChipId());
        Integer autoplayFlag;
        if (checkedView == null) {
            autoplayFlag = null;
        } else {
            // The tag must be a numeric string; anything else throws NumberFormatException and
            // stops the save at this point.
            autoplayFlag = Integer.parseInt((String) checkedView.getTag());
        }
        // A tag of -1, or no checked chip, removes the override key; any other number is stored,
        // e.g. tag "1" stores 1.
        if (autoplayFlag != null && autoplayFlag.intValue() != -1) {
            PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit()
                    .putInt("com.alroto.force.autoplay.flag", autoplayFlag).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit()
                    .remove("com.alroto.force.autoplay.flag").commit();
        }
        AppPrefs.putBool(AppUtils.appContext, null, "com.alroto.after.splash.unauth.welcome", debugFragment.showWelcomeScreenChip.isChecked());
        // The per-content counts are emptied only in debug builds, but the launch count is reset
        // to 0 in any build, and apply writes it asynchronously, unlike the commits above.
        if (debugFragment.resetRatingChip.isChecked()) {
            if (AppUtils.isDebug) {
                Set<String> contentCount = AppPrefs.getStringSet(context, "com.lg.ratings.content.count", null);
                AppPrefs.putStringSet(context, "com.lg.ratings.content.count", new HashSet<>());
            }
            AppPrefs.getPrefs(context, null).edit().putInt("com.lg.ratings.app.launch.count", 0).apply();
        }
        AppPrefs.putBool(context, null, "com.alroto.mobile.debug.restrict.free.only", debugFragment.browseShowFreeOnlyChip.isChecked());
        this.state.toString();
        Objects.toString(this.environment);
        Objects.toString(this.fragment);
        Objects.toString(this.activity);
        // The handoff is skipped once the activity is gone, so the preferences stay saved but no
        // reset or restart happens.
        if (AppUtils.isActivityAlive(this.activity, false)) {
            this.activity.runOnUiThread(new ResetAndExitRunnable(this.settings, this.restart, this.environment, this.fragment, this.activity));
        }
    }
}

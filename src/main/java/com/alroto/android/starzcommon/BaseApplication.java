package com.alroto.android.starzcommon;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import java.util.Locale;

import app.account.CatalogContent;

/**
 * Base of the app's Application. Shared code reaches the app's screens and start-up hooks through
 * it: AppUtils.initializeApplication casts the Application to this type.
 */
public abstract class BaseApplication extends Application {

    /**
     * Wires the app's services (session, loaders, trackers, push). Runs once per process.
     */
    public abstract void initServices();

    public abstract void openVideoPlayer(Activity act, String opener, CatalogContent item, CatalogContent parent, boolean startCasting,
                                         boolean startCasted, boolean isDownload, boolean appStart, boolean showRoll, int curRoll,
                                         IntegrationActivity.CampaignData link);

    /**
     * Returns true when the link was consumed.
     */
    public abstract boolean handleDeepLink(IntegrationActivity.CampaignData link, boolean appStart);

    public abstract Class<? extends Activity> getVideoPlayerClass();

    public abstract Class<? extends Activity> getCastActivityClass();

    public abstract Class<? extends Activity> getSplashActivityClass();

    public abstract boolean openSplash(boolean isOnline);

    /**
     * True while the splash runs in offline mode.
     */
    public abstract boolean getSplashFlag();

    public abstract String getConfigKey();

    public abstract String getVariantName(int variant);

    public abstract boolean isTestMode();

    public abstract String getBrandCode();

    /**
     * Called by AppUtils.initializeApplication once the shared singletons exist.
     */
    public void onAppUtilsInitialized() {
        initServices();
    }

    /**
     * True for a debuggable build of the app.
     */
    public boolean isDebugBuild() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The app runs offline while the splash was started in offline mode.
     */
    public boolean isOffline() {
        return getSplashFlag();
    }

    public Class<? extends Activity> getPlayerActivityClass() {
        return getVideoPlayerClass();
    }

    /**
     * The activity the launcher starts.
     */
    public Class<? extends Activity> getLaunchActivityClass() {
        return getSplashActivityClass();
    }

    /**
     * The app's home screen, which the tracker never takes as the task root (the launch activity is, so a link
     * resolved while it still runs is started from it).
     */
    public abstract Class<? extends Activity> getHomeActivityClass();

    /**
     * The full-screen player, which the tracker never takes as the task root.
     */
    public Class<? extends Activity> getSecondaryActivityClass() {
        return getVideoPlayerClass();
    }

    public boolean isFeatureEnabled() {
        return false;
    }

    /**
     * Applies the current default locale and the layout direction to the application's resources.
     * Returns true when the resources' locale changed.
     */
    public boolean resetLocale(boolean isRTL) {
        Configuration current = getResources().getConfiguration();
        Locale locale = Locale.getDefault();
        boolean changed = !locale.equals(current.getLocales().get(0));
        Configuration config = new Configuration(current);
        config.setLocale(locale);
        config.setLayoutDirection(isRTL ? new Locale("ar") : locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        return changed;
    }
}

/*
 * Runs app startup as a chain of load steps and reports when the required data is in. Each
 * LoadStep constant binds one shared loader, and requestLoad starts that loader or waits on it,
 * attaching loaderObserver. loadStep marks a step done and starts the step that follows it:
 * DEVICE_ID leads to CONFIGURATION, then USER_INFO, then the main flow, and CATEGORY_LIST leads to
 * THIN_CATALOG_TOP, then THIN_CATALOG_SEASON. When a signed-out user reaches USER_INFO, a
 * subscription flow may run first, and its states return through onChanged. The stepDone map, the
 * per-constant waiting flags and the timeout tasks are the shared state, and sessionState emits
 * success once every required step is marked true.
 */
package app.config;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.BaseApplication;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import app.analytics.AnalyticsHelper;
import app.download.BaseDownloadManager;
import reporting.ErrorReporter;
import app.subscription.SubscriptionViewModel;
import app.tune.TuneEventHelper;
import app.update.LocaleManager;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.ContentRegistry;
import app.account.Artist;
import app.account.PageBlock;
import app.account.NameValueEntry;
import models.MediaGroup;
import models.DescribedItem;
import com.android.volley.toolbox.RequestFuture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Manages startup session. Responsible for keeping track of loads and loading any missing data.
 */
public abstract class AppSessionManager extends ViewModel implements Observer<SubscriptionViewModel.AuthState> {
    public static final int NONE = 0;
    public final ResultLiveData sessionState = new ResultLiveData(this);
    /**
     * Holds true once loadStep has run for a step. USER_INFO is set back to false while a
     * subscription operation is pending. A step that has not been reached has no entry at all.
     */
    public final Map<LoadStep,Boolean> stepDone = new HashMap<>();
    public SubscriptionViewModel accountFlow;
    public List<LoadStep> pendingSteps;
    public long startTime = 0;

    public static enum LoadStep {
        /**
         * Loaders are read from their singletons when LoadStep is first initialised. Six constants
         * are required, and the two thin-catalog steps are not. Because enum constants are
         * process-wide, their loader, waiting and timeoutTask fields are shared by every session
         * instance.
         */
        DEVICE_ID           (true, AppConfig.getInstance().deviceId),
        CONFIGURATION       (true, AppConfig.getInstance().configuration),
        PARTNER_PROPERTIES  (true, AppConfig.getInstance().partnerProperties),
        CATEGORY_LIST       (true, ContentLoaders.instance.categoryLoader),
        USER_INFO           (true, UserCache.getInstance().userInfo),
        USER_PROFILE_LIST   (true, UserCache.getInstance().profileList),
        THIN_CATALOG_TOP    (false, ContentLoaders.instance.thinTopLoader),
        THIN_CATALOG_SEASON (false, ContentLoaders.instance.thinSeasonLoader);
        public final boolean required;
        public ContentState<?,?> loader;
        public boolean waiting = false;
        LoadStep(boolean required, ContentState<?,?> loader) {
            this.required = required;
            this.loader = loader;
        }

        /**
         * Matches by identity and returns null when no step uses the given loader.
         */
        public static LoadStep findStep(ContentState<?,?> forLoader) {
            for (LoadStep step : values()) {
                if (step.loader == forLoader)
                    return step;
            }
            return null;
        }

        /**
         * requestLoad posts this task when the step's loader is already busy. If the step is still
         * waiting when the task runs, it records the situation and calls requestLoad again with no
         * session, so that retry attaches no observer.
         */
        public Runnable timeoutTask = new Runnable() {
            @Override public void run() {
                boolean isOngoing = loader != null ? loader.isLoading() : false;
                if (waiting) {
                    ErrorReporter.getInstance().record(new L.UnExpectedBehavior("i", "loader.run " + this + " ,, " + loader + " ,, waitForIdle?" + waiting + " ,, isOngoing?" + isOngoing+ " .... NEEDED !"));
                    // Still waiting after the timeout: request the same load again
                    requestLoad(LoadStep.this, null);
                }
            }
        };

        /**
         * Returns true only when a new load was started. It returns false when there is no loader
         * or when a load is already in flight. The waiting flag and any pending timeout are
         * cleared first, so a step never has more than one timeout queued.
         */
        public static boolean requestLoad(LoadStep step, AppSessionManager forSession) {
            if (step.loader == null) {
                return false;
            }
            boolean isOngoing = step.loader.isLoading();
            step.waiting = false;
            AppUtils.mainHandler.removeCallbacks(step.timeoutTask);
            Observer<ContentState.Result> observer = forSession == null ? null : forSession.loaderObserver;
            if (observer != null)
                step.loader.addObserver(observer);
            // The observer has already been attached above, so the result of the running load
            // still reaches the session. The step is marked waiting and its timeout is armed for
            // 2000 ms.
            if (isOngoing) {
                if (step.waiting) {
                    forSession.sessionState.error = null;
                    forSession.sessionState.setFail();
                    return false;
                }
                step.waiting = true;
                AppUtils.runOnMainThreadDelayed(step.timeoutTask, 2000L, false);
                return false;
            } else {
                // USER_INFO goes through an AuthManager refresh instead of a direct loader.load
                // call.
                if (step == USER_INFO)
                    AuthManager.getInstance().requestRefresh(observer, null, null, false, true, false);
                else
                    step.loader.load(observer, null, true);
                return true;
            }
        }
    }

    /**
     * Used for the download-list check. A success submits a PlaybackSaveTask tagged "Splash". The
     * observer detaches on success or failure, so each load fires it once, and results that are
     * neither keep it attached.
     */
    public final Observer<ContentState.Result> resultObserver = new Observer<ContentState.Result>() {
        @Override public void onChanged(ContentState.Result loadResult) {
            if (loadResult.isSuccess()) {
                loadResult.loader.submit(new PlaybackSaveTask(this, "Splash", loadResult));
                loadResult.loader.removeObserver(this);
            } else if (loadResult.isFailure()) {
                loadResult.loader.removeObserver(this);
            }
        }
    };

    /**
     * requestLoad attaches this observer to each loader, and loadStep and onCleared detach it.
     */
    public Observer<ContentState.Result> loaderObserver = new ResultObserver(this, 0);

    /**
     * Returns whether the startup data needed to go on is present; refreshes a cached sign-in when possible.
     */
    public static boolean canContinue(String flow, Context context) {
        // Device id and configuration must both be cached. If the user is signed out but a cached
        // sign-in exists, a refresh is requested. If the user then counts as authenticated but
        // user info is not cached, the method returns false.
        if (AppConfig.getInstance().deviceId.getCached(false) == null) {
            return false;
        }
        if (AppConfig.getInstance().configuration.getCached(false) == null) {
            return false;
        }
        if (!AuthManager.getInstance().isAuthenticated() && AuthManager.getInstance().isAuthenticatedCached(context)) {
            AuthManager.getInstance().requestRefresh(null, null, RequestFuture.newFuture(), false, false, false);
        }
        if (AuthManager.getInstance().isAuthenticated() && UserCache.getInstance().userInfo.getCached(false) == null) {
            return false;
        }
        return true;
    }

    /**
     * Reloads the registry types, clears the page-block and media-group caches (each map is locked
     * while it is cleared), invalidates partner properties and reactivates the content loaders.
     * The locale is reset only when isRTL is non-null, which needs the application context to be a
     * BaseApplication. Otherwise the method returns false.
     */
    public static boolean clearAndReset(Context ctx, Boolean isRTL) {
        Context appCtx = ctx.getApplicationContext();
        boolean localeReset = false;
        ContentRegistry.getInstance().reloadTypes(appCtx,
                app.account.AppConfig.class,
                MediaGroup.class, DescribedItem.class, CatalogContent.class, Artist.class, PageBlock.class, ContentItem.class, NameValueEntry.class);
        PageBlock.clearCaches();
        synchronized (MediaGroup.instances) { MediaGroup.instances.clear(); }
        synchronized (MediaGroup.byKey) { MediaGroup.byKey.clear(); }
        AppConfig.getInstance().partnerProperties.invalidate(true);
        ContentLoaders.instance.setActive(true);
        if (isRTL != null) {
            localeReset = ((BaseApplication) appCtx).resetLocale(isRTL);
        }
        return localeReset;
    }

    /**
     * Cancels every step's timeout and detaches loaderObserver from every loader, then stops
     * observing the subscription flow and clears it. Because steps are shared, this also cancels
     * timeouts that this instance may not have posted.
     */
    @Override public void onCleared() {
        for (LoadStep step : LoadStep.values()) {
            Observer<ContentState.Result> observer = this.loaderObserver;
            AppUtils.mainHandler.removeCallbacks(step.timeoutTask);
            if (step.loader != null)
                step.loader.removeObserver(observer);
        }
        SubscriptionViewModel flow = accountFlow;
        if (flow != null) {
            flow.stateMachine.removeObserver(this);
            flow.onCleared();
        }
    }

    public abstract Class<? extends TuneEventHelper> getInitializerClass();

    /**
     * <li>Load profiles and, when signed in, the downloads.
     * <li>Enable appsflyer tracking.
     * <li>Load Partner properties.
     * <li>Load list of categories for content.
     */
    public final void startMainFlow() {
        onSessionReady();
        Context ctx = AppUtils.appContext;
        // commit writes the preference synchronously, before the loads below start.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("com.alroto.logout.no.resplash", false)
                .commit();
        if (AuthManager.getInstance().isAuthenticated()) {
            // On TV or VR the profile list is requested and its result arrives through
            // loaderObserver. Elsewhere loadStep marks USER_PROFILE_LIST done at once, without
            // loading it.
            if (AppUtils.isTv || AppUtils.isVr)
                LoadStep.requestLoad(LoadStep.USER_PROFILE_LIST, this);
            else
                loadStep(LoadStep.USER_PROFILE_LIST);
            BaseDownloadManager dm = BaseDownloadManager.instance;
            // The download check runs only when a download manager instance exists. resultObserver
            // is subscribed before load so that it sees the outcome.
            if (dm != null) {
                Observer<ContentState.Result> observer = this.resultObserver;
                dm.ensureUserConfigLoaded();
                dm.checkDownloadListOperation.subscribe(null, observer);
                dm.checkDownloadListOperation.load(null, null, true);
            }
        } else {
            loadStep(LoadStep.USER_PROFILE_LIST);
        }
        // Tracking follows the user's consent for the Ads cookie category.
        AppsFlyerTracker.getInstance().enableTracking(app.account.AppConfig.CookiesCategory.Ads.accepted);
        LoadStep.requestLoad(LoadStep.PARTNER_PROPERTIES, this);
        LoadStep.requestLoad(LoadStep.CATEGORY_LIST, this);
        AnalyticsHelper.getInstance().finishPrepare();
        onStartupComplete();
    }

    /**
     * Returns true once sessionState has emitted any result, whether success or fail.
     */
    public boolean hasConnectedAccount() {
        return sessionState.getValue() != null;
    }


    public abstract void onSessionReady();

    public abstract void onStartupComplete();

    /**
     * Only steps that have an entry in stepDone are considered. For example, a map holding
     * USER_INFO=false and DEVICE_ID=true yields the required step whose value is false.
     */
    public final String describeFailedSteps() {
        StringBuffer sb = new StringBuffer();
        String prefix = "";
        for (Map.Entry<LoadStep,Boolean> entry : stepDone.entrySet()) {
            if (entry.getKey().required && !entry.getValue()) {
                sb.append(prefix).append(entry.getKey());
            }
            prefix = ", ";
        }
        return sb.toString();
    }

    /**
     * Synchronized on this instance. The step is marked done before the switch so that
     * checkAllRequiredLoaded counts it, and the USER_INFO branch may reset it to false.
     */
    public final synchronized void loadStep(LoadStep step) {
        LoadStep respCheckStep = step;
        step.waiting = false;
        AppUtils.mainHandler.removeCallbacks(step.timeoutTask);
        stepDone.put(step, true);
        if (step.loader != null)
            step.loader.removeObserver(loaderObserver);

        // Each finished step starts the next one in the chain
        switch (step) {
            // Clears the cached configuration and the page-block caches before CONFIGURATION is
            // requested.
            case DEVICE_ID:
                AppConfig.getInstance().configuration.clear();
                PageBlock.clearCaches();
                ContentLoaders.instance.setActiveBlocks(true);
                LoadStep.requestLoad(LoadStep.CONFIGURATION, this);
                break;
            case CONFIGURATION:
                Context ctx = AppUtils.appContext;
                String deviceId = AppConfig.getInstance().deviceId.getData().getDeviceId(ctx);
                // Tune and AppsFlyer receive the device id only when it is non-null. Tune also
                // needs an initializer class from the subclass.
                if (deviceId != null) {
                    if (getInitializerClass() != null)
                        TuneEventHelper.initialize(ctx, getInitializerClass(), deviceId);
                    AppsFlyerTracker.getInstance().ensureDeviceId(deviceId);
                }
                ctx.getResources();
                if (AppUtils.isDebug) {
                    app.account.AppConfig config = AppConfig.getInstance().configuration.getData();
                }
                LoadStep.requestLoad(LoadStep.USER_INFO, this);
                break;
            case CATEGORY_LIST:
                LoadStep.requestLoad(LoadStep.THIN_CATALOG_TOP, this);
                break;
            case USER_INFO:
                // A signed-in user goes straight to the main flow, and the next email event is
                // flagged to be sent.
                if (AuthManager.getInstance().isAuthenticated()) {
                    BaseEventStream.setSendEmailNext(true);
                    startMainFlow();
                } else {
                    // First signed-out pass. If billing is available, a subscription flow is
                    // created and observed until onCleared, and USER_INFO is held false so the
                    // session cannot succeed. A silent account connect is tried first, with
                    // RESTORE started if that operation did not start.
                    if (accountFlow == null) {
                        if (SubscriptionViewModel.ensureAnyBilling(AppUtils.appContext, false)) {
                            stepDone.put(LoadStep.USER_INFO, false);
                            SubscriptionViewModel flow = new SubscriptionViewModel();
                            flow.stateMachine.observeForever(this);
                            accountFlow = flow;
                            if (!flow.startOperation(SubscriptionViewModel.Operation.CONNECT_ACCOUNT_SILENT, null, null, false)) {
                                accountFlow.startOperation(SubscriptionViewModel.Operation.RESTORE, null, null, false);
                            }
                        } else {
                            startMainFlow();
                        }
                    } else if (accountFlow.stateMachine.getOperation() == SubscriptionViewModel.Operation.CONNECT_ACCOUNT_SILENT) {
                        stepDone.put(LoadStep.USER_INFO, false);
                        accountFlow.startOperation(SubscriptionViewModel.Operation.RESTORE, null, null, false);
                    } else {
                        startMainFlow();
                    }
                }
                break;
            case THIN_CATALOG_TOP:
                LoadStep.requestLoad(LoadStep.THIN_CATALOG_SEASON, this);
                break;
            default:
                break;
        }
        // Only required steps trigger the completion check.
        if (respCheckStep.required)
            checkAllRequiredLoaded(respCheckStep);
    }

    /**
     * A linked or restored state marks the session subscribed, and the flow going idle re-runs
     * the USER_INFO step, which goes on to RESTORE or the main flow. Every handled state is
     * acknowledged, which returns the flow to idle.
     */
    @Override public void onChanged(SubscriptionViewModel.AuthState state) {
        SubscriptionViewModel.AuthStateLiveData subscription = state.owner;
        subscription.logTransition("i", "onSubscriptionState");
        // Only these two states set subscribed, and nothing here clears it.
        if (state == subscription.connectAccountLink || state == subscription.successRestore)
            sessionState.subscribed = true;
        if (state == subscription.idle) {
            // Re-entering USER_INFO picks the next action according to the flow's current
            // operation.
            loadStep(LoadStep.USER_INFO);
        }
        subscription.resolveStep(null);
    }

    public final void checkAllRequiredLoaded(LoadStep step) {
        // A missing entry counts as false. For example, if five required steps are true and
        // USER_PROFILE_LIST has no entry, the method returns without emitting anything. Each call
        // made after all six are true emits success again.
        for (LoadStep anyStepDone : LoadStep.values()) {
            if (anyStepDone.required && true != (stepDone.get(anyStepDone) == null ? false : stepDone.get(anyStepDone)))
                return;
        }
        sessionState.setSuccess();
        Objects.requireNonNull(LocaleManager.instance);
    }

    /**
     * Emits one of two fixed SessionResult objects, so observers can compare by identity. setValue
     * is used on the main thread and postValue elsewhere, because LiveData allows setValue only on
     * the main thread.
     */
    public static class ResultLiveData extends LiveData<SessionResult> {
        public static final int NONE = 0;
        public boolean subscribed;
        public VolleyError error;
        public final SessionResult successState = new SessionResult(this, "SUCCESS");
        public final SessionResult failState = new SessionResult(this, "FAIL");

        public ResultLiveData(AppSessionManager sessionState) {
        }

        public void setSuccess() {
            if (AppUtils.isMainThread())
                setValue(successState);
            else
                postValue(successState);
        }
        public void setFail() {
            if (AppUtils.isMainThread())
                setValue(failState);
            else
                postValue(failState);
        }
    }

    /**
     * toString returns the label ("SUCCESS" or "FAIL"), and owner points back to the LiveData that
     * emits it.
     */
    public static final class SessionResult {
        public final ResultLiveData owner;
        public final String label;

        public SessionResult(ResultLiveData mlp, String sts) {
            this.owner = mlp;
            this.label = sts;
        }

        @Override public String toString() {
            return label;
        }
    }
}

/*
 * Adapts the shared AppsFlyerTracker to this app, reading the user's account name and current
 * subscription term from the UserCache singleton. defaultProperties builds the customer id and
 * plan-term pair that every event sent from here starts with. Registration, login and trial-start
 * events add their own properties and then pass the builder to sendEvent. Every other event hook
 * from the base class is overridden with an empty body, so those calls report nothing through this
 * tracker.
 */
package com.alroto.handheld.reporting;

import android.app.Application;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerEvent;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerProperty;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;

import app.config.UserCache;

import app.account.Artist;
import app.account.CatalogContent;
import app.account.Subscription;
import app.account.UserAccount;
import app.account.UserSubscription;

import app.norvefen.catalog.SubscriptionPlan;

public class AppsFlyerReporting extends AppsFlyerTracker {
    public AppsFlyerReporting(Application appContext) {
        super(appContext);
    }

    /**
     * Casts the instance held by the base class, so this works only if that shared instance was
     * created as an AppsFlyerReporting. Any other subclass makes the cast throw
     * ClassCastException.
     */
    public static synchronized AppsFlyerReporting getInstance() {
        return (AppsFlyerReporting) AppsFlyerTracker.getInstance();
    }
    @Override
    public String getUserID() {
        // The cached account name serves as the user id, the same value defaultProperties sends as
        // customer_user_id.
        return UserCache.getInstance().getAccountName();
    }

    @Override
    public String getDataSourceId() {
        // The data source id is the string resource appsflyer_app_id, read through the base
        // class's app field.
        return app.getResources().getString(R.string.appsflyer_app_id);
    }

    @Override
    public PropertyBuilder defaultProperties() {
        // Stays "unknown" when user info, the account or the subscription term is missing.
        String term = "unknown";
        String curUserName = UserCache.getInstance().getAccountName();
        // Checks the cached userInfo data for null before reading the account, so a user who is
        // not loaded yields no account instead of an exception.
        UserAccount userAccount = (UserCache.getInstance().userInfo.getData() == null) ? null : UserCache.getInstance().userInfo.getData().getUserAccount();
        if (userAccount != null) {
            UserSubscription currentSubscription = userAccount.getCurrentSubscription(false);
            // With no current subscription the term falls back to SubscriptionPlan.NA, whose
            // primary alias is then reported instead of "unknown".
            SubscriptionPlan subscription = (currentSubscription == null) ? SubscriptionPlan.NA : currentSubscription.term;
            // A subscription whose term field is null fails this check, and param_1 is sent as
            // "unknown".
            if (subscription != null) {
                currentSubscription = userAccount.getCurrentSubscription(false);
                subscription = (currentSubscription == null) ? SubscriptionPlan.NA : currentSubscription.term;
                term = subscription.getPrimaryAlias();
            }
        }

        AppsFlyerTracker.PropertyBuilder propBuilder = new PropertyBuilder();
        propBuilder.addProperty(AppsFlyerProperty.customer_user_id, curUserName);
        propBuilder.addProperty(AppsFlyerProperty.param_1, term);
        return propBuilder;
    }

    /**
     * This and each empty override down to sendGatewayEvent drop the event, so a caller gets no
     * error and nothing is sent.
     */
    @Override
    public void sendHaveStarzEvent() {
    }

    @Override
    public void sendFreeTrialStarzEvent() {
    }

    @Override
    public void sendAddToFavoritesEvent(Artist artist) {
    }

    @Override
    public void sendAddToPlaylistEvent(CatalogContent contentItem) {
    }

    @Override
    public void sendAppStartEvent() {
    }

    @Override
    public void sendAppStartAndroidVersionReportEvent() {
    }

    @Override
    public void sendLoginSuccessEvent(String userId) {

    }

    @Override
    public void sendContentViewEvent(CatalogContent contentItem) {

    }

    @Override
    public void sendContentViewEvent(EventStreamScreen curScreen, CatalogContent importantContentItem) {
    }

    @Override
    public void sendProfileEvent() {
    }

    @Override
    public void sendRenewButtonEvent() {
    }

    @Override
    public void sendSubscriptionPurchaseStartedEvent() {
    }

    @Override
    public void sendSubscriptionPurchaseSucceededEvent() {
    }

    @Override
    public void sendSubscriptionPurchaseFailedEvent() {
    }

    @Override
    public void sendSubscriptionRestoreStartedEvent() {
    }

    @Override
    public void sendSubscriptionRestoreSucceededEvent() {
    }

    @Override
    public void sendSubscriptionRestoreFailedEvent() {
    }

    @Override
    public void sendSubscriptionAccountCreatedEvent() {

    }

    @Override
    public void sendSubscriptionAccountCreationFailedEvent() {
    }

    @Override
    public void sendSubscriptionAccountExistsEvent() {
    }

    @Override
    public void sendGatewayEvent() {
    }

    @Override
    public void sendCompleteRegistrationEvent(boolean flag) {
        final PropertyBuilder propBuilder = defaultProperties();
        // The flag is sent as the text "true" or "false" under the sni key, added after the
        // default customer id and term.
        propBuilder.addProperty(AppsFlyerProperty.sni, String.valueOf(flag).toLowerCase());
        sendEvent(AppsFlyerEvent.COMPLETE_REGISTRATION, propBuilder);
    }

    @Override
    public void sendLoginEvent() {
        final PropertyBuilder propBuilder = defaultProperties();
        sendEvent(AppsFlyerEvent.LOGIN, propBuilder);
    }

    @Override
    public void sendTrialStartEvent(Subscription subscription, boolean flag) {
        final PropertyBuilder propBuilder = defaultProperties();
        propBuilder.addProperty(AppsFlyerProperty.sni, String.valueOf(flag).toLowerCase());
        // A null subscription or product id gives an empty sku, and any other product id is
        // lowercased, so "Monthly_Plan" is sent as "monthly_plan".
        propBuilder.addProperty(AppsFlyerProperty.sku, (subscription == null || subscription.productId == null) ? "" : subscription.productId.toLowerCase());
        sendEvent(AppsFlyerEvent.TRIAL_START, propBuilder);
    }
}

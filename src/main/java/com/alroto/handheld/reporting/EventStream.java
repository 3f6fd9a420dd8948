/*
 * Fills in the app-specific parts of the BaseEventStream reporter. defaultProperties gathers login
 * state, account, profile, locale, device and time values from UserCache, LocaleManager and the
 * base class into the property set that goes with each event. sendAppliedFilterEvent turns the
 * selected filter tag lists into comma-joined strings before passing them to the base overload.
 * prepare lets the base setup run only after the Performance cookie category has been accepted.
 */
package com.alroto.handheld.reporting;

import android.app.Application;
import android.text.TextUtils;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.update.LocaleManager;

import app.config.UserCache;

import app.account.AppConfig;
import app.account.UserInfo;
import app.account.UserAccount;
import app.account.UserProfile;

import app.norvefen.catalog.AccountType;

import app.filtertag.ContentFilterTag;

public class EventStream extends BaseEventStream {
    public EventStream(Application appContext) {
        super(appContext);
    }

    /**
     * Casts the base-class shared instance, so it must have been created as an EventStream or the
     * cast throws ClassCastException.
     */
    public static synchronized EventStream getInstance() {
        return (EventStream) BaseEventStream.getInstance();
    }

    /**
     * All three arguments must be non-null; a null list or current tag throws NullPointerException
     * when it is iterated or read.
     */
    public void sendAppliedFilterEvent(ContentFilterTag currentFilterTag, ArrayList<ContentFilterTag> selectedFacetEntities, ArrayList<ContentFilterTag> selectedSubCategoryEntities) {
        StringBuilder appliedFiltersBuilder = new StringBuilder();
        // Each tag is followed by a comma, trailing one included: tags "a" and "b" become "a,b,",
        // and an empty list gives "".
        for (ContentFilterTag selectedcontentFilterTag : selectedFacetEntities) {
            appliedFiltersBuilder.append(selectedcontentFilterTag.tag);
            appliedFiltersBuilder.append(",");
        }

        StringBuilder appliedSubCatFilter = new StringBuilder();
        for (ContentFilterTag selectedSubCategoryTag : selectedSubCategoryEntities) {
            appliedSubCatFilter.append(selectedSubCategoryTag.tag);
            appliedSubCatFilter.append(",");
        }

        sendAppliedFilterEvent(currentFilterTag.tag, appliedFiltersBuilder.toString(),appliedSubCatFilter.toString());
    }

    @Override
    public String getDataSourceId() {
        return app.getResources().getString(R.string.tealium_datasource_id);
    }

    @Override
    public PropertyBuilder defaultProperties() {
        boolean isAuthenticated = isLoggedIn();
        // Authorization is counted only for a logged-in user, so a logged-out user is always
        // reported as not authorized.
        boolean isAuthorized = isAuthenticated && (!isNotAuthorized());
        Date currentTime = Calendar.getInstance().getTime();
        // Formats the weekday with the English locale and lowercases it, so a Monday is always
        // "monday" whatever the device language.
        String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(currentTime.getTime()).toLowerCase();
        String deviceCategory = getDeviceType();

        String affiliateStr = "n/a";
        boolean is_primaryProfile = false;
        String storeFront = "n/a";
        String subscriptionPlanType = "n/a";

        UserAccount userAccount = UserCache.getInstance().accountDetails.getData();
        UserInfo userInfo = UserCache.getInstance().userInfo.getData();

        if(userAccount != null){

            // The affiliate code is read only for TV provider accounts; other accounts keep "n/a".
            if(userInfo != null && userInfo.subscriptionType == AccountType.TVProvider){
                affiliateStr = userInfo.getAffiliateCode();
            }

            UserProfile p = userAccount.activeProfile;
            // No active profile counts as not primary.
            is_primaryProfile =  (p == null) ? false : p.isPrimary;
            storeFront = userAccount.getPlanCode(false);
            String planName = userAccount.getPlanName(false);
            // Storefront and plan type are reported only as a pair: an empty plan code or a null
            // plan name resets storefront to "n/a" and leaves the plan type "n/a".
            if(!TextUtils.isEmpty(storeFront) && planName != null){
                subscriptionPlanType = planName.toLowerCase();
            } else {
                storeFront = "n/a";
            }

        }

        List<UserProfile> userProfileList = UserCache.getInstance().profileList.getData();
        // Defaults to one profile when the profile list has not been loaded.
        int totalProfileCount = userProfileList != null ? userProfileList.size() : 1;



        String lang = "n/a";
        Locale locale = LocaleManager.instance.getSystemLocale();
        if (locale != null)
            lang = locale.getDisplayLanguage();

        String userId = BaseEventStream.getViewerId();
        String deviceId = getDeviceId();

        // Starts from the base instance's device metrics properties, so the values below are added
        // on top of those.
        PropertyBuilder propBuilder = BaseEventStream.getInstance().getDeviceMetricsProps();
        propBuilder.addProperty(EventStreamProperty.affiliate, affiliateStr);
        propBuilder.addProperty(EventStreamProperty.authenticated, isAuthenticated ? "true" : "false");
        propBuilder.addProperty(EventStreamProperty.authorized, isAuthorized ? "true" : "false");
        propBuilder.addProperty(EventStreamProperty.day, day);
        propBuilder.addProperty(EventStreamProperty.device_casting, EventStreamProperty.device_casting_none.getTag());
        propBuilder.addProperty(EventStreamProperty.device_category, deviceCategory);
        propBuilder.addProperty(EventStreamProperty.device_language, lang);
        propBuilder.addProperty(EventStreamProperty.device_uid, deviceId);
        propBuilder.addProperty(EventStreamProperty.primary_profile_active, is_primaryProfile ? "true" : "false");
        propBuilder.addProperty(EventStreamProperty.storefront, storeFront);
        propBuilder.addProperty(EventStreamProperty.sub_plan_type, subscriptionPlanType);
        // The test group is always sent as an empty string.
        propBuilder.addProperty(EventStreamProperty.test_group, "");
        // Timestamp.toString gives the current time as "yyyy-mm-dd hh:mm:ss" plus fractional
        // seconds.
        propBuilder.addProperty(EventStreamProperty.timestamp, new Timestamp(new Date().getTime()).toString());
        propBuilder.addProperty(EventStreamProperty.total_profile_count, Integer.toString(totalProfileCount));
        propBuilder.addProperty(EventStreamProperty.user_id, userId);
        // The same device id is sent under both device_uid and deviceId.
        propBuilder.addProperty(EventStreamProperty.deviceId, deviceId);
        propBuilder.addProperty(EventStreamProperty.deviceOrientation, AppUtils.isLandscape(app.getResources()) ? "Landscape" : "Portrait");

        return propBuilder;
    }


    @Override
    public void prepare() {
        // Without Performance cookie consent the base prepare never runs, so the stream is left
        // unprepared.
        if (AppConfig.CookiesCategory.Performance.accepted) {
            super.prepare();
        }
    }
}

/*
 * Builds the account menu as a list of settings rows and keeps it in step with the user caches.
 * tryLoadSync can register loginObserver on the user info, account details and profile list
 * caches. The observer sends auth failures to requestAuth, other failures to the error state and
 * successes to refreshState. createItems picks the entries from the login and activation status,
 * and populateAdapter copies the built items into a SettingsAdapter under the items lock.
 * MenuItem2 pairs each label with the action id that the adapter row carries.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import app.config.SunsetPhase;
import com.lionsgate.norvefen.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.UserCache;
import app.debugsettings.DebugSettingsManager;
import app.dialog.BaseViewModel;
import app.dialog.WidgetSpec;
import errors.ErrorDescriber;
import app.subscription.SubscriptionViewModel;
import app.ui.SettingsAdapter;

public class AccountMenuFragment extends BaseViewModel {

    /**
     * Replaces the adapter's rows with the current items while holding the items lock, so a writer
     * that also locks items cannot change the list halfway through the copy; notifyDataSetChanged
     * also runs inside the lock.
     */
    public void populateAdapter(SettingsAdapter adapter) {
        synchronized (items) {
            adapter.items.clear();
            adapter.items.addAll(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles each cache result this menu subscribes to. A failed result whose error
     * ErrorDescriber classes as an auth error starts requestAuth, any other failure moves state to
     * the error prompt, and a success calls refreshState(false). Results that are neither failed
     * nor successful are ignored.
     */
    public androidx.lifecycle.Observer<ContentState.Result> loginObserver = new androidx.lifecycle.Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result result) {
            final ContentState.Result res = (ContentState.Result) result;
            VolleyError e = res.error;
            if (res.isFailed()) {
                if (ErrorDescriber.isAuthError(res.error)) {
                    requestAuth();
                } else {
                    state.transition(res.error, state.errorPromptNeeded, false);
                }
            } else if (res.isSuccess()) {
                refreshState(false);
            }
        }
    };

    /**
     * Clearing marks the menu as needing a refresh and passes loginObserver to
     * UserCache.observeAll.
     */
    @Override
    public void onCleared() {
        needsRefresh = true;

        UserCache.getInstance().observeAll(loginObserver);
    }

    @Override
    public boolean tryLoadSync(boolean onClear, boolean isRequested) {
        // With onClear set, all three caches are loaded with loginObserver as listener, and the
        // result is true only if one of them is still pending; isRequested is not consulted on
        // this path.
        if (onClear) {
            UserCache.getInstance().userInfo.load(loginObserver, null, false);
            UserCache.getInstance().accountDetails.load(loginObserver, null, false);
            UserCache.getInstance().profileList.load(loginObserver, null, false);

            return UserCache.getInstance().userInfo.isPending()
                    || UserCache.getInstance().accountDetails.isPending()
                    || UserCache.getInstance().profileList.isPending();
        }

        // Without onClear nothing is loaded or registered. The chained ORs reduce to: true when
        // isRequested is set or any of the three caches is pending. For example, all caches loaded
        // and isRequested false gives false.
        boolean userInfoReady = UserCache.getInstance().userInfo.isPending() || isRequested;
        boolean accountDetailsReady = UserCache.getInstance().accountDetails.isPending() || userInfoReady;
        boolean profileListReady = UserCache.getInstance().profileList.isPending() || accountDetailsReady;

        return profileListReady;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources resources, boolean fresh) {
        List<WidgetSpec> newItems = new ArrayList<>();

        MenuItem2[] allItems;
        // Signed-out users get four fixed entries. Signed-in users get playlist, downloads,
        // settings and log out, and a contact entry is possible only while activation is pending.
        if (AuthManager.getInstance().isAuthenticated()) {
            boolean isActiveUser = AuthManager.getInstance().isAuthorized();

            int accountPaymentState = UserCache.getInstance().accountDetails.getData().receiptStatus;
            // Requires the user info data to be loaded: a null value throws NullPointerException
            // here, and the account details data on the line above is dereferenced directly in the
            // same way.
            java.util.Objects.requireNonNull(UserCache.getInstance().userInfo.getData());

            if (AuthManager.getInstance().isPendingActivation(true)) {
                List<MenuItem2> menuItems = new ArrayList<>();
                menuItems.add((new MenuItem2(R.string.playlist, resources, 103)));
                menuItems.add((new MenuItem2(R.string.downloads, resources, 104)));
                menuItems.add((new MenuItem2(R.string.settings, resources, 101)));
                menuItems.add((new MenuItem2(R.string.log_out, resources, 122)));

                // The contact entry is only added when billing is available and the sunset phase is below
                // 2.
                if (SubscriptionViewModel.ensureAnyBilling(activity, true) && SunsetPhase.current() < 2) {
                    // Without the special plan the configured title text is used, or the renew
                    // string when that text is empty. With the special plan the contact phone is
                    // used, or the start-free-trial string when it is empty. Example: special plan
                    // and an empty phone give the start_free_trial text.
                    String contactLabel;
                    if (!AuthManager.getInstance().isSpecialPlan()) {
                        if (TextUtils.isEmpty(AppConfig.getInstance().getTitleText())) {
                            contactLabel = resources.getString(R.string.renew);
                        } else {
                            contactLabel = AppConfig.getInstance().getTitleText();
                        }
                    } else if (TextUtils.isEmpty(AppConfig.getInstance().getContactPhone())) {
                        contactLabel = resources.getString(R.string.start_free_trial);
                    } else {
                        contactLabel = AppConfig.getInstance().getContactPhone();
                    }
                    // Uses the text constructor because the label may come from AppConfig instead
                    // of a string resource.
                    menuItems.add((new MenuItem2(contactLabel, 123)));
                }

                allItems = menuItems.toArray(new MenuItem2[0]);

            } else {

                List<MenuItem2> menuItems = new ArrayList<>();
                menuItems.add((new MenuItem2(R.string.playlist, resources, 103)));
                menuItems.add((new MenuItem2(R.string.downloads, resources, 104)));
                menuItems.add((new MenuItem2(R.string.settings, resources, 101)));
                menuItems.add((new MenuItem2(R.string.log_out, resources, 122)));

                allItems = menuItems.toArray(new MenuItem2[0]);
            }
        } else {
            List<MenuItem2> menuItems = new ArrayList<>();
            menuItems.add((new MenuItem2(R.string.settings, resources, 101)));
            menuItems.add((new MenuItem2(R.string.terms_of_use, resources, 120)));
            menuItems.add((new MenuItem2(R.string.privacy_policy, resources, 119)));
            menuItems.add((new MenuItem2(R.string.faq, resources, 117)));

            allItems = menuItems.toArray(new MenuItem2[0]);
        }

        // Each MenuItem2 becomes a SettingsItem carrying its title and action id, in the order
        // built above.
        for (int i = 0; i < allItems.length; i++) {
            newItems.add(new SettingsAdapter.SettingsItem(allItems[i].title, allItems[i].actionId));
        }

        // debug entry only when debug settings are available
        if (DebugSettingsManager.instance != null) {
            // The debug title is upper-cased with the default locale and appended after all other
            // entries.
            newItems.add(new SettingsAdapter.SettingsItem(resources.getString(R.string.debug).toUpperCase(), 125));
        }

        return newItems;
    }

    /**
     * Inner class pairing a display title with an action id; the first constructor resolves a
     * string resource, the second takes ready text.
     */
    public class MenuItem2 {
        public final String title;
        public final int actionId;

        public MenuItem2(int titleResId, Resources resources, int actionId) {
            this.title = resources.getString(titleResId);
            this.actionId = actionId;
        }

        public MenuItem2(String title, int actionId) {
            this.title = title;
            this.actionId = actionId;
        }
    }

}

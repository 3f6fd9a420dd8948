/*
 * Builds the profile picker rows from the cached profile list and adds an entry for a new profile
 * while there is room. profileObserver reacts to results from the user info, profile list and
 * profile icon caches. It sends auth failures to requestAuth, other failures to the error prompt
 * state and successes to refreshState. isCompact is handed to each profile row but not to the add
 * entry.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import app.account.UserProfile;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.BaseViewModel;
import app.dialog.WidgetSpec;
import errors.ErrorDescriber;
import app.ui.model.ProfileItem;

public class ProfileListFragment extends BaseViewModel {

    public boolean isCompact;

    /**
     * Failures with an auth error call requestAuth, other failures go to the error prompt state,
     * and successes call refreshState(false); other results are ignored.
     */
    public androidx.lifecycle.Observer<ContentState.Result> profileObserver = new androidx.lifecycle.Observer<ContentState.Result>() {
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
     * Clearing marks the list as needing a refresh and passes profileObserver to
     * UserCache.observeAll.
     */
    @Override
    public void onCleared() {
        needsRefresh = true;

        UserCache.getInstance().observeAll(profileObserver);
    }

    @Override
    public boolean tryLoadSync(boolean onClear, boolean isRequested) {
        // With onClear set, this first registers the observer on the three caches. Then one
        // pending cache or isRequested makes the result true (caches already loaded send no news).
        if (onClear) {
            UserCache.getInstance().userInfo.load(profileObserver, null, false);
            UserCache.getInstance().profileList.load(profileObserver, null, false);
            UserCache.getInstance().profileIcons.load(profileObserver, null, false);
        }

        boolean userInfoReady = UserCache.getInstance().userInfo.isPending() || isRequested;

        boolean profileListReady = UserCache.getInstance().profileList.isPending() || userInfoReady;

        boolean profileIconsReady = UserCache.getInstance().profileIcons.isPending() || profileListReady;
        return profileIconsReady;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources resources, boolean fresh) {
        List<WidgetSpec> newItems = new ArrayList<>();

        // The profile list data must be loaded, because its size is read directly with no null
        // check.
        List<UserProfile> profileList = UserCache.getInstance().profileList.getData();

        // The add entry, a ProfileItem with no profile, appears only below 5 profiles: 4 profiles
        // give 5 rows, and 5 profiles give 5 rows with no add entry.
        boolean showAddProfile = profileList.size() < 5;

        for (UserProfile profile : profileList) {
            newItems.add(new ProfileItem(profile, isCompact));
        }

        if (showAddProfile) {
            newItems.add(new ProfileItem(null, false));
        }

        return newItems;
    }


}

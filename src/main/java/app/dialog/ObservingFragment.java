/*
 * Drives the profile-related sources of UserCache for a view model and sends every result to one
 * ResultObserver. The icon and user-info sources are included only when isSelectable() returns
 * true.
 */
package app.dialog;

import app.config.ContentState;
import app.config.ResultObserver;
import app.config.UserCache;

public abstract class ObservingFragment extends BaseViewModel {



    public androidx.lifecycle.Observer<ContentState.Result> observer = new ResultObserver(this, 1);

    public abstract boolean isSelectable();


    @Override
    public void onCleared() {
        // Flags a refresh and subscribes the observer to all cache sources through observeAll.
        needsRefresh = true;

        UserCache.getInstance().observeAll(observer);
    }




    @Override
    public boolean tryLoadSync(boolean dataChanged, boolean refresh) {

        // With dataChanged, the loads start at once and true is returned without asking
        // shouldLoad().
        if (dataChanged) {
            if (isSelectable()) {
                UserCache.getInstance().profileIcons.load(observer, null, false);
                UserCache.getInstance().userInfo.load(observer, null, false);
            }

            UserCache.getInstance().profileList.load(observer, null, false);
            UserCache.getInstance().parentalControls.load(observer, null, false);
            return true;
        }

        // report whether any source still needs loading or a refresh was requested
        boolean needsLoad = refresh;
        // For example, with refresh false, a non-selectable model and only parentalControls
        // needing a load, the result is still true.
        if (isSelectable()) {
            needsLoad = UserCache.getInstance().profileIcons.shouldLoad() || needsLoad
                    || UserCache.getInstance().userInfo.shouldLoad();
        }

        return UserCache.getInstance().profileList.shouldLoad() || needsLoad
                || UserCache.getInstance().parentalControls.shouldLoad();
    }
}

package app.dialog;

import app.config.ContentState;
import app.config.ResultObserver;
import app.config.UserCache;

/**
 * One observer is shared by all four UserCache sources. onCleared detaches it and flags
 * needsRefresh.
 */
public abstract class ObservingFragment extends BaseViewModel {



    public androidx.lifecycle.Observer<ContentState.Update> observer = new ResultObserver(this, 1);

    public abstract boolean isSelectable();


    @Override
    public void onCleared() {
        needsRefresh = true;

        UserCache.getInstance().removeObserver(observer);
    }




    /**
     * With dataChanged, this starts the loads and returns true. The selectable sources load only
     * when isSelectable() is true. Without dataChanged, it starts nothing.
     */
    @Override
    public boolean tryLoadSync(boolean dataChanged, boolean refresh) {

        if (dataChanged) {
            if (isSelectable()) {
                UserCache.getInstance().firstSelectableSource.load(observer, null, false);
                UserCache.getInstance().secondSelectableSource.load(observer, null, false);
            }

            UserCache.getInstance().firstSharedSource.load(observer, null, false);
            UserCache.getInstance().secondSharedSource.load(observer, null, false);
            return true;
        }

        // report whether any source still needs loading or a refresh was requested
        boolean needsLoad = refresh;
        if (isSelectable()) {
            needsLoad = UserCache.getInstance().firstSelectableSource.shouldLoad() || needsLoad
                    || UserCache.getInstance().secondSelectableSource.shouldLoad();
        }

        return UserCache.getInstance().firstSharedSource.shouldLoad() || needsLoad
                || UserCache.getInstance().secondSharedSource.shouldLoad();
    }
}

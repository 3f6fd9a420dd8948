/*
 * Drives a screen's data loading and presenter population through a LiveData state machine.
 * start() and requestReload() move the machine into a load state. setValue then asks the subclass
 * hook tryLoadSync and loads pending DataSource2 entries on a background executor. Each finished
 * load calls refreshState, which re-enters dataLoadedCheck until nothing is pending, and the
 * machine then reaches populatePresentersNeeded. Observers then call startPopulate, which hands
 * off to loadDataAsync. The items list is the shared output and is guarded by synchronizing on the
 * list itself; startTime and loadThread are read under that lock to tell whether a load is
 * running.
 */
package app.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.ActivationFlow;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.account.CachedModel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.account.PageBlock;
import app.cards.CardPresenter;
import app.norvefen.catalog.ContentType;
import app.detail.DetailViewModel;
import app.update.MetadataBuilder;
import app.update.PausableExecutor;

public abstract class BaseViewModel extends ViewModel {
    /**
     * Printed by describeState to identify which view model a state dump belongs to.
     */
    public String tag = getClass().getSimpleName();

    /**
     * With the default empty list, findPendingDataSource returns null, so the machine skips
     * straight to population unless tryLoadSync reports work.
     */
    public List<DataSource2<?>> getDataSources() {
        return Collections.emptyList();
    }

    /**
     * Inner class, so each source belongs to one view model instance. A null data value marks the
     * source as pending.
     */
    public abstract class DataSource2<T> {
        // stays null until the source has been loaded
        public List<T> data = null;

        /**
         * Runs on the background executor through loadDataSource and its result is stored in data.
         * A null result leaves the source pending, so the next dataLoadedCheck picks it again. A
         * thrown exception moves the machine to errorPromptNeeded.
         */
        public abstract List<T> load() throws Exception;
    }

    // (optional) callback for items init filtering
    public List<app.dialog.WidgetSpec> filterItems(List<app.dialog.WidgetSpec> widgetItems, Activity activity, Resources res) {
        // The default passes the list through unchanged.
        return widgetItems;
    }

    public abstract List<WidgetSpec> createItems(Activity activity, Resources res, boolean forceReloadData);

    /**
     * Compared by reference only; label serves toString and logging. Each StateMachine builds its
     * own State instances, so a state from one machine never equals another machine's.
     */
    public static final class State {
        public final StateMachine machine;
        public final String label;

        public State(StateMachine machine, String label) {
            this.machine = machine;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * LiveData holding the current State. setValue is overridden so that entering startDataLoad,
     * dataLoadedCheck or checkStaleData immediately runs the load step and chains on to the next
     * state.
     */
    public static class StateMachine extends LiveData<State> {
        public final BaseViewModel owner;

        public StateMachine(BaseViewModel owner) {
            this.owner = owner;
        }

        /**
         * Exception passed with the latest transition; setState always passes null here, which
         * clears it.
         */
        public Exception error;
        /**
         * The state that was current just before entering idle. dataLoadedCheck and requestReload
         * use it to tell an idle reached after an error prompt from an ordinary idle.
         */
        public State idledState;
        /**
         * Set whenever startDataLoad or checkStaleData is entered, recording which load-start
         * state last ran.
         */
        public State previousState;
        /**
         * Set when an error prompt is dismissed while the owner's executor is paused.
         * requestReload reads it to skip one automatic reload and then clears it.
         */
        public boolean needsRefreshFlag = false;
        /**
         * The state last posted from a background thread. setValue clears it, so a non-null value
         * means the post has not been delivered yet.
         */
        public State lastState;

        public final State idle = new State(this, "Idle");
        public final State startDataLoad = new State(this, "Start_DATA_Load");
        public final State dataLoading = new State(this, "DATA_Loading");
        public final State dataLoadedCheck = new State(this, "DATA_Loaded_Check");

        public final State waitReadiness = new State(this, "WAIT_READINESS_LISTENER");
        public final State checkStaleData = new State(this, "Check_Stale_Data");

        public final State populatePresentersNeeded = new State(this, "Populate_UI_Presenters_NEEDED");
        public final State populatingPresenters = new State(this, "Populating_UI_Presenters_ONGOING");
        public final State populateNeeded = new State(this, "Populate_UI_NEEDED");

        public final State specialRefreshOngoing = new State(this, "Special_Refresh_ONGOING");
        public final State specialRefreshNeeded = new State(this, "Special_Refresh_NEEDED");

        public final State errorPromptNeeded = new State(this, "Error_Prompt_NEEDED");
        public final State authLoginNeeded = new State(this, "ActivationNeedAuthLogin");

        public void logStateChange(String tag, String event) {
        }

        /**
         * LiveData requires setValue on the main thread; transition routes background callers
         * through postValue. For the three load states the next state is chosen and set from
         * within this call, so the load-start state is published first and then replaced.
         */
        @Override
        public void setValue(State value) {
            lastState = null;
            final State oldValue = getValue();
            // First load. tryLoadSync(true, ...) returning true means the subclass loads on its
            // own; for example, ListViewModel starts its loader and returns true. The machine then
            // waits in dataLoading for a later refreshState.
            if (value == startDataLoad) {
                owner.onPreLoad();
                previousState = startDataLoad;
                super.setValue(value);
                if (owner.tryLoadSync(true, false)) {
                    owner.loadedAt = System.currentTimeMillis();
                    setState(null, dataLoading);
                } else {
                    DataSource2 pendingDS = findPendingDataSource(owner);
                    if (pendingDS != null) {
                        // loadedAt is stamped only if it is still unset, so it keeps the time of
                        // the first load.
                        if (owner.loadedAt == null)
                            owner.loadedAt = System.currentTimeMillis();
                        loadDataSource(owner, pendingDS);
                        setState(null, dataLoading);
                    } else {
                        // Nothing to load, so go straight to asking the UI to populate.
                        setState(null, populatePresentersNeeded);
                    }
                }
            } else if (value == dataLoadedCheck) {
                // dataLoadedCheck is accepted only from these states; otherwise the value is
                // dropped without being published. Example: in idle after an error prompt,
                // idledState equals errorPromptNeeded, so a late data callback does not restart
                // population.
                if (oldValue == dataLoading ||
                        oldValue == populatePresentersNeeded || (oldValue == idle && idledState != errorPromptNeeded) ||
                        oldValue == authLoginNeeded || (oldValue == populatingPresenters && !owner.isLoading()) ||
                        oldValue == waitReadiness) {
                    super.setValue(value);
                    // A true result means the subclass is still loading, so stay in dataLoading
                    // and wait for another refreshState. ListViewModel returns true here until its
                    // loader reports loaded.
                    if (owner.tryLoadSync(false, false)) {
                        setState(null, dataLoading);
                    } else {
                        DataSource2 pendingDS = findPendingDataSource(owner);
                        if (pendingDS != null) {
                            loadDataSource(owner, pendingDS);
                            setState(null, dataLoading);
                        } else {
                            // shouldStayIdle lets a subclass stop at idle even though all data is
                            // present.
                            if (!owner.shouldStayIdle())
                                setState(null, populatePresentersNeeded);
                            else
                                setState(null, idle);
                        }
                    }
                }
            } else if (value == checkStaleData) {
                // Reload of a screen that has already been shown, entered from requestReload.
                owner.onPreLoad();
                previousState = checkStaleData;
                super.setValue(value);
                if (owner.tryLoadSync(false, false)) {
                    // Clearing forceFlag here means a pending force request is dropped once the
                    // subclass takes over loading.
                    owner.forceFlag = null;
                    setState(null, dataLoading);
                } else {
                    DataSource2 pendingDS = findPendingDataSource(owner);
                    if (pendingDS != null) {
                        loadDataSource(owner, pendingDS);
                        setState(null, dataLoading);
                    } else {
                        // Everything is loaded and a refresh was requested. The state is now
                        // checkStaleData, so refreshPresenters(false, ...) is refused and the
                        // machine falls back to idle. refreshPresenters(true, ...) interrupts any
                        // load and moves to populatePresentersNeeded instead.
                        if (owner.forceFlag != null) {
                            final boolean refreshed = owner.refreshPresenters(owner.forceFlag, false);
                            owner.forceFlag = null;
                            if (!refreshed)
                                setState(null, StateMachine.this.idle);
                        } else {
                            setState(null, StateMachine.this.idle);
                        }
                    }
                }
            } else if (value == errorPromptNeeded && (oldValue == idle || oldValue == errorPromptNeeded)) {
                // error prompt ignored while idle or already prompting
            } else {
                // All other states are published as they are.
                super.setValue(value);
            }
        }

        /**
         * Shorthand for transition with no error and a forceFlag of false.
         */
        public final void setState(Exception exception, State state) {
            transition(null, state, false);
        }

        public final void transition(Exception exception, State state, boolean forceFlag) {
            error = exception;
            // Every transition except one into populatingPresenters overwrites populateOnLoad with
            // forceFlag. Only start with force passes true, and startPopulate hands the value to
            // loadDataAsync.
            if (state != populatingPresenters) {
                owner.populateOnLoad = forceFlag;
            }
            // getValue here is the state being left, so idledState records where the machine came
            // from.
            if (state == idle)
                idledState = getValue();
            // Off the main thread, postValue delivers later on the main thread. If several values
            // are posted before delivery, only the latest one arrives.
            if (AppUtils.isMainThread())
                setValue(state);
            else {
                lastState = state;
                postValue(state);
            }
        }

        /**
         * Called after the UI has shown the error prompt; it does nothing unless the machine is in
         * errorPromptNeeded.
         */
        public void onErrorPromptDone(LifecycleOwner lifecycleOwner) {
            if (getValue() != errorPromptNeeded) {
                return;
            }
            // A paused executor means the screen is not active; the flag makes the next
            // requestReload(null) skip its reload.
            if (lifecycleOwner instanceof PausableExecutor.PausableExecutorOwner &&
                    ((PausableExecutor.PausableExecutorOwner) lifecycleOwner).getExecutor().paused) {
                needsRefreshFlag = true;
            }
            setState(null, idle);
        }

        /**
         * Only acts in authLoginNeeded. After resuming activation it rechecks data, and
         * dataLoadedCheck accepts authLoginNeeded as the prior state.
         */
        public void resumeAuth(LifecycleOwner lifecycleOwner) {
            if (getValue() != authLoginNeeded) {
                return;
            }
            ActivationFlow.resume(lifecycleOwner, 2);
            setState(null, dataLoadedCheck);
        }

        public void resetIdle() {
            setState(null, idle);
        }

        public VolleyError getVolleyError() {
            return error instanceof VolleyError ? (VolleyError) error : null;
        }

        /**
         * Precondition: the state must be populatePresentersNeeded, otherwise this throws. A true
         * result from loadDataAsync means work continues in the background (populatingPresenters).
         * A false result means the work was done inline (populateNeeded), as ListViewModel does.
         */
        public void startPopulate(LifecycleOwner lifecycleOwner) {
            if (getValue() != populatePresentersNeeded) {
                throw new RuntimeException("DEV ERROR " + getValue());
            }
            if (owner.loadDataAsync(lifecycleOwner, owner.populateOnLoad)) {
                setState(null, populatingPresenters);
            } else {
                setState(null, populateNeeded);
            }
        }
    }

    /**
     * Scopes the view model to a Fragment, or else casts the owner to FragmentActivity; any other
     * owner type fails the cast. The provider returns the same instance for the same scope and
     * class, so each call adds another observer to that instance's state.
     */
    public static <T extends BaseViewModel> T getViewModel(LifecycleOwner lifecycleOwner, Observer<State> observer, Class<T> clazz) {
        ViewModelProvider provider;
        if (lifecycleOwner instanceof Fragment) {
            provider = new ViewModelProvider((Fragment) lifecycleOwner);
        } else {
            provider = new ViewModelProvider((FragmentActivity) lifecycleOwner);
        }
        T viewModel = provider.get(clazz);
        viewModel.state.observe(lifecycleOwner, observer);
        return viewModel;
    }

    /**
     * Hook run just before startDataLoad or checkStaleData is published.
     */
    public void onPreLoad() {
    }

    /**
     * Returns the first source with null data, in getDataSources order, or null once every source
     * is loaded.
     */
    public static DataSource2 findPendingDataSource(BaseViewModel owner) {
        for (DataSource2 ds : owner.getDataSources())
            if (ds.data == null) {
                return ds;
            }
        return null;
    }

    /**
     * On success refreshState re-enters dataLoadedCheck, which finds the next pending source.
     * Sources therefore load one after another: A finishes, the check finds B, B is loaded, and so
     * on.
     */
    public static void loadDataSource(BaseViewModel owner, DataSource2 ds) {
        AppUtils.backgroundExecutor.execute(() -> {
            try {
                ds.data = ds.load();
                owner.refreshState(false);
            } catch (Exception e) {
                // Runs on a background thread, so transition posts the error state rather than
                // setting it.
                owner.state.transition(e, owner.state.errorPromptNeeded, false);
            }
        });
    }

    public final boolean refreshPresenters() {
        return refreshPresenters(false, false);
    }

    // for refresh
    public final boolean refreshPresenters(boolean b, boolean pending) {
        // A refresh is allowed only from idle or populatingPresenters unless b is true. Example:
        // in dataLoading with b false it returns false and changes nothing. Otherwise it
        // interrupts any running load and restarts population.
        final State previousState = state.getValue();
        if (previousState != state.idle && previousState != state.populatingPresenters && !b) {
            return false;
        }
        interruptLoad("refreshPresenters{ force?" + b + " , state:" + previousState + "}");
        refreshPending = pending;
        state.transition(null, state.populatePresentersNeeded, false);
        return true;
    }

    /**
     * Null means no refresh request is pending. requestReload copies its argument here and the
     * checkStaleData step consumes it.
     */
    public Boolean forceFlag = null;

    /**
     * A null state throws. From idle, or with any non-null ask, the machine goes to
     * checkStaleData. During populatingPresenters it reloads only when checkReloadNeeded returns
     * true, interrupting the running load. needsRefreshFlag is cleared on every path that does not
     * throw.
     */
    public final void requestReload(Boolean ask) {
        final State previousState = state.getValue();
        forceFlag = null;
        if (previousState == null) // should not happen
            throw new RuntimeException("DEV ERROR");

        if (previousState == state.idle || ask != null) {
            // Skip case: ask null, the last idle came from an error prompt, and that prompt was
            // dismissed while paused; the reload is not started.
            if (!(ask == null && state.idledState == state.errorPromptNeeded && state.needsRefreshFlag)) {
                forceFlag = ask;
                state.transition(null, state.checkStaleData, false);
            }
        } else if (previousState == state.populatingPresenters) {
            // The default checkReloadNeeded returns null, so the base class never forces a reload
            // here.
            Boolean needed = checkReloadNeeded();
            if (needed != null && needed) {
                interruptLoad("reloadIfStale " + previousState + " , checkReloadNeeded?" + needed + " ==> forcing");
                state.transition(null, state.checkStaleData, false);
            }
        }
        state.needsRefreshFlag = false;
    }

    /**
     * False only for DetailViewModel, which changes how start treats a forced start.
     */
    public boolean supportsRefresh() {
        return !(this instanceof DetailViewModel);
    }

    /**
     * Queues a LoadTask on the background executor and reports true, so startPopulate enters
     * populatingPresenters. Overrides that return false tell startPopulate the work was finished
     * inline.
     */
    public boolean loadDataAsync(LifecycleOwner lifecycleOwner, boolean force) {
        final Activity activity = AppUtils.getFragmentHost(lifecycleOwner);
        final Resources res = AppUtils.getResourcesFor(lifecycleOwner);
        AppUtils.backgroundExecutor.execute(new LoadTask(this, force, lifecycleOwner, activity, res));
        return true;
    }

    /**
     * The default of false means no subclass-managed loading. The first argument is true only on
     * the startDataLoad path.
     */
    public boolean tryLoadSync(boolean b, boolean whileLoadSync) {
        return false;
    }

    /**
     * A load counts as running only when startTime is positive and loadThread is set, both read
     * under the items lock.
     */
    public boolean isLoading() {
        synchronized (items) {
            return startTime > 0 && loadThread != null;
        }
    }

    /**
     * A machine that has never been given a state also counts as idle.
     */
    public boolean isIdle() {
        final Object currentState = state.getValue();
        return currentState == state.idle || state.getValue() == null;
    }

    /**
     * The check and the interrupt happen under the items lock, so startTime and loadThread are
     * seen together. Errors from interrupt are swallowed.
     */
    public final void interruptLoad(String msg) {
        synchronized (items) {
            if (startTime > 0 && loadThread != null) {
                try {
                    loadThread.interrupt();
                } catch (Throwable t) {  // could be gone

                }
            }
        }
    }

    /**
     * Three-valued: null or false means no forced reload; true makes requestReload interrupt an
     * ongoing population and reload.
     */
    public Boolean checkReloadNeeded() {
        return null;
    }

    @Override
    public void onCleared() {
        needsRefresh = true;
    }

    public boolean hasNoItems() {
        synchronized (items) {
            return items.isEmpty();
        }
    }

    public boolean shouldStayIdle() {
        return false;
    }

    /**
     * Consulted by start on a forced start when supportsRefresh is false.
     */
    public boolean needsReload(LifecycleOwner lifecycleOwner) {
        return false;
    }

    /**
     * Ignored during authLoginNeeded, and during waitReadiness unless force is true. Otherwise it
     * requests dataLoadedCheck, whose own guard may still ignore it.
     */
    public void refreshState(boolean force) {
        if (state.getValue() == state.authLoginNeeded || (state.getValue() == state.waitReadiness && !force)) {
            return;
        }
        state.transition(null, state.dataLoadedCheck, false);
    }

    public void onError(VolleyError error) {
        state.transition(error, state.errorPromptNeeded, false);
    }

    /**
     * Also serves as the lock object for startTime and loadThread.
     */
    public final List<WidgetSpec> items = new ArrayList<WidgetSpec>();
    /**
     * Null until the first load begins.
     */
    public Long loadedAt = null;
    public long startTime = 0;
    public Thread loadThread = null;
    public boolean populateOnLoad = false;

    /**
     * The machine holds a reference back to this view model so its state handlers can call the
     * hooks.
     */
    public final StateMachine state = new StateMachine(this);

    public boolean needsRefresh;
    public boolean refreshPending = false;

    /**
     * Each visit returns a count, and visitAll sums these counts.
     */
    public interface ItemVisitor {
        int visit(WidgetSpec spec, int pos);
    }

    /**
     * Returns 0 when the fragment is no longer alive or the index is out of range. The visitor
     * runs outside the lock, on the item fetched under it.
     */
    public int visitItem(ItemVisitor visitor, int index, LifecycleOwner lifecycleOwner) {
        if (!AppUtils.isFragmentAlive(lifecycleOwner))
            return 0;
        WidgetSpec singleItem = null;
        synchronized (items) {
            singleItem = index >= 0 && index < items.size() ? items.get(index) : null;
        }
        if (singleItem == null)
            return 0;
        return visitor.visit(singleItem, index);
    }

    /**
     * Holds the items lock for the whole pass, so other threads that use items wait until every
     * visit has returned.
     */
    public int visitAll(ItemVisitor visitor, LifecycleOwner lifecycleOwner) {
        if (!AppUtils.isFragmentAlive(lifecycleOwner))
            return 0;
        int total = 0;
        synchronized (items) {
            for (int it = 0; it < items.size(); it++) {
                final WidgetSpec item = items.get(it);
                total += visitor.visit(item, it);
            }
        }
        return total;
    }

    /**
     * Matches the exact class only, not subclasses, and skips null entries. Returns -1 when there
     * is no match.
     */
    public int indexOfItemClass(Class<? extends WidgetSpec> clazz) {
        synchronized (items) {
            int index = 0;
            for (WidgetSpec item : items) {
                if (item != null && clazz.equals(item.getClass())) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public int getItemCount() {
        synchronized (items) {
            return items.size();
        }
    }

    /**
     * The adapter receives the live list while the lock is held.
     */
    public void fillItems(RowAdapter adapter, RowAdapter.RowEventListener listener, String idx) {
        synchronized (items) {
            adapter.setItems(items, listener);
        }
    }

    /**
     * The first call (no state yet) starts the initial load. From idle, a forced start on a screen
     * without refresh support and with no reload need goes to populatePresentersNeeded with
     * populateOnLoad set to true; any other start goes to populateNeeded. A forced start during
     * populatingPresenters without refresh support interrupts the load and restarts it. In any
     * other state nothing happens.
     */
    public final void start(boolean force, LifecycleOwner lifecycleOwner) {

        final Object currentState = state.getValue();
        final boolean supportsRefresh = supportsRefresh();

        if (currentState == null) {
            state.transition(null, state.startDataLoad, false);
            return;
        }
        if (currentState == state.idle) {
            if (force && !supportsRefresh && !needsReload(lifecycleOwner)) {
                state.transition(null, state.populatePresentersNeeded, force);
            } else {
                state.transition(null, state.populateNeeded, false);
            }
        } else if (force && !supportsRefresh && currentState == state.populatingPresenters) {
            interruptLoad("start{" + force + "}");
            state.transition(null, state.populatePresentersNeeded, force);
        }
    }

    public String describeState(String s) {
        final StateMachine machine = state;
        return s + " , state:" + machine.getValue() + " , idledState:" + machine.idledState + " , " + machine.owner.tag + ", err:" + machine.error;
    }

    /**
     * While in this state refreshState is ignored; resumeAuth leaves it.
     */
    public void requestAuth() {
        state.transition(null, state.authLoginNeeded, false);
    }

    /**
     * Builds a metadata line per content type. Movies get rating, episode range and genres.
     * Seasoned series get rating, a season count unless the series is coming soon in a season, and
     * genres. Episodes get rating, duration and episode range. Bonus items get duration and
     * episode range. Other types get an empty builder.
     */
    public static MetadataBuilder createDisplayInfo(CatalogContent crtDisplayable, Resources res) {
        final MetadataBuilder mb = new MetadataBuilder(crtDisplayable, res);
        ContentType contentType = crtDisplayable.contentType;
        if (contentType == ContentType.Movie) {
            mb.addRating();
            mb.addEpisodeRange(false);
            mb.addGenres(2);
        } else if (contentType == ContentType.SeriesSeasoned) {
            mb.addRating();
            if (crtDisplayable.isComingSoonInSeason()) {
            } else {
                mb.addSeasonCount();
            }
            mb.addGenres(2);
        } else if (contentType == ContentType.Episode) {
            mb.addRating();
            mb.addDuration();
            mb.addEpisodeRange(false);
        } else if (contentType == ContentType.Bonus) {
            mb.addDuration();
            mb.addEpisodeRange(false);
        }
        return mb;
    }

    /**
     * For episodes, the primary title is the episode title and the secondary title is the series
     * name, falling back to the top content's name when the series name is empty. Other entities
     * show only their name as the secondary title.
     */
    public CardPresenter.TextProvider titleProvider = new CardPresenter.TextProvider() {
        @Override
        public boolean hasFallbackTitle() {
            return true;
        }

        @Override
        public CharSequence getPrimaryTitle(CachedModel content, Resources res) {
            final CatalogContent entity = EntityHelper.toEntity(content);
            if (entity != null && entity.contentType == ContentType.Episode) {
                return entity.episodeTitle;
            }
            return null;
        }

        @Override
        public CharSequence getSecondaryTitle(CachedModel content, Resources res) {
            final CatalogContent entity = EntityHelper.toEntity(content);
            if (entity != null) {
                if (entity.contentType == ContentType.Episode) {
                    String name = entity.seriesName;
                    if (TextUtils.isEmpty(name) && entity.getTopContent() != null)
                        name = entity.getTopContent().getName();
                    return name;
                } else
                    return entity.getName();
            }

            // For non-entity content, a deeplink PageBlock is resolved and fed back through this
            // method. Otherwise a PageBlock shows its own subtitle.
            final PageBlock pb = content instanceof ContentItem ? ((ContentItem) content).getDeeplinkIntent(res) : null;
            if (pb != null)
                return getSecondaryTitle(pb, res);
            else if (content instanceof PageBlock)
                return ((PageBlock) content).subtitle;
            else
                return null;
        }
    };

    /**
     * Returns titles only on tablet or TV, so on other devices both titles are null. The primary
     * title is the metadata line from createDisplayInfo and the secondary title is the entity
     * name.
     */
    public CardPresenter.TextProvider plainTitleProvider = new CardPresenter.TextProvider() {
        @Override
        public boolean hasFallbackTitle() {
            return false;
        }

        @Override
        public CharSequence getPrimaryTitle(CachedModel content, Resources res) {
            if (AppUtils.hasTabletFlag(res) || AppUtils.isTv) {
                final CatalogContent entity = EntityHelper.toEntity(content);
                if (entity != null) {
                    final MetadataBuilder mb = createDisplayInfo(entity, res);
                    return mb.build();
                }
            }
            return null;
        }


        @Override
        public CharSequence getSecondaryTitle(CachedModel content, Resources res) {
            if (AppUtils.hasTabletFlag(res) || AppUtils.isTv) {
                final CatalogContent entity = EntityHelper.toEntity(content);
                if (entity != null) {
                    return entity.getName();
                } else {
                    final PageBlock pb = content instanceof ContentItem ? ((ContentItem) content).getDeeplinkIntent(res) : null;
                    if (pb != null)
                        return getSecondaryTitle(pb, res);
                    else if (content instanceof PageBlock)
                        return ((PageBlock) content).subtitle;
                }
            }
            return null;
        }
    };

}

/*
 * Shows a grid of catalog cards the user can select, keeps that selection across recreation and,
 * when asked, sends each selected item through its own one-item operation request before closing.
 * The view model's state machine drives loading through onChanged, which fills the adapter,
 * reapplies saved selections and then either shows the grid or, if batch loading had already
 * started, restarts it. loadSelectedItems queues one batch per selected card, and processNextBatch
 * and operationObserver then take turns: each operation that returns to idle pulls the next batch.
 * When the queue is empty, loadingTimeoutRunnable goes to the pausable executor and keeps the
 * loading screen up until the minimum duration has passed. Selection is stored as each
 * CardPresenter's cachedFlag and is read while holding a lock on the view model's item list.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationRequest;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.CardViewEditMode_Land;
import com.alroto.handheld.ui.view.CardViewEditMode_Port;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.cards.CardPresenter;
import app.detail.DetailViewModel;
import app.dialog.BaseViewModel;
import app.dialog.ListenedFragment;
import app.dialog.PanelVisibilityListener;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.dialog2.DrawableDialog;
import errors.ErrorDescriber;
import app.filterdrawer.ToolbarHelper;
import app.login.CloseClick;
import app.toolbar.ToolbarSkipListener;
import app.ui.model.LabelItem;
import app.ui.model.TextLabelItem;
import app.update.EligibilityCheck;
import app.update.PausableExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The fragment observes its own view model's load state through onChanged, and implements
 * EligibilityCheck so isEligible can set comingFromAd and dismiss when no loading has started.
 */
public class AddToListFragment extends ListenedFragment<AddToListFragment, AddToListFragment.Callbacks> implements ToolbarHelper.ToolbarProvider, Observer, BaseCardView.EditModeListener, EligibilityCheck {
    public static final String TAG = AddToListFragment.class.getSimpleName();
    private static final String KEY_SELECTED_ITEMS_EDIT_MODE = "KEY_SELECTED_ITEMS_EDIT_MODE";
    private static final String KEY_LOADING_START_TIME = "LOADING_START_TIME";
    private static final String KEY_COMING_FROM_AD = "COMING_FOM_AD";
    /**
     * Milliseconds the loading screen must stay visible, counted from loadingStartTime;
     * loadingTimeoutRunnable checks again until this much time has passed.
     */
    private static final long MIN_VISIBLE_DURATION = 3000L;
    /**
     * IDs restored from saved state, or null when none were saved; once items are populated, every
     * card whose ID appears here gets cachedFlag set to TRUE.
     */
    public ArrayList<String> selectedItemIds = null;
    /**
     * Set to paused in onPause and resumed in onResume; the loading timeout runnable is always run
     * or posted through this executor.
     */
    public final PausableExecutor executor = new PausableExecutor(this);
    public DetailViewModel viewModel = null;
    public TextView errorMessage;
    /**
     * FIFO of one-element lists, filled by loadSelectedItems and drained one entry per operation
     * by processNextBatch.
     */
    public Queue<List<CatalogContent>> pendingBatches = new LinkedList<>();
    public TextView selectedCounter;
    public LinearLayout headlineContainer;
    public View toolbarBottom;
    public View loadingLayout;
    public RecyclerView gridRecycler;
    public RowAdapter adapter;
    /**
     * Zero means batch loading has not started. loadSelectedItems stamps it with the current time,
     * and it is saved and restored across recreation. A positive value after population makes the
     * fragment resume loading instead of showing the grid.
     */
    public long loadingStartTime = 0L;

    /**
     * Width in columns for each item: a TextLabelItem spans the view model's full column count, so
     * with 3 columns it fills a row alone; a LabelItem returns its textResId field; every other
     * item, cards included, takes 1.
     */
    public BaseViewModel.ItemVisitor spanLookup = new BaseViewModel.ItemVisitor() {
        @Override
        public int visit(WidgetSpec spec, int position) {
            if (spec instanceof TextLabelItem) {
                return viewModel.getColumnCount(getResources());
            } else if (spec instanceof LabelItem) {
                return ((LabelItem) spec).textResId;
            }
            return 1;
        }
    };
    public GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // The view model hands the item at this position to spanLookup. This needs viewModel
            // to be set, and onViewCreated sets it before installing the lookup.
            return viewModel.visitItem(spanLookup, position, AddToListFragment.this);
        }
    };
    public ToolbarHelper.SkipListener loadingCallback = new ToolbarSkipListener(AddToListFragment.this);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_to_list_grid_fragment,
                container, false);

        // Hosts that implement the listener are told the panel is hidden; onShown is called once
        // items have been populated.
        if (getActivity() instanceof PanelVisibilityListener) {
            ((PanelVisibilityListener) getActivity()).onHidden();
        }

        headlineContainer = rootView.findViewById(R.id.headline_container);
        errorMessage = rootView.findViewById(R.id.error_message);
        selectedCounter = rootView.findViewById(R.id.selected_counter);
        toolbarBottom = rootView.findViewById(R.id.toolbar_bottom);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        gridRecycler = rootView.findViewById(R.id.gridRecycler);

        // The same adapter is filled later by viewModel.fillItems and refreshed after the
        // selection is restored.
        RowAdapter adapter = new RowAdapter(getContext(), CardViewEditMode_Land.class, CardViewEditMode_Port.class);
        adapter.addTag("grid");
        this.adapter = adapter;

        gridRecycler.setAdapter(adapter);

        rootView.findViewById(R.id.auth_button).setOnClickListener(new CloseClick(this, 3));

        AppBarLayout appBarLayout = rootView.findViewById(R.id.header_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // The offset runs from 0 when the bar is expanded down to minus the total scroll
                // range when it is collapsed. For example, an offset of -150 with a range of 300
                // gives percent 0.5, so the headline alpha is 0.5.
                float percent = Math.abs((float) i / (float) appBarLayout.getTotalScrollRange());
                headlineContainer.setAlpha(1 - percent);
            }
        });

        // Values are only stored here; onChanged applies them when the state machine reaches
        // populateNeeded, since the items do not exist yet.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_SELECTED_ITEMS_EDIT_MODE)) {
                selectedItemIds = savedInstanceState.getStringArrayList(KEY_SELECTED_ITEMS_EDIT_MODE);
            }
            if (savedInstanceState.containsKey(KEY_LOADING_START_TIME)) {
                loadingStartTime = savedInstanceState.getLong(KEY_LOADING_START_TIME, DEFAULT_VALUE);
            }
        }

        return rootView;
    }

    @Override
    public ToolbarHelper getToolbarBuilder() {
        // A new helper is built on every call, so loadSelectedItems can hide the toolbar on its
        // own copy and apply it without changing later builds.
        ToolbarHelper toolbarBuilder = new ToolbarHelper(this);
        toolbarBuilder.showToolbar = true;
        toolbarBuilder.showLogin = false;
        toolbarBuilder.showProfile = false;
        toolbarBuilder.setBackgroundColor(android.R.color.transparent);
        toolbarBuilder.showSkip = true;
        toolbarBuilder.skipListener = loadingCallback;
        toolbarBuilder.showBack = true;
        return toolbarBuilder;
    }

    @Override
    public void onPause() {
        // The executor is paused before super.onPause, so nothing posted through it runs after
        // this point until onResume.
        executor.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        executor.resume();
    }

    /**
     * The ID list is always written, even when empty. loadingStartTime is written only once
     * loading has started, so a restore without that key leaves it at zero and the grid is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ArrayList<String> itemIds = new ArrayList<>();

        BaseViewModel viewModel = this.viewModel;
        if (AppUtils.isFragmentAlive(this)) {
            // This is the same lock that onChanged and updateSelectedCounter take when they walk
            // the item list.
            synchronized (viewModel.items) {
                for (int i = 0; i < viewModel.items.size(); i++) {
                    WidgetSpec spec = viewModel.items.get(i);
                    if (spec instanceof CardPresenter) {
                        CardPresenter card = (CardPresenter) spec;
                        if (card.cachedFlag != null && card.cachedFlag) {
                            CachedModel item = card.item;
                            if (item != null) {
                                String itemId = item.getId();
                                itemIds.add(itemId);
                            }
                        }
                    }
                }
            }
        }
        bundle.putStringArrayList(KEY_SELECTED_ITEMS_EDIT_MODE, itemIds);
        if (loadingStartTime > 0) {
            bundle.putLong(KEY_LOADING_START_TIME, loadingStartTime);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // start is told whether this is a recreation. viewModel must be assigned before the layout
        // manager is built, because the column count and span lookup read it.
        viewModel = BaseViewModel.getViewModel(this, this, DetailViewModel.class);
        viewModel.start(savedInstanceState != null, this);

        gridRecycler.setLayoutManager(new GridLayoutManager(getContext(),
                viewModel.getColumnCount(getResources()), RecyclerView.VERTICAL, false));
        ((GridLayoutManager) gridRecycler.getLayoutManager()).setSpanSizeLookup(spanSizeLookup);

        // Registers operationObserver with no parameters; processNextBatch later launches each
        // batch with its own parameters against the same observer.
        OperationViewModel.launch(this, operationObserver, OperationRequest.class);
    }

    /**
     * Reacts to each operation step. On error it shows a dialog and fails the operation; on idle
     * it pulls the next batch; in any other state it starts the operation. A new batch is
     * therefore launched only after the previous one has gone back to idle.
     */
    public Observer<OperationViewModel.OperationStateItem> operationObserver = new Observer<OperationViewModel.OperationStateItem>() {
        @Override
        public void onChanged(OperationViewModel.OperationStateItem state) {
            OperationViewModel.OperationState operation = state.owner;
            operation.owner.logState(TAG, "onOperationStep");
            if (state == operation.errorPrompt) {
                DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(operation.error, getResources()),
                        ErrorDescriber.getMessage(operation.error, getResources()), "Operation_ERROR_DLG", AddToListFragment.this);
                operation.fail(AddToListFragment.this);
            } else if (state == operation.idle) {
                processNextBatch();
            } else {
                operation.start(AddToListFragment.this);
            }
        }
    };

    /**
     * Observer for the view model's load state machine; each state is handled and the machine is
     * moved on.
     */
    @Override
    public void onChanged(Object o) {
        BaseViewModel.State state = (BaseViewModel.State) o;
        BaseViewModel.StateMachine machine = state.machine;
        machine.logStateChange(TAG, "loadObserver");
        if (state == machine.errorPromptNeeded) {
            DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(machine.getVolleyError(), getResources()),
                    ErrorDescriber.getMessage(machine.getVolleyError(), getResources()), null, this);
            // The machine is told the prompt was shown, so it can leave the error state.
            machine.onErrorPromptDone(this);
        } else if (state == machine.populatePresentersNeeded) {
            machine.startPopulate(this);
        } else if (state == machine.populateNeeded) {
            if (AppUtils.isFragmentAlive(this)) {
                viewModel.fillItems(adapter, null, "populateUi");
                // Uses the field copy restored in onCreateView, which holds the IDs saved before
                // recreation.
                ArrayList<String> selectedItemIds = this.selectedItemIds;
                if (selectedItemIds != null && selectedItemIds.size() > 0) {
                    // Restore the selection saved before recreation
                    BaseViewModel viewModel = this.viewModel;
                    if (AppUtils.isFragmentAlive(this)) {
                        synchronized (viewModel.items) {
                            for (int i = 0; i < viewModel.items.size(); i++) {
                                WidgetSpec spec = viewModel.items.get(i);
                                if (spec instanceof CardPresenter) {
                                    CardPresenter card = (CardPresenter) spec;
                                    if (selectedItemIds.contains(card.item.getId())) {
                                        card.cachedFlag = Boolean.TRUE;
                                    }
                                }
                            }
                        }
                    }
                    // Without a refresh, the cards would still draw with the flags they had before
                    // the restore.
                    adapter.refreshAll();
                }
                if (getActivity() instanceof PanelVisibilityListener) {
                    ((PanelVisibilityListener) getActivity()).onShown();
                }
                ((TextView) getView().findViewById(R.id.loading_sub_header))
                        .setText(getString(R.string.add_to_playlist_loading_message,
                                getString(com.leanplum.fcm.R.string.app_name)));
                // The counter is updated after the restore, so it counts the restored selection.
                updateSelectedCounter();
                // A positive start time means batches were being processed before recreation. The
                // queue is rebuilt from the restored selection, and loading restarts with a new
                // start time.
                if (loadingStartTime > 0) {
                    loadSelectedItems();
                } else {
                    headlineContainer.setVisibility(View.VISIBLE);
                    toolbarBottom.setVisibility(View.VISIBLE);
                    gridRecycler.setVisibility(View.VISIBLE);
                }
            }
            // The machine is reset to idle after populateNeeded even when the fragment is no
            // longer alive.
            machine.resetIdle();
        }
    }

    @Override
    public void onEditModeChanged(boolean isEditMode) {
        // Switching edit mode can change which cards are flagged, so the count is recalculated.
        updateSelectedCounter();
    }

    /**
     * The visitor returns 1 for each queued card and 0 otherwise. Each selected card becomes its
     * own one-element batch, using its top content in its place when it has one, so three selected
     * cards run three operations in sequence.
     */
    public final void loadSelectedItems() {
        viewModel.visitAll(new BaseViewModel.ItemVisitor() {
            @Override
            public int visit(WidgetSpec spec, int position) {
                if (spec instanceof CardPresenter) {
                    CardPresenter card = (CardPresenter) spec;
                    if (card.cachedFlag != null && card.cachedFlag) {
                        CatalogContent item = EntityHelper.toEntity(card.item);
                        if (item.getTopContent() != null) {
                            item = item.getTopContent();
                        }
                        List<CatalogContent> children = new ArrayList<>(Arrays.asList(new CatalogContent[] { item }));
                        pendingBatches.add(children);
                        return 1;
                    }
                }
                return 0;
            }
        }, this);
        // With at least one batch, the grid and toolbars are swapped for the loading layout. With
        // none, the error message is shown and the counter hidden.
        if (pendingBatches.peek() != null) {
            headlineContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            ToolbarHelper toolbarHelper = getToolbarBuilder();
            toolbarHelper.showToolbar = false;
            toolbarHelper.applyToolbar();
            gridRecycler.setVisibility(View.GONE);
            toolbarBottom.setVisibility(View.GONE);
            // The time is stamped before the first batch, so the minimum visible duration counts
            // from the start of loading.
            loadingStartTime = System.currentTimeMillis();
            errorMessage.setVisibility(View.GONE);
            processNextBatch();
        } else {
            pendingBatches.clear();
            errorMessage.setVisibility(View.VISIBLE);
            selectedCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Each call takes at most one batch, and operationObserver calls this again when the operation
     * goes idle. Nothing happens once the fragment is no longer alive.
     */
    public final void processNextBatch() {
        if (AppUtils.isFragmentAlive(this)) {
            List<CatalogContent> nextBatch = pendingBatches.peek();
            if (nextBatch != null) {
                OperationRequest.RemoveParams params = new OperationRequest.RemoveParams(true, pendingBatches.poll());
                OperationViewModel.launchWithParam(this, operationObserver, OperationRequest.class, params);
            } else {
                // An empty queue means every batch has finished, so the loading screen closes
                // through the minimum-duration check.
                executor.execute(loadingTimeoutRunnable);
            }
        }
    }

    // Keeps the loading screen up for a minimum time before closing
    public Runnable loadingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // If the host activity is gone, the fragment dismisses at once. Otherwise it checks
            // elapsed time every 850 ms. For example, loading that started 1200 ms ago is checked
            // again at 2050, 2900 and 3750 ms, and dismisses on the last check.
            if (AppUtils.isFragmentHostAlive(getActivity())) {
                if (loadingStartTime == 0) {
                    updateComingFromAd(false);
                }
                long elapsedTime = System.currentTimeMillis() - loadingStartTime;
                if (elapsedTime >= MIN_VISIBLE_DURATION) {
                    updateComingFromAd(false);
                } else {
                    executor.postDelayed(loadingTimeoutRunnable, 850);
                }
            } else {
                updateComingFromAd(false);
            }
        }
    };
    /**
     * comingFromAd is true only when the argument flag is set and the caller passes true. The
     * timeout paths pass false and isEligible passes true; both then dismiss.
     */
    public void updateComingFromAd(boolean eligibilityCheck) {
        comingFromAd = getArguments().getBoolean(KEY_COMING_FROM_AD) && eligibilityCheck;
        dismissDeferred();
    }
    public boolean comingFromAd;
    private static final int DEFAULT_VALUE = 1;

    @Override
    public boolean isEligible() {
        if (loadingStartTime == 0) {
            updateComingFromAd(true);
        }
        return true;
    }

    /**
     * Hides the error message and counts the cards whose cachedFlag is TRUE. A count of zero
     * clears the text; any other count fills the plural string, so 2 gives the plural form
     * formatted with 2.
     */
    public final void updateSelectedCounter() {
        errorMessage.setVisibility(View.GONE);
        selectedCounter.setVisibility(View.VISIBLE);
        BaseViewModel viewModel = this.viewModel;
        int selectedItemsCount;
        if (!AppUtils.isFragmentAlive(this)) {
            selectedItemsCount = 0;
        } else {
            synchronized (viewModel.items) {
                selectedItemsCount = 0;
                for (int i = 0; i < viewModel.items.size(); i++) {
                    WidgetSpec spec = viewModel.items.get(i);
                    if (spec instanceof CardPresenter) {
                        Boolean selected = ((CardPresenter) spec).cachedFlag;
                        if (selected != null && selected) {
                            selectedItemsCount++;
                        }
                    }
                }
            }
        }
        if (selectedItemsCount == 0) {
            selectedCounter.setText("");
        } else {
            selectedCounter.setText(String.format(selectedCounter.getResources().getQuantityString(R.plurals.selected_item_count, selectedItemsCount), selectedItemsCount));
        }
    }

    @Override
    public PausableExecutor getExecutor() {
        return executor;
    }

    public interface Callbacks extends ListenedFragment.FragmentListener<AddToListFragment> {}

}

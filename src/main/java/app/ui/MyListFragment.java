/*
 * Displays the user's list as a grid of cards and lets the user select and remove entries.
 * Selection lives in each CardPresenter's cachedFlag: null outside edit mode, FALSE when a card
 * can be checked but is not, TRUE when checked. Each loop here walks viewModel.items while holding
 * that list's lock to read or write this flag. The EditToolbarController drives edit mode,
 * select-all and delete; delete opens a confirm dialog whose positive answer launches a removal
 * operation, and operationObserver2 leaves edit mode when it succeeds. Checked ids survive
 * recreation through the saved-state bundle and are reapplied in populateUi, while the empty view
 * follows the size of the UserCache queue rather than the grid rows.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationRequest;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.EditToolbarController;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.CardViewEditMode_Land;
import com.alroto.handheld.ui.view.CardViewEditMode_Port;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.LabelView;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Land;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Port;
import com.alroto.handheld.ui.view.TitledCardView_Land;
import com.alroto.handheld.ui.view.TitledCardView_Port;
import app.account.CatalogContent;
import app.account.OrderedItem;
import app.account.PageBlock;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.detail.PlaylistGridFragment;
import app.dialog.BaseMessageDialog;
import app.dialog.BaseViewModel;
import app.dialog.ConfirmDialog;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.dialog2.AlertDialogFragment;
import app.cards.CardPresenter;
import app.ui.model.LabelItem;
import app.ui.model.TextLabelItem;
import app.config.UserCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the user's list, with an edit mode for selecting and removing items.
 */
public class MyListFragment extends BrowseFragment<PlaylistGridFragment> implements BaseCardView.EditModeListener, EditToolbarController.EditToolbarListener, MiscActivity.FragmentIdProvider {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Set in onCreateView and used by updateEmptyState, so the view must be created before any
     * empty-state update runs.
     */
    public View emptyView;
    /**
     * Created in onViewCreated; populateUi, updateEmptyState and the refresh runnable all
     * dereference it, so none of them can run earlier.
     */
    public EditToolbarController selectionToolbar;
    /**
     * Ids restored from the saved bundle, held until populateUi can mark the matching cards, then
     * cleared so they are applied once.
     */
    public ArrayList<String> pendingSelectedIds = null;
    /**
     * Filled by collectSelectedItems; both the delete prompt count and the removal request read
     * from this shared list.
     */
    public List<CatalogContent> selectedItems = new ArrayList<>();

    @Override
    public int getFragmentId() {
        return 103;
    }

    @Override
    public Class<PlaylistGridFragment> getViewModelClass() {
        return PlaylistGridFragment.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag tells the view model whether the fragment is being restored from saved state.
        viewModel.start(savedInstanceState != null, this);
        // The grid's column count comes from the view model, and spanSizeLookup then decides how
        // many of those columns each row takes.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), viewModel.getColumnCount(getResources()), RecyclerView.VERTICAL, false));
        ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanSizeLookup(spanSizeLookup);

        // The toolbar is bound to the activity's main toolbar, so its edit, cancel, select-all and
        // delete callbacks all come back to this fragment.
        selectionToolbar = new EditToolbarController();
        selectionToolbar.bind(getActivity(), (Toolbar) getActivity().findViewById(R.id.main_toolbar));
        selectionToolbar.listener = this;
        selectionToolbar.deleteButton.setText(getString(R.string.remove));
        // Only a bundle that holds the selection key yields pending ids; a fresh start leaves the
        // field null.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("KEY_SELECTED_ITEMS_EDIT_MODE")) {
            pendingSelectedIds = savedInstanceState.getStringArrayList("KEY_SELECTED_ITEMS_EDIT_MODE");
        }
        // Runs after both emptyView and selectionToolbar exist; calling it earlier would
        // dereference null fields.
        updateEmptyState();
    }

    @Override
    public void populateUi() {
        if (!AppUtils.isFragmentAlive(this)) {
            return;
        }

        // Resetting every card to FALSE or null before the base class rebuilds the UI clears any
        // earlier checks, so restored ids are applied onto a clean selection.
        setSelectionMode(selectionToolbar.isInEditMode());
        super.populateUi();

        // Restoring a selection forces edit mode on first, because a TRUE flag is only meaningful
        // while cards are selectable.
        if (pendingSelectedIds != null && pendingSelectedIds.size() > 0) {
            selectionToolbar.applyEditState(true);
            setSelectionMode(selectionToolbar.isInEditMode());
            // restore the selection saved before the fragment was recreated
            if (AppUtils.isFragmentAlive(this)) {
                List<WidgetSpec> rows = viewModel.items;
                synchronized (rows) {
                    for (int i = 0; i < rows.size(); i++) {
                        WidgetSpec widgetSpec = rows.get(i);
                        if (widgetSpec instanceof CardPresenter) {
                            CardPresenter card = (CardPresenter) widgetSpec;
                            if (pendingSelectedIds.contains(card.item.getId())) {
                                card.cachedFlag = Boolean.TRUE;
                            }
                        }
                    }
                }
            }
            // Clearing rather than nulling means later populateUi calls skip the restore, since
            // the size check then fails.
            pendingSelectedIds.clear();
        }
        updateEmptyState();
    }

    @Override
    public void onEditModeChanged(boolean selectionMode) {
        // Counts cards whose flag is TRUE; null and FALSE are both treated as unchecked.
        int checkedCount = 0;
        if (AppUtils.isFragmentAlive(this)) {
            List<WidgetSpec> rows = viewModel.items;
            synchronized (rows) {
                for (int i = 0; i < rows.size(); i++) {
                    WidgetSpec widgetSpec = rows.get(i);
                    Boolean checked;
                    if (widgetSpec instanceof CardPresenter && (checked = ((CardPresenter) widgetSpec).cachedFlag) != null && checked) {
                        checkedCount++;
                    }
                }
            }
        }
        int listSize = getMyListSize();
        // Select-all shows checked only when every list entry is checked: with 3 entries and 3
        // checked it is on, with 3 and 2 it is off. An empty list with no checks also counts as
        // all checked.
        selectionToolbar.setSelectAllChecked(checkedCount == listSize, Boolean.FALSE);
        updateSelectionCount();
    }

    @Override
    public void onSelectAllChanged(Boolean selectAll) {
        // Writing the same value into every card also lets a null argument put every card back
        // into the non-selectable state.
        if (AppUtils.isFragmentAlive(this)) {
            List<WidgetSpec> rows = viewModel.items;
            synchronized (rows) {
                for (int i = 0; i < rows.size(); i++) {
                    WidgetSpec widgetSpec = rows.get(i);
                    if (widgetSpec instanceof CardPresenter) {
                        ((CardPresenter) widgetSpec).cachedFlag = selectAll;
                    }
                }
            }
        }
        updateSelectionCount();
        // The adapter is refreshed so every card redraws with its new flag.
        adapter.refreshAll();
    }

    /**
     * Recounts checked cards from scratch each time instead of tracking a running total.
     */
    public final void updateSelectionCount() {
        int checkedItems = 0;
        if (AppUtils.isFragmentAlive(this)) {
            List<WidgetSpec> rows = viewModel.items;
            synchronized (rows) {
                for (int i = 0; i < rows.size(); i++) {
                    WidgetSpec widgetSpec = rows.get(i);
                    Boolean checked;
                    if (widgetSpec instanceof CardPresenter && (checked = ((CardPresenter) widgetSpec).cachedFlag) != null && checked) {
                        checkedItems++;
                    }
                }
            }
        }
        selectionToolbar.setSelectedCount(checkedItems);
        // Remove is enabled only while at least one card is checked.
        selectionToolbar.deleteButton.setEnabled(checkedItems > 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.my_list);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.my_list, false);
        // Posted rather than run at once, so the edit state is reapplied after the resume pass
        // finishes.
        pageHelper.post(refreshRunnable);
    }

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.isFragmentAlive(MyListFragment.this)) {
                selectionToolbar.applyEditState(selectionToolbar.isInEditMode());
            }
        }
    };

    /**
     * Asking the view model for the PlaylistGrid block type puts the grid into its edit layout;
     * passing null in onCancelClick leaves it.
     */
    @Override
    public void onEditClick() {
        ((PlaylistGridFragment) viewModel).setSelectedItems(Arrays.asList(new PageBlock.BlockType[]{PageBlock.BlockType.PlaylistGrid}), true);
    }

    @Override
    public void onCancelClick() {
        ((PlaylistGridFragment) viewModel).setSelectedItems(null, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied from
        // the container.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.my_list_fragment, null);
        recyclerView = view.findViewById(R.id.rowList);
        recyclerView.setClipChildren(false);
        recyclerView.setClipToPadding(false);
        // The adapter is given both edit-mode and normal card classes, in landscape and portrait
        // forms, plus LabelView, so it can draw every row type the list may show.
        RowAdapter rowAdapter = new RowAdapter(getContext(), TitledCardViewEditMode_Land.class, TitledCardViewEditMode_Port.class, CardViewEditMode_Land.class, CardViewEditMode_Port.class,
                TitledCardView_Land.class, TitledCardView_Port.class, CardView_Land.class, CardView_Port.class, LabelView.class);
        rowAdapter.addTag("ListRows");
        adapter = rowAdapter;
        recyclerView.setAdapter(rowAdapter);
        emptyView = view.findViewById(R.id.empty_playlist);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only checked cards with an item are saved, by id, so they can be matched against the
        // rebuilt rows later.
        ArrayList<String> checkedItems = new ArrayList<>();
        if (AppUtils.isFragmentAlive(this)) {
            List<WidgetSpec> rows = viewModel.items;
            synchronized (rows) {
                for (int i = 0; i < rows.size(); i++) {
                    WidgetSpec widgetSpec = rows.get(i);
                    if (widgetSpec instanceof CardPresenter) {
                        CardPresenter card = (CardPresenter) widgetSpec;
                        Boolean checked = card.cachedFlag;
                        if (checked != null && checked && card.item != null) {
                            checkedItems.add(card.item.getId());
                        }
                    }
                }
            }
        }
        // The key is always written, even with an empty list; populateUi skips an empty list
        // because of its size check.
        outState.putStringArrayList("KEY_SELECTED_ITEMS_EDIT_MODE", checkedItems);
    }

    /**
     * The base class is asked first, and dialogCallback is used only when it supplies no listener.
     */
    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        BaseMessageDialog.DismissListener<?> listener = super.provideListener(dialog);
        if (listener != null) {
            return listener;
        }
        return dialogCallback;
    }

    public AlertDialogFragment.AlertCallback dialogCallback = new AlertDialogFragment.AlertCallback() {
        @Override
        public void onPositive(ConfirmDialog messageDialog) {
            AlertDialogFragment dialogFragment = (AlertDialogFragment)messageDialog;
            String tag = logTag;
            String dialogTag = dialogFragment.getTag();
            int value = DEFAULT_VALUE;
            // Collected again at confirmation time, so the request holds the cards checked when
            // the user confirmed.
            collectSelectedItems();
            // Titles are joined with a trailing comma: items titled A and B give "A,B,".
            String selected = "";
            for (CatalogContent selectedItem : selectedItems) {
                selected = selected + "" + selectedItem.title + ",";
            }

            // The analytics event is sent only when the operation launch reports true.
            if (OperationViewModel.launchWithParam(MyListFragment.this, operationObserver2,
                    OperationRequest.class, new OperationRequest.RemoveParams(false, selectedItems))) {
                String screenName = "";
                String buttonName = "";
                EventStream.getInstance().sendEditedMyListEvent(screenName, selected, buttonName);
            }
        }

        @Override
        public void onNegative(ConfirmDialog messageDialog) {
            AlertDialogFragment dialogFragment = (AlertDialogFragment)messageDialog;
            String tag = logTag;
            View view = getView();
            String dialogTag = dialogFragment.getTag();
        }

        @Override
        public void onDismissed(BaseMessageDialog messageDialog) {
            AlertDialogFragment dialogFragment = (AlertDialogFragment)messageDialog;
            String tag = logTag;
            View view = getView();
            String dialogTag = dialogFragment.getTag();
        }
    };

    @Override
    public void onDeleteClick() {
        int count = collectSelectedItems();
        String title = getString(R.string.remove_items, count);
        AlertDialogFragment.show(title
                , null, getString(R.string.remove), getString(R.string.cancel), this, false);
    }

    /**
     * Receives each step of the removal operation launched from the dialog.
     */
    public androidx.lifecycle.Observer<OperationViewModel.OperationStateItem> operationObserver2 = new androidx.lifecycle.Observer() {
        @Override
        public void onChanged(Object object) {
            OperationViewModel.OperationStateItem item = (OperationViewModel.OperationStateItem)object;
            OperationViewModel.OperationState state = item.owner;
            state.owner.logState(logTag, "onOperationStep");
            // An error prompt step is handed to fail; every other step goes on to start.
            if (item == state.errorPrompt) {
                state.fail(MyListFragment.this);
            } else {
                // On success the view model also drops its edit-mode block type before the next
                // step is started.
                if (item == state.success) {
                    // leave edit mode once the removal has succeeded
                    selectionToolbar.applyEditState(false);
                    ((PlaylistGridFragment)viewModel).setSelectedItems(null, false);
                }
                state.start(MyListFragment.this);
            }
        }
    };


    /**
     * Cleared first, so repeated calls never duplicate items. Only CatalogContent items count, so
     * the result can be lower than the number of checked cards. When the fragment is not alive,
     * the list stays empty and 0 is returned.
     */
    public final int collectSelectedItems() {
        selectedItems.clear();
        int count = 0;
        BaseViewModel viewModel = this.viewModel;
        if (!AppUtils.isFragmentAlive(this)) {
            return count;
        }
        List<WidgetSpec> rows = viewModel.items;
        synchronized (rows) {
            for (int i = 0; i < rows.size(); i++) {
                WidgetSpec widgetSpec = rows.get(i);
                if (widgetSpec instanceof CardPresenter) {
                    CardPresenter card = (CardPresenter) widgetSpec;
                    Boolean checked = card.cachedFlag;
                    if (checked != null && checked && card.item instanceof CatalogContent) {
                        selectedItems.add((CatalogContent) card.item);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Supplies span sizes for spanSizeLookup; TextLabelItem is tested before LabelItem, so it
     * always spans the full column count.
     */
    public BaseViewModel.ItemVisitor spanSizeProvider = new BaseViewModel.ItemVisitor() {
        @Override
        public int visit(WidgetSpec item, int position) {
            if (item instanceof TextLabelItem) {
                return viewModel.getColumnCount(getResources());
            }
            if (item instanceof LabelItem) {
                // A LabelItem spans as many columns as its textResId field holds; any other row
                // takes one column.
                return ((LabelItem) item).textResId;
            }
            return 1;
        }
    };

    public GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // The view model resolves the item at the given position and passes it to
            // spanSizeProvider.
            return viewModel.visitItem(spanSizeProvider, position, MyListFragment.this);
        }
    };
////////////////////////////////////////////////////////////////////////////////////////////////////
// Empty state


    public final void updateEmptyState() {
        // The empty state is judged by the cached queue size, not by how many rows the grid holds.
        int size = getMyListSize();
        if (size == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // The edit toolbar is shown only when the list has entries, and the selection count is
        // refreshed after it.
        selectionToolbar.setEditToolbarVisible(getMyListSize() > 0);
        updateSelectionCount();
    }

    public final int getMyListSize() {
        // A queue that has not been loaded and returns null counts as an empty list.
        List<OrderedItem> itemList = UserCache.getInstance().queue.get();
        return itemList == null ? 0 : itemList.size();
    }

    /**
     * Entering selection mode sets every card to FALSE, leaving it sets null, so switching in
     * either direction drops all existing checks.
     */
    public final void setSelectionMode(boolean isSelectMode) {
        if (AppUtils.isFragmentAlive(this)) {
            List<WidgetSpec> rows = viewModel.items;
            synchronized (rows) {
                for (int i = 0; i < rows.size(); i++) {
                    WidgetSpec widgetSpec = rows.get(i);
                    if (widgetSpec instanceof CardPresenter) {
                        ((CardPresenter)widgetSpec).cachedFlag = isSelectMode ? Boolean.FALSE : null;
                    }
                }
            }
        }
        // Refreshes every row so the cards show or hide their selection controls.
        adapter.refreshAll();
    }
}

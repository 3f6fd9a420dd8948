/*
 * Builds and fills a grid of catalog cards. onCreate reads the span count, content group and card
 * view classes from the fragment arguments, and initGrid then builds the RowAdapter and
 * GridLayoutManager from them, sets the top padding and starts a background WorkRunnable with the
 * host's FilterDrawer. refreshGrid pushes the shared items list into the adapter, switching to one
 * column in list mode, or to the empty view when filters leave nothing. Card callbacks send
 * engagement events and hand off to BaseCardView helpers, while onChanged moves each operation
 * observed by this fragment on to its next state.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.account.OrderedItem;
import app.dialog.ListenedFragment;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.filterdrawer.AbTestManager;
import app.filterdrawer.FilterDrawer;
import app.login.BaseStarzActivity;
import app.tasks.WorkRunnable;
import app.update.ClassHolder;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationRequest;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.EditorialCardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Base for grid screens: builds a grid from the card view classes and span count read in onCreate, and
 * moves operations on as their states arrive. Subclasses supply sorting.
 */
abstract public class BaseGridFragment <
        F extends BaseGridFragment,
        LT extends ListenedFragment.FragmentListener<F>>

        extends ListenedFragment<F,LT>

        implements EditorialCardView.EditorialCardListener, androidx.lifecycle.Observer<OperationViewModel.OperationStateItem>, SpecialExceptionHandler.Callback {

    /**
     * Called for each state item of an operation observed by this fragment; onPlaylistClick passes
     * this fragment in the observer slot of launchWithParam, so its remove operations report here.
     */
    @Override
    public void onChanged(OperationViewModel.OperationStateItem stateItem) {
        OperationViewModel.OperationState operation = stateItem.owner;
        operation.owner.logState(logTag, "onOperationStep");
        // The errorPrompt item makes the operation transition with FALSE; every other item,
        // success included, transitions with TRUE.
        if (stateItem == operation.errorPrompt) {
            operation.transition(Boolean.FALSE, null, this, false);
        } else {
            operation.transition(Boolean.TRUE, null, this, false);
        }
    }

    /**
     * Parcelable read from the "GROUP" argument in onCreate; subclasses may use it, for example in
     * a screen name.
     */
    public CachedModel contentGroup;

    /**
     * May be null when the layout has no empty_layout view, so every use checks for null first.
     */
    public View emptyView;

    /**
     * Must run only after initGrid, since it uses gridRecycler and gridAdapter; a fragment that is
     * no longer alive returns at once.
     */
    public void refreshGrid(FilterDrawer drawer) {
        if (!AppUtils.isFragmentAlive(this)) {
            return;
        }
        // List mode needs both a list card class and view mode 1 from AbTestManager; then the grid
        // drops to a single column, otherwise it uses spanCount.
        boolean isListFilter = listItemViewClass != null && AbTestManager.getViewMode(getActivity()) == 1;
        ((GridLayoutManager) gridRecycler.getLayoutManager()).setSpanCount(isListFilter ? 1 : spanCount);
        int size = this.items.size();
        // The empty view appears only when a drawer is given, it has selected filters and there
        // are no items; a null drawer, as from onViewCreated, always shows the grid, even an empty
        // one.
        if (drawer != null && drawer.hasSelectedFilters() && this.items.isEmpty()) {
            gridRecycler.setVisibility(View.GONE);
            if (emptyView != null)
                emptyView.setVisibility(View.VISIBLE);
        } else {
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
            gridRecycler.setVisibility(View.VISIBLE);
            // The adapter receives the same items list the fragment owns, so changes to items
            // reach the screen only on the next refreshGrid.
            gridAdapter.setItems(this.items, null);
        }
    }

    public String logTag;
    /**
     * Read in onCreate from the integer resource named by the "SpanCount" argument.
     */
    public int spanCount;
    public Resources resources;
    /**
     * Final and shared with the adapter through refreshGrid; callers change its contents rather
     * than replace it.
     */
    public final List<WidgetSpec> items = new ArrayList<>();
    public RecyclerView gridRecycler;
    public RowAdapter gridAdapter;
    /**
     * Null unless the "ListItemView" argument is present, and then list mode is never used.
     */
    public Class<? extends WidgetCardView> listItemViewClass;
    public Class<? extends WidgetCardView> gridItemViewClass;
    public static final int DEFAULT_FLAG = 0;

    /**
     * Grid top padding after the half card spacing is removed; applyTopPadding compares against it
     * to tell whether extra padding was already added.
     */
    public int basePaddingTop;

    /**
     * The result comes from EntityHelper.isMoviePlexBlocked for the given context.
     */
    public boolean checkConnection(CatalogContent item, Context activity) {
        return EntityHelper.isMoviePlexBlocked(activity);
    }

    /**
     * Subclasses order the list; the returned list is the one to use.
     */
    abstract public List<CatalogContent> sortContent(List<CatalogContent> contents);

    abstract public boolean isSortable();

    public BaseGridFragment() {
        // logTag starts as the runtime class's simple name, so subclasses can append to it in
        // their own onCreate.
        this.logTag = getClass().getSimpleName();
    }

    /**
     * Must run after onCreate, because spanCount and both card view classes are read there.
     */
    public void initGrid(View rootView, Bundle savedInstanceState) {
        gridRecycler = rootView.findViewById(R.id.gridRecycler);
        emptyView = rootView.findViewById(R.id.empty_layout);
        // The adapter gets the grid card class first and the list card class second, which may be
        // null.
        gridAdapter = new RowAdapter(getContext(), this.gridItemViewClass, this.listItemViewClass);
        gridAdapter.addTag("grid");

        gridRecycler.setAdapter(gridAdapter);
        // Starts with spanCount; refreshGrid may later change the span to 1 for list mode.
        gridRecycler.setLayoutManager(new GridLayoutManager(getContext(), spanCount));

        // The cast applies to the dimension before the division, so a dimension of 17.6 px becomes
        // 17 and then 8.
        int bottomOffsetPx = (int) getResources().getDimension(getArguments().getInt("CardVertSpan")) / 2;
        // Worked example: a layout top padding of 24 px with an offset of 8 gives basePaddingTop
        // 16.
        basePaddingTop = gridRecycler.getPaddingTop() - bottomOffsetPx;

        gridRecycler.setPadding(gridRecycler.getPaddingLeft(), basePaddingTop, gridRecycler.getPaddingRight(),
                gridRecycler.getPaddingBottom());

        // Extra top padding comes from "TopPadding" in getArguments(), default 0.
        applyTopPadding(getArguments().getInt("TopPadding", 0));

        // The host from getActivity() must implement ContentCallback, or the cast throws
        // ClassCastException.
        FilterDrawer controller = ((ContentCallback) getActivity()).getController();
        // Runs off the main thread with this fragment, the host's FilterDrawer and the value 5.
        AppUtils.backgroundExecutor.execute(new WorkRunnable(this, controller, 5));
    }

    /**
     * Adds paddingPx once on top of basePaddingTop and scrolls to the first item.
     */
    public void applyTopPadding(int paddingPx) {
        // Guard: with base 16 and paddingPx 40 the top becomes 56, so a later call sees 56 and
        // returns; a call with 0 leaves the base in place, so a later call can still apply.
        if (gridRecycler.getPaddingTop() != basePaddingTop) {
            return;
        }
        gridRecycler.setPadding(gridRecycler.getPaddingLeft(), basePaddingTop + paddingPx,
                gridRecycler.getPaddingRight(), gridRecycler.getPaddingBottom());
        // Scrolls back to the top so the first row is not left under the new padding.
        gridRecycler.scrollToPosition(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "SpanCount" and "CardVertSpan" in getArguments() are resource ids, not raw values.
        spanCount = getResources().getInteger(getArguments().getInt("SpanCount"));
        this.contentGroup = getArguments().getParcelable("GROUP");

        // Both card classes arrive wrapped in a ClassHolder parcelable, because a Class cannot be
        // put in a Bundle directly.
        if (getArguments().containsKey("ListItemView")) {
            ClassHolder listItemHolder = getArguments().getParcelable("ListItemView");
            this.listItemViewClass = (Class<? extends WidgetCardView>) listItemHolder.type;
        }

        if (getArguments().containsKey("GridItemView")) {
            ClassHolder gridItemHolder = getArguments().getParcelable("GridItemView");
            this.gridItemViewClass = (Class<? extends WidgetCardView>) gridItemHolder.type;
        } else {
            // Without a "GridItemView" argument, tablets get CardView_Land and other devices
            // CardView_Port.
            gridItemViewClass = AppUtils.hasTabletFlag(getResources()) ? CardView_Land.class
                    : CardView_Port.class;
        }
    }

    /**
     * Acts on the top content when the item has one, otherwise on the item itself, and sends that
     * single item in RemoveParams.
     */
    @Override
    public void onPlaylistClick(CatalogContent contentItem) {

        OrderedItem orderedItem = contentItem.getTopContent() == null ?
                contentItem.getContentDetails() :
                contentItem.getTopContent().getContentDetails();

        List<CatalogContent> contentItems = Arrays.asList((contentItem.getTopContent() == null) ?
                contentItem :
                contentItem.getTopContent());

        ArrayList<CatalogContent> orders = new ArrayList<>(contentItems);

        // True when the chosen content has no content details.
        boolean isOrderType = orderedItem == null;

        // The engagement event is sent only when launchWithParam returns true; this fragment
        // observes the operation, so its states reach onChanged.
        if (OperationViewModel.launchWithParam
                (this, this, OperationRequest.class, new OperationRequest.RemoveParams(isOrderType, orders))) {
            Objects.toString(orderedItem);
            orders.toString();

            EventStream.getInstance()
                    .sendEngagedWithEdCollectionEvent(contentItem, EventStreamProperty.ed_collection_landing_cta_playlist);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passes no drawer, so the first refresh always shows the grid rather than the empty view.
        refreshGrid(null);
    }

    /**
     * Only CatalogContent clicks are reported, but every click is handed to helperCardClick. The
     * result of getActivity() must be a BaseStarzActivity.
     */
    @Override
    public void onCardClick(CachedModel item, WidgetSpec widgetSpec, int id) {

        if (item instanceof CatalogContent) {
            EventStream.getInstance()
                    .sendEngagedWithEdCollectionEvent((CatalogContent) item, EventStreamProperty.ed_collection_landing_cta_info);
        }
        BaseCardView.helperCardClick(item, widgetSpec, id, (BaseStarzActivity) getActivity(), this.logTag);
    }

    /**
     * Like onCardClick, only CatalogContent items send an event; the helper's result is returned
     * as is.
     */
    @Override
    public boolean onCardPlay(CachedModel item, WidgetSpec widgetSpec) {

        if (item instanceof CatalogContent) {
            EventStream.getInstance()
                    .sendEngagedWithEdCollectionEvent((CatalogContent) item, EventStreamProperty.ed_collection_landing_cta_play);
        }
        return BaseCardView.helperCardPlay(item, widgetSpec, (BaseStarzActivity) getActivity(), this.logTag);
    }

    /**
     * Sends no event and hands this fragment, not the activity, to the helper.
     */
    @Override
    public boolean onCardSelect(CachedModel item, WidgetSpec widgetSpec) {
        return BaseCardView.helperCardSelect(item, widgetSpec, this, this.logTag);
    }
}

/*
 * Shows one horizontal row of cards by binding a PresenterRow model to a RecyclerView through a
 * RowAdapter built over a fixed set of card view classes. init() inflates and wires the row's
 * views, and must run before update(), which reads carouselView and root. update() applies the
 * model's spacing, title and empty-state values, hands the presenters to the adapter, scrolls to a
 * restored or starting position and rebuilds the dot indicator. The model and the adapter share
 * state: the model points back at the adapter, and the detach handler saves the adapter's selected
 * position into the model before the two are unlinked. Subclasses add snapping and extra behaviour
 * through the empty hook methods.
 */
package com.alroto.handheld.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.reporting.EventStream;

import app.analytics.AnalyticsHelper;
import app.account.CachedModel;
import app.account.PageBlock;
import app.cards.DotIndicator;
import app.cards.PresenterRow;
import app.dialog.RowAdapter;
import app.dialog.RowSelectionCallback;
import app.dialog.WidgetSpec;
import app.ui.OverlayMarker;

import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseRowView extends WidgetCardView {
    // Uses the runtime class, so each subclass logs under its own simple name.
    public final String TAG = this.getClass().getSimpleName();
    // getListener() is cast to this type when the view-all button is clicked, so a row's card
    // listener must implement it.
    public interface RowClickListener extends WidgetCardView.CardListener {
        void onRowClicked(PageBlock content, List<? extends CachedModel> members, String title, String moreAction);
    }

    /**
     * The row adapter's detach listener: told when the carousel adapter leaves its RecyclerView.
     */
    public interface DetachHandler extends RowAdapter.RowDetachListener {
        void onAdapterDetached();
    }

    // Created once in every constructor and reused across models; update() points the bound
    // model's adapter at it.
    public final RowAdapter carouselAdapter;
    private ViewGroup root;
    public RecyclerView carouselView;
    public DotIndicator positionIndicator;
    private TextView rowTitle;
    private TextView viewAllButton;
    private FrameLayout emptyPane;
    // The bound row model; it stays null until the first update().
    private PresenterRow model;

    // Card view classes the RowAdapter can build; every constructor passes this same array.
    private static final Class<? extends WidgetCardView>[] POSSIBLE_CARD_VIEW_CLASSES =   new Class[] {
            CardView_Land.class,                // 0
            CardView_Port.class,                // 1
            TitledCardView_Land.class,          // 2
            TitledCardView_Port.class,          // 3
            CardViewEditMode_Land.class,        // 4
            CardViewEditMode_Port.class,        // 5
            TitledCardViewEditMode_Land.class,  // 6
            TitledCardViewEditMode_Port.class,  // 7
            HomeCardView.class,                 // 8
            DownloadCardView.class,             // 9
            PreviewCardView.class,
            ClearListTextCardView.class,
            ShowAllTextCardView.class,
            ShowAllCategoryView.class,          // 13
            CategoryCardView.class,         // 14
    };


    // The three constructors do the same setup; attachListener is already assigned here because
    // field initializers run right after super() returns.
    public BaseRowView(Context context) {
        super(context);
        carouselAdapter = new RowAdapter(getContext(), POSSIBLE_CARD_VIEW_CLASSES);
        // Placeholder tag; update() adds one naming the bound row and its bounds.
        carouselAdapter.addTag("-Row-?");
        carouselAdapter.detachListener = attachListener;
    }

    public BaseRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        carouselAdapter = new RowAdapter(getContext(), POSSIBLE_CARD_VIEW_CLASSES);
        carouselAdapter.addTag("-Row-?");
        carouselAdapter.detachListener = attachListener;
    }

    public BaseRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        carouselAdapter = new RowAdapter(getContext(), POSSIBLE_CARD_VIEW_CLASSES);
        carouselAdapter.addTag("-Row-?");
        carouselAdapter.detachListener = attachListener;
    }

    // Runs when the adapter reports a detach and when update() switches to a different model, so
    // the outgoing model keeps its scroll position.
    private final DetachHandler attachListener = new DetachHandler() {
        @Override
        public void onAdapterDetached() {
            // Before the first update() there is no model, and only the subclass hook runs.
            if (model != null) {
                PresenterRow detachedModel = model;
                // remember the position of the adapter the model was bound to
                if (carouselAdapter == detachedModel.adapter) {
                    // Saving only when the model still points at this adapter keeps a model that
                    // was rebound elsewhere from taking this row's position; clearing adapter and
                    // indicator stops the model from driving this view.
                    detachedModel.previousPosition = carouselAdapter.selectedPosition;
                    detachedModel.adapter = null;
                    detachedModel.indicator = null;
                }
            }
            BaseRowView.this.onAdapterDetached();
        }
    };

    @Override
    public WidgetSpec getModel() {
        return model;
    }

    // The empty-string concatenation turns the CharSequence into a String; returns null when the
    // layout has no title view or init() has not run.
    public String getTitle() {
        return rowTitle == null ? null : "" + rowTitle.getText();
    }

    @Override
    public WidgetCardView init() {
        // Inflates row_view only into an empty view, so a view that already holds children is not
        // filled twice.
        if (getChildCount() == 0) {
            FrameLayout.inflate(getContext(), R.layout.row_view, this);
        }

        // Clipping is turned off on this view, the root and the carousel so cards may draw outside
        // their parents' bounds.
        setClipChildren(false);
        setClipToPadding(false);

        // Takes the inflated layout's top view as root; update() later changes its bottom margin.
        root = (ViewGroup) getChildAt(0);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        rowTitle = (TextView) findViewById(R.id.row_title);
        emptyPane = (FrameLayout) findViewById(R.id.empty_row);

        viewAllButton = (TextView) findViewById(R.id.view_all_button);

        carouselView = (RecyclerView) findViewById(R.id.carousel);
        carouselView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        carouselView.setClipChildren(false);
        carouselView.setClipToPadding(false);
        // Sends a scroll analytics event; the touch listener removes itself after the first move.
        carouselView.setOnTouchListener(onTouchListener);
        carouselView.setFocusable(false);
        carouselView.setFocusableInTouchMode(false);

        carouselView.setLayoutManager( new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false) );
        carouselView.setAdapter(carouselAdapter);

        // The dot indicator exists only if the layout has a position_indicator container;
        // otherwise positionIndicator stays null and update() skips the dots.
        if (root.findViewById(R.id.position_indicator) != null) {
            LinearLayout container = (LinearLayout) root.findViewById(R.id.position_indicator);
            int activeColor = getResources().getColor(R.color.color07);
            int inactiveColor = getResources().getColor(R.color.color04);
            int diameter = getResources().getDimensionPixelSize(R.dimen.positioner_dot_diameter);
            int padding = getResources().getDimensionPixelSize(R.dimen.positioner_dot_horizontal_space);
            positionIndicator = new DotIndicator(container, activeColor, inactiveColor, 1, diameter, padding);
        }
        // Empty here; a subclass can attach snapping and report selections back through
        // snapListener.
        prepareSnapHelper(carouselView, snapListener);
        return this;
    }

    @Override
    public void refresh() {
        carouselAdapter.refreshAll();
    }

    // start of the item batch nearest to the middle of the infinite list
    private int closestZeroToHalfInfinity() {
        // Empty or uninitialised rows start at 0.
        if (carouselView == null || model.isEmpty()) {
            return 0;
        }
        int halfRows = carouselAdapter.getItemCount()/2;
        int itemsInBatch = carouselAdapter.getRealItemCount();
        int batches = halfRows/itemsInBatch;
        return batches*itemsInBatch;
    }

    private int ensureCirculatingInitiated() {
        // Returns -1 for empty or non-horizontal rows and scrolls nowhere; a finite horizontal row
        // starts at 0 and an infinite one at the middle batch.
        int initialPosition = (!model.isEmpty() && model.horizontal ? (carouselAdapter.isInfinite() ? closestZeroToHalfInfinity() : 0) : -1);
        if (initialPosition >= 0) {
            carouselView.scrollToPosition(initialPosition);
        }
        return initialPosition;
    }

    // Scrolls to adapter position 0, not to the middle batch used for infinite rows; does nothing
    // before init() or before an adapter is set.
    public void resetToFirstPosition() {
        if(carouselView != null && carouselView.getAdapter() != null) {
            carouselView.scrollToPosition(0);
        }
    }

    @Override
    public String toString() {
        // Returns null instead of text when no model is bound.
        return (model == null ? null : model.name + " , " + model.title);
    }

    @Override
    public void update(WidgetSpec widgetModel) {
        // Rebinding the same model skips this, so its previousPosition is not overwritten with the
        // adapter's current selection.
        if (this.model != widgetModel) {
            attachListener.onAdapterDetached();
        }
        // The spec must be a PresenterRow, or the cast throws.
        this.model = (PresenterRow) widgetModel;
        // count doubles as the layout resource inflated into the empty pane further down; with
        // count 0 the carousel and pane visibility are left as they were.
        if (model.count > 0 && emptyPane != null) {
            carouselView.setVisibility(model.isEmpty() ? View.GONE : View.VISIBLE);
            emptyPane.setVisibility(model.isEmpty() ? View.VISIBLE : View.GONE);
            // Only the left padding follows the bounds, so the empty content lines up with the
            // cards.
            if (emptyPane.getPaddingLeft() != model.bounds.left) {
                emptyPane.setPadding(model.bounds.left, emptyPane.getPaddingTop(), emptyPane.getPaddingRight(), emptyPane.getPaddingBottom());
            }
        }
        carouselAdapter.addTag("-Row-" + model.name + " , " + model.bounds);
        // Horizontal rows get an infinite adapter.
        carouselAdapter.infinite = model.horizontal;
        // Padding and the layout params below are only reassigned when they differ, so repeated
        // updates with the same model do not request another layout.
        if (carouselView.getPaddingLeft() != model.bounds.left || carouselView.getPaddingTop() != model.bounds.top
                || carouselView.getPaddingRight() != model.bounds.right || carouselView.getPaddingBottom() != model.bounds.bottom) {
            carouselView.setPadding(model.bounds.left, model.bounds.top, model.bounds.right, model.bounds.bottom);
        }
        ViewGroup.MarginLayoutParams rootParam = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        // scrollOffset becomes the space below the whole row.
        if (rootParam.bottomMargin != model.scrollOffset) {
            rootParam.bottomMargin = model.scrollOffset;
            root.setLayoutParams(rootParam);
        }
        if (rowTitle != null) {
            // A null or empty title hides the title view.
            if (TextUtils.isEmpty(model.title)) {
                rowTitle.setVisibility(View.GONE);
            } else {
                rowTitle.setText(model.title);
                rowTitle.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams rowTitleParam = (ViewGroup.MarginLayoutParams) rowTitle.getLayoutParams();
                // pageWidth sets both the gap under the title and the carousel's top margin.
                if (rowTitleParam.bottomMargin != model.pageWidth || rowTitleParam.leftMargin != model.bounds.left) {
                    rowTitleParam.bottomMargin = model.pageWidth;   // HACKED USING 'pageWidth' FOR MARGIN
                    rowTitleParam.leftMargin = model.bounds.left;
                    rowTitle.setLayoutParams(rowTitleParam);
                }
            }
            // DYNAMIC LAYOUT ADJUSTMENT
            ViewGroup.MarginLayoutParams carouselParam = (ViewGroup.MarginLayoutParams) carouselView.getLayoutParams();
            if (carouselParam.topMargin != model.pageWidth) {    // HACKED USING 'pageWidth' FOR MARGIN
                carouselParam.topMargin = model.pageWidth;
                carouselView.setLayoutParams(carouselParam);
            }
        }
        if (viewAllButton != null) {
            viewAllButton.setVisibility( model.expanded  ?  View.VISIBLE  :  View.GONE );
            viewAllButton.setOnClickListener(this::onViewAllClicked);
        }
        if (model.count > 0 && emptyPane != null) {
            // Clearing first keeps repeated updates from stacking copies of the empty layout.
            emptyPane.removeAllViews();
            FrameLayout.inflate(getContext(), model.count, emptyPane);
        }

        // bind the model's items to the adapter
        RowAdapter.RowEventListener adapterOneTimeListener = getAdapterOneTimeListener();
        // The detach handler compares against this link before saving the position.
        model.adapter = carouselAdapter;
        // Clears any selection left by the previous model before the new items arrive.
        carouselAdapter.selectedPosition = -1;
        carouselAdapter.pendingPosition = null;
        carouselAdapter.setItems(model.presenters, adapterOneTimeListener);
        // Re-applies the model's own selection once the adapter holds its items.
        if (model.selectedPosition >= 0) {
            model.selectPosition(model.selectedPosition);
        }

        // A position saved at the last detach wins; otherwise the starting position is computed,
        // which may be -1.
        int initialPosition = model.previousPosition;
        if (initialPosition >= 0) {
            carouselView.scrollToPosition(initialPosition);
        } else {
            initialPosition = ensureCirculatingInitiated();
        }

        // There is one dot per real item, not per infinite adapter position. All dots share
        // inactiveColor and only the first gets full alpha.
        model.indicator = positionIndicator;
        if (positionIndicator != null) {
            int size = model.presenters.size();
            // one dot per item, the first one highlighted
            synchronized (positionIndicator.dotContainer) {
                positionIndicator.dotContainer.removeAllViews();
                for (int i = 0; i < size; i++) {
                    GradientDrawable dot = new GradientDrawable();
                    dot.setShape(GradientDrawable.OVAL);
                    dot.setColor(positionIndicator.inactiveColor);
                    View dotView = new View(positionIndicator.dotContainer.getContext());
                    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(positionIndicator.dotSize, positionIndicator.dotSize);
                    // Spacing goes only between dots: three dots get two right margins.
                    if (i < size - 1) {
                        dotParams.rightMargin = positionIndicator.dotSpacing;
                    }
                    dotView.setLayoutParams(dotParams);
                    dotView.setBackground(dot);
                    positionIndicator.dotContainer.addView(dotView);
                }
                if (positionIndicator.dotContainer.getChildCount() > 0) {
                    positionIndicator.selected = 0;
                    positionIndicator.dotContainer.getChildAt(0).setAlpha(1.0f);
                }
            }
        }
        // May receive -1 for empty or non-horizontal rows.
        model.selectPosition(initialPosition);
    }

    // Passed to prepareSnapHelper; selections update the model first, then the adapter.
    private final RowSelectionCallback snapListener = new RowSelectionCallback() {
        @Override
        public void setSelection(int position, boolean pulse) {
            model.selectPosition(position);
            carouselAdapter.setSelection(position, pulse);
            // Only pulse calls run the onUserSnapSelection hook.
            if (pulse) onUserSnapSelection();
        }

        @Override
        public void clearSelection(boolean pulse) {
            carouselAdapter.clearSelection(pulse);
            if (pulse) onUserSnapSelection();
        }

        @Override
        public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
            // Stored on the adapter rather than attached to the RecyclerView here.
            carouselAdapter.scrollListener = scrollListener;
        }
    };

    private void onViewAllClicked(View view) {    // ON CLICK
        if (model != null) {
            RowClickListener rowClickListener = (RowClickListener) getListener();
            if (model != null && rowClickListener != null) {
                // Sends the row's content, title and name, and null for the member list.
                rowClickListener.onRowClicked(model.content, null, model.title, model.name);
            }
        }
    }

    public void prepareSnapHelper(RecyclerView carouselView, RowSelectionCallback snapListener) {

    }

    public void onUserSnapSelection() {
    }

    public void onAdapterDetached() {
    }

    @Override
    public void select(boolean pulse) {
    }

    @Override
    public void unselect(boolean pulse) {
    }

    // Returning null passes no one-time listener to setItems.
    public RowAdapter.RowEventListener getAdapterOneTimeListener() {
        return null;
    }

    public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: // reported once, on the first move or scroll
                case MotionEvent.ACTION_SCROLL:
                    int position = RowAdapter.getPosition(v);
                    // Adds one to the view's adapter position to report it from 1.
                    EventStream.getInstance().sendScrolledSwimlaneEvent(position + 1, model.title);
                    carouselView.setOnTouchListener(null);
            }
            // Returning false lets the RecyclerView still handle the touch.
            return false;
        }
    };

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The visible end is offset plus extent; with range 2000, extent 500 and offset 1500
            // the sum reaches 2000 and counts as the end.
            final int positionToScroll = recyclerView.computeHorizontalScrollExtent() + recyclerView.computeHorizontalScrollOffset();
            final int positionOfListView = recyclerView.computeHorizontalScrollRange();

            if (positionToScroll >= positionOfListView) {
                // The event is sent only when the hosting fragment is an OverlayMarker, and again
                // on each scroll callback while the row stays at its end.
                if (AppUtils.findFragment(AppUtils.getHostFromView(recyclerView)) instanceof OverlayMarker) {
                    AnalyticsHelper.getInstance().sendSwimlaneEndEvent(model.title);
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };
}

package com.alroto.android.starzcommon.util.ui.layoutmanager;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import java.util.Objects;

import app.analytics.AnalyticsHelper;
import app.cards.PresenterRow;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;

/**
 * Implementation of RowHost.
 */
public class GridLayoutFocusManager extends GridLayoutManager
 implements RowHost
{

    /**
     * Captured once on first attach, this is the base padding that centering offsets are added to.
     * The RecyclerView's own padding is rewritten during focus moves.
     */
    public Rect paddingRect;
    public RecyclerView recyclerView;
    public RowAdapter adapter;
    /**
     * Stays -1 until onLayoutCompleted measures it; a positive value stops the centering bounds
     * from being computed again.
     */
    public int availableHeight;
    /**
     * Both bounds stay -1 when no item passes the centering test, and focus moves then leave the
     * padding alone.
     */
    public int lastCenterIndex; // last position in the recycler view where focused selected swimlane is at center
    public int firstCenterIndex;// first position in the recycler view where focused selected swimlane is at center
    public int focusedPosition;
    public boolean needsRelayout;
    /**
     * Time of the first focus move that found no view at its target; it is null while moves
     * succeed.
     */
    public Long focusRepeatStart = null;

    protected GridLayoutFocusManager() {
        super(null, 1);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public boolean dispatchFocusRequest(WidgetCardView parentRow, int childIndex, int direction, View nextChild) {
        return false;
    }

    @Override
    public void cancelPendingScroll()
    {
        Objects.toString(recyclerView);

        if (recyclerView == null) {
            return;
        }
        recyclerView.removeCallbacks(null);
        recyclerView.post(null);
    }

    @Override
    public void onItemsChanged(RecyclerView view)
    {
        getSpanSizeLookup().invalidateSpanIndexCache();
        getSpanSizeLookup().invalidateSpanGroupIndexCache();
        // Setting -1 makes the next onLayoutCompleted measure the centering bounds again.
        availableHeight = -1;
        lastCenterIndex = -1;
        firstCenterIndex = -1;
        focusedPosition = 0; // reset focused position
        // adapter is assigned in f0, so this throws NullPointerException if f0 has not run yet.
        adapter.setSelectedPosition(0);
        recyclerView.getChildCount();
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
        this.adapter = (RowAdapter) recyclerView.getAdapter();
        // Only the first attach records the padding, so a later attach does not pick up centered
        // padding as its base.
        if (paddingRect == null) {
            paddingRect = new Rect(
                    recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        }
        this.recyclerView.getChildCount();
        Objects.toString(paddingRect);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);

        // The bounds are computed once, and only when some child is laid out, so that the
        // RecyclerView height is measured.
        if (availableHeight > 0) {
            return;
        } else if (recyclerView.getChildCount() == 0) {
            // no views to layout
            return;
        }

        if (recyclerView.getChildCount() == 0) {
            recyclerView.getChildCount();
        } else {

            // Height 1000 with 50 top and 50 bottom padding gives 900, and half of that is 450.
            availableHeight = recyclerView.getHeight() - paddingRect.top - paddingRect.bottom;
            final float availableHeightHalf = (float) availableHeight / 2;

            lastCenterIndex = -1;
            firstCenterIndex = -1;

            int newTop;
            int i;

            // first recyclerView item where we can center properly
            newTop = 0;
            i = 0;
            // Heights are summed from the top until an item's bottom lies more than half its own
            // height past the middle. With half 450 and measured heights 300 then 400: 300 - 450
            // fails, and 700 - 450 = 250 > 200 passes at the second measured item.
            while (i < adapter.getItemCount()) {
                int h = ((WidgetSpec.ContextMeasure) adapter.getItem(i)).measureHeight(recyclerView.getContext());
                newTop += h;
                if (newTop - availableHeightHalf > h / 2F) {
                    firstCenterIndex = i;
                    break;
                }

                // get next row not included in this
                for (int j = 0; j < getSpanCount(); j++) {
                    i += 1;
                    if ((i < adapter.getItemCount()) && getSpanSizeLookup().getSpanSize(i) > 1) {
                        break;
                    }
                }
            }

            // last recyclerView item where we can center properly
            newTop = 0;
            // Same test from the bottom, giving the last item that can sit at the middle with no
            // gap below it.
            i = adapter.getItemCount() - 1;
            while (i >= 0) {
                int h = ((WidgetSpec.ContextMeasure) adapter.getItem(i)).measureHeight(recyclerView.getContext());
                newTop += h;
                if (newTop - availableHeightHalf > h / 2F) {
                    lastCenterIndex = i;
                    break;
                }

                // get next row not included in this
                for (int j = 0; j < getSpanCount(); j++) {
                    i -= 1;
                    // i < 0 also ends the step, so the loop exits at the top without calling
                    // getSpanSizeLookup().getSpanSize(-1).
                    if ((i < adapter.getItemCount()) && (i < 0 || getSpanSizeLookup().getSpanSize(i) > 1)) {
                        break;
                    }
                }
            }

            if (needsRelayout) {
                recyclerView.post(() -> needsRelayout = false);
            }
            Objects.toString(state);
            int newTop1 = paddingRect.top;
        }

        // set last swimlane info again
        updateLastSwimlane(focusedPosition);
    }

    public final void updateLastSwimlane(final int position)
    {
        // Throws ClassCastException if findViewByPosition(position) is not a WidgetCardView. It does nothing unless
        // the card's model is a PresenterRow.
        WidgetCardView baseCardView = (WidgetCardView) findViewByPosition(position);
        if (baseCardView == null || !(baseCardView.getModel() instanceof PresenterRow)) {
            return;
        }
        PresenterRow row = (PresenterRow) baseCardView.getModel();
        if (row != null) {
            BaseEventStream.setLastSwimlaneHeader(row.title);
            AnalyticsHelper.getInstance().setLastSwimlaneHeader(row.title);
            // Reported positions are 1-based, so adapter position 0 is sent as 1.
            BaseEventStream.setLastSwimlanePosition(position + 1);
            AnalyticsHelper.getInstance().setLastSwimlanePosition(position + 1);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView,
        RecyclerView.State state,
        int position)
    {
        RecyclerView.SmoothScroller smoothScroller =
            new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return super.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // 25 ms per inch: at 480 dpi a pixel takes about 0.052 ms, so 1000 px scroll
                    // in about 52 ms.
                    return 25F / displayMetrics.densityDpi;
                }
            };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Returning true while a relayout is pending tells RecyclerView not to run its default scroll
     * to the child.
     */
    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state,
        View child, View focused)
    {
        Objects.toString(focused);
        Objects.toString(state);

        // do not request focus from views
        if (needsRelayout) {
            // span change case, we need to relayout
            return true;
        } else {
            // return super normal behaviour
            return super.onRequestChildFocus(parent, state, child, focused);
        }
    }

    /**
     * Returns the next adapter position, -1 when there is none that way, or -3 when the move
     * passes an edge and the RecyclerView has a next-focus id set.
     */
    public final int findNextFocusPosition(final int position,
            final boolean isLeft, final boolean isRight,
            final boolean isUp, final boolean isDown,
            final int span)
    {
        int nextPosition;
        if (!isRight && !isLeft && span <= 1) {
            // not left, right and single spanned case we must jump getSpanCount() positions
            int jump = getSpanCount();
            // Scans at most getSpanCount() items away and stops at the first whose span size exceeds 1. With 3 spans,
            // moving down from 5 where getSpanSizeLookup().getSpanSize(7)=2, the jump is 2 and the target is 7.
            for (int i=1; i < (isUp ? position : (adapter.getItemCount() - 1 - position)); i++)
            {
                nextPosition = position + (isUp ? -i : i);
                if (nextPosition < 0 || nextPosition > (adapter.getItemCount() - 1)) {
                    break;
                }
                Objects.requireNonNull(adapter.getItem(nextPosition));
                final int nextSpan = getSpanSizeLookup().getSpanSize(nextPosition);
                if (nextSpan > 1 || i >= getSpanCount()) {
                    jump = i;
                    break;
                }
            }
            nextPosition = isUp ? (position - jump) : (position + jump);
            if (nextPosition > (adapter.getItemCount() - 1)) {
                // return last position for down next focus
                if (recyclerView.getNextFocusDownId() != View.NO_ID) {
                    return -3;
                } else {
                    nextPosition = (adapter.getItemCount()-1);
                }
            } else if (nextPosition < 0) {
                // return first position for up next focus
                if (recyclerView.getNextFocusUpId() != View.NO_ID) {
                    return -3;
                } else {
                    nextPosition = 0;
                }
            }
        } else {
            // for right and left single span, or spanned case
            // next row focus is simple
            nextPosition = !isLeft && !isUp ? position + 1 : position - 1;
            if (nextPosition > (adapter.getItemCount() - 1) || nextPosition < 0) {
                return -1; // non existent position
            }
        }

        // check if next position is already available in adapter
        WidgetSpec nextItem = adapter.getItem(nextPosition);
        // An empty slot is passed over by repeating the search from it; at the first or last index
        // the result is -1.
        if (nextItem == null) {
            Objects.toString(nextItem);
            if (nextPosition > 0 && nextPosition < adapter.getItemCount() - 1) {
                // try next one
                nextPosition = findNextFocusPosition(nextPosition,
                        isLeft, isRight, isUp, isDown,
                        span);
            } else {
                Objects.toString(nextItem);
                return -1;
            }
        }

        // next adapter position to focus
        return nextPosition;
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction)
    {
        if (isSmoothScrolling() || needsRelayout) {
            // no focus search when another layout is required or in-scrolling
            Objects.toString(paddingRect);
            recyclerView.getPaddingTop();
            recyclerView.getPaddingBottom();
            Objects.toString(focused);
            return focused;
        }

        final boolean isUp = direction == View.FOCUS_UP;
        final boolean isDown = direction == View.FOCUS_DOWN;
        // FORWARD and BACKWARD (Tab navigation) count as right and left.
        final boolean isLeft = direction == View.FOCUS_LEFT || direction == View.FOCUS_BACKWARD;
        final boolean isRight = direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD;
        WidgetCardView placeHolder = CardFocus.findCard(focused, recyclerView);
        final int swimlanePosition = RowAdapter.getPosition(placeHolder);
        final int span = getSpanSizeLookup().getSpanSize(swimlanePosition);

        Objects.toString(focused);
        Objects.toString(placeHolder);

        // Vertical moves are always handled here. Horizontal moves are handled only when the span size of
        // the current row is at most 1.
        if ((isUp || isDown || isLeft || isRight)
                && ((span <= 1) || (!isLeft && !isRight)))
        {
            int nextPosition = findNextFocusPosition(swimlanePosition, isLeft, isRight, isUp, isDown, span);
            if (nextPosition == -3) {
                // find next focus out of recyclerView for focusedView
                View next = CardFocus.findNextFocus("GridLayoutFocusManager", this, direction, focused, placeHolder, swimlanePosition);
                if (next != null) {
                    Objects.toString(focused);
                    Objects.toString(placeHolder);
                    return next;
                } else {
                    Objects.toString(focused);
                    Objects.toString(placeHolder);
                    // default none handle behaviour, return first row or last row
                    nextPosition = isUp ? 0 : (adapter.getItemCount() - 1);
                }
            }
            if (nextPosition == -2) {
                needsRelayout = true;
                recyclerView.post(() -> needsRelayout = false);
                return null;
            } else if (nextPosition == -1) {
                // non-existing adapter item, retain focus at current swimlane
                if (swimlanePosition == 0 && isUp) {
                    // Null lets the normal focus search continue, so focus can leave the list
                    // upward from the first row.
                    return null;
                } else {
                    return focused;
                }
            }

            View next = findViewByPosition(nextPosition); // retrieve card view from layout manager
            // When the target is not laid out and the item next to it on the current row's side
            // has a span size above 1, this walks back toward the current row to the nearest laid-out
            // view.
            if (next == null && getSpanSizeLookup().getSpanSize(nextPosition > swimlanePosition ? nextPosition - 1 : nextPosition + 1) > 1) {
                while (next == null && nextPosition != swimlanePosition) {
                    // find next element standing beside focused element
                    nextPosition += nextPosition > swimlanePosition ? -1 : 1;
                    if (nextPosition == swimlanePosition) {
                        // end of line
                        break;
                    }
                    next = findViewByPosition(nextPosition);
                }
            }
            if (next == null) {
                // While a direction is held, the first miss records the time. A miss more than 500
                // ms later calls recyclerView.scrollToPosition(focusedPosition) and clears the timer.
                boolean notSmooth = focusRepeatStart != null
                        && (System.currentTimeMillis() - focusRepeatStart) > 500;

                Objects.toString(paddingRect);
                recyclerView.getPaddingTop();
                recyclerView.getPaddingBottom();

                // next null, cannot focus on anything
                // just keep focus on this position, until users offscreen focus request is stopped
                Objects.toString(focused);
                if (focusRepeatStart == null) {
                    focusRepeatStart = System.currentTimeMillis();
                } else if (notSmooth) {
                    // continuous scrolling
                    focusRepeatStart = null;
                    recyclerView.scrollToPosition(focusedPosition);
                }
                return focused;
            } else {
                focusRepeatStart = null;
                // reset repeat data
            }

            final Rect padding = paddingRect;
            int newTop = padding.top;
            int newBottom = padding.bottom;
            // Items strictly between the two bounds get (availableHeight - height) / 2 added to
            // both paddings. With 900 available and a 300 px card, 300 is added to each side.
            // Items at or beyond the bounds keep the base padding.
            if (firstCenterIndex > -1) {
                if (nextPosition > firstCenterIndex && nextPosition < lastCenterIndex) {
                    final int centerDiff = (availableHeight - next.getHeight()) / 2;

                    newTop = paddingRect.top + centerDiff;
                    newBottom = paddingRect.bottom + centerDiff;
                }
                // A padding change sets needsRelayout, so focus searches wait until the new layout
                // is done.
                if (recyclerView.getPaddingTop() != newTop
                        || recyclerView.getPaddingBottom() != newBottom) {
                    needsRelayout = true;

                    // to focus next on the first one
                    if ((isLeft || isUp)
                            && (newTop == paddingRect.top)) {
                        Objects.requireNonNull(adapter.getItem(0));
                    }
                }
                recyclerView.setPadding(padding.left, newTop, padding.right, newBottom);
            }

            Objects.toString(next);

            // Updated first, because the selection and analytics calls below use it.
            focusedPosition = nextPosition;
            // may be told you need relayout while paddings are set up
            if (needsRelayout) {
                recyclerView.post(() -> needsRelayout = false);
            }

            // set next
            adapter.setSelectedPosition(focusedPosition);

            // set last swimlane info again
            updateLastSwimlane(focusedPosition);

            // A card implementing FocusSearchListener chooses which of its descendants gets focus.
            if (next instanceof RowLayoutManager.FocusSearchListener) {
                return ((RowLayoutManager.FocusSearchListener) next).getFocusTarget(focused);
            } else {
                return next;
            }
        } else {
            // no direction, or a sideways move inside a spanned row
            return null;
        }
    }

    @Override
    public View onFocusSearchFailed(View focused,int focusDirection,
            RecyclerView.Recycler recycler,RecyclerView.State state)
    {
        RowAdapter.getPosition(focused);
        View nextView = super.onFocusSearchFailed(focused,
                focusDirection, recycler, state);

        WidgetSpec nextModel = nextView instanceof WidgetCardView ? ((WidgetCardView) nextView).getModel() : null;
        int nextPos = RowAdapter.getPosition(nextView);

        Objects.toString(focused);
        Objects.toString(nextView);
        Objects.toString(nextModel);
        Objects.toString(state);
        return nextView;
    }
}

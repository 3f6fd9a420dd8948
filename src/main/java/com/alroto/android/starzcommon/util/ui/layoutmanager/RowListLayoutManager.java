/*
 * Lays out a vertical list of rows and manages up and down focus between them. Left and right
 * moves, and moves from a view with an explicit next-focus id, go to CardFocus.findNextFocus; a
 * plain up or down step goes to the neighbouring row. At either end of the list, a card that is a
 * FocusMoveListener is told instead. onAttachedToWindow must run first to set recyclerView,
 * adapter and basePadding. currentPosition is written to the adapter's selection on each move and
 * on detach, and the selected row's title and 1-based position go to the analytics streams.
 */
package com.alroto.android.starzcommon.util.ui.layoutmanager;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.analytics.AnalyticsHelper;
import app.cards.PresenterRow;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;

public class RowListLayoutManager extends LinearLayoutManager implements RowHost {
    public RecyclerView recyclerView;
    public Rect basePadding;
    /**
     * List height inside the base padding. Zero or less makes the next onLayoutCompleted measure
     * again, and detaching sets it to -1.
     */
    public int rowHeight;
    /**
     * Set on the first press toward a neighbour row that is not laid out yet, and null otherwise.
     */
    public Long edgeStartTime;
    public boolean scrollPending;
    public int currentPosition;
    public RowAdapter adapter;
    /**
     * First visible position seen at the first scroll state change. It is set once and then kept.
     */
    public Integer initialPosition;

    protected RowListLayoutManager() {
        // The context argument is null, and the list is fixed to vertical and not reversed.
        super(null, VERTICAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(
                recyclerView.getContext()) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return super.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Smallest positive ms per pixel, so the computed scroll time rounds up to the
                // shortest positive animation time.
                return Float.MIN_VALUE;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);

    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public boolean dispatchFocusRequest(WidgetCardView sender, int position, int direction, View vhItem) {
        if (!(sender instanceof FocusMoveListener) || (vhItem != null && sender.findViewById(vhItem.getId()) != null)) {
            return false;
        }
        ((FocusMoveListener) sender).onFocusMoved(position, direction);
        return true;
    }

    @Override
    public void cancelPendingScroll() {
        if (recyclerView == null)
            return;
        scrollToChild(currentPosition, null, false);
        recyclerView.removeCallbacks((Runnable) null);
        recyclerView.removeCallbacks((Runnable) null);
        recyclerView.post(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        recyclerView = view;
        adapter = (RowAdapter) recyclerView.getAdapter();
        if (basePadding == null) {
            basePadding = new Rect(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        }
    }

    @Override
    public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
        WidgetCardView host = CardFocus.findCard(focused, recyclerView);
        int hostPos = RowAdapter.getPosition(host);
        View ret = super.onFocusSearchFailed(focused, direction, recycler, state);
        int retPos = RowAdapter.getPosition(ret);
        return ret;
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        WidgetCardView host = CardFocus.findCard(focused, recyclerView);
        int hostPos = RowAdapter.getPosition(host);
        boolean last = adapter.isLast(host);
        boolean first = adapter.isFirst(host);
        // Sideways moves never step rows here; whatever CardFocus.findNextFocus gives, including
        // null, is returned.
        if (!(direction == View.FOCUS_DOWN || direction == View.FOCUS_UP)) {
            View vNext = CardFocus.findNextFocus("RowListLayoutManager", this, direction, focused, host, hostPos);
            if (vNext != null) {
                return vNext;
            } else {
                return null;
            }
        } else if ((direction == View.FOCUS_UP && focused.getNextFocusUpId() != View.NO_ID) || (direction == View.FOCUS_DOWN && focused.getNextFocusDownId() != View.NO_ID)) {
            View vNext = CardFocus.findNextFocus("RowListLayoutManager", this, direction, focused, host, hostPos);
            if (vNext != null) {
                return vNext;
            } else {
                return null;
            }
        }
        // Focus stays while isSmoothScrolling() is true or a scroll is pending.
        if (isSmoothScrolling() || scrollPending) {
            return focused;
        }
        // At the last row going down, or the first row going up, a target from CardFocus wins.
        // Failing that, the host is told of the move if it is a FocusMoveListener, and null lets
        // the default search go on.
        if (direction == View.FOCUS_DOWN && last) {
            View vNext = CardFocus.findNextFocus("RowListLayoutManager", this, direction, focused, host, hostPos);
            if (vNext != null) {
                return vNext;
            }
            dispatchFocusRequest(host, hostPos, direction, null);
            return null;
        }
        if (direction == View.FOCUS_UP && first) {
            View vNext = CardFocus.findNextFocus("RowListLayoutManager", this, direction, focused, host, hostPos);
            if (vNext != null) {
                return vNext;
            }
            dispatchFocusRequest(host, hostPos, direction, null);
            return null;
        }
        // E.g. a card in row 3 moving up targets row 2.
        int newTargetPosition = hostPos + (direction == View.FOCUS_DOWN ? 1 : -1);
        WidgetCardView toFocus = (WidgetCardView) findViewByPosition(newTargetPosition);

        // The neighbour row is not laid out yet, so focus stays. A press more than 500 ms after
        // the first clears the timer and scrolls to currentPosition.
        if (toFocus == null) {
            Long heldTime = edgeStartTime != null ? System.currentTimeMillis() - edgeStartTime : null;
            boolean heldOverLongEnough = heldTime != null && heldTime > 500;

            if (edgeStartTime == null) {
                edgeStartTime = System.currentTimeMillis();
            } else if (heldOverLongEnough) {
                edgeStartTime = null;
                recyclerView.scrollToPosition(currentPosition);
            }
            return focused;
        } else {
            edgeStartTime = null;
        }
        scrollPending = false;
        scrollToChild(newTargetPosition, toFocus, true); // normal scroll
        currentPosition = newTargetPosition;

        if (scrollPending) {
            recyclerView.post(null);
        }
        // The adapter gets the new selection first. The host is then notified with toFocus as
        // vhItem, so if the host contains a view with toFocus's id, it is not notified.
        adapter.setSelectedPosition(currentPosition);
        dispatchFocusRequest(host, hostPos, direction, toFocus);
        reportSwimlaneAt(currentPosition);
        // When the new row implements RowLayoutManager.FocusSearchListener, it picks the inner
        // view to focus; otherwise null leaves the choice to the default search.
        return toFocus instanceof RowLayoutManager.FocusSearchListener ? ((RowLayoutManager.FocusSearchListener) toFocus).getFocusTarget(focused) : null;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view) {
        rowHeight = -1;
        adapter.setSelectedPosition(currentPosition);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (rowHeight <= 0 && recyclerView.getChildCount() != 0) {
            rowHeight = recyclerView.getHeight() - basePadding.top - basePadding.bottom;
            float halfHeight = rowHeight / 2f;
            int height = 0;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                int wi = ((WidgetSpec.ContextMeasure) adapter.getItem(i)).measureHeight(recyclerView.getContext());;
                height += wi;
                if ((height - halfHeight) > (wi / 2f)) {
                    break;
                }
            }
            height = 0;

            for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
                int wi = ((WidgetSpec.ContextMeasure) adapter.getItem(i)).measureHeight(recyclerView.getContext());
                height += wi;
                if ((height - halfHeight) >= 0) {
                    break;
                }
            }

            // With a saved selection past the first row, focus moves are held until a posted reset
            // clears scrollPending. At row 0, a flag that is already set is simply cleared on the
            // next pass.
            if (currentPosition > 0) {
                scrollPending = true;
                recyclerView.removeCallbacks((Runnable) null);
                recyclerView.removeCallbacks((Runnable) null);
                scrollToChild(currentPosition, null, true);
                if (scrollPending) {
                    recyclerView.post(() -> scrollPending = false);
                }
            } else if (scrollPending) {
                recyclerView.post(() -> scrollPending = false);
            }

            // The header is reported only if the row at currentPosition is laid out, since
            // reportSwimlaneAt looks it up by view.
            reportSwimlaneAt(currentPosition);
        }
    }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        View pFocus = parent.findFocus();
        AppUtils.containsView(child, focused);

        if (scrollPending) {
            return true;
        }

        if (pFocus == null && RowAdapter.getPosition(child) != currentPosition) {
            return true;
        }
        return super.onRequestChildFocus(parent, state, child, focused);
    }

    @Override
    public void onScrollStateChanged(int state) {
        int firstVisibleItem = findFirstVisibleItemPosition();
        findFirstCompletelyVisibleItemPosition();
        if (initialPosition == null)
            initialPosition = firstVisibleItem;
        findLastVisibleItemPosition();
        findLastCompletelyVisibleItemPosition();

    }

    public final boolean scrollToChild(int position, View child, boolean smooth) {
        return true;
    }

    /**
     * Records the row's title and its 1-based position, e.g. index 0 is sent as 1, in both
     * BaseEventStream and AnalyticsHelper. Nothing is sent if the row view is not laid out or its
     * model is not a PresenterRow.
     */
    public final void reportSwimlaneAt(int position) {
        WidgetCardView currentHeader = (WidgetCardView) findViewByPosition(position);
        if (currentHeader != null && currentHeader.getModel() instanceof PresenterRow) {
            PresenterRow currentRow = (PresenterRow) currentHeader.getModel();
            if (currentRow != null) {
                BaseEventStream.setLastSwimlaneHeader(currentRow.title);
                AnalyticsHelper.getInstance().setLastSwimlaneHeader(currentRow.title);
                BaseEventStream.setLastSwimlanePosition(position + 1);
                AnalyticsHelper.getInstance().setLastSwimlanePosition(position + 1);
            }
        }

    }

    /**
     * Implemented by cards that dispatchFocusRequest notifies of a move, with the row position and
     * the direction.
     */
    public interface FocusMoveListener {
        void onFocusMoved(int pos, int direction);
    }
}

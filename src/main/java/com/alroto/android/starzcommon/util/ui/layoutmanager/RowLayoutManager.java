/*
 * Lays out one horizontal row of cards and takes over left and right focus moves, so that cards in
 * the middle of the row are centred by changing the list's side padding. onAttachedToWindow must
 * run first, because it captures the list, its RowAdapter, the enclosing WidgetCardView host and
 * the base padding that later steps read. onLayoutCompleted measures the row once per content
 * change to find the range of cards that can be centred. onInterceptFocusSearch uses that range to
 * pick padding and to move the selection. scrollPending is shared with onRequestChildFocus and the
 * scroll listener, and it holds focus still while a scroll settles.
 */
package com.alroto.android.starzcommon.util.ui.layoutmanager;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import java.util.ArrayList;
import java.util.List;

import app.analytics.AnalyticsHelper;
import app.cards.PresenterRow;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;

public class RowLayoutManager extends LinearLayoutManager implements RowHost {
    public RecyclerView recyclerView;
    /**
     * Padding the list had when first attached. It is captured once, so the padding this class
     * applies later is always computed from the original and never from its own earlier output.
     */
    public Rect basePadding;
    /**
     * Row width inside the base padding. A value of zero or less makes the next onLayoutCompleted
     * remeasure the row.
     */
    public int rowWidth;
    /**
     * Adapter index of the selected card. It is restored from the adapter when items change and
     * moves by one on each accepted focus move.
     */
    public int currentPosition;
    /**
     * Together with lastVisibleItem, this bounds the cards whose centre can reach the row's
     * midline. A value of -1 turns off the padding logic in onInterceptFocusSearch.
     */
    public int firstVisibleItem;
    public int lastVisibleItem;
    private static final int EDGE_SCROLL_DELAY_MS = 500;
    /**
     * Time focus was first pressed toward a neighbour that is not laid out yet. It is null when no
     * such press is in progress.
     */
    public Long edgeStartTime;
    /**
     * Time of the last accepted focus move, used to drop a second move in the same millisecond.
     */
    public long lastScrollTime;
    /**
     * While true, focus moves are swallowed and onRequestChildFocus blocks the default
     * scroll-to-child. It is cleared by an idle scroll state or by a posted reset.
     */
    public boolean scrollPending;
    public String logTag;
    public boolean hasCustomSizes;
    public RowAdapter adapter;
    public WidgetCardView host;
    /**
     * Last scroll style chosen in onInterceptFocusSearch: 2 when the target lies in the centring
     * range, 3 or 1 when padding falls back to base while moving right or left. In every other
     * case it keeps its old value.
     */
    public int scrollMode = 0;

    /** A pending scroll ends when the row comes to rest. */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollPending = false;
            }
        }
    };

    /**
     * The context argument is null, and the row is fixed to horizontal and not reversed.
     */
    protected RowLayoutManager() {
        super(null, HORIZONTAL, false);
    }

    /**
     * Jumps the list to currentPosition without animation.
     */
    public final void scrollToCurrentPosition(String reason) {
        recyclerView.scrollToPosition(currentPosition);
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
                return 25f / displayMetrics.densityDpi;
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
        return false;
    }

    @Override
    public void cancelPendingScroll() {
        if (recyclerView == null)
            return;
        recyclerView.removeCallbacks(null);
        recyclerView.post(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        recyclerView = rv;
        // The attached list's adapter has to be a RowAdapter, or this cast throws.
        adapter = (RowAdapter) recyclerView.getAdapter();
        ViewParent parent = recyclerView.getParent();
        // The list must sit inside a WidgetCardView; if none is found, host stays null and later
        // host.getModel() calls fail.
        while (!(parent instanceof WidgetCardView) && parent != null) {
            parent = parent.getParent();
        }
        host = (WidgetCardView) parent;
        logTag = this.getClass().getSimpleName() + "-" + host;
        if (basePadding == null) {
            basePadding = new Rect(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        }
        // Registered once per attach: removed first so a re-attach does not add it twice.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int focusedPos = RowAdapter.getPosition(focused);
        int hostPos = RowAdapter.getPosition(host);
        View ret = super.onFocusSearchFailed(focused, direction, recycler, state);
        int retPos = RowAdapter.getPosition(ret);
        return ret;
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        int focusedPos = RowAdapter.getPosition(focused);
        int hostPos = RowAdapter.getPosition(host);
        boolean incr = direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD;
        boolean decr = direction == View.FOCUS_LEFT || direction == View.FOCUS_BACKWARD;
        boolean last = adapter.isLast(focused);
        boolean first = adapter.isFirst(focused);
        if (!incr && !decr) {
            return null;
        }
        // A move made while a scroll is pending is swallowed, so focus cannot get ahead of the
        // list.
        if (scrollPending) {
            return focused;
        }
        // At either end of the row, focus stays put and the list snaps back to the selected card.
        if (incr && last) {
            recyclerView.scrollToPosition(currentPosition);
            return focused;
        }
        if (decr && first) {
            recyclerView.scrollToPosition(currentPosition);
            return focused;
        }
        // The target is one card over from the focused one, e.g. focused 4 moving right gives 5.
        int newTargetPosition = focusedPos + (incr ? 1 : -1);
        WidgetCardView v = (WidgetCardView) findViewByPosition(newTargetPosition);
        // The neighbour is not laid out yet. The first press starts a timer and focus stays; a
        // press more than EDGE_SCROLL_DELAY_MS later clears the timer and scrolls to the current
        // card. E.g. with presses at 0, 300 and 600 ms, the first starts the timer, the second
        // waits, and the third scrolls.
        if (v == null) {
            boolean heldOverLongEnough = edgeStartTime != null && System.currentTimeMillis() - edgeStartTime > EDGE_SCROLL_DELAY_MS;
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
        // A second move in the same millisecond as the last accepted one, or after the clock went
        // back, keeps focus in place.
        if ((System.currentTimeMillis() - lastScrollTime) <= 0) {
            return focused;
        }
        lastScrollTime = System.currentTimeMillis();
        int paddingLeft = basePadding.left;
        int paddingRight = basePadding.right;

        // Padding is adjusted only once onLayoutCompleted has found a range; a firstVisibleItem of
        // -1 skips this block.
        if (firstVisibleItem > -1) {
            // Inside the range the card is centred. With rowWidth 1000, a card width of 200 and a
            // base left padding of 40, left padding is (1000 - 200) / 2 + 40 = 440.
            if (newTargetPosition >= firstVisibleItem && newTargetPosition <= lastVisibleItem) { // in view center padding
                paddingLeft = (rowWidth - v.getWidth()) / 2 + basePadding.left;
                paddingRight = (rowWidth - v.getWidth()) / 2 + basePadding.right;
            } else if (paddingLeft == 0 && decr && newTargetPosition > 0 && newTargetPosition < firstVisibleItem) {
                paddingLeft = v.getWidth() / 2;
            } else if (paddingRight == 0 && incr && newTargetPosition < adapter.getItemCount() - 1 && newTargetPosition > lastVisibleItem) {
                paddingRight = v.getWidth() / 2;
            }

            // A scroll style is chosen and scrollPending decided only when the padding actually
            // changes.
            if (recyclerView.getPaddingLeft() != paddingLeft || recyclerView.getPaddingRight() != paddingRight) {
                if (newTargetPosition >= firstVisibleItem && newTargetPosition <= lastVisibleItem) { // in view center padding
                    scrollMode = 2;
                } else if (basePadding.left == paddingLeft && basePadding.right == paddingRight) {
                    if (incr)
                        scrollMode = 3;
                    else if (decr)
                        scrollMode = 1;
                }
                // Mode 2 always waits for the scroll to finish; the other modes wait only if the
                // visibility test below fails.
                if (scrollMode == 2) {
                    scrollPending = true;
                } else {
                    // scroll only when the target card is not fully on screen
                    boolean fullyVisible = true;
                    if (firstVisibleItem >= 0 && lastVisibleItem >= 0) {
                        Rect visibleRect = new Rect();
                        fullyVisible = v.getGlobalVisibleRect(visibleRect) && visibleRect.width() >= v.getMeasuredWidth();
                    }
                    scrollPending = !fullyVisible;
                }
            }
            // Applied even when unchanged. Top and bottom always come from the base padding.
            recyclerView.setPadding(
                    paddingLeft,
                    basePadding.top,
                    paddingRight,
                    basePadding.bottom);
        }
        // The new position is pushed to the host's PresenterRow model. The host must also
        // implement FocusSearchListener, or the cast below throws.
        currentPosition = newTargetPosition;
        recyclerView.removeCallbacks(null);
        if (scrollPending) {
            // A pending scroll is cleared on the next pass of the main loop, or earlier if the
            // scroll listener sees the idle state first.
            recyclerView.post(() -> scrollPending = false);
        }
        ((PresenterRow) (host.getModel())).selectPosition(currentPosition);
        ((FocusSearchListener) host).logEvent("onInterceptFocusSearch");
        // Landing on the last card, e.g. index 9 of 10 items, sends the row-end analytics event
        // with the row's title.
        if (currentPosition + 1 == adapter.getItemCount()) {
            AnalyticsHelper.getInstance().sendSwimlaneEndEvent(((PresenterRow) (host.getModel())).title);
        }
        return v;

    }

    @Override
    public void onItemsChanged(RecyclerView view) {
        rowWidth = -1;
        firstVisibleItem = lastVisibleItem = -1;
        currentPosition = adapter.selectedPosition < 0 ? 0 : adapter.selectedPosition;
        ((PresenterRow) (host.getModel())).selectPosition(currentPosition);
        // Starting at the first card selects scroll style 1.
        if (currentPosition == 0) {
            scrollMode = 1;
        }
    }


    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (rowWidth <= 0 && recyclerView.getChildCount() != 0) {
            int hostPos = RowAdapter.getPosition(host);
            rowWidth = recyclerView.getWidth() - basePadding.left - basePadding.right;
            float halfWidth = rowWidth / 2f;
            hasCustomSizes = false;
            int width = 0;
            // Walks from the start, adding widths, to the first card whose centre lies past the
            // row's midline: width - halfWidth > wi / 2 means the centre (width - wi / 2) is
            // beyond halfWidth. E.g. with rowWidth 1000 and 300 px cards, the centres are 150, 450
            // and 750, so firstVisibleItem is 2. If no card qualifies, the field keeps its old
            // value.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                int wi;
                WidgetSpec w = adapter.getItem(i);
                // A card's width comes from the spec's own width, or from a measurement against
                // the first child (which also marks the row as having custom sizes), or else from
                // the first child's width.
                if (w instanceof WidgetSpec.ResourceProvider) {
                    wi = ((WidgetSpec.ResourceProvider) w).getWidth();
                } else if (w instanceof WidgetSpec.ViewMeasure) {
                    wi = ((WidgetSpec.ViewMeasure) w).measureWidth((WidgetCardView) recyclerView.getChildAt(0));
                    hasCustomSizes = true;
                } else {
                    wi = recyclerView.getChildAt(0).getWidth();
                }
                width += wi;
                if ((width - halfWidth) > (wi / 2f)) {
                    firstVisibleItem = i;
                    break;
                }
            }
            width = 0;

            // The same walk from the end gives lastVisibleItem: with ten 300 px cards and rowWidth
            // 1000 it is 7.
            for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
                int wi;
                WidgetSpec w = adapter.getItem(i);
                if (w instanceof WidgetSpec.ResourceProvider) {
                    wi = ((WidgetSpec.ResourceProvider) w).getWidth();
                } else if (w instanceof WidgetSpec.ViewMeasure) {
                    wi = ((WidgetSpec.ViewMeasure) w).measureWidth((WidgetCardView) recyclerView.getChildAt(0));
                    hasCustomSizes = true;
                } else {
                    wi = recyclerView.getChildAt(0).getWidth();
                }

                width += wi;
                if ((width - halfWidth) > (wi / 2f)) {
                    lastVisibleItem = i;
                    break;
                }
            }
            PresenterRow pr = (PresenterRow) (host.getModel());
            int paddingLeft = basePadding.left;
            int paddingRight = basePadding.right;

            // A row whose model is horizontal centres the selected card, or the first child if
            // that card is not laid out. With rowWidth 1000 and a 200 px card this gives 400 on
            // each side, with no base padding added.
            if (pr.horizontal) {
                View current = findViewByPosition(currentPosition);
                paddingLeft = paddingRight = (rowWidth - (current != null ? current : recyclerView.getChildAt(0)).getWidth()) >> 1;
            }

            recyclerView.setPadding(
                    paddingLeft,
                    basePadding.top,
                    paddingRight,
                    basePadding.bottom);

            // Focus moves are swallowed until the reset posted below runs 500 ms later, or until
            // the scroll listener sees idle first.
            scrollPending = true;
            recyclerView.removeCallbacks(null);
            if (scrollPending) {
                recyclerView.postDelayed(() -> scrollPending = false, 500);
            }

            // When the range comes out reversed, e.g. two 600 px cards in a 1000 px row give first
            // 1 and last 0, custom sizes shrink the range to the first item. Otherwise
            // firstVisibleItem becomes -1, which turns centring off.
            if (lastVisibleItem < firstVisibleItem) {
                if (hasCustomSizes) {
                    lastVisibleItem = firstVisibleItem;
                } else {
                    firstVisibleItem = -1;
                }
            }

            recyclerView.post(null);
        }
    }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        int childPos = RowAdapter.getPosition(child);
        int focusPos = RowAdapter.getPosition(recyclerView.findFocus());

        if (scrollPending) {
            if (hasCustomSizes) {
                scrollToCurrentPosition("onRequestChildFocus-" + scrollPending);
            } else {
                // With uniform sizes it snaps back only when the selection is more than one card
                // outside the range. E.g. a range of 2..7 snaps back for 0 or 9, but not for 1 or
                // 8.
                if (currentPosition < firstVisibleItem - 1 || currentPosition > lastVisibleItem + 1) {
                    scrollToCurrentPosition("onRequestChildFocus-" + scrollPending);
                }
            }
        }
        return scrollPending || super.onRequestChildFocus(parent, state, child, focused);

    }

    /**
     * The host card must implement this to receive the focus-move log event, and
     * RowListLayoutManager asks a newly focused row of this type for its inner focus target.
     */
    public interface FocusSearchListener {
        void logEvent(String eventId);

        View getFocusTarget(View focused);
    }
}

/*
 * Home-screen carousel row that advances itself on a timer. When the adapter fires the listener
 * from getAdapterOneTimeListener, startAutoScroll posts stepAutoScroll on this view's message
 * queue. Each run selects the next item and posts itself again, so the loop lasts until
 * stopAutoScroll removes the pending post or one of the run's own checks fails. Detaching from the
 * window, a user snap selection and the adapter detaching each stop the loop.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.cards.PresenterRow;
import app.dialog.RowAdapter;
import app.dialog.RowSelectionCallback;

import snap.RowSnapHelper;

public class RowViewHome extends BaseRowView {
    /**
     * Milliseconds between steps, so 3000 gives one advance every three seconds; it is also the
     * wait before the first step.
     */
    private final long AUTO_SCROLL_EVERY = 3000;

    public RowViewHome(Context context) {
        super(context);
    }

    public RowViewHome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowViewHome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WidgetCardView init(){
        // Adds the home-row layout as children of this view, then returns whatever the base init
        // returns.
        FrameLayout.inflate(getContext(), R.layout.row_home_top, this);
        return super.init();
    }

    @Override
    public RowAdapter.RowEventListener getAdapterOneTimeListener(){
        return firstViewAttachListener;
    }

    private RowAdapter.RowEventListener firstViewAttachListener = new RowAdapter.RowEventListener() {
        @Override
        public void onRowSelected(int position) {
            startAutoScroll("onFirstViewAttach");
        }
    };

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll("onDetachedFromWindow");
    }

    @Override
    public void onUserSnapSelection() {
        stopAutoScroll("onUserSnapSelection");
    }

    @Override
    public void onAdapterDetached() {
        stopAutoScroll("onAdapterDetached");
    }

    @Override
    public void prepareSnapHelper(RecyclerView recyclerView, RowSelectionCallback callback) {
        // Snapping on this RecyclerView is reported through the given selection callback, with TAG
        // passed along.
        new RowSnapHelper(callback, TAG).attachToRecyclerView(recyclerView);
    }

    // == Auto Roller ==
    public void startAutoScroll(String src){
        // Clearing any pending step first means calling start twice still leaves a single loop,
        // not two running side by side.
        stopAutoScroll("startAutoScroll[" + src + "]");
        PresenterRow model = (PresenterRow) getModel();
        // Scrolls only a non-empty, horizontal row whose adapter has a RecyclerView and is
        // infinite; on any failed check nothing is scheduled, and the earlier loop stays cancelled
        // by the stop above.
        if(model == null || model.isEmpty() || !model.horizontal || !carouselAdapter.hasRecyclerView() || !carouselAdapter.isInfinite())
            return;
        // the hosting context may already be gone
        if(!AppUtils.isContextAlive(getContext()))
            return;
        // The first advance comes AUTO_SCROLL_EVERY ms later, not at once.
        postDelayed(stepAutoScroll, AUTO_SCROLL_EVERY);
    }

    public void stopAutoScroll(String src){
        // The src label is not used; only the pending stepAutoScroll post is removed.
        removeCallbacks(stepAutoScroll);
    }

    private Runnable stepAutoScroll = new Runnable() {
        @Override
        public void run() {
            PresenterRow model = (PresenterRow) getModel();
            // The row is checked again on every step because model and adapter can change between
            // posts; returning here ends the loop, since nothing is reposted. The horizontal flag
            // is not checked again.
            if (model == null || model.isEmpty() || !carouselAdapter.hasRecyclerView() || !carouselAdapter.isInfinite())
                return;
            // stop silently once the view is detached
            if(!AppUtils.isViewAlive(RowViewHome.this))
                return;
            // While the application's tracker is not resumed, the step skips selectNext but still
            // reposts, so advancing picks up again once resumed turns true.
            if(((AppUtils.TrackerHost)((Activity)(getContext())).getApplication()).getTracker().resumed)
                carouselAdapter.selectNext();
            postDelayed(stepAutoScroll, AUTO_SCROLL_EVERY);
        }
    };


}

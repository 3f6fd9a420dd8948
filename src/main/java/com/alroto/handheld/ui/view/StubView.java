/*
 * Placeholder card whose content comes from the StubItem: each update swaps what sits inside the
 * first child frame for the layout resource named by stubIndex.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.dialog.WidgetSpec;
import app.ui.model.StubItem;

public class StubView extends WidgetCardView {
    public String TAG = getClass().getSimpleName();

    public StubView(Context context) {
        super(context);
    }

    public StubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StubView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public WidgetCardView init() {
        // The stub layout's root must be a FrameLayout, because update casts getChildAt(0) to one.
        FrameLayout.inflate(getContext(), R.layout.stub_view, this);
        return this;
    }

    @Override
    public void update(WidgetSpec spec) {
        // Every update inflates again, even when stubIndex is the same as before.
        model = (StubItem) spec;
        FrameLayout layout = (FrameLayout) getChildAt(0);
        // stubIndex is used as a layout resource id. Each call replaces the first
        // child's existing content with that layout.
        layout.removeAllViews();
        FrameLayout.inflate(getContext(), model.stubIndex, (FrameLayout) getChildAt(0));
    }

    // == APIs ==

    public StubItem model;
    @Override
    public StubItem getModel() {
        return model;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void select(boolean status) {

    }

    @Override
    public void unselect(boolean status) {

    }
    // == === ==

}

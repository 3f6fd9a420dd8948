/*
 * Horizontal season picker. update accepts a SeasonRow, and populate rebuilds one clickable
 * numbered item per season and marks the one matching selectedNumber. A click clears all items,
 * selects the clicked one and writes its order into model.selectedNumber. It notifies a
 * SeasonSelectListener host only when that number changed, then scrolls the strip to center the
 * item. populate and onClick both read the model field that update sets.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.CatalogContent;
import app.dialog.WidgetSpec;
import app.ui.model.SeasonRow;

import reporting.ErrorReporter;

public class SeasonSelectView extends WidgetCardView implements View.OnClickListener {
    public String TAG = getClass().getSimpleName();

    public SeasonSelectView(Context context) {
        super(context);
    }

    public SeasonSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeasonSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // == UI ==
    private TextView title;
    /**
     * Holds one TextView per season, in episodeNumbers order.
     */
    private LinearLayout seasonSelector;
    private HorizontalScrollView seasonSelectorScroller;

    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(getContext(), R.layout.season_select_view, this);
        title = (TextView) findViewById(R.id.title);
        seasonSelector = (LinearLayout) findViewById(R.id.season);
        seasonSelectorScroller = (HorizontalScrollView) findViewById(R.id.season_scroller);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    private void populate(){
        // The season count drives both the plural form and the number inserted, e.g. a count of 3
        // picks the plural form and shows 3.
        title.setText(getResources().getQuantityString(R.plurals.plural_season, model.getCount(), model.getCount()));

        // Removes items from an earlier update so repeated updates don't add duplicates.
        seasonSelector.removeAllViews();

        LayoutInflater inflater = AppUtils.getHostFromView(this).getLayoutInflater();
        for (int i = 0; i < model.getCount(); i++) {
            // Index i maps to episodeNumbers.get(i), resolved through model.season; the result
            // goes into the item's tag, which onClick reads back, and its order becomes the label.
            CatalogContent child = model.season.findSeason(model.episodeNumbers.get(i), false);
            TextView cur = (TextView) inflater.inflate(R.layout.season_select_view_item_few, seasonSelector, false);
            cur.setTag(child);
            cur.setText(child.order + "");
            cur.setOnClickListener(this);
            seasonSelector.addView(cur);
        }

        // make sure we have a correctly selected state
        int idx = model.episodeNumbers.indexOf(model.selectedNumber);
        // indexOf gives -1 when selectedNumber is not among episodeNumbers, and getChildAt(-1)
        // returns null, so that case is reported instead of selecting anything.
        View oldCur = seasonSelector.getChildAt(idx);
        if(oldCur != null) oldCur.setSelected(true);
        else ErrorReporter.getInstance().report(new L.UnExpectedBehavior(TAG, "populate NoSeasonSelectable idx:" + idx + ":" + model.describe() + " for " + model.season));
    }

    @Override
    public void onClick(View view) {
        // clear any previous selection
        for (int i = 0, childCount = seasonSelector.getChildCount(); i < childCount; i++) {
            seasonSelector.getChildAt(i).setSelected(false);
        }

        view.setSelected(true);
        CardListener listener = getListener();
        // The clicked item is already shown as selected even if these checks fail; only the model
        // write and callback are skipped.
        if(model == null || !(view.getTag() instanceof CatalogContent) || !(listener instanceof SeasonSelectListener)) {
            return;
        }
        CatalogContent cur = (CatalogContent) view.getTag();
        boolean change = false;
        // Clicking the season already selected leaves change false; e.g. with selectedNumber 2, a
        // click on order 3 stores 3 and notifies the host.
        if (getModel() == model && model.selectedNumber != cur.order) {
            model.selectedNumber = cur.order;
            change = true;
        }
        if(change)
            ((SeasonSelectListener)listener).onSeasonSelected(cur);

        // Sizes and position are read now and used in the delayed scroll 50 ms later.
        int vw = seasonSelectorScroller.getWidth();

        int px = view.getWidth();
        float x = view.getX();
        // center the selected season in the scroller
        postDelayed(() -> {
            // Puts the item's midpoint at the scroller's midpoint: x=400, item width 100, scroller
            // width 300 gives 400 + 50 - 150 = 300.
            int target = (int) (x + (px >> 1) - (vw >> 1));
            seasonSelectorScroller.smoothScrollTo(target, 0);
        }, 50);
    }
    // == === ==

    // == APIs ==
    public SeasonRow model;
    @Override
    public SeasonRow getModel() {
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

    @Override
    public void update(WidgetSpec model) {
        if(!(model instanceof SeasonRow))
            return;
        // Any other spec type is ignored, and the current model and items stay as they were.
        this.model = (SeasonRow) model;
        populate();
    }
    // == === ==

    //== Hosting Listener
    public interface SeasonSelectListener extends CardListener{
        /**
         * Called only when the clicked season's order differs from the stored selectedNumber.
         */
        void onSeasonSelected(CatalogContent currentSeason);
    }
    // == === ==
}

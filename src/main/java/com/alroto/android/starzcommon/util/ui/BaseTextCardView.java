/*
 * Card view that wraps one child layout, sizes that child from an ItemPresenter model and reports
 * clicks to a listener. init must run before update, because update reads the root child that init
 * caches. update stores the model and copies its cursor into both horizontal margins, its count
 * into the height and its itemWidth into the width. A click looks up the listener through
 * getListener and passes it the model's data source, items, and row title and name.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.account.CachedModel;
import app.account.PageBlock;
import app.cards.ItemPresenter;
import app.dialog.WidgetSpec;

public abstract class BaseTextCardView extends WidgetCardView
    implements View.OnClickListener
{

    public String TAG = this.getClass().getSimpleName();
    public ViewGroup      root;
    public ItemPresenter model;

    public BaseTextCardView(Context context)
    {
        super(context);
    }

    public BaseTextCardView(Context context, AttributeSet set)
    {
        super(context, set);
    }

    public BaseTextCardView(Context context, AttributeSet set, int defStyleAttr)
    {
        super(context, set, defStyleAttr);
    }

    @Override
    public WidgetSpec getModel()
    {
        return model;
    }

    public interface TextCardListener extends WidgetCardView.CardListener {
        void onCardClick(PageBlock pageBlock, List<? extends CachedModel> items, String title, String name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public WidgetCardView init()
    {
        setClipChildren(false);
        setClipToPadding(false);
        // Needs a first child that is a ViewGroup, and update later casts its layout params to
        // MarginLayoutParams.
        root = (ViewGroup) getChildAt(0);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        setOnClickListener(this);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(View view) {
        // Whatever listener getListener finds must implement TextCardListener, since it is cast
        // here.
        TextCardListener listener = (TextCardListener) getListener();
        // A missing model, row or listener drops the click without any callback.
        if (model == null || listener == null || model.row == null)
        {
            return;
        } else {
            listener.onCardClick(model.dataSource, model.items, model.row.title, model.row.name);
        }
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public void update(WidgetSpec item)
    {
        // update model reference
        model = (ItemPresenter) item;

        // update margins
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        // Params are reapplied only when some value differs, so an unchanged model causes no new
        // layout request.
        if (margins.rightMargin != model.cursor || margins.leftMargin != model.cursor
                || margins.height != model.count || margins.width != model.itemWidth)
        {
            margins.leftMargin = model.cursor;
            margins.rightMargin = model.cursor;
            margins.height = model.count;
            margins.width = model.itemWidth;

            root.setLayoutParams(margins);
        }
    }

    @Override
    public void select(boolean toggle) {}

    @Override
    public void unselect(boolean toggle) {}
}

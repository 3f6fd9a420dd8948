/*
 * Category "view all" card whose size and placement follow a CardPresenter. update takes one of
 * two paths. On non-tablet devices, a grid presenter sets the card's bottom padding from
 * cachedPosition. In every other case the inner root is resized to baseHeight by cardWidth, and
 * side margins are copied only for non-grid presenters. A click on the root reaches the host's
 * CardListener as a card click at position 0.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.cards.CardPresenter;
import app.cards.GridCardPresenter;
import app.dialog.WidgetSpec;

public class ShowAllCategoryView extends WidgetCardView implements View.OnClickListener {
    public String TAG = getClass().getSimpleName();

    public ShowAllCategoryView(Context context) {
        super(context);
    }

    public ShowAllCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowAllCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * First child of the inflated layout; it takes the clicks, size and gravity.
     */
    private ViewGroup root;
    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(getContext(), R.layout.card_view_show_all_category, this);

        // undo clipping
        setClipChildren(false);
        setClipToPadding(false);
        root = (ViewGroup) getChildAt(0);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setOnClickListener(this);
        return this;
    }

    @Override
    public void onClick(View v) {
        // Only a non-null listener is notified, always with position 0 for this card.
        BaseCardView.CardListener listener = (BaseCardView.CardListener) getListener();
        if(listener != null)
            listener.onCardClick(model.item, model, 0);
    }

    @Override
    public void update(WidgetSpec spec) {
        model = (CardPresenter) spec;

        // resize the poster image
        if(!AppUtils.hasTabletFlag(getResources()) && model instanceof GridCardPresenter) {
            // Padding is set only when the value differs, which avoids needless layout requests.
            if(getPaddingBottom() != model.cachedPosition){
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), model.cachedPosition);
            }
        } else {
            MarginLayoutParams params = (MarginLayoutParams) root.getLayoutParams();
            // Params are written back only when height or width differ; a margin-only difference
            // at the same size is not applied.
            if(params.height != model.baseHeight || params.width != model.cardWidth) {
                params.height = model.baseHeight;
                params.width = model.cardWidth;
                // Grid presenters keep their existing margins.
                if (!(model instanceof GridCardPresenter) && (params.rightMargin != model.paddingRight || params.leftMargin != model.paddingLeft))
                {
                    params.rightMargin = model.paddingRight;
                    params.leftMargin = model.paddingLeft;
                }
                root.setLayoutParams(params);
            }
        }

        TextView txtTitle = ((TextView)root.findViewById(R.id.view_all));
        txtTitle.setText(model.getItemName());
        // Root params are read again as FrameLayout params; only grid presenters change gravity,
        // combining their own gravity with vertical centering.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)root.getLayoutParams();
        if(model instanceof GridCardPresenter)
            params.gravity = ((GridCardPresenter) model).gravity | Gravity.CENTER_VERTICAL;
        root.setLayoutParams(params);
    }

    // == APIs ==

    public CardPresenter model;
    @Override
    public WidgetSpec getModel() {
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

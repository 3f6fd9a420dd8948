/*
 * Card view that inflates the card_view_titled layout and, after the base click handling, sends a
 * swimlane click to analytics with the card's item, row order, one-based column and row title. The
 * analytics call is skipped silently when the parent row, its PresenterRow model or this card's
 * model is missing.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.cards.PresenterRow;

import app.analytics.AnalyticsHelper;

import app.account.CatalogContent;
import app.account.EntityHelper;

public class TitledCardView_Land extends BaseCardView {
    public TitledCardView_Land(Context ctx) {
        super(ctx);
    }

    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(this.getContext(), R.layout.card_view_titled, this);
        return super.init();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        BaseRowView selectedRow = getParentRow();
        if (selectedRow == null) return;

        PresenterRow rowPresenter = (PresenterRow) selectedRow.getModel();
        if (rowPresenter == null) return;
        if (model == null) return;

        CatalogContent item = EntityHelper.toEntity(model.item);
        // Row order is -1 when the presenter row has no content.
        int row = rowPresenter.content != null ? rowPresenter.content.order : -1;
        // indexOf gives a zero-based position that is sent one-based: the third card reports 3,
        // and a model absent from the list reports 0.
        int col = rowPresenter.presenters.indexOf(model);
        AnalyticsHelper.getInstance().sendSwimlaneClickEvent(item, row, col + 1, rowPresenter.title);
    }

    public TitledCardView_Land(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public TitledCardView_Land(Context ctx, AttributeSet attrs, int defStyleAttrs) {
        super(ctx, attrs, defStyleAttrs);
    }
}

/*
 * Card view that inflates card_view, and on each click, after the base click handling, reports a
 * swimlane click to analytics. It reads the parent row's PresenterRow model, converts this card's
 * item into catalog content, and sends the row's order, this card's position in the row counted
 * from 1, and the row title.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.CatalogContent;
import app.account.EntityHelper;
import app.analytics.AnalyticsHelper;
import app.cards.PresenterRow;

public class CardView_Land extends BaseCardView {

    public CardView_Land(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView_Land(Context context) {
        super(context);
    }

    public CardView_Land(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(getContext(), R.layout.card_view, this);
        return super.init();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        BaseRowView parentRow = getParentRow();
        // A card outside a row, or with no bound row or card model, sends nothing.
        if (parentRow == null) return;
        PresenterRow parentModel = (PresenterRow) parentRow.getModel();
        if (parentModel == null || model == null) return;
        CatalogContent content = EntityHelper.toEntity(model.item);
        // Rows without content report order -1.
        int order = (parentModel.content == null ? -1 : parentModel.content.order);
        // The third presenter reports 3; a card not found in the list reports 0.
        int position = parentModel.presenters.indexOf(model) + 1;
        AnalyticsHelper.getInstance().sendSwimlaneClickEvent(content, order,position,parentModel.title);
    }
}

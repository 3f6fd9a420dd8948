/*
 * Card with a centred title that sits inside a row. A click first gets the base card handling,
 * then reports a category click to analytics with the parent block's order, the card's 1-based
 * position in its row and the row title.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.PageBlock;
import app.analytics.AnalyticsHelper;
import app.cards.PresenterRow;
import app.dialog.WidgetSpec;

public class CategoryCardView extends BaseCardView
{
	public CategoryCardView(Context context)
	{
		super(context);
	}
	
	public CategoryCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CategoryCardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// See init() of super class
	@Override
	public WidgetCardView init()
	{
		// The card layout is inflated before the base init runs.
		FrameLayout.inflate(getContext(), R.layout.card_view_center_titled, this);
		
		return super.init();
	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		
		BaseRowView row = getParentRow();

		// Cards outside a row report nothing.
		if (null == row)
		{
			return;
		}

		// the row model holds this card's presenter
		PresenterRow pRow = (PresenterRow)row.getModel();

		if (null == pRow || null == model)
		{
			return;
		}
		
		PageBlock item = (PageBlock) model.item;
		final PageBlock parent = pRow.content;
		// indexOf gives -1 for a card not in the list, which reports 0; the first card reports 1.
		int cardIndex = pRow.presenters.indexOf(model) + 1;
		
		// send event
		AnalyticsHelper.getInstance().sendCategoryClickEvent(item, parent != null ? parent.order : -1, cardIndex, pRow.title);
	}
	
	@Override
	public void update(WidgetSpec model)
	{
		super.update(model);
	}
}

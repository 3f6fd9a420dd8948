/*
 * Home carousel card that, after the normal card click, reports a carousel click event with the
 * row's content order, the card's 1-based position and the row title.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.ContentItem;
import app.analytics.AnalyticsHelper;
import app.cards.PresenterRow;

public class HomeCardView extends BaseCardView {
	public HomeCardView(Context context) {
		super(context);
	}
	public HomeCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HomeCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public WidgetCardView init() {
		inflate(getContext(), R.layout.home_card, this);
		return super.init();
	}
	
	@Override
	public void onClick(View v) {
		
		// The regular card listener runs first; analytics only follow when a parent row exists.
		super.onClick(v); // fire normal listener
		
		BaseRowView rv = getParentRow();
		if(rv==null) {
			return;
		}
		
		PresenterRow pr = (PresenterRow) rv.getModel();
		
		if( pr != null && model != null && model.item instanceof ContentItem) {
			ContentItem ci = (ContentItem) model.item;
			
			// A row without content reports order -1.
			int contentOrder = pr.content != null ? pr.content.order : -1;
			// indexOf gives -1 when the presenter is not in the row, which becomes position 0
			// after the +1 below; a first card at index 0 is reported as 1.
			int widgetOrder = pr.presenters.indexOf(model);
			String str = pr.title;
			AnalyticsHelper.getInstance().sendCarouselClickEvent(ci, contentOrder, widgetOrder + 1, str, false);
			
		}
	}
}

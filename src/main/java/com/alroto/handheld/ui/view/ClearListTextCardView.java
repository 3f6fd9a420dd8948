/*
 * Text card that inflates the clear-list layout, runs the base text-card init, then sets a
 * rectangular ripple as its foreground.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.android.starzcommon.util.ui.BaseTextCardView;

public class ClearListTextCardView extends BaseTextCardView
{
	public ClearListTextCardView(Context context)
	{
		super(context);
	}

	public ClearListTextCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ClearListTextCardView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public WidgetCardView init()
	{
		FrameLayout.inflate(getContext(), R.layout.card_view_text_clear_list, this);
		
		super.init();
        // The foreground draws over the content, so the ripple shows above the text; it is set
        // after the base init so it is applied last.
        setForeground(getContext().getResources().getDrawable(R.drawable.ripple_effect_rect));
		return this;
	}
}

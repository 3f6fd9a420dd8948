package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

/**
 * Copyright view
 */
@Deprecated
public class CopyrightView extends LabelView
{
	public CopyrightView(Context context)
	{
		super(context);
	}

	public CopyrightView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CopyrightView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public WidgetCardView init()
	{
		FrameLayout.inflate(getContext(), R.layout.copyright_view, this);
		// Returns without calling LabelView's init.
		return this;
	}

	@Override
	public void onAttachedToWindow()
	{
		// The width change happens after the base attach handling; it expects layout params to be
		// present at attach.
		super.onAttachedToWindow();
		// set to full size
		final ViewGroup.LayoutParams lp = getLayoutParams();
		
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		setLayoutParams(lp);
	}
}

/*
 * Button card that inflates a single "find more" button and reports taps to a FindMoreListener
 * once a model is bound; it keeps no selection or refresh state.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.dialog.WidgetSpec;
import app.ui.model.FindMoreButtonItem;

public class FindMoreButtonView extends WidgetCardView implements View.OnClickListener {

	public FindMoreButtonItem model;
	public String TAG = getClass().getSimpleName();

    public FindMoreButtonView(Context context) { super(context); }
    public FindMoreButtonView(Context context, AttributeSet attrs) { super(context, attrs); }
    public FindMoreButtonView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
	public WidgetCardView init() {
    	FrameLayout.inflate(getContext(), R.layout.find_more_episodes_view, this);
	    return this;
	}
    
    @Override
	public void refresh() {
		
	}
	
	@Override
	public void update(WidgetSpec m) {
		model = (FindMoreButtonItem) m;
		
		// The click listener is attached here rather than in init, so the button stays inert until
		// a model is bound.
		findViewById(R.id.btn_find_more).setOnClickListener(this);
		
	}

	@Override
	public void select(boolean forced) {
		
	}

	@Override
	public void unselect(boolean forced) {
		
	}

	@Override
    public FindMoreButtonItem getModel() {
		return (FindMoreButtonItem) model;
	}
	
	@Override
	public void onClick(View v) {
		// The listener is cast without a type check, so a non-null listener of another type throws
		// ClassCastException on click.
		FindMoreListener fl = (FindMoreListener) getListener();
		// Taps before update, or with no listener, do nothing.
		if (model != null && fl != null) {
			fl.onFindMoreClick();
		}
	}

	public interface FindMoreListener extends CardListener {
		void onFindMoreClick();
	}
}

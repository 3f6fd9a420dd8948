/*
 * Card for offline content. It inflates its own layout into the card before the base
 * initialisation runs. On each update it makes the play button visible and clears the root view's
 * gravity.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.dialog.WidgetSpec;

import app.ui.model.PlaceholderCardItem;

public class OfflineCardView extends BaseCardView {
	public OfflineCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OfflineCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OfflineCardView(Context context) {
		super(context);
	}

	@Override
	public WidgetCardView init() {
		// The layout is inflated before super.init(), so its children already exist when the base
		// initialisation runs.
		this.inflate(getContext(), R.layout.offline_card_view, this);
		return super.init();
	}

	@Override
	public void refresh() {
		super.refresh();

	}

	@Override
	public void update(WidgetSpec model) {
		super.update(model);
		findViewById(R.id.play_button).setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)root.getLayoutParams();

		PlaceholderCardItem presenter = (PlaceholderCardItem)this.model;

		// Gravity 0 removes any gravity from the layout or base class, so the frame places the
		// root at its top-left.
		params.gravity = 0;

		root.setLayoutParams(params);

	}
}

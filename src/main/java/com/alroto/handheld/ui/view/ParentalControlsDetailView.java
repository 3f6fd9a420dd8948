/*
 * Row card for one rating in the parental controls list. init inflates the row layout and caches
 * its views. update stores the rating item, shows its title and toggles a lock icon. A tap on the
 * row reaches the card listener as onRatingSelected with the stored item. Selection and
 * unselection leave the card unchanged.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.dialog.WidgetSpec;

import app.ui.model.ParentalControlsDetailItem;

/**
 * The card view for the list in the parental controls screen.
 */

public class ParentalControlsDetailView extends WidgetCardView implements View.OnClickListener {

	private static final String TAG = ParentalControlsDetailView.class.getSimpleName();

	private ParentalControlsDetailItem model;
	private View container;
	private TextView ratingName;
	private View ratingLock;

	public ParentalControlsDetailView(Context context) {
		super(context);
	}

	public ParentalControlsDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParentalControlsDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void select(boolean force) {
	}

	@Override
	public void unselect(boolean force) {
	}

	@Override
	public com.alroto.android.starzcommon.util.ui.WidgetCardView init() {
		this.inflate(getContext(), R.layout.parental_control_detail_item, this);
		container = findViewById(R.id.parental_control_row_layout);
		// The whole row is the tap target, and onClick matches on its id.
		container.setOnClickListener(this);
		ratingName = (TextView)findViewById(R.id.rating_name);
		ratingLock = findViewById(R.id.rating_lock);
		return this;
	}

	@Override
	public void onClick(View v) {
		// The card listener must implement DetailListener, or this cast throws.
		DetailListener listener = (DetailListener)getListener();
		int id = v.getId();

		if (id == R.id.parental_control_row_layout) {
			listener.onRatingSelected(model);
		}
	}


	@Override
	public void refresh() {
		update(model);
	}

	@Override
	public void update(WidgetSpec model) {
		this.model = (ParentalControlsDetailItem)model;
		// The null checks let update run before init has found the views; the item is stored
		// either way.
		if (ratingName != null) {
			ratingName.setText(this.model.getTitle());
		}
		if (ratingLock != null) {
			// The lock shows whenever the item has no control or its control is disabled. It
			// leaves the layout only when an enabled control exists.
			ratingLock.setVisibility(this.model.control != null && this.model.control.enabled ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public WidgetSpec getModel() {
		return model;
	}

	public interface DetailListener extends WidgetCardView.CardListener {
		void onRatingSelected(ParentalControlsDetailItem item);
	}
}

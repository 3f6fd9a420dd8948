/*
 * Text label card that shows a TextLabelItem's text and takes its top padding and bottom margin
 * from the item; anything else clears the text.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.dialog.WidgetSpec;
import app.ui.model.TextLabelItem;

public class LabelView extends WidgetCardView {

	public TextLabelItem model;
	public String TAG = getClass().getSimpleName();

	public LabelView(Context context) { super(context); }
	public LabelView(Context context, AttributeSet attrs) { super(context, attrs); }
	public LabelView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	@Override
	public WidgetCardView init() {
		FrameLayout.inflate(getContext(), R.layout.label_view, this);
		return this;
	}

	@Override
	public void refresh() {

	}

	@Override
	public void update(WidgetSpec m) {
		// The title view is found by the id from the com.appsflyer R class, as the label_view
		// layout must provide.
		TextView vText = findViewById(com.appsflyer.R.id.title);

		// A null or other model only clears the text and keeps the previous model field.
		if (!(m instanceof TextLabelItem)) {
			vText.setText("");
		} else {
			model = (TextLabelItem) m;

			vText.setText(model.text);
			int padding = vText.getPaddingStart();
			// A null badge keeps the view's current top padding, while a badge of 12 sets a top
			// padding of 12 pixels.
			int top = model.badge == null ? vText.getPaddingTop() : model.badge;
			int right = vText.getPaddingRight();
			// Bottom padding is always reset to 0; start and right padding are kept.
			int bottom = 0;
			vText.setPadding(padding, top,
					right, bottom);

			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) vText.getLayoutParams();
			// The bottom margin comes from the item's style value, which assumes the parent gives
			// MarginLayoutParams.
			margin.bottomMargin = model.style;
			vText.setLayoutParams(margin);
		}
	}

	@Override
	public void select(boolean forced) {

	}

	@Override
	public void unselect(boolean forced) {

	}

	@Override
	public TextLabelItem getModel() {
		return (TextLabelItem) model;
	}
}

/*
 * Row card for one profile in the parental controls list. init inflates the row and wires its edit
 * button. update stores the item, writes the profile name and loads the profile icon through
 * Glide. A tap on the edit button reaches the card listener's onEditClicked with the stored item.
 * Selection and unselection leave the card unchanged.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.dialog.WidgetSpec;

import app.ui.model.ParentalControlsListItem;

public class ParentalControlsListView extends WidgetCardView implements View.OnClickListener {

	private static final String TAG = ParentalControlsListView.class.getSimpleName();

	private ParentalControlsListItem model;
	private ImageView profileImage;
	private TextView profileName;
	private Button editButton;

	public ParentalControlsListView(Context context) {
		super(context);
	}

	public ParentalControlsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParentalControlsListView(Context context, AttributeSet attrs, int defStyle) {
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
		this.inflate(getContext(), R.layout.parental_control_list_item, this);
		profileImage = (ImageView)findViewById(R.id.profile_icon);
		profileName = (TextView)findViewById(R.id.profile_name);
		editButton = (Button)findViewById(R.id.edit_parental_controls_btn);
		// Only the edit button listens for clicks, so taps elsewhere on the row do nothing here.
		editButton.setOnClickListener(this);
		return this;
	}

	@Override
	public void onClick(View v) {

		// Throws if the card listener does not implement ListListener.
		ListListener listener = (ListListener)getListener();
		int id = v.getId();

		if (id == R.id.edit_parental_controls_btn) {
			listener.onEditClicked(model);
		}
	}


	@Override
	public void refresh() {
		update(model);
	}

	@Override
	public void update(WidgetSpec model) {
		this.model = (ParentalControlsListItem)model;
		if (profileName != null) {
			// A missing profile sets the name to null rather than leaving the earlier text in
			// place.
			profileName.setText(this.model.profiles != null ? this.model.profiles.name : null);
		}
		if (profileImage != null) {
			// Glide is bound to the hosting Activity, so this view's context must be an Activity
			// or the cast throws.
			RequestManager requestManager = Glide.with((Activity)getContext());
			// The image request is made even when there is no profile, with a null URL, rather
			// than skipping the image view.
			ImageHelper.loadImageWithTransform(
					requestManager,
					this.model.profiles != null ? this.model.profiles.getIconUrl() : null,
					true)
				.into(profileImage);
		}
	}

	@Override
	public WidgetSpec getModel() {
		return model;
	}

	public interface ListListener extends WidgetCardView.CardListener {
		void onEditClicked(ParentalControlsListItem item);
	}
}

/*
 * A small status badge that shows exactly one of three children: an image (an animated download
 * drawable or a warning bell), a completion mark, or a number. setStatus maps integer codes to a
 * child and routes through showOnly. showOnly hides all the children and stops any running
 * animation before revealing the chosen one.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;

public class MorePill extends RelativeLayout {
	public AnimatedVectorDrawable downloadAnimation;

	public ImageView pillImageView, completeView;
	public TextView numberView;

	public MorePill(Context context) {
		super(context);
		initViews();
	}

	public MorePill(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public final void showOnly(View viewToShow) {
		pillImageView.setVisibility(View.GONE);
		if (downloadAnimation != null)
			downloadAnimation.stop();
		completeView.setVisibility(View.GONE);
		numberView.setVisibility(View.GONE);
		if (viewToShow != null) {
			viewToShow.setVisibility(View.VISIBLE);
			// The animation is started only when the revealed view is the pill image, so showing
			// the number or the completion mark leaves it stopped.
			if (pillImageView.getVisibility() == View.VISIBLE &&
					downloadAnimation != null)
				downloadAnimation.start();
		}
	}

	public void initViews() {
		inflate(getContext(), R.layout.more_pill, this);
		numberView = (TextView)findViewById(R.id.number);
		pillImageView = (ImageView)findViewById(R.id.pill_image);
		completeView = (ImageView)findViewById(R.id.complete);
		// Assigns a fixed id only when none was given, so an id from the layout XML is kept.
		if (getId() == View.NO_ID) {
			setId(R.id.more_pill);
		}
	}

	public void setNumberStatus(int number) {
		numberView.setText(number + "");
		showOnly(numberView);
	}

	public void setStatus(int status) {
		if (status == 0) {
			// Code 0 loads a fresh animated drawable on each call; codes 1 and 2 show the mark or
			// the number 0; code 3 shows a static bell; any other code changes nothing.
			downloadAnimation = (AnimatedVectorDrawable)getResources().getDrawable(R.drawable.more_download_anim);
			pillImageView.setImageDrawable(downloadAnimation);
			showOnly(pillImageView);
		} else if (status == 1) {
			showOnly(completeView);
		} else if (status == 2) {
			setNumberStatus(0);
		} else if (status == 3) {
			// Cleared so that showOnly does not start an animation that is no longer on the image.
			downloadAnimation = null;
			pillImageView.setImageDrawable(getResources().getDrawable(R.drawable.warning_bell_black_on_yellow));
			showOnly(pillImageView);
		}
	}
}

/*
 * Carousel card that can play an inline video preview over its artwork. init inflates the preview
 * layout, sizes the metadata block and stretches the card to the window width. update binds the
 * title, subtitle, segmented info and description from the presenter's catalog content. Playback
 * is driven from outside through prepareForAutoPreview, renderingNow, updateProgress and
 * stopAutoPreview. Selection, unselection and clicks go to a PreviewListener when the card
 * listener is one. The mute flag is held by that listener and pushed to the shared BasePlayer
 * volume.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.CachedModel;
import app.account.ContentItem;
import app.account.CatalogContent;

import app.analytics.AnalyticsHelper;

import app.cards.CardPresenter;
import app.cards.PresenterRow;

import app.dialog.BaseViewModel;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;

import app.norvefen.catalog.ItemKind;

import app.ui.model.PreviewCardPresenter;

import player.BasePlayer;

public class PreviewCardView extends BaseCardView {

	/**
	 * Every call site checks instanceof before using this interface, so other card listeners
	 * simply receive none of these events.
	 */
	public interface PreviewListener extends BaseCardView.CardListener {

		void setMute(boolean m0);

		boolean isMute();

		void onPreviewUnselected(PreviewCardView v, PreviewCardPresenter p1);

		void onPreviewExpandClicked(PreviewCardView v, PreviewCardPresenter p1);

		void onPreviewMetadataClicked(CachedModel accountModel, PreviewCardPresenter p1, int position);

		void onPreviewSelected(PreviewCardView v, PreviewCardPresenter p1);

	}

	private ProgressBar progress;
	private ImageView playMuter;
	private ImageView playExpander;
	private FrameLayout playFrame;
	private SurfaceView playRender;
	private ViewGroup playControls;
	private ImageView titleImage;
	private TextView title;

	private TextView subtitle;
	private TextView segmentedInfo;

	private TextView detail;

	public PreviewCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public PreviewCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PreviewCardView(Context context) {
		super(context);
	}

	public CatalogContent getBeingPlayed() {
		CardPresenter presenter = this.model;
		// Returns the content only for a preview presenter. The item must then be Castable, or the
		// cast throws.
		return presenter instanceof PreviewCardPresenter ? ((ItemKind.Castable)((PreviewCardPresenter)presenter).item).getAs(CatalogContent.class) : null;
	}

	public SurfaceView getPlayRender() {
		return playRender;
	}

	@Override
	public com.alroto.android.starzcommon.util.ui.WidgetCardView init() {

		FrameLayout.inflate(getContext(), R.layout.preview_card, this);

		playFrame = (FrameLayout)findViewById(R.id.play_video_frame);
		playRender = (SurfaceView)findViewById(R.id.play_video_render);
		playMuter = (ImageView)findViewById(R.id.play_muter);
		playExpander = (ImageView)findViewById(R.id.play_expander);

		progress = (ProgressBar)findViewById(R.id.timeline_progress);
		playControls = (ViewGroup)findViewById(R.id.play_controls);

		title = (TextView)findViewById(com.appsflyer.R.id.title);
		titleImage = (ImageView)findViewById(R.id.title_image);
		segmentedInfo = (TextView)findViewById(R.id.segmented_info);
		subtitle = (TextView)findViewById(R.id.subtitle);
		detail = (TextView)findViewById(R.id.description);

		// The mute button starts activated, which matches full volume, until
		// reflectVolumeAttenuation sets it from the player.
		playMuter.setActivated(true);
		playMuter.setOnClickListener(this);
		playExpander.setOnClickListener(this);

		// The context must be an Activity for the window size lookup.
		Point getWindowSize = AppUtils.getWindowSize((Activity)getContext());
		// size title width
		LinearLayout title = (LinearLayout)findViewById(R.id.metadata);
		ViewGroup.LayoutParams titleParams = title.getLayoutParams();
		// Worked widths: a tablet window 1200 px wide gives 1200 × 0.6667 × 5/8 ≈ 500 px, and a
		// phone 1080 px wide gives 1080 × 5/8 = 675 px. The local variable here is the metadata
		// container and shadows the title text field.
		if (AppUtils.hasTabletFlag(getResources())) {
			titleParams.width = (int)((getWindowSize.x * 0.6667) * 5.0 / 8.0);
		}
		else {
			titleParams.width = (int)(getWindowSize.x * 5 / 8.0);
		}
		title.setLayoutParams(titleParams);
		title.setOnClickListener(this);

		// then fit card into screen
		WidgetCardView base = super.init();
		// The width is set after super.init(), so it overrides the base setup and every preview
		// card spans the full window width.
		ViewGroup.LayoutParams params = root.getLayoutParams();
		params.width = getWindowSize.x;
		root.setLayoutParams(params);
		return base;
	}

	public boolean isPlaying() {
		// Playing is inferred from the frame, which prepareForAutoPreview shows and
		// stopAutoPreview hides.
		return playFrame.getVisibility() == VISIBLE;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		BaseRowView parentRow = getParentRow();
		// After the base handling, a card outside a row ignores every click here, including mute
		// and expand.
		if (parentRow == null) {
			return;
		}

		if (v == playMuter) {
			// Mute toggles only while BasePlayer is not active and the preview frame is visible;
			// otherwise the tap has no effect.
			if (!BasePlayer.getInstance().isActive()) {
				if (playFrame.getVisibility() == View.VISIBLE) {
					reflectVolumeAttenuation(true);
				}
			}
		}
		else if (v == playExpander) {
			WidgetCardView.CardListener mainListener = getListener();
			PreviewCardPresenter presenter = (PreviewCardPresenter)this.model;

			if (mainListener instanceof PreviewListener && presenter != null) {
				((PreviewListener)mainListener).onPreviewExpandClicked(this, presenter);
			}
		}
		else {
			// A metadata tap notifies the listener and then also falls through to the analytics
			// event below.
			if (v.getId() == R.id.metadata) {
				WidgetCardView.CardListener mainListener = getListener();
				PreviewCardPresenter presenter = (PreviewCardPresenter)this.model;

				if (mainListener instanceof PreviewListener && presenter != null) {
					((PreviewListener)mainListener).onPreviewMetadataClicked(presenter.item, presenter, RowAdapter.getPosition(this));
				}
			}

			PresenterRow row = (PresenterRow)parentRow.getModel();
			if (row != null && this.model != null) {
				// Order is -1 when the row has no content. Position is 1-based: the third
				// presenter gives 3, and a presenter missing from the list gives 0. The last
				// argument is true when BasePlayer is not active.
				int order = (row.content != null) ? row.content.order : -1;
				int position = row.presenters.indexOf(this.model) + 1;

				AnalyticsHelper.getInstance().sendCarouselClickEvent(this.model.item, order, position, row.title, !BasePlayer.getInstance().isActive());
			}
		}
	}


	@Override
	public void onDetachedFromWindow() {
		// The preview session is stopped before the base detach runs, through the RowViewPreview
		// found as this card's parent.
		WidgetCardView parent = WidgetCardView.getFirstParent(this);
		if (parent instanceof RowViewPreview) {
			if (this.model instanceof PreviewCardPresenter) {
				((RowViewPreview)parent).stopSession(((PreviewCardPresenter)this.model).findSession());
			}
		}
		super.onDetachedFromWindow();
	}

	public void prepareForAutoPreview(long maxProgress) {

		// stopAutoPreview(true, …) may have hidden the render surface, so it is shown again before
		// the frame.
		if (playRender.getVisibility() == View.GONE) {
			playRender.setVisibility(View.VISIBLE);
		}

		playFrame.setVisibility(View.VISIBLE);

		// The long maximum is narrowed to int for the ProgressBar. The stored mute flag is then
		// applied without flipping it.
		progress.setMax((int)maxProgress);

		// set media mute/unmute
		reflectVolumeAttenuation(false);
	}

	public void reflectVolumeAttenuation(boolean toggle) {
		WidgetCardView.CardListener mainListener = getListener();

		if (mainListener instanceof PreviewListener) {

			// Example: isMute() false with toggle true gives mute true, volume 0, a deactivated
			// button and setMute(true). The button state and the stored flag both come from the
			// player's actual volume afterwards, not from the requested value.
			boolean mute = ((PreviewListener)mainListener).isMute();

			if (toggle) {
				mute = !mute;
			}

			float v = (mute) ? 0.0f : 1.0f;
			BasePlayer.getInstance().setVolumeLevel(v, false, toggle);

			playMuter.setActivated(BasePlayer.getInstance().volume == 1.0f);

			((PreviewListener)mainListener).setMute(BasePlayer.getInstance().volume == 0.0f);
		}
	}

	public void renderingNow() {
		// The artwork fades to transparent over 500 ms while the timeline and play controls
		// appear.
		imageView.animate().alpha(0).setDuration(500).start();
		progress.setVisibility(View.VISIBLE);
		playControls.setVisibility(View.VISIBLE);
	}


	@Override
	public void select(boolean force) {

		// at the very least make it sure the play render is on
		playRender.setVisibility(View.VISIBLE);

		WidgetCardView.CardListener mainListener = getListener();
		PreviewCardPresenter presenter = (PreviewCardPresenter)this.model;

		// Selection starts no playback here; it only makes the surface visible and notifies the
		// listener.
		if (mainListener instanceof PreviewListener && presenter != null) {
			((PreviewListener)mainListener).onPreviewSelected(this, presenter);
		}
	}

	public void stopAutoPreview(boolean hideRender, boolean stopSession) {
		//reset the card
		playFrame.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		playControls.setVisibility(View.GONE);

		// unselect passes true for both flags, so the surface is hidden and the session stopped.
		if (hideRender) {
			playRender.setVisibility(View.GONE);
		}

		// A 1 ms animation restores the artwork's opacity almost at once.
		imageView.animate().alpha(1f).setDuration(1).start();

		if (stopSession) {
			WidgetCardView parent = WidgetCardView.getFirstParent(this);
			if (parent instanceof RowViewPreview) {
				if (this.model instanceof PreviewCardPresenter) {
					((RowViewPreview)parent).stopSession(((PreviewCardPresenter)this.model).findSession());
				}
			}
		}
	}

	@Override
	public void unselect(boolean force) {

		WidgetCardView.CardListener mainListener = getListener();
		// The listener and presenter are read before cleanup, and the listener is notified only
		// after the preview has fully stopped.
		PreviewCardPresenter presenter = (PreviewCardPresenter)this.model;

		// in case not cleaned up do it now
		stopAutoPreview(true, true);

		if (mainListener instanceof PreviewListener && presenter != null) {
			((PreviewListener)mainListener).onPreviewUnselected(this, presenter);
		}
	}

	@Override
	public void update(WidgetSpec model) {
		super.update(model);

		// Progress and max are cleared so the new item starts with an empty timeline.
		progress.setProgress(0);
		progress.setMax(0);

		PreviewCardPresenter presenter = (PreviewCardPresenter)model;
		// The presenter item must be Castable, or this cast throws.
		CatalogContent content = ((ItemKind.Castable)presenter.item).getAs(CatalogContent.class);

		//Match card style
		if (this.titleImage != null) this.titleImage.setMaxHeight(this.model.baseHeight >> 2);
		// Just before binding, the title image was capped at baseHeight >> 2, a quarter of the
		// base height; for example, 400 gives 100.
		ImageHelper.bindImage(Glide.with(this), this.title, this.titleImage, content, presenter);
		subtitle.setVisibility(VISIBLE);

		// A non-empty speciality label wins. Otherwise display info goes here only when the layout
		// has no segmented info view, since that view shows it instead. With neither, the subtitle
		// is hidden.
		if (!TextUtils.isEmpty(presenter.item instanceof ContentItem ? ((ContentItem)presenter.item).specialityLabel : null)) {
			subtitle.setText(presenter.item instanceof ContentItem ? ((ContentItem)presenter.item).specialityLabel : null);
		}
		else if (content != null && segmentedInfo == null) {
			subtitle.setText(BaseViewModel.createDisplayInfo(content, this.getResources()).build());
		}
		else {
			subtitle.setVisibility(View.GONE);
		}
		if (segmentedInfo != null) {
			segmentedInfo.setVisibility(VISIBLE);
			// With no content the segmented line is hidden again, even though it was just made
			// visible.
			if (content != null) {
				segmentedInfo.setText(BaseViewModel.createDisplayInfo(content, this.getResources()).build());
			}
			else {
				segmentedInfo.setVisibility(View.GONE);
			}
		}
		if (detail != null) {
			detail.setVisibility(VISIBLE);
			// getDetailText() text takes priority over the content description.
			if (!TextUtils.isEmpty(presenter.getDetailText())) {
				detail.setText(presenter.getDetailText());
			}
			else if (content != null) {
				detail.setText(content.getDescription());
			}
			else {
				// The description is hidden only when there is neither detail text nor content.
				detail.setVisibility(View.GONE);
			}
		}

	}

	public void updateProgress(long progress, long max) {
		// The max is set before the progress because ProgressBar clamps progress to the current
		// max, which update resets to 0.
		this.progress.setMax((int)max);
		this.progress.setProgress((int)progress);
	}
}

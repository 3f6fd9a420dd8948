/*
 * Shows one series episode as a card: logline, segment label and a download button whose icon
 * reflects that episode's download state. update binds an EpisodeCardItem, registers the card with
 * BaseDownloadManager.instance for that content, and calls refresh, which reads the current
 * DownloadItem and maps it to exactly one of four icon states (plain download icon, spinner,
 * percentage text, done icon). Progress and deletion callbacks from the manager feed the same
 * state methods. The card registers on attach and on every update, and unregisters on detach.
 * Click handling sends download taps to an EpisodeCardListener and other taps to the base card
 * plus swimlane analytics.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import java.util.List;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.DownloadItem;
import app.account.EntityHelper;
import app.analytics.AnalyticsHelper;
import app.cards.CardPresenter;
import app.config.AuthManager;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.download.BaseDownloadManager;
import app.filterdrawer.MoreTextController;
import app.ui.model.EpisodeCardItem;

/**
 * Episode card with a download button whose icon tracks download progress. While attached it
 * listens to BaseDownloadManager for progress and deletion events.
 */
public class EpisodeCardView extends BaseCardView implements
        MoreTextController.OnMoreTextClickListener, BaseDownloadManager.ProgressListener,
        BaseDownloadManager.DownloadDeletedListener {

	public ProgressBar vQueueSpinner;
	public ImageView vDownloadIcon;

	public ImageView vDownloadPercentageFrame;
	private TextView vDownloadPercentage;
	private View vbtnDownload;
	private TextView vtxtLogline;
	private TextView vtxtSegmented;
	private View vbtnDownloadDummy;

	private MoreTextController moreTextHelper;


	public EpisodeCardView(Context context) { super(context); }
	public EpisodeCardView(Context context, AttributeSet attrs) { super(context, attrs); }
	public EpisodeCardView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
	public WidgetCardView init() {
    	// Inflates the episode layout into this view, so every findViewById below must run after
    	// this call.
    	FrameLayout.inflate(getContext(), R.layout.card_view_series_episode, this);

    	vbtnDownload = findViewById(R.id.download_button);
    	vbtnDownloadDummy = findViewById(R.id.download_button_dummy);
    	// Only the real download button gets this card as click listener; onClick tells it apart
    	// from other clicks by reference.
    	vbtnDownload.setOnClickListener(this);
		vQueueSpinner = findViewById(R.id.download_queue_spinner);
		vDownloadIcon = findViewById(R.id.download_action_icon);
		vDownloadPercentage = findViewById(R.id.download_percentage);
		vDownloadPercentageFrame = findViewById(R.id.download_percentage_frame);

		vtxtLogline = findViewById(R.id.logline);
		vtxtSegmented = findViewById(R.id.segmented_info);
		// The logline is wrapped in a MoreTextController that appends a clickable "more" span, and
		// its clicks come back through onMoreTextClicked.
		moreTextHelper = new MoreTextController(vtxtLogline, R.style.p1_a_left, R.string.more, R.style.h4_a_left,
				this, "EpisodeCard");
		moreTextHelper.setClickEnabled(true);

        // Width matches the parent and height wraps the content, whatever params the caller set
        // earlier.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	    return super.init();
	}

    @Override
	public boolean isSafe() {
	    return AppUtils.isViewAlive(this);
	}

    @Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resets the icon to the plain download state before any progress arrives, so a reattached
		// card does not keep a stale spinner or percentage.
		hideDownloadStatus();
		CatalogContent item = null;
		if(model!=null)
			item = ((EpisodeCardItem)model).item;
		// Registers for progress only when a model with content is already bound; otherwise
		// registration waits for update.
		if(item!=null)
			BaseDownloadManager.instance.addListener(this, item);
	}

	@Override
	public void onDetachedFromWindow() {
		// Unregisters before the base detach so a detached card no longer receives download
		// callbacks.
		BaseDownloadManager.instance.removeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void refresh() {
		super.refresh();
		// Looks up the stored download for the bound content and applies it directly (load is
		// false), so no second lookup is made.
		DownloadItem item = BaseDownloadManager.instance.getDownloadItem(((EpisodeCardItem)model).item);
		adjustDownloadProgress(item, false);
	}

	@Override
	public void update(WidgetSpec m) {
		super.update(m);

		// Registers for the newly bound content on every update, so a recycled card follows the
		// episode it now shows.
		BaseDownloadManager.instance.addListener(this, ((EpisodeCardItem)model).item);
		refresh();

		vtxtLogline.setVisibility(View.VISIBLE);
		vtxtSegmented.setVisibility(View.VISIBLE);

		// Phones, and small tablets in portrait, hide the logline and segment label; only larger
		// layouts fill them with the item label and description.
		if (!AppUtils.hasTabletFlag(getResources()) ||
				(AppUtils.hasSmallTabletFlag(getResources()) && !AppUtils.isLandscape(getResources()))) {
			vtxtLogline.setVisibility(View.GONE);
			vtxtSegmented.setVisibility(View.GONE);
		} else {
			vtxtSegmented.setText(((EpisodeCardItem) model).label);
			moreTextHelper.setOriginalText(((EpisodeCardItem)model).item.getDescription(), false);
		}

	    CatalogContent item = ((EpisodeCardItem)model).item;
		// adjust visibility of download button depending on availability of item
		if( vbtnDownload!=null && item!=null) {
			// The download button is visible only for content that is playable, downloadable and
			// not marked coming soon in its season.
			vbtnDownload.setVisibility(item.contentType.playable && item.isDownloadable &&
										!item.isComingSoonInSeason() ? View.VISIBLE : View.GONE);
		}

		// The dummy button is shown exactly when the real one is gone, so one of the two is
		// visible in each state.
		vbtnDownloadDummy.setVisibility(vbtnDownload.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
	}


	@Override
	public void onClick(View v) {
		WidgetCardView.CardListener l = getListener();
		// A tap counts as a download tap only if it hit the visible download button and the
		// listener implements EpisodeCardListener; every other case falls through to the base
		// click.
		if(v==vbtnDownload && vbtnDownload.getVisibility()==View.VISIBLE && l instanceof EpisodeCardListener) {
			((EpisodeCardListener)l).onEpisodeDownloadClick(((EpisodeCardItem)model).item);
		} else {
			super.onClick(v);
			CatalogContent item = EntityHelper.toEntity(model.item);
			// Sends a swimlane click with a 1-based position, so a card at adapter position 0 is
			// reported as 1, labelled with "season " and the season number.
			AnalyticsHelper.getInstance().sendSwimlaneClickEvent(item, 1, RowAdapter.getPosition(v)+1,
					"season " + item.getSeasonNumber());
		}
	}

	@Override
	public boolean onMoreTextClicked(MoreTextController mtv, TextView textView, String clickableString, int start, int end) {
		WidgetCardView.CardListener l = getListener();
		// Forwards the "more" tap as an ordinary card click; returns false only when the click was
		// forwarded and true when there is no card listener or no model item.
		if(l instanceof CardListener) {
			CardPresenter m = model;
			if(m == null || m.item==null)
				return true;
			((CardListener)l).onCardClick(m.item, m, RowAdapter.getPosition(this));
			return false;
		}
		return true;
	}

	/**
	 * Card listener that can also receive download taps for an episode.
	 */
	public interface EpisodeCardListener extends CardListener {
		void onEpisodeDownloadClick(CatalogContent item);
	}

	/**
	 * Maps a DownloadItem to one icon state; with load set it first asks the manager for the
	 * available download matching the given item.
	 */
	private void adjustDownloadProgress(DownloadItem previous, boolean load) {
		DownloadItem item;
		if(load) {
			item = BaseDownloadManager.instance.getDownloadIfAvailable(previous);
		} else {
			item = previous;
		}

		// Signed-out users and content with no download both get the plain download icon.
		if(!AuthManager.getInstance().isAuthenticated() || item == null) {
			hideDownloadStatus();
			return;
		}

		// If the download belongs to other content (compared by reference), the card's own item is
		// looked up and the method returns without changing the icon.
		if(((EpisodeCardItem)model).item != item.getContentMetadata()) {
			CatalogContent ci = ((EpisodeCardItem)model).item;
			BaseDownloadManager.instance.getDownloadItem(ci);
			return;
		}

		// Deferred or expired downloads show a spinner while the manager still counts them as
		// active, otherwise the plain icon.
		if(item.deferDownload || item.isExpired2()) {
			if (BaseDownloadManager.instance.isActiveDownload(item))
				showSpinner();
			else
				hideDownloadStatus();
			return;
		}

		int percentage = item.progressPercent;
		// A started download or one at 100 percent shows the done icon.
		if(item.isDownloadStarted() || percentage == 100) {
			showDownloaded();
		} else {
			// Out-of-range percentages and active downloads show the spinner; only an inactive
			// download between 0 and 99 shows a number, for example 42 gives the percentage text
			// for 42.
			if(percentage < 0 || percentage >= 100 || BaseDownloadManager.instance.isActiveDownload(item))
				showSpinner();
			else
				showPercentage(percentage);
		}
	}

	@Override
	public void onDownloadProgress(DownloadItem item) {
		if(model==null)
			return;
		// Reacts only to progress for the exact content object bound to this card.
		if(item.getContentMetadata() == model.item) {
			EpisodeCardView.this.adjustDownloadProgress(item, false);
		}
	}

	@Override
	public void onDownloadDeleted(List<DownloadItem> items) {
		CardPresenter m = model;
		CachedModel entity = null;
		if(m!=null)
			entity = m.item;

		// Without bound catalog content the card simply resets to the plain download icon.
		if(!(entity instanceof CatalogContent)) {
			hideDownloadStatus();
			return;
		}

		// Reads the current download for this card so the checks below compare against the
		// manager's present state.
		DownloadItem itemNow = BaseDownloadManager.instance.getDownloadItem((CatalogContent)entity);

		// if all complete items have been deleted or just an item that we have is in the list, then just hide the download status for the card
		if( items==null || items.isEmpty() ) {
			// ensure current item has not reappeared
			if(itemNow==null || !(BaseDownloadManager.instance.isActiveDownload(itemNow) || itemNow.deferDownload || itemNow.isActive()) )
				hideDownloadStatus();
		} else if(itemNow!=null && items.contains(itemNow)) {
			// The card's current download is among the deleted items, so its status is cleared.
			hideDownloadStatus();
		} else {
			// look for a deleted entry matching this card's id
			DownloadItem deleted = DownloadItem.createWithId(model.item.getId());
			if(items.contains(deleted))
				hideDownloadStatus();
		}
	}

	private void showPercentage(int percent) {
		// Values below 1, such as 0, show the spinner instead of a "0" label.
		if(percent<1) {
			showSpinner();
			return;
		}
		vQueueSpinner.setVisibility(View.GONE);
		vDownloadIcon.setVisibility(View.GONE);
		vDownloadPercentageFrame.setVisibility(View.VISIBLE);
		vDownloadPercentage.setVisibility(View.VISIBLE);
		vDownloadPercentage.setText(getResources().getString(R.string.percentage, percent));
	}

	private void showSpinner() {
		vQueueSpinner.setVisibility(View.VISIBLE);
		vDownloadPercentageFrame.setVisibility(View.GONE);
		vDownloadPercentage.setVisibility(View.GONE);
		vDownloadIcon.setVisibility(View.GONE);
	}

	/**
	 * Resets to the plain download icon; showSpinner, showPercentage and showDownloaded each set
	 * the same four views, so one state fully replaces another.
	 */
	private void hideDownloadStatus() {
		vQueueSpinner.setVisibility(View.GONE);
		vDownloadPercentageFrame.setVisibility(View.GONE);
		vDownloadPercentage.setVisibility(View.GONE);
		vDownloadIcon.setVisibility(View.VISIBLE);
		vDownloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download));
	}

	private void showDownloaded() {
		vQueueSpinner.setVisibility(View.GONE);
		vDownloadPercentageFrame.setVisibility(View.GONE);
		vDownloadPercentage.setVisibility(View.GONE);
		vDownloadIcon.setVisibility(View.VISIBLE);
		vDownloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_done));
	}
}

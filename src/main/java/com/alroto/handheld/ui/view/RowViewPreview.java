/*
 * Runs a horizontal carousel row whose selected card can auto-play a video preview and whose
 * selection advances on a timer. Selecting a card stores its view and presenter, and
 * `initiatePlay` then decides whether to play. Playback reuses a live session or requests one with
 * `PlaybackRequest`; `playListener` then opens the shared `BasePlayer` once the item's image delay
 * has passed. When nothing plays, a request fails or a preview finishes, a single `stepAutoScroll`
 * runnable is posted to move the carousel on, unless the user has snapped by hand. Player
 * callbacks update the card's render state and progress, and detaching cancels pending runnables
 * and releases the player.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.QuickPlayActivity;

import app.analytics.AnalyticsHelper;

import app.api.BaseApiRequest;
import app.api.PlaybackRequest;
import app.api.RequestManager;
import app.api.ResponseListener;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.ContentItem;
import app.account.PageBlock;
import model.PlaySession;

import app.cards.PresenterRow;

import app.dialog.RowAdapter;
import app.dialog.RowSelectionCallback;
import app.dialog.WidgetSpec;

import app.login.BaseStarzActivity;

import app.ui.model.PreviewCardPresenter;

import snap.RowSnapHelper;

import app.update.AppPrefs;

import java.util.HashSet;

import player.BasePlayer;
import player.PlaybackError;

public class RowViewPreview extends BaseRowView implements BasePlayer.PlayerCallback, PreviewCardView.PreviewListener
{
	public static final String MUTE_STATE = "mute";
	/**
	 * Delay in milliseconds before the next auto-scroll step when no preview plays: 7000 ms is 7
	 * s.
	 */
	private final long AUTO_SCROLL_EVERY = 7000L;
	/**
	 * Shorter delay, in milliseconds, used after a failed playback request or a player error.
	 */
	private final long AUTO_SCROLL_PLAY_ERROR = 5000L;

	/**
	 * Card and presenter from the last `onPreviewSelected`. `initiatePlay` dereferences both
	 * without null checks, so it relies on a selection having happened.
	 */
	private PreviewCardView previewCard;
	private PreviewCardPresenter previewPresenter;
	/**
	 * Session last handed to the player. `startPlayer` stops it before opening a different one,
	 * and `stopSession` substitutes it for another session of the same content.
	 */
	private PlaySession lastSession;
	private boolean mute = true;
	/**
	 * Set by `onUserSnapSelection`. It suppresses the delayed advances after errors, no-play
	 * decisions and finished previews, and it is cleared only on detach.
	 */
	private boolean noAutoScroll = false;
	/**
	 * Wall-clock time in milliseconds when the playback request was enqueued. `onSuccess`
	 * subtracts the elapsed time from the image delay.
	 */
	private long seedStartPlay;

	/**
	 * `getListener()` is cast to this type throughout, so any listener set on this view must
	 * implement it.
	 */
	public interface RowListener extends BaseCardView.CardListener
	{
		boolean allowsAutoPlay(RowViewPreview v);

		void onRowDetached(RowViewPreview v);

		boolean isPreviewSuppressed();
	}

	public RowViewPreview(Context context)
	{
		super(context);
	}

	public RowViewPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RowViewPreview(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public WidgetCardView init()
	{
		inflate(getContext(), R.layout.row_home_top, this);
		return super.init();
	}

	@Override
	public void setMute(boolean mute)
	{
		this.mute = mute;
	}

	@Override
	public boolean isMute()
	{
		return mute;
	}

	@Override
	public void onPreviewSelected(PreviewCardView v, PreviewCardPresenter presenter)
	{
		Fragment parent = AppUtils.findFragmentForView(this);
		RowListener listener = (RowListener) getListener();
		boolean suppress = listener == null ? false : listener.isPreviewSuppressed();
		previewCard = v;
		previewPresenter = presenter;
		// Playback starts only when the parent fragment passes isResumed and the listener is not
		// suppressing previews. A missing listener counts as not suppressing.
		if (parent != null && parent.isResumed() && !suppress)
			initiatePlay(false, false);
	}

	@Override
	public void onPreviewUnselected(PreviewCardView v, PreviewCardPresenter presenter)
	{
	}

	/**
	 * No-op listener returned to the adapter as its one-time listener.
	 */
	private RowAdapter.RowEventListener firstViewAttachListener = new RowAdapter.RowEventListener()
	{
		@Override
		public void onRowSelected(int position)
		{
		}
	};

	@Override
	public RowAdapter.RowEventListener getAdapterOneTimeListener()
	{
		return firstViewAttachListener;
	}

	private Runnable startPlayTimed;

	/**
	 * Cancels any pending delayed start before creating a new one, so at most one delayed
	 * `startPlayer` is posted at a time. The runnable is kept in the field so
	 * `removeStartPlayTimed` can cancel it.
	 */
	private Runnable startPlayTimed(final PlaySession pp)
	{
		removeStartPlayTimed();
		startPlayTimed = () -> startPlayer(true, pp);
		return startPlayTimed;
	}

	private void removeStartPlayTimed()
	{
		if (startPlayTimed != null)
		{
			removeCallbacks(startPlayTimed);
		}
	}

	/**
	 * Receives playback-start results. `accept` reports whether this view is still attached to a
	 * window.
	 */
	private ResponseListener<PlaySession> playListener = new ResponseListener<PlaySession>()
	{
		@Override
		public boolean accept(boolean fromCache)
		{
			return isAttachedToWindow();
		}

		@Override
		public void onResult(PlaySession pp, boolean fromCache, BaseApiRequest.RequestParams params1)
		{
		}

		@Override
		public void onSuccess(PlaySession pp, boolean fromCache, BaseApiRequest.RequestParams params1)
		{
			PreviewCardPresenter pcp = null;
			// Finds the carousel presenter whose primary episode is the very object the request
			// was made for (reference equality). The first match wins.
			for (int p = 0, s = carouselAdapter.getRealItemCount(); p < s; p++)
			{
				PreviewCardPresenter present = (PreviewCardPresenter) carouselAdapter.getItem(p);
				if (present.findPrimaryEpisode() == ((PlaybackRequest.PlaybackParams) params1).content)
				{
					pcp = present;
					break;
				}
			}
			// Plays only if the matched presenter is still the selected one, so a response for a
			// card the user has moved past is ignored.
			if (pcp == previewPresenter && pcp != null)
			{
				stopAutoScroll("playListener.onResponseUi playback");
				long delaySeconds = 0;
				if (pcp.item instanceof ContentItem)
				{
					ContentItem content = (ContentItem) pcp.item;
					// a negative delay on the item falls back to the carousel's value
					delaySeconds = content.imageDelay >= 0 ? content.imageDelay : content.carousel.imageDelay;
				}
				else if (pcp.item instanceof PageBlock)
				{
					PageBlock pg = (PageBlock) pcp.item;
					delaySeconds = pg.imageDelay;
				}
				// Example: an image delay of 3 s with a request that took 1200 ms gives 3000 −
				// 1200 = 1800 ms, so the start is posted. If the request took 3500 ms, the result
				// is −500 and playback starts at once.
				long timeSinceStarted = System.currentTimeMillis() - seedStartPlay;
				long delay = delaySeconds * 1000L - timeSinceStarted;
				if (delay <= 0)
					startPlayer(true, pp);
				else
				{
					postDelayed(startPlayTimed(pp), delay);
				}
			}
		}

		@Override
		public void onError(final VolleyError error, BaseApiRequest.RequestParams params1)
		{
			{
				// Advances after 5 s only when the failed request was for the currently selected
				// card and the user has not snapped manually.
				boolean should = previewPresenter.findPrimaryEpisode() == ((PlaybackRequest.PlaybackParams) params1).content && !noAutoScroll;
				if (should)
					advance(AUTO_SCROLL_PLAY_ERROR);
			}
		}
	};

	/**
	 * Order: cancel any pending delayed start and auto-scroll, then decide. Playing requires the
	 * browsing-autoplay preference, the item's `autoPlay` flag (only `PageBlock` and `ContentItem`
	 * carry one; other types never play) and the listener's consent, where a missing listener
	 * consents. `whoCares` reaches `startPlayer`, where it chooses between the saved position and
	 * zero.
	 */
	private void initiatePlay(boolean whoCares, boolean showProgressScreen)
	{
		{
			removeStartPlayTimed();
			stopAutoScroll("initiatePlay");
			RowListener listener = (RowListener) getListener();
			boolean play = AppPrefs.isAutoplayBrowsing(getContext());
			if (play)
			{
				CachedModel b = previewPresenter.item;
				boolean autoPlay = b instanceof PageBlock ? ((PageBlock) b).autoPlay : b instanceof ContentItem ? ((ContentItem) b).autoPlay : false;
				if (!autoPlay)
				{
					play = false;
				}
				else
				{
					play = listener == null ? true : listener.allowsAutoPlay(this);
				}
			}
			if (play)
			{
				if (BasePlayer.getInstance().isBusy())
				{
					// retry once the player is no longer busy
					BasePlayer player = BasePlayer.getInstance();
					Fragment fragment = AppUtils.findFragmentForView(this);
					if (fragment != null)
						player.firstFrameRendered.observe(fragment, playWaiter);
					return;
				}
				if (showProgressScreen)
				{
					previewCard.prepareForAutoPreview(0);
					previewCard.renderingNow();
				}
				// A session that is still alive is reused directly. Otherwise a new one is
				// requested for the primary episode, and the card's preview is stopped while
				// waiting.
				PlaySession pp = previewPresenter.findSession();
				if (isGoodSession(pp))
					startPlayer(whoCares, pp);
				else
				{
					CatalogContent content = previewPresenter.findPrimaryEpisode();
					if (content != null)
					{
						previewCard.stopAutoPreview(false, true);
						// Skips enqueueing when an asynchronous Start request for the same content
						// with this listener is already active, so repeated selections do not
						// duplicate requests.
						if (!isAlreadyOngoing(content))
						{
							seedStartPlay = System.currentTimeMillis();
							PlaybackRequest prq = new PlaybackRequest(getContext(), playListener, PlaybackRequest.PlaybackParams.forStart(content, null));
							RequestManager.instance.enqueue(null, prq);
						}
					}
					else
					{
						// There is no playable content, so the row schedules the next scroll step
						// and gives up the player views.
						previewCard.stopAutoPreview(false, true);
						{
							if (!noAutoScroll)
								advance(AUTO_SCROLL_EVERY);
						}
						BasePlayer.getInstance().releaseViews("initiatePlay", this);
					}
				}
			}
			else
			{
				{
					// Autoplay is not allowed: the row schedules the next scroll step and releases
					// the player views it may hold.
					if (!noAutoScroll)
						advance(AUTO_SCROLL_EVERY);
				}
				BasePlayer.getInstance().releaseViews("initiatePlay", this);
			}
		}
	}

	/**
	 * Retries playback once the player reports false, then unregisters itself so the retry happens
	 * once.
	 */
	private Observer<Boolean> playWaiter = new Observer<Boolean>()
	{
		@Override
		public void onChanged(Boolean isActive)
		{
			if (!isActive)
			{
				initiatePlay(false, false);
				BasePlayer.getInstance().removeListener(this);
			}
		}
	};

	/**
	 * Scans active `PlaybackRequest` instances for a Start request with this content and this
	 * listener. A match counts only if it is not synchronous, and no match gives false.
	 */
	private boolean isAlreadyOngoing(final CatalogContent content)
	{
		for (Object item : (HashSet) RequestManager.instance.getActiveRequests(PlaybackRequest.class, false))
		{
			PlaybackRequest rq = (PlaybackRequest) item;
			PlaybackRequest.PlaybackParams params = (PlaybackRequest.PlaybackParams) rq.params;
			if (params.action == PlaybackRequest.PlaybackAction.Start && params.content == content && rq.listener == playListener)
			{
				return !rq.synchronous;
			}
		}
		return false;
	}

	private boolean isGoodSession(PlaySession pp)
	{
		if (pp == null)
			return false;
		boolean should = pp.isAlive();
		return should;
	}

	/**
	 * Stops `lastSession` if it is still running and differs from `pp`, or if `pp` is null. The
	 * row then records `pp`, or the presenter's session when `pp` is null, and attaches the card's
	 * render view before opening the media.
	 */
	private void startPlayer(boolean whoCares, PlaySession pp)
	{
		if (lastSession != null &&
				!lastSession.stopped &&
				(pp == null ||
				pp != lastSession))
		{
			stopSession(lastSession);
		}
		this.lastSession = pp == null && previewPresenter != null ? previewPresenter.findSession() : pp;
		if (previewCard != null && lastSession != null)
		{
			BasePlayer.getInstance().attachView(previewCard.getPlayRender(), this, true, false, null);
			// Resumes only when `whoCares` is set and the saved position is more than 5 before the
			// end. Example: position 120 of 600 starts at 120000; position 597 fails 597 < 595 and
			// starts at 0.
			BasePlayer.getInstance().openWithLicense(lastSession.getMediaUrl(), lastSession.getLicenseUrl(),
					whoCares && lastSession.position < lastSession.content.duration - 5 ? lastSession.position * 1000L : 0);
		}
	}

	public boolean stopSession(PlaySession session)
	{
		// a different session for the same content is replaced by the one that is actually playing
		if (session != null && lastSession != null && session != lastSession && lastSession.content == session.content)
			session = lastSession;
		// Enqueues a Stop request with no listener and returns the enqueue result. A null or
		// already stopped session yields false.
		if (session != null && !session.stopped)
		{
			PlaybackRequest prq = new PlaybackRequest(getContext(), (ResponseListener) null, PlaybackRequest.PlaybackParams.forStop(session));
			return RequestManager.instance.enqueue(null, prq);
		}
		return false;
	}

	@Override
	public void onPreviewMetadataClicked(CachedModel content, PreviewCardPresenter p, int position)
	{
		if (previewCard != null)
			previewCard.stopAutoPreview(false, true);
		// Stops the preview before forwarding the click to the host listener.
		BaseCardView.CardListener listener = (RowListener) getListener();
		if (listener != null)
			listener.onCardClick(content, p, position);
	}

	@Override
	public void onPreviewExpandClicked(PreviewCardView v, PreviewCardPresenter p)
	{
		if (previewCard != null)
			previewCard.stopAutoPreview(true, false);
		stopAutoScroll("onPlayPreviewExpandClicked");
		Fragment f = AppUtils.findFragmentForView(this);
		// Opens quick play with the presenter's current session, after stopping the preview and
		// the auto-scroll.
		QuickPlayActivity.start(f, p.findSession());
	}

	public void pause()
	{
		Fragment parent = AppUtils.findFragmentForView(this);
		// Acts only while the parent fragment is resumed and a card has been selected.
		if (parent != null && parent.isResumed() && previewCard != null && previewPresenter != null)
		{
			stopAutoScroll("pause");
			previewCard.stopAutoPreview(true, false);
		}
	}

	public void resume()
	{
		Fragment parent = AppUtils.findFragmentForView(this);
		if (parent != null && parent.isResumed() && previewCard != null && previewPresenter != null)
			initiatePlay(true, true);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow()
	{
		// Cancels pending work first: the delayed start, the busy-player observer and the
		// auto-scroll. It then clears `noAutoScroll` so the row auto-scrolls again if reattached,
		// releases the player callback and views, and tells the host.
		removeStartPlayTimed();
		BasePlayer.getInstance().removeListener(playWaiter);
		stopAutoScroll("onDetachedFromWindow noAutoScroll?" + noAutoScroll);
		noAutoScroll = false;
		BasePlayer.getInstance().releaseCallback("RowPreview-onDetachedFromWindow", this);
		BasePlayer.getInstance().releaseViews("RowPreview-onDetachedFromWindow", this);
		BasePlayer.getInstance().detachCallback(this);
		RowListener listener = (RowListener) getListener();
		if (listener != null)
			listener.onRowDetached(this);
		super.onDetachedFromWindow();
	}

	public void advance()
	{
		// A zero delay makes the step run synchronously rather than being posted.
		advance(0);
	}

	public void startAutoScroll(String s)
	{
		PresenterRow row = (PresenterRow) getModel();
		stopAutoScroll("startAutoScroll[" + s + "] noAutoScroll?" + noAutoScroll);
		// Auto-scroll applies only to a non-empty horizontal row whose adapter is infinite and
		// bound to a RecyclerView.
		if (!noAutoScroll && row != null && !row.isEmpty() &&
				row.horizontal && carouselAdapter.hasRecyclerView() && carouselAdapter.isInfinite())
		{
			if (AppUtils.isContextAlive(getContext()))
			{
				advance(AUTO_SCROLL_EVERY);
			}
		}
	}

	public void stopAutoScroll(String s)
	{
		removeCallbacks(stepAutoScroll);
	}

	/**
	 * One shared runnable acts as the only timer: it is removed before any repost, and a delay of
	 * zero or less runs it on the spot.
	 */
	private void advance(long delay)
	{
		removeCallbacks(stepAutoScroll);
		if (delay > 0)
			postDelayed(stepAutoScroll, delay);
		else
			stepAutoScroll.run();
	}

	private Runnable stepAutoScroll = new Runnable()
	{
		@Override
		public void run()
		{
			// Rechecks the row when the step fires, since the model or adapter may have changed
			// during the delay. It moves to the next item only while the application's tracker
			// reports `resumed`, and it needs the context to be an Activity.
			PresenterRow row = (PresenterRow) getModel();
			if (row == null || row.isEmpty() || !carouselAdapter.hasRecyclerView() || !carouselAdapter.isInfinite())
				return;
			if (!AppUtils.isContextAlive(getContext()))
			{
				return;
			}
			boolean should = ((AppUtils.TrackerHost) ((Activity) getContext()).getApplication()).getTracker().resumed;
			if (should)
			{
				carouselAdapter.selectNext();
			}
		}
	};

	@Override
	public void onUserSnapSelection()
	{
		stopAutoScroll("onUserSnapSelection");
		// A manual snap cancels the pending step and turns off automatic advancing until detach.
		noAutoScroll = true;
	}

	@Override
	public void prepareSnapHelper(RecyclerView view, RowSelectionCallback callback)
	{
		RowSnapHelper snaHelper = new RowSnapHelper(callback, TAG);
		snaHelper.attachToRecyclerView(view);
	}

	@Override
	public void onCardClick(CachedModel content, WidgetSpec p, int position)
	{
		BaseCardView.CardListener listener = (RowListener) getListener();
		if (listener != null)
		{
			// Clicking the card that owns the preview stops its preview and releases this row's
			// player callback before forwarding. Other cards forward directly.
			if (p == previewPresenter)
			{
				if (previewCard != null)
					previewCard.stopAutoPreview(true, true);
				BasePlayer.getInstance().releaseCallback("RowPreview-onCardClick", this);
				listener.onCardClick(content, p, position);
			}
			else
				listener.onCardClick(content, p, position);
		}
	}

	@Override
	public boolean onCardSelect(CachedModel content, WidgetSpec p)
	{
		// Requires the view's context to be a `BaseStarzActivity`.
		return BaseCardView.helperCardSelect(content, p, (BaseStarzActivity) getContext(), TAG);
	}

	@Override
	public boolean onCardPlay(CachedModel content, WidgetSpec p)
	{
		return BaseCardView.helperCardPlay(content, p, (BaseStarzActivity) getContext(), TAG);
	}

	@Override
	public BasePlayer.PlaySession getCurrentPlaySession()
	{
		return previewPresenter == null ? null : previewPresenter.findSession();
	}

	@Override
	public CatalogContent getCurrentPlayContent()
	{
		PlaySession session = previewPresenter == null ? null : previewPresenter.findSession();
		return session == null ? null : session.content;
	}

	@Override
	public void notifyPlayerPreStop(String id, long seedTime, boolean completed, boolean fromPreview, boolean forPause, boolean onAdapterDetached, boolean synchronous)
	{
	}

	@Override
	public void notifyPlayerStop(String id, long seedTime, boolean completed, boolean fromPreview, boolean forPause, boolean onAdapterDetached, final boolean synchronous)
	{
		if (onAdapterDetached)
		{
			// Stops caused by adapter detachment are handled only if the stopped session belongs
			// to the selected presenter.
			boolean accept = previewPresenter != null && previewPresenter.hasSessionId(id);
			if (!accept)
				return;
		}
		if (previewCard != null)
			previewCard.stopAutoPreview(false, true);
		Fragment parent = AppUtils.findFragmentForView(this);
		PlaySession session = previewPresenter == null ? null : previewPresenter.findSession();
		// Counts the preview as complete and moves on at once only for a preview stop while the
		// fragment is resumed. The stop must not come from adapter detachment, and the user must
		// not have snapped manually.
		if (parent != null && parent.isResumed() && !onAdapterDetached && fromPreview && !noAutoScroll)
		{
			AnalyticsHelper.getInstance().sendVideoCompleteEvent(session, null);
			advance();
		}
	}

	@Override
	public void notifyPlayerStart(String id)
	{
		PlaySession session = previewPresenter == null ? null : previewPresenter.findSession();
		// Reports playback start to analytics for the selected presenter's session.
		if (session != null)
			AnalyticsHelper.getInstance().sendVideoPlaybackEvent(session.content, false, false, true, false, null);
	}

	@Override
	public void notifyPlayerPosition(long trackingPosition, long stopPosition, long durationPosition)
	{
		if (previewCard != null)
			previewCard.updateProgress(trackingPosition, stopPosition);
	}

	public void notifyPlayerBufferTime(long buffered, long stopDuration)
	{

	}

	@Override
	public void notifyPlayerBufferStart(Boolean inClearMedia, boolean isLastAction, long stopPosition, long stopDuration)
	{

	}

	@Override
	public void notifyPlayerBufferEnd(Boolean inClearMedia, boolean isLastAction, long stopDuration)
	{

	}

	public void notifyPlayerQualityChange(BasePlayer.PlaybackStats ps)
	{

	}

	@Override
	public void notifyPlayerMediaOpened(String id, long position)
	{

	}

	@Override
	public void notifyPlayerSeekDone(float percent)
	{

	}

	@Override
	public void notifyPlayerShouldStartRender(String id, long estimatedDurationBeforeStart)
	{
		// Reacts only to the selected presenter's session, and stops auto-scroll so the carousel
		// does not move while the preview is about to render.
		if (previewCard != null && previewPresenter != null && previewPresenter.hasSessionId(id))
		{
			stopAutoScroll("notifyPlayerShouldStartRender");
			previewCard.prepareForAutoPreview(estimatedDurationBeforeStart);
		}
	}

	@Override
	public void notifyPlayerRenderStart(String id, boolean start)
	{
		if (previewCard != null && previewPresenter != null && previewPresenter.hasSessionId(id))
		{
			previewCard.reflectVolumeAttenuation(false);
			previewCard.renderingNow();
		}
	}

	@Override
	public boolean notifyPlayerErrorRetry(boolean retry, int sourceError, String buf, boolean mediaIsNotSupported)
	{
		return false;
	}

	@Override
	public void showPlayerError(PlaybackError error, boolean wantsFinish)
	{
		{
			// After a player error, the carousel moves on in 5 s unless the user has snapped
			// manually.
			if (!noAutoScroll)
				advance(AUTO_SCROLL_PLAY_ERROR);
		}
	}

	@Override
	public void notifyPlayerVolumeAttenuation(float diff, boolean startPlayback)
	{

	}

	@Override
	public void notifyPlayerUnexpectedDolby(int channels)
	{

	}

	public void notifyPlayerBufferPercent(int percent)
	{

	}

	public void notifyPlayerSignificantInfo(String buf)
	{

	}

	@Override
	public void notifyPlayerPauseStateChange(boolean isUserActionInitiated, boolean userIsPausing)
	{

	}

	@Override
	public void notifyPlayerBusyInOperation(boolean isBusy, String msg)
	{
	}

	@Override
	public void update(WidgetSpec renderer)
	{
		super.update(renderer);
		// With one real item or none, the position dots are hidden.
		if (positionIndicator != null &&
				carouselAdapter.getRealItemCount() <= 1)
				positionIndicator.dotContainer.setVisibility(GONE);
	}

	@Override
	public void onAdapterDetached()
	{
		stopAutoScroll("onAdapterDetached");
	}
}

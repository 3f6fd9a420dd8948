/*
 * Shows a vertical list of preview rows and plays an inline preview for the selected row through
 * the shared BasePlayer. onViewCreated seeds the view model, whose state changes arrive in
 * onChanged and fill the adapter, while RowSnapHelper drives row selection. onPreviewSelected
 * records the row's view and presenter, and startAutoPreview then resumes a live session, reuses
 * an active start request, or enqueues a new one. Its result reaches requestCallback, which starts
 * playback only if that row is still current. On errors, stops without autoplay and similar cases,
 * autoPlayRunnable is scheduled on the pausable executor to move selection to the next row.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.CachedModel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.account.PageBlock;
import model.PlaySession;
import app.api.BaseApiRequest;
import app.api.PlaybackRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.detail.AutoPreviewViewModel;
import app.dialog.BaseMessageDialog;
import app.dialog.BaseViewModel;
import app.dialog.ListenedFragment;
import app.dialog.RowAdapter;
import app.dialog.RowSelectionCallback;
import app.dialog.WidgetSpec;
import app.dialog2.DrawableDialog;
import errors.ErrorDescriber;
import app.login.BaseStarzActivity;
import snap.RowSnapHelper;
import app.ui.model.PreviewDetailPresenter;
import app.update.AppPrefs;
import app.update.PausableExecutor;
import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationRequest;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.QuickPlayActivity;
import com.alroto.handheld.RequestCodes;
import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.PreviewDetailView;
import player.BasePlayer;
import player.PlaybackError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AutoPreviewFragment extends ListenedFragment<AutoPreviewFragment, ListenedFragment.FragmentListener<AutoPreviewFragment>>
        implements Observer,
        PreviewDetailView.PreviewDetailListener, BasePlayer.PlayerCallback, ContentSelectDialog.ContentSelectHost {

	public static final String TAG = AutoPreviewFragment.class.getSimpleName();
	// Session last handed to the player by startPlayback; startPlayback and preloadContent compare
	// against it so an older, still running session is stopped before another starts.
	public PlaySession currentContent;
	public RowAdapter adapter;
	public RecyclerView recyclerView;
	public AutoPreviewViewModel viewModel;
	// View and presenter of the selected row, always set together in onPreviewSelected; most
	// callbacks ignore events whose view or presenter is not these.
	public PreviewDetailView previewView;
	public PreviewDetailPresenter currentItem;
	// Kept across recreation under the "mute" key and reported to the player through isMute.
	public boolean mute = true;
	// Set only by clearSelection(true) and never reset here; once set, the error and no-autoplay
	// paths stop scheduling an advance, though onActivityResult and notifyPlayerStop do not check
	// it.
	public boolean autoPlayStopped = false;
	// Paused in onPause and resumed in onResume, so a pending advance waits while the fragment is
	// paused.
	public final PausableExecutor autoPlayExecutor = new PausableExecutor(this);
	// After a selection, sets bottom padding so the selected row can snap to the top of the space
	// between the toolbar and the bottom bar; if no holder exists at the layout position it uses
	// adapter position 0, and returns if that is also missing.
	public RowAdapter.RowEventListener positionListener = new RowAdapter.RowEventListener() {
		@Override
		public void onRowSelected(int adapterPosition) {
			RecyclerView rv = recyclerView;
			RecyclerView.ViewHolder h = rv.findViewHolderForLayoutPosition(adapterPosition);
			final PreviewDetailView v;
			if (h == null) {
				h = rv.findViewHolderForAdapterPosition(0);
				if (h == null) {
					return;
				}
			}
			v = (PreviewDetailView) h.itemView;
			final Resources r = getResources();
			final int toolbar_height = r.getDimensionPixelSize(R.dimen.height_top_toolbar);
			final int padding_top = r.getDimensionPixelSize(R.dimen.row_list_top_padding);
			final FragmentActivity activity = getActivity();
			Point dpi = AppUtils.getWindowSize(activity);
			final int extra = viewModel.getBottomInset(activity);
			final int available_height = dpi.y;
			final int fixed_padding = toolbar_height + padding_top;
			final int bottom_height = r.getDimensionPixelSize(R.dimen.height_bottom_nav);
			// leave just enough bottom padding so the selected row can sit at the top
			final int padding_bottom = available_height - fixed_padding - bottom_height - extra
			                           - v.getMeasuredHeight();
			h.itemView.getHeight();
			v.getMeasuredHeight();
			dpi.toString();
			// Example: window height 2000, toolbar 150, top padding 50, bottom nav 120, inset 30
			// and row height 900 give top padding 200 and bottom padding 2000-200-120-30-900 =
			// 750; a negative result is passed to setPadding as it is.
			rv.setPadding(rv.getPaddingLeft(), padding_top + toolbar_height,
					rv.getPaddingRight(), padding_bottom);
		}

	};

	// Calls refresh on each view in the adapter's boundHolders; rows outside that set are not
	// touched.
	public final void refreshPreviews() {
		RowAdapter a = adapter;
		a.attachedHolders.size();
		a.boundHolders.size();
		ViewGroup holderParent = a.recyclerView;
		if (holderParent != null) {
			holderParent.getChildCount();
		}
		for (RecyclerView.ViewHolder vh : a.boundHolders) {
			PreviewDetailView v = (PreviewDetailView) vh.itemView;
			v.refresh();
		}
	}
	// Registered on the player's firstFrameRendered when startAutoPreview finds the player busy;
	// on a false value it retries the preview without animation and removes itself.
	public Observer<Boolean> sessionObserver
			= new Observer<Boolean>() {
		@Override
		public void onChanged(Boolean preload) {
			if (!preload) {
				// try to restart it
				startAutoPreview(false, false);
				BasePlayer.getInstance()
				          .removeListener(this);
			}
		}
	};
	// Listener for start requests; startAutoPreview also compares request listeners against this
	// instance to find requests it already made, and accept drops results once the fragment is no
	// longer alive.
	public ResponseListener<PlaySession> requestCallback = new ResponseListener<PlaySession>() {
		@Override
		public boolean accept(boolean animate) {
			return AppUtils.isFragmentAlive(AutoPreviewFragment.this);
		}

		@Override
		public void onResult(PlaySession result, boolean animate, BaseApiRequest.RequestParams params) {
			Objects.toString(params);
		}

		@Override
		public void onSuccess(PlaySession result, final boolean animate, BaseApiRequest.RequestParams params) {
			Objects.toString(params);
			PreviewDetailPresenter pp = null;
			for (int pos = 0, len = adapter.getRealItemCount(); pos < len; ++pos) {
				PreviewDetailPresenter p
						= (PreviewDetailPresenter) adapter.getItem(pos);
				CatalogContent episode = p.findPrimaryEpisode();
				if (episode == ((PlaybackRequest.PlaybackParams)params).content) {
					pp = p;
					break;
				}
			}
			if ((pp != currentItem) || (pp == null)) {
				Objects.toString(params);
				Objects.toString(pp);
				Objects.toString(currentItem);
				return;
			}
			final PlaySession s = result;
			startPlayback(true, s);
		}

		@Override
		public void onError(VolleyError error, BaseApiRequest.RequestParams params) {
			Objects.toString(params);
			if (currentItem.findPrimaryEpisode() == ((PlaybackRequest.PlaybackParams) params).content) {
			    if (!autoPlayStopped) {
				    scheduleAutoPlay(3000l);
				    Toast.makeText(getContext(), "Error AutoPlay", Toast.LENGTH_SHORT).show();
			    }
			}
		}
	};
	// Steps the operation state machine: an error prompt fails the state; any other state starts
	// it, and the idle state first refreshes the rows.
	public Observer<OperationViewModel.OperationStateItem> operationObserver =
			new Observer<OperationViewModel.OperationStateItem>() {
				@Override
				public void onChanged(OperationViewModel.OperationStateItem o) {
					final OperationViewModel.OperationState state = o.owner;
					final OperationViewModel vm = state.owner;
					vm.logState(TAG, "onOperationStep");
					if (o == state.errorPrompt) {
						state.fail(AutoPreviewFragment.this);
					} else {
						if (o != state.success && o == state.idle) {
							refreshPreviews();
						}
						state.start(AutoPreviewFragment.this);
					}
				}
			};
	// Bridge from RowSnapHelper to the adapter; clearSelection(true) also cancels any pending
	// advance and stops later automatic advances.
	public final RowSelectionCallback scrollListener = new RowSelectionCallback() {
		@Override
		public void clearSelection(boolean stayVisible) {
			adapter.clearSelection(stayVisible);
			if (stayVisible) {
				autoPlayExecutor.cancel(autoPlayRunnable);
				autoPlayStopped = true;
			}
		}

		@Override
		public void setSelection(int adapterPosition, boolean notify) {
			adapter.setSelection(adapterPosition, notify);
		}

		@Override
		public void setScrollListener(androidx.recyclerview.widget.RecyclerView.OnScrollListener scrollListener) {
			adapter.scrollListener = scrollListener;
		}
	};
	// Moves to the next row, but only while the application's tracker reports resumed; the context
	// must be an Activity whose Application is a TrackerHost.
	public Runnable autoPlayRunnable = new Runnable() {
		@Override
		public void run() {
			// move on to the next row only while the tracker reports the app as active
			if (((AppUtils.TrackerHost) ((Activity) getContext()).getApplication()).getTracker().resumed) {
				adapter.selectNext();
			}
		}
	};

	// Cancelling first keeps at most one advance pending: calling this with 3000 twice, one second
	// apart, fires once, 3000 ms after the second call. A delay of 0 or less runs the advance at
	// once on the caller's thread.
	public final void scheduleAutoPlay(long delay) {
		autoPlayExecutor.cancel(autoPlayRunnable);
		if (delay > 0) {
			autoPlayExecutor.postDelayed(autoPlayRunnable, delay);
		} else {
			autoPlayRunnable.run();
		}
	}

	@Override
	public void onDismissed(ContentSelectDialog d) {
		ContentSelectDialog cs = d;
		refreshPreviews();
		if ((previewView != null)
			     && (BasePlayer.getInstance() != null)
			     && BasePlayer.getInstance()
			                  .isActive()) {
			BasePlayer.getInstance()
			          .togglePause(Boolean.FALSE, false);
		}
	}

	// Checks in order: autoplay browsing turned off, an item without autoPlay, a busy player, a
	// live saved session, and no primary episode. Each case except the live session only schedules
	// an advance or waits, and the live session resumes playback directly. Otherwise it stops the
	// current preview and requests a start. autoPlay is read from PageBlock or ContentItem items
	// and counts as false for any other type.
	public final void startAutoPreview(boolean animation, boolean startPreview) {
		autoPlayExecutor.cancel(autoPlayRunnable);
		if (!AppPrefs.isAutoplayBrowsing(getContext())) {
			if (!autoPlayStopped) {
				scheduleAutoPlay(3000l);
			}
			return;
		}
		final Object item = currentItem.item;
		final boolean do_autoplay = (item instanceof PageBlock)
				? ((PageBlock) item).autoPlay : (item instanceof ContentItem)
				? ((ContentItem) item).autoPlay : false;
		if (!do_autoplay) {
			if (!autoPlayStopped) {
				scheduleAutoPlay(3000l);
			}
			return;
		}

		/*
		If the player is busy, wait for its session state to change, then start our preview.
		 */
		if (BasePlayer.getInstance()
		              .isBusy()) {
			BasePlayer.getInstance()
			          .firstFrameRendered.observe(this, sessionObserver);
			return;
		}
		if (startPreview) {
			// Used from onResume: the view is prepared at position 0 and shown as rendering before
			// any session is known.
			previewView.prepareForAutoPreview(0l);
			previewView.renderingNow();
		}

		/*
		Check if I have a PlaySession that is still alive. If so, resume playback with that
		PlaySession.
		 */
		PlaySession s = currentItem.getSessionInfo();
		// A live session is reused, so no new request is made.
		boolean alive = (s == null) ? false : s.isAlive();
		if (alive) {
			startPlayback(animation, s);
			return;
		}

		/*
		Find a "current" ContentItem to peek
		 */
		CatalogContent episode = currentItem.findPrimaryEpisode();
		if (episode == null) {
			Objects.toString(episode);
			previewView.stopAutoPreview(false, true);
			if (!autoPlayStopped) {
				scheduleAutoPlay(3000l);
			}
			return;
		}
		// The preview stays stopped until requestCallback starts playback.
		previewView.stopAutoPreview(false, true);

		/*
		Check for an existing request to peek that episode. If exact that episode found, piggyback
		that request. Otherwise fire a new request.
		 */
		HashSet<PlaybackRequest> requests = (HashSet<PlaybackRequest>) RequestManager.instance.getActiveRequests
				(
						PlaybackRequest.class, false);
		// A request matches only if it is a Start for the same episode object and uses
		// requestCallback; a synchronous match still counts as not found, so a new request is
		// enqueued.
		boolean found = false;
		for (PlaybackRequest r : requests) {
			PlaybackRequest.PlaybackParams pp = (PlaybackRequest.PlaybackParams) r.params;
			if ((pp.action != PlaybackRequest.PlaybackAction.Start) || (pp.content != episode)) {
				continue;
			}
			if (r.listener != requestCallback) {
				continue;
			}
			found = true;
			Objects.toString(episode);

			found &= !r.synchronous;
			break;
		}
		episode.toString();
		if (!found) {
			PlaybackRequest.PlaybackParams params
					= PlaybackRequest.PlaybackParams.forStart
					(
							episode, null);
			// The result comes back through requestCallback's onSuccess or onError.
			PlaybackRequest mStartRequest = new PlaybackRequest(getContext(), requestCallback, params);
			RequestManager q = RequestManager.instance;
			q.enqueue(null, mStartRequest);
		}

	}

	// A different, unstopped current session is first stopped through preloadContent; a null s
	// falls back to the current item's session, and playback opens only when a preview view and a
	// session both exist.
	public final void startPlayback(boolean animation, PlaySession s) {
		if ((currentContent != null) && !currentContent.stopped) {
			if ((s == null) || (s != currentContent)) {
				preloadContent(currentContent);
			}
		}
		if (s == null) {
			if ((currentItem != null)) {
				s = currentItem.getSessionInfo();
			}
		}
		currentContent = s;
		Objects.toString(currentContent);
		Objects.toString(currentItem);
		Objects.toString(previewView);
		if ((previewView != null)
			    && (currentContent != null)) {
			BasePlayer.getInstance()
			          .attachView(previewView.getPlayRender(), this, true, false, null);
			long startingPos = 0;
			// Example: position 100 of duration 600 starts at 100000 ms; position 597 is not below
			// 595, so playback starts at 0. Without animation it always starts at 0.
			if (animation) {
				// resume from the saved position unless it is within the last seconds
				if (currentContent.position < (currentContent.content.duration - 5)) {
					startingPos = currentContent.position * 1000l;
				}
			}
			BasePlayer.getInstance()
			          .openWithLicense
					    (
							    currentContent.getMediaUrl(), currentContent.getLicenseUrl(),
							    startingPos
					    );
		}
	}

	// Enqueues a stop request for the session. If s is another object for the same content as
	// currentContent, currentContent is stopped instead. Returns false for null or stopped
	// sessions, otherwise the result of enqueue.
	public boolean preloadContent(PlaySession s) {
		if ((s != null) && (currentContent != null) && (s != currentContent)) {
			if (currentContent.content == s.content) {
				Objects.toString(getContext());
				s.toString();
				Objects.toString(currentContent);
				s = currentContent;
			}
		}
		if ((s == null) || s.stopped) {
			return false;
		}
		PlaybackRequest r =
				new PlaybackRequest(getContext(), (ResponseListener) null, PlaybackRequest.PlaybackParams.forStop(s));
		RequestManager q = RequestManager.instance;
		boolean started = q.enqueue(null, r);
		Objects.toString(getContext());
		s.toString();
		return started;
	}

	@Override
	public void onExpandPlayer(PreviewDetailView v, PreviewDetailPresenter h) {
		PreviewDetailView previewView = this.previewView;
		if (v != previewView) {
			Objects.toString(h);
			return;
		}
		previewView.stopAutoPreview(true, false);

		QuickPlayActivity.show
				(
						this, h.getSessionInfo()
				);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		OperationViewModel.handleResult(this, requestCode, resultCode, OperationRequest.class);
		if (requestCode == RequestCodes.of(11) && resultCode == Activity.RESULT_OK) {
			scheduleAutoPlay(0l);
		}
	}

	@Override
	public void onPreviewSelected(PreviewDetailView v, PreviewDetailPresenter h) {
		final Fragment top = AppUtils.findFragment(getActivity());
		Objects.toString(h);
		Objects.toString(v);


		if (previewView != null) {
			previewView.applyOverlay(1.0f);
		}
		previewView = v;
		currentItem = h;
		v.applyOverlay(0.0f);
		// Autoplay starts only when the top fragment's isResumed() holds.
		if ((top != null) && top.isResumed()) {
			startAutoPreview(false, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
		View v = inflater.inflate(R.layout.autopreview_list, container, false);

		// setup adapter to hold presenters by type
		adapter = new RowAdapter(getActivity(), null, null, null, new Class[]{PreviewDetailView.class});
		// Infinite mode with stable ids; selectNext in autoPlayRunnable moves through this
		// adapter.
		adapter.infinite = true;
		adapter.setHasStableIds(true);
		adapter.addTag("AutoPrevFrag");

		recyclerView = (RecyclerView) v.findViewById(R.id.list);
		// Without clipping to padding, rows can scroll into the padding that positionListener
		// sets, which lets the last rows reach the top position.
		recyclerView.setClipChildren(false);
		recyclerView.setClipToPadding(false);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 
LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);

		// The snap helper reports selection and scrolling through scrollListener.
		RowSnapHelper gr = new RowSnapHelper(scrollListener, TAG);
		gr.attachToRecyclerView(recyclerView);
		return v;
	}

	@Override
	public void onDestroyView() {
		// Player observer and callbacks are detached before super.onDestroyView().
		BasePlayer.getInstance()
		          .removeListener(sessionObserver);

		BasePlayer.getInstance()
		          .releaseViews("AutoPreviewVertical-onDestroyView", this);
		BasePlayer.getInstance()
		          .detachCallback(this);


		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Pausing the executor holds any pending advance until onResume resumes it.
		autoPlayExecutor.paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Objects.toString(previewView);
		Objects.toString(currentItem);
		if (previewView != null) {
			startAutoPreview(true, true);
		}
		viewModel.requestReload(null);
		autoPlayExecutor.resume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("mute", mute);
		if (currentItem != null) {
			outState.putParcelable("Item", currentItem.item);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle state) {
		if (state != null) {
			mute = state.getBoolean("mute");
		}
		OperationViewModel.launch(this, operationObserver, OperationRequest.class);

		// A saved "Item" takes precedence over the one passed in getArguments().
		final CachedModel item = (CachedModel) ((state != null) && state.containsKey("Item") ? state.getParcelable
				("Item"): getArguments().getParcelable("Item"));
		viewModel = BaseViewModel.getViewModel(this, this, AutoPreviewViewModel.class);
		boolean force = (state != null);
		ArrayList _items = getArguments().getParcelableArrayList("List");
		PageBlock page = (PageBlock) getArguments().getParcelable("Page");
		if (viewModel.items.isEmpty()) {
			viewModel.items.addAll(_items);
		}
		viewModel.selectedItem = item;
		viewModel.start(force, this);
		int selected = viewModel.items.indexOf(viewModel.selectedItem);
		Objects.toString(viewModel.selectedItem);
		adapter.setSelectedPosition(selected);
	}

	@Override
	public void onChanged(Object o) {
		final BaseViewModel.State state = (BaseViewModel.State) o;
		state.machine.logStateChange(TAG, "loadObserver");
		if (state == state.machine.errorPromptNeeded) {
			DrawableDialog.showTypedMessage(
					ErrorDescriber.getTitle(state.machine.getVolleyError(), getResources()),
					ErrorDescriber.getMessage(state.machine.getVolleyError(), getResources()), null, this);
			state.machine.onErrorPromptDone(this);
		} else if ((state == state.machine.populatePresentersNeeded)) {
			state.machine.startPopulate(this);
		} else if (state == state.machine.populateNeeded) {
			viewModel.fillItems(adapter, positionListener, TAG);
			state.machine.resetIdle();
		}
	}

	@Override
	public void onPlaylistClick(PreviewDetailView v, PreviewDetailPresenter h) {
		if (v != previewView) {
			Objects.toString(h);
			return;
		}
		CatalogContent c = EntityHelper.toEntity(h.item);
		if (c == null) {
			return;
		}
		OperationViewModel.launchWithParam(this, operationObserver, OperationRequest.class,
				new OperationRequest.RemoveParams(c.getContentDetails() == null, Arrays.asList
						(c)));
	}

	@Override
	public CatalogContent getCurrentPlayContent() {
		PlaySession s = (currentItem != null) ? currentItem.getSessionInfo() : null;
		return (s != null) ? s.content : null;
	}

	@Override
	public BasePlayer.PlaySession getCurrentPlaySession() {
		return (currentItem != null) ? currentItem.getSessionInfo() : null;
	}

	@Override
	public boolean isMute() {
		return mute;
	}

	@Override
	public void notifyPlayerBusyInOperation(boolean busy, String sessionIdentifier) {
	}

	@Override
	public void notifyPlayerPosition(long position, long duration, long id) {
		if (previewView != null) {
			previewView.updateProgress(position, duration);
		}
	}

	@Override
	public void notifyPlayerStart(String sessionIdentifier) {
	}

	@Override
	public void notifyPlayerRenderStart(String sessionIdentifier, boolean noSession) {
		if ((previewView != null)
			    && (currentItem != null)
			    && (currentItem.hasSessionId(sessionIdentifier))) {
			previewView.reflectVolumeAttenuation(false);
			previewView.renderingNow();
		} else {
			Objects.toString(currentItem);
			Objects.toString(previewView);
		}
	}

	@Override
	public void notifyPlayerShouldStartRender(String sessionIdentifier, long position) {
		if ((previewView != null)
			    && (currentItem != null)
			    && (currentItem.hasSessionId(sessionIdentifier))) {
			previewView.prepareForAutoPreview(position);
		} else {
			Objects.toString(currentItem);
			Objects.toString(previewView);
		}
	}

	@Override
	public void notifyPlayerPreStop(
			String id, long bufferBlockingTime, boolean bufferIsNearlyDone, boolean stalled,
			boolean
					errorFlags, boolean isEndOfMedia, boolean isPlayNext
	) {
	}

	@Override
	public void notifyPlayerStop(
			String sessionIdentifier, long sessionDuration, boolean endOfMedia,
			boolean errorFlags, boolean softStop, boolean playNext, boolean isNext
	) {
		if (playNext && ((currentItem == null) || !currentItem.hasSessionId(sessionIdentifier))) {
			return;
		}
		if (previewView != null) {
			previewView.stopAutoPreview(false, true);
		}
		Fragment top = AppUtils.findFragment(getActivity());
		// The next row is selected immediately only after an error stop that is not play-next, and
		// only while the top fragment's isResumed() holds.
		if ((top != null) && top.isResumed() && !playNext
		                    && errorFlags) {
			if (currentItem != null) {
				currentItem.hasSessionId(sessionIdentifier);
			}
			Objects.toString(currentItem);
			scheduleAutoPlay(0l);
		}
	}

	@Override
	public void notifyPlayerUnexpectedDolby(int sessionIdentifier) {

	}

	@Override
	public void notifyPlayerBufferEnd(Boolean start1buff, boolean buff, long buffertime) {
	}

	@Override
	public void notifyPlayerBufferStart(
			Boolean start1buff, boolean buffering, long start1buffpos,
			long capbuffpos
	) {
	}

	@Override
	public void notifyPlayerMediaOpened(String identifier, long duration) {
	}

	@Override
	public boolean notifyPlayerErrorRetry(
			boolean isUnrecoverable, int error, String sessionId, boolean retry
	) {
		return false;
	}

	@Override
	public void notifyPlayerPauseStateChange(boolean ispaused, boolean isUserInitiated) {

	}

	@Override
	public void notifyPlayerVolumeAttenuation(float percentage, boolean autoResumeNeeded) {

	}

	@Override
	public void notifyPlayerSeekDone(float percentage) {
	}

	@Override
	public void onCardClick(CachedModel item, WidgetSpec h, int adapterPosition) {
		if (h != currentItem) {
			Objects.toString(h);
			return;
		}
		BaseCardView.helperCardClick
				(
						item, h, adapterPosition, (BaseStarzActivity) getActivity(),
						TAG
				);
	}

	@Override
	public boolean onCardPlay(CachedModel item, WidgetSpec h) {
		if (h != currentItem) {
			Objects.toString(h);
			return false;
		}
		CatalogContent c = EntityHelper.toEntity(item);
		if (c == null) {
			return false;
		}

		OperationPlayback.startPlayback
				(
						getActivity(), c, TAG, Boolean.FALSE, false, false, false, null,
						0,
						false, "Discovery", null
				);
		return true;
	}

	@Override
	public boolean onCardSelect(CachedModel item, WidgetSpec h) {
		if (h != currentItem) {
			Objects.toString(h);
			return false;
		}
		if ((previewView != null) && previewView.isPlaying() && (BasePlayer.getInstance() != null)) {
			BasePlayer.getInstance()
			          .togglePause(Boolean.TRUE, false);
		}
		return BaseCardView.helperCardSelect(item, h, this, TAG);
	}

	@Override
	public void setMute(boolean newMute) {
		mute = newMute;
	}

	@Override
	public void showPlayerError(final PlaybackError e, boolean isUnrecoverable) {
		Objects.toString(e);
		if (!autoPlayStopped) {
			scheduleAutoPlay(3000l);
		}
	}

	@Override
	public void onPreviewUnselected(PreviewDetailView v, PreviewDetailPresenter h) {
		Objects.toString(h);
		Objects.toString(v);
	}
}

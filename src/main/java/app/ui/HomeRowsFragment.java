/*
 * Shows a vertical list of home rows and plays auto previews in banner rows, one banner at a time.
 * Banners join bannerQueue as they attach; playNextAutoPreview takes the most recently attached
 * one into currentBanner and launches an OperationPlayback whose states go to bannerObserver. On
 * success the observer attaches the banner view to the shared BasePlayer and opens its media; an
 * error, a player stop or a detach clears currentBanner and moves on to the next banner. onPause
 * stops the preview, onResume sends analytics and restarts previews, and onDestroy detaches from
 * the player.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.account.CatalogContent;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.UserCache;
import app.detail.ListingPage;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import player.BasePlayer;
import player.PlaybackError;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.handheld.ui.view.EditorialView;
import com.alroto.handheld.ui.view.HomeNavView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.ui.view.RowViewHome;
import com.alroto.handheld.ui.view.RowViewPreview;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Objects;

public class HomeRowsFragment extends BrowseFragment<ListingPage> implements BasePlayer.PlayerCallback, OverlayMarker {

    /**
     * Attached banners waiting for a preview; playNextAutoPreview takes from the end, so the
     * latest attached banner goes first.
     */
    public LinkedList<BannerView> bannerQueue = new LinkedList<>();
    /**
     * The banner whose preview is running or starting; while it is set, playNextAutoPreview starts
     * nothing.
     */
    public BannerView currentBanner = null;

    /**
     * PAGE is read back by getPrefix, and it becomes the ListingPage type when none is set.
     */
    public static HomeRowsFragment newInstance(String page) {
        HomeRowsFragment fragment = new HomeRowsFragment();
        fragment.setArguments(new Bundle());
        // The page name is read back by getPrefix and onResume, and in onViewCreated it becomes
        // the view model's type when none is set.
        fragment.getArguments().putString("PAGE", page);
        return fragment;
    }

    @Override
    public Class<ListingPage> getViewModelClass() {
        return ListingPage.class;
    }

    public String getPrefix() {
        return getArguments().getString("PAGE");
    }

    /**
     * Both current-play getters return null when no banner holds the preview.
     */
    @Override
    public CatalogContent getCurrentPlayContent() {
        return (currentBanner != null) ? currentBanner.getAutoPreviewContent() : null;
    }

    @Override
    public BasePlayer.PlaySession getCurrentPlaySession() {
        return (currentBanner != null) ? currentBanner.getAutoPreviewPlaySession() : null;
    }

    @Override  // BannerView callback
    public void onBannerAttached(BannerView o, WidgetSpec spec) {
        // Each attach can start a preview, but only when no preview is running or pending.
        bannerQueue.add(o);
        playNextAutoPreview();
    }

    @Override  // BannerView callback
    public void onBannerDetached(BannerView o, WidgetSpec spec) {
        bannerQueue.remove(o);
        // Only the banner holding the preview needs its playback operation ended and the player
        // released; any other banner is just dropped from the queue.
        if (currentBanner == o) {
            // Stop observing the playback operation started for this banner
            androidx.lifecycle.Observer<OperationViewModel.OperationStateItem> observer = bannerObserver;
            Class[] operationClasses = {OperationPlayback.class};
            for (int i = 0; i < 1; i++) {
                Class operationClass = operationClasses[i];
                // The view model is scoped to this fragment, so it is the same OperationPlayback
                // model that playNextAutoPreview launched.
                OperationViewModel operationModel = (OperationViewModel) new androidx.lifecycle.ViewModelProvider(this).get(operationClass);
                if (!operationModel.state.isIdle()) {
                    Objects.toString(this);
                    operationClasses.toString();
                    Objects.toString(operationModel.state.getValue());
                    Objects.toString(operationModel.param);
                    // The observer is removed before completeRequest so that completing the
                    // request does not reach bannerObserver.
                    operationModel.state.removeObserver(observer);
                    operationModel.completeRequest(true, false);
                }
            }
            // Releases the player's callback and views for this fragment, then clears
            // currentBanner so the next banner can play.
            BasePlayer.getInstance().releaseCallback("Banner-onDetachedFromWindow", this);
            BasePlayer.getInstance().releaseViews("Banner-onDetachedFromWindow", this);
            currentBanner = null;
        }
        playNextAutoPreview();
    }

    @Override  // PlayerCallback
    public void notifyPlayerBufferStart(Boolean session, boolean isHRS, long pos, long tsMark) {

    }

    @Override  // PlayerCallback
    public void notifyPlayerBufferEnd(Boolean session, boolean isHRS, long pos) {

    }

    @Override  // PlayerCallback
    public void notifyPlayerMediaOpened(String session, long pos) {
    }

    @Override  // PlayerCallback
    public void notifyPlayerStart(String session) {
    }

    @Override  // PlayerCallback
    public void notifyPlayerRenderStart(String session, boolean isHrs) {
    }

    @Override  // PlayerCallback
    public void notifyPlayerStop(String session, long pos, boolean keepPlaying, boolean fromOperation, boolean holdExo, boolean busyInOperation, boolean singed) {
        // A stop while the player is busy in an operation is ignored and does not advance the
        // queue.
        if (busyInOperation)
            return;
        if (currentBanner != null) {
            currentBanner.stopAutoPreview(fromOperation);
        }
        // After any other stop the slot is freed and the next queued banner is tried.
        currentBanner = null;
        playNextAutoPreview();
    }

    @Override  // PlayerCallback
    public void notifyPlayerUnexpectedDolby(int getFmt) {
    }

    @Override  // PlayerCallback
    public void notifyPlayerPreStop(String data, long starzSession, boolean pauseState, boolean isOperationDriven, boolean fatalErr, boolean backgroundPlay, boolean playback) {
    }

    @Override  // PlayerCallback
    public void notifyPlayerPauseStateChange(boolean p, boolean startPlayback) {

    }

    @Override  // PlayerCallback
    public void notifyPlayerSeekDone(float seek_pct) {

    }

    @Override  // PlayerCallback
    public void notifyPlayerPosition(long pos, long dur, long totalDuration) {
    }

    @Override  // PlayerCallback
    public void notifyPlayerVolumeAttenuation(float ratio, boolean playback2) {
    }

    /**
     * A playback error moves on to the next banner.
     */
    @Override  // PlayerCallback
    public void showPlayerError(PlaybackError err, boolean duringInitialize) {
        Objects.toString(err);
        playNextAutoPreview();
    }

    @Override  // PlayerCallback
    public boolean notifyPlayerErrorRetry(boolean playback3, int postId, String postTitle, boolean playback4) {
        // Always false, so no retry is asked for.
        return false;
    }

    /**
     * With a banner in hand it gets ready to render; without one, the next banner is tried.
     */
    @Override  // PlayerCallback
    public void notifyPlayerShouldStartRender(String sessionId, long timestamp) {
        if (currentBanner != null) {
            currentBanner.prepareForAutoPreview();
        } else {
            playNextAutoPreview();
        }
    }

    @Override  // PlayerCallback
    public void notifyPlayerBusyInOperation(boolean isPlaybackBusy, String listingPreviewFragment) {

    }

    /**
     * Handles only PlaybackState items for the banner preview, then hands every item to
     * operationObserver as well.
     */
    @SuppressWarnings("unchecked")
    public androidx.lifecycle.Observer<OperationViewModel.OperationStateItem> bannerObserver = operStateItem -> {
        OperationViewModel.OperationState op = operStateItem.owner;
        if (op instanceof OperationPlayback.PlaybackState) {
            // A failed playback operation frees the slot and tries the next banner.
            if (operStateItem == op.errorPrompt) {
                currentBanner = null;
                playNextAutoPreview();
            } else if (operStateItem == op.success) {
                // The player is used only if the banner still holds a play session, since the
                // banner may have changed while the operation ran.
                if (currentBanner != null && currentBanner.getAutoPreviewPlaySession() != null) {
                    BasePlayer.getInstance().attachView(currentBanner.getViewForAutoPreview(),
                            HomeRowsFragment.this, false, false, null);
                    // Opens the session's media with its license, starting from position 0.
                    BasePlayer.getInstance().openWithLicense(currentBanner.getAutoPreviewPlaySession().getMediaUrl(), currentBanner.getAutoPreviewPlaySession().getLicenseUrl(), 0);
                }
            }
        }
        operationObserver.onChanged(operStateItem);
    };

    /**
     * Does nothing while the player is busy, a banner holds the preview or an OperationPlayback is
     * in progress.
     */
    public final void playNextAutoPreview() {
        BasePlayer.getInstance().isBusy();
        OperationViewModel.anyInProgress(this, OperationPlayback.class);

        Objects.toString(currentBanner);
        if (BasePlayer.getInstance().isBusy()
                || currentBanner != null || OperationViewModel.anyInProgress(this, OperationPlayback.class)) {
            return;
        }

        try {
            CatalogContent previewContent;
            do {
                // Example: with a queue of A, B, C where C has no preview content, C is removed
                // and skipped, B launches a playback and A stays queued.
                currentBanner = bannerQueue.removeLast();
                previewContent = (currentBanner != null) ? currentBanner.getAutoPreviewContent() : null;
                Objects.toString(previewContent);
                if (previewContent != null) {
                    OperationViewModel
                            .launchWithParam(this, bannerObserver, OperationPlayback.class, new OperationPlayback.PlaybackRequest(previewContent, Boolean.FALSE, -1, null, -1, null));
                }
            } while (previewContent == null && currentBanner != null);
        } catch (NoSuchElementException e) {
            // Reached when removeLast finds the queue empty, so no banner holds the preview.
            currentBanner = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
        // Inflated without a parent; the fragment framework adds the returned view to the
        // container.
        ViewGroup containerView = (ViewGroup) inflater.inflate(R.layout.block_list, null);
        recyclerView = containerView.findViewById(R.id.rowList);
        recyclerView.setClipChildren(false);
        recyclerView.setClipToPadding(false);

        // One adapter handles every row type on this screen: plain, home, banner, editorial,
        // navigation and preview rows.
        RowAdapter row = new RowAdapter(getContext(), RowView.class, RowViewHome.class, BannerView.class, EditorialView.class, HomeNavView.class, RowViewPreview.class);
        row.addTag("ListRows");
        adapter = row;

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.setAdapter(adapter);
        // Only top padding is set, from a dimension resource; clipToPadding off lets rows scroll
        // under it.
        recyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.row_list_top_padding), 0, 0);
        // scrollListener is passed only when the user cache has payment info and the host is an
        // OptionCallback.
        if (UserCache.hasPaymentInfo() && getActivity() instanceof OptionCallback) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        return containerView;
    }

    @Override
    public void onDestroy() {
        // Detaches from the shared player before the parent teardown runs.
        BasePlayer.getInstance().detachCallback(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The player is released and the current preview stopped before super.onPause(). currentBanner
        // itself stays set.
        BasePlayer
                .getInstance()
                .releaseViews("onPause", this);
        if (currentBanner != null) {
            currentBanner.stopAutoPreview(false);
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        BaseEventStream eventStream = EventStream.getInstance();
        EventStreamProperty navigationItem;
        // Maps the page type to a navigation item; an unknown type sends null.
        switch (viewModel.type) {
            case "movies":
                navigationItem = EventStreamProperty.navigation_item_movies;
                break;
            case "series":
                navigationItem = EventStreamProperty.navigation_item_series;
                break;
            case "featured":
                navigationItem = EventStreamProperty.navigation_item_featured;
                break;
            case "home":
                navigationItem = EventStreamProperty.navigation_item_home;
                break;
            default:
                navigationItem = null;
                break;
        }
        eventStream.sendNavigatedEvent(navigationItem);
        BaseEventStream screenStream = EventStream.getInstance();
        EventStreamScreen screen;
        // Same mapping to a screen for the viewed-screen event.
        switch (viewModel.type) {
            case "movies":
                screen = EventStreamScreen.movies;
                break;
            case "series":
                screen = EventStreamScreen.series;
                break;
            case "featured":
                screen = EventStreamScreen.featured;
                break;
            case "home":
                screen = EventStreamScreen.home;
                break;
            default:
                screen = null;
                break;
        }
        screenStream.sendViewedScreenEvent(screen);
        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        ScreenId screenId;
        // A switch on a null String throws NullPointerException, so the "PAGE" argument has to be
        // set.
        switch (getPrefix()) {
            case "movies":
                screenId = ScreenId.movies;
                break;
            case "series":
                screenId = ScreenId.series;
                break;
            case "featured":
                screenId = ScreenId.featured;
                break;
            case "home":
                screenId = ScreenId.home;
                break;
            default:
                screenId = null;
                break;
        }
        analyticsHelper.sendScreenViewEvent(screenId, true);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View v = recyclerView.getChildAt(i);
            if (v instanceof BannerView) {
                BannerView banner = (BannerView) v;

            }
        }
        // Restarts previews after onPause stopped the running one.
        playNextAutoPreview();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListingPage listingPage = viewModel;

        String pageName = getArguments().getString("PAGE");
        // Type is filled from the "PAGE" argument only when it is unset; for example tag "list"
        // with page "movies" becomes "list-movies".
        if (listingPage.type == null) {
            listingPage.type = pageName;
            listingPage.tag += "-" + listingPage.type;
        }

        // The flag is true when state is being restored.
        viewModel.start(savedInstanceState != null, this);
    }

}

/*
 * An abstract fragment that shows a vertical list of content rows built by a view model of type T,
 * and acts on each state of that model's load state machine: error dialogs, resuming login,
 * filling presenters and filling the UI. Once the UI is filled it observes the user cache's queue
 * and continue-watching data to refresh those rows. Card, row, title and category events open
 * child fragments in the container on the back stack, and row previews are paused while those
 * fragments are open. Download, playback and playlist operations report to operationObserver, and
 * dialogs and child fragments get their listeners by type and tag. onViewCreated must run before
 * the UI is filled or resumed, because it obtains the view model and the campaign data.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationRequest;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.RequestCodes;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.BaseRowView;
import com.alroto.handheld.ui.view.EditorialView;
import com.alroto.handheld.ui.view.HomeNavView;
import com.alroto.handheld.ui.view.RowViewPreview;

import app.login.BaseStarzActivity;
import app.analytics.AnalyticsHelper;
import app.dialog.BaseMessageDialog;
import app.dialog.BaseViewModel;
import app.dialog.BrowseScreen;
import app.dialog.ListenedFragment;
import app.dialog.PanelVisibilityListener;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.detail.HomeRowBuilder;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog2.AlertDialogFragment;
import app.dialog2.DownloadBumpFragment;
import app.dialog2.DownloadQualityDialog;
import app.dialog2.DrawableDialog;
import app.dialog2.ForgotPinFragment;
import app.dialog2.PlaybackNetworkDialog;
import app.dialog2.SunsetDialog;
import app.download.BaseDownloadManager;
import errors.ErrorDescriber;
import app.update.EligibilityCheck;
import app.update.PausableExecutor;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.WatchProgress;
import app.account.OrderedItem;
import app.account.PageBlock;
import player.BasePlayer;
import app.cards.PresenterRow;
import user.UserHistoryRequest;
import user.UserWishListRequest;
import app.ui.model.CategoryRow;
import app.ui.model.EditorialItem;
import app.ui.model.CardRows;
import app.filterdrawer.AgeCheckListener;
import app.filterdrawer.DeferredDownloadListener;
import app.filterdrawer.DownloadActionListener;
import app.filterdrawer.DownloadCancelListener;
import app.filterdrawer.DownloadDialogListener;
import app.filterdrawer.FilterDrawer;
import app.filterdrawer.PlaybackErrorListener;
import app.filterdrawer.PinInputListener;
import app.filterdrawer.PlaybackCallbacks;
import app.filterdrawer.UiHelpers;
import app.filterdrawer.ToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses pick the view model through getViewModelClass, and the fragment itself is the
 * callback for rows, cards, banners, dialogs, the toolbar and the page executor.
 */
public abstract class BrowseFragment<T extends HomeRowBuilder>
        extends Fragment
        implements Observer<BaseViewModel.State>,
        OperationViewModel.LiveDataProvider, BaseMessageDialog.ListenerProvider,
        ToolbarHelper.ToolbarProvider, BaseDownloadManager.DownloadPromptHost,
        SpecialExceptionHandler.SafetyCheck, RowViewPreview.RowListener,
        BaseRowView.RowClickListener, BannerView.BannerListener, HomeNavView.HomeNavListener,
        EditorialView.EditorialListener, PausableExecutor.PausableExecutorOwner, RowAdapter.RowEventListener,
        ListenedFragment.ListenerProvider,
        LandingActivity.Resettable, EligibilityCheck {

    /**
     * Starting index for every walk over the RecyclerView's children, so a walk covers all
     * laid-out child views.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Taken from the runtime class, so log lines name the concrete subclass rather than
     * BrowseFragment.
     */
    public String logTag = getClass().getSimpleName();

    /**
     * Stays null until onViewCreated, and populateUi, onResume and the observers dereference it
     * without a check. Only getScreenName allows for null.
     */
    public T viewModel = null;

    public RowAdapter adapter;

    public RecyclerView recyclerView;

    /**
     * The one preview row allowed to autoplay. The first row to ask in allowsAutoPlay claims it,
     * and onRowDetached clears it when that row leaves.
     */
    public RowViewPreview activePreview;

    /**
     * The fragment owns this executor. onPause marks it paused and onResume resumes it, and the
     * fragment-opening methods queue pauseRows on it.
     */
    public PausableExecutor pageHelper = new PausableExecutor(this);

    /**
     * False until populateUi first runs. After that, later populate states post populateUi instead
     * of calling it, and onRowSelected sets it back to false.
     */
    public boolean uiPopulated = false;

    /**
     * Restored from the saved "mute" flag. allowsAutoPlay applies it to the first active preview
     * and then clears it, so it is used at most once.
     */
    public Boolean mutePreference = null;

    /**
     * Read from the arguments on first creation or from saved state on re-creation, and written
     * back in onSaveInstanceState.
     */
    public IntegrationActivity.CampaignData integrationLink = null;

    /**
     * Set in onAttach only when the activity implements OptionCallback. While it is null the
     * scroll listener never reports.
     */
    public OptionCallback pageListener;

    /**
     * Total of downward scroll deltas only, compared against 200 in scrollListener.
     */
    public int scrollDistance = 0;

    /**
     * Passed to BaseViewModel.getViewModel in onViewCreated to create or find the view model.
     */
    public abstract <T> Class<T> getViewModelClass();

    /**
     * Banner attach needs no work here.
     */
    @Override
    public void onBannerAttached(BannerView view, WidgetSpec model) {
    }

    /**
     * Banner detach needs no work here.
     */
    @Override
    public void onBannerDetached(BannerView view, WidgetSpec model) {
    }

    /**
     * Handles the steps of running download and playback operations.
     */
    public Observer<OperationViewModel.OperationStateItem> operationObserver =
            new Observer<OperationViewModel.OperationStateItem>() {
                @Override
                public void onChanged(OperationViewModel.OperationStateItem step) {
                    // step.owner is the operation the step belongs to. Each branch below calls
                    // start or fail on it, so the operation moves on after this fragment has
                    // handled the step.
                    OperationViewModel.OperationState operation = step.owner;
                    operation.owner.logState(logTag, "onOperationStep");
                    if (operation instanceof OperationPlayback.PlaybackState) {
                        // For playback, a true result from showPlaybackError leaves the step
                        // unacknowledged here. Only a false result is acknowledged by this
                        // fragment.
                        if (!UiHelpers.showPlaybackError((OperationPlayback.PlaybackState) operation,
                                BrowseFragment.this, true)) {
                            operation.start(BrowseFragment.this);
                        }
                    } else if (step == operation.errorPrompt) {
                        // The dialog tag "Operation_ERROR_DLG" is what provideListener maps to
                        // errorDialogHandler. The operation is failed right after the dialog is
                        // shown, without waiting for it to close.
                        DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(operation.error, getResources()),
                                ErrorDescriber.getMessage(operation.error, getResources()),
                                "Operation_ERROR_DLG", BrowseFragment.this);
                        operation.fail(BrowseFragment.this);
                    } else {
                        // Banners are refreshed only after a successful step, but every
                        // non-prompt step is still acknowledged below.
                        if (step == operation.success) {
                            // getChildCount counts only laid-out child views, so only banners
                            // currently attached to the list are refreshed.
                            for (int i = DEFAULT_INDEX; i < recyclerView.getChildCount(); i++) {
                                if (recyclerView.getChildAt(i) instanceof BannerView) {
                                    ((BannerView) recyclerView.getChildAt(i)).refresh();
                                }
                            }
                        }
                        operation.start(BrowseFragment.this);
                    }
                }
            };

    /**
     * Tells the host once the list has been scrolled down by more than 200 pixels.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // Upward scrolls have negative dy and are ignored, so they never reduce the total. For
            // example, deltas of 120, -50 and 90 reach 210, which passes the 200 limit.
            if (dy > 0) {
                scrollDistance += dy;
            }
            if (pageListener != null && scrollDistance > 200) {
                pageListener.onUserScroll();
                // The listener removes itself, so onUserScroll is reported once. Without a
                // pageListener the distance keeps growing and nothing is reported.
                recyclerView.removeOnScrollListener(this);
            }
        }
    };

    /**
     * Each state is compared by identity with the machine's named state instances, and states that
     * match none of them are ignored.
     */
    @Override
    public void onChanged(BaseViewModel.State state) {
        BaseViewModel.StateMachine machine = state.machine;
        machine.logStateChange(logTag, "loadObserver");
        if (state == machine.errorPromptNeeded) {
            int errorCode = ErrorDescriber.getErrorCode(machine.getVolleyError());
            // An error code of 404 shows the sunset dialog in place of the titled error message,
            // and it does not call the panel's onShown.
            if (errorCode == 404) {
                SunsetDialog.show(getActivity(), null);
            } else {
                DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(machine.getVolleyError(), getResources()),
                        ErrorDescriber.getMessage(machine.getVolleyError(), getResources()),
                        null, this);
                if (getActivity() instanceof PanelVisibilityListener) {
                    PanelVisibilityListener panel = (PanelVisibilityListener) getActivity();
                    panel.onShown();
                }
            }
            // The prompt is marked done right after the dialog is shown in both branches, so the
            // machine does not wait for the user.
            machine.onErrorPromptDone(this);
        } else if (state == machine.authLoginNeeded) {
            machine.resumeAuth(this);
        } else if (state == machine.populatePresentersNeeded) {
            machine.startPopulate(this);
        } else if (state == machine.populateNeeded) {
            if (AppUtils.isFragmentAlive(this)) {
                // On the first populate the UI is filled synchronously. Later populates are posted
                // to the view's message queue, so they run after the current pass.
                if (uiPopulated) {
                    getView().post(this::populateUi);
                } else {
                    populateUi();
                }
            }
            // The machine goes back to idle even when the fragment is no longer alive and nothing
            // was filled.
            machine.resetIdle();
        }
    }

    /**
     * Rebinds the two user-cache observers and then fills the adapter. For each source it removes
     * the view model's own observer and any observer stored by an earlier call, then registers
     * this fragment's observer with this fragment as lifecycle owner and stores it on the view
     * model. Removing first keeps repeated calls from stacking duplicate observers.
     */
    public void populateUi() {
        viewModel.describeState("populateUiLocal");
        // A fragment that is no longer alive is left untouched, and its observers are not swapped.
        if (!AppUtils.isFragmentAlive(this)) {
            return;
        }
        if (getActivity() instanceof PanelVisibilityListener) {
            PanelVisibilityListener panel = (PanelVisibilityListener) getActivity();
            panel.onShown();
        }
        BrowseScreen playlistScreen = viewModel;
        UserCache.getInstance().queue.removeObserver(playlistScreen.liveDataObserver);
        if (playlistScreen.playlistLiveData != null) {
            UserCache.getInstance().queue.removeObserver(playlistScreen.playlistLiveData);
        }
        ContentState<List<OrderedItem>, UserWishListRequest> queue = UserCache.getInstance().queue;
        playlistScreen.playlistLiveData = listObserver;
        queue.observe(this, listObserver);
        BrowseScreen continueScreen = viewModel;
        UserCache.getInstance().continueWatching.removeObserver(continueScreen.liveDataObserver);
        if (continueScreen.continueWatchingLiveData != null) {
            UserCache.getInstance().continueWatching.removeObserver(continueScreen.continueWatchingLiveData);
        }
        ContentState<List<WatchProgress>, UserHistoryRequest> continueWatching =
                UserCache.getInstance().continueWatching;
        continueScreen.continueWatchingLiveData = browseObserver;
        continueWatching.observe(this, browseObserver);
        // The flag is set before fillItems, so a populate state arriving during the fill is posted
        // rather than run inline.
        uiPopulated = true;
        viewModel.fillItems(adapter, this, "populateUiLocal");
    }

    /**
     * Listens for changes to Playlist.
     */
    public Observer<ContentState.Result> listObserver =
            new Observer<ContentState.Result>() {
                @Override
                public void onChanged(ContentState.Result state) {
                    // Only successful results from the queue instance itself update the playlist
                    // grid.
                    if (state.isSuccess() && state.loader == UserCache.getInstance().queue) {
                        viewModel.updatePlaylistGrid(BrowseFragment.this, recyclerView);
                    }
                }
            };

    /**
     * Refreshes the continue watching row when its data changes.
     */
    public Observer<ContentState.Result> browseObserver =
            new Observer<ContentState.Result>() {
                @Override
                public void onChanged(ContentState.Result state) {
                    // Rebuilds the continue-watching row only when the page has such a block, the
                    // host and the fragment are alive, and resources exist. block.order - 1 is
                    // passed as the row position, so an order of 3 targets index 2.
                    if (state.isSuccess()) {
                        T model = viewModel;
                        RecyclerView list = recyclerView;
                        Resources resources = BrowseFragment.this.getResources();
                        FragmentActivity activity = BrowseFragment.this.getActivity();
                        PageBlock block = model.findSingleRow(PageBlock.BlockType.ContinueWatching);
                        if (block != null && AppUtils.isFragmentHostAlive(activity)
                                && AppUtils.isFragmentAlive(BrowseFragment.this) && resources != null) {
                            PresenterRow row = model.buildContinueWatchingRow(resources, activity, block);
                            // model.items is locked here and in onCardClick, so the row
                            // replacement and the row search never interleave.
                            synchronized (model.items) {
                                CardRows.replaceRow(model.items, list, block,
                                        (RowAdapter) list.getAdapter(), block.order - 1, row, true);
                            }
                        }
                    }
                }
            };

    /**
     * Both values are restored in onViewCreated under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (activePreview != null) {
            outState.putBoolean("mute", activePreview.isMute());
        }
        if (integrationLink != null) {
            outState.putParcelable("IntegrationActivity.link", integrationLink);
        }
    }

    /**
     * Serves operationObserver only for OperationPlayback with the "download" provider. Every
     * other pair gets null.
     */
    @Override
    public Observer<OperationViewModel.OperationStateItem> getLiveData(
            Class<? extends OperationViewModel> flowModelClass,
            String provider) {
        Observer<OperationViewModel.OperationStateItem> liveData = null;
        // only the download provider of OperationPlayback is served here
        if (OperationPlayback.class.equals(flowModelClass) && "download".equals(provider)) {
            liveData = operationObserver;
        }
        return liveData;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes first to OperationViewModel.handleResult for the request and playback
        // operations.
        super.onActivityResult(requestCode, resultCode, data);
        OperationViewModel.handleResult(this,
                requestCode, resultCode, OperationRequest.class, OperationPlayback.class);
        // A successful result for RequestCodes.of(11) advances every attached preview row.
        if (requestCode == RequestCodes.of(11)
            && resultCode == Activity.RESULT_OK) {
            for (int i = DEFAULT_INDEX; i < recyclerView.getChildCount(); i++) {
                View v = recyclerView.getChildAt(i);
                if (v instanceof RowViewPreview) {
                    ((RowViewPreview) v).advance();
                }
            }
        }
    }

    /**
     * Registers operationObserver for request and playback operations, then gets the typed view
     * model and restores saved values. The host activity must implement PanelVisibilityListener,
     * because the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        OperationViewModel.launch(this, operationObserver, OperationRequest.class,
                OperationPlayback.class);
        PanelVisibilityListener panel = (PanelVisibilityListener) getActivity();
        panel.onHidden();
        viewModel = (T) BaseViewModel.getViewModel(this, this, getViewModelClass());
        if (savedInstanceState != null) {
            // Bundle.getBoolean yields false for a missing key, so re-creation without a saved
            // preview sets an explicit false rather than null.
            mutePreference = savedInstanceState.getBoolean("mute");
        }
        integrationLink = null;
        Bundle args = getArguments();
        // A fresh creation takes the link from the arguments. A re-creation takes it from saved
        // state, and the arguments are ignored.
        if (savedInstanceState == null && args != null) {
            integrationLink = (IntegrationActivity.CampaignData) args.getParcelable("IntegrationActivity.link");
        }
        if (integrationLink == null && savedInstanceState != null) {
            integrationLink = (IntegrationActivity.CampaignData) savedInstanceState
                    .getParcelable("IntegrationActivity.link");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof OptionCallback) {
            pageListener = (OptionCallback) getActivity();
        }
    }

    /**
     * The first row to ask becomes the active preview and gets the saved mute setting. The
     * preference is cleared after every call. For example, if rows A and then B ask, A gets true
     * and B gets false until A detaches.
     */
    @Override
    public boolean allowsAutoPlay(RowViewPreview view) {
        if (activePreview == null) {
            activePreview = view;
            // use preference, if set, at first opportunity for this session
            if (mutePreference != null) {
                view.setMute(mutePreference);
            }
        }
        mutePreference = null;
        return view == activePreview;
    }

    /**
     * Clearing the active preview lets the next row that asks take over. All other attached
     * previews resume, and the detached row is excluded.
     */
    @Override
    public void onRowDetached(RowViewPreview view) {
        if (view == activePreview) {
            activePreview = null;
            resumeRows(view);
        }
    }

    /**
     * The next populate state then fills the UI synchronously instead of posting.
     */
    @Override
    public void onRowSelected(int row) {
        if (AppUtils.isFragmentAlive(this)) {
            // the next populate state fills the UI directly
            uiPopulated = false;
        }
    }

    /**
     * Previews stay suppressed while an AutoPreviewFragment child is present.
     */
    @Override
    public boolean isPreviewSuppressed() {
        AutoPreviewFragment autoPreview = AppUtils
                .findChildFragmentMatching(this, AutoPreviewFragment.class, null, 0);
        return autoPreview != null;
    }

    /**
     * Only previews attached to the window are paused. Detached children are skipped.
     */
    public void pauseRows() {
        for (int i = DEFAULT_INDEX; i < recyclerView.getChildCount(); i++) {
            View v = recyclerView.getChildAt(i);
            if (v instanceof RowViewPreview && v.isAttachedToWindow()) {
                ((RowViewPreview) v).pause();
            }
        }
    }

    /**
     * Does nothing while an AutoPreviewFragment child is present. Otherwise it resumes every
     * attached preview except exclude, which may be null.
     */
    public void resumeRows(RowViewPreview exclude) {
        AutoPreviewFragment autoPreview = AppUtils
                .findChildFragmentMatching(this, AutoPreviewFragment.class, null, 0);
        boolean isDialogShowing = autoPreview != null;
        if (isDialogShowing) {
            return;
        }
        for (int i = DEFAULT_INDEX; i < recyclerView.getChildCount(); i++) {
            View v = recyclerView.getChildAt(i);
            if (v instanceof RowViewPreview && v.isAttachedToWindow()) {
                if (exclude != null && exclude == v) {
                    continue;
                }
                ((RowViewPreview) v).resume();
            }
        }
    }

    @Override
    public PausableExecutor getExecutor() {
        return pageHelper;
    }

    /**
     * Finds the row holding the clicked presenter: rowIndex is the position in items of the first
     * PresenterRow whose presenter at index is the same instance as model, or -1 when none
     * matches. It then records swimlane analytics and opens a category page when the shared card
     * handler does not consume the click.
     */
    @Override
    public void onCardClick(CachedModel item, WidgetSpec model, int index) {
        BaseViewModel rowsModel = viewModel;
        int rowIndex;
        synchronized (rowsModel.items) {
            rowIndex = 0;
            Iterator<WidgetSpec> iterator = rowsModel.items.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    rowIndex = -1;
                    break;
                }
                WidgetSpec rowSpec = iterator.next();
                if (rowSpec instanceof PresenterRow && ((PresenterRow) rowSpec).presenters.size() > index && index >= 0
                        && ((PresenterRow) rowSpec).presenters.get(index) == model) {
                    break;
                }
                rowIndex++;
            }
        }
        // The adapter position is assumed to match the items position. When no view exists at
        // rowIndex, the result is null and the analytics step is skipped.
        WidgetCardView row = (WidgetCardView)
                recyclerView.getLayoutManager().findViewByPosition(rowIndex);
        if (row != null && row.getModel() instanceof PresenterRow) {
            PresenterRow presenterRow = (PresenterRow) row.getModel();
            if (presenterRow != null) {
                // The position is reported 1-based, so the row at index 2 is reported as 3.
                int swimLanePosition = (rowIndex + 1);
                BaseEventStream.setLastSwimlanePosition(swimLanePosition);
                AnalyticsHelper.getInstance().setLastSwimlanePosition(swimLanePosition);
                if (presenterRow.title != null) {
                    BaseEventStream.setLastSwimlaneHeader(presenterRow.title);
                    AnalyticsHelper.getInstance().setLastSwimlaneHeader(presenterRow.title);
                } else if (presenterRow instanceof EditorialItem) {
                    EditorialItem editorialItem = (EditorialItem) presenterRow;
                    String carouselTitle = editorialItem.content.title;
                    BaseEventStream.setLastSwimlaneHeader(carouselTitle);
                    AnalyticsHelper.getInstance().setLastSwimlaneHeader(carouselTitle);
                    AnalyticsHelper.getInstance().setTvEditorial(true);
                }
            }
        }
        if (!BaseCardView.helperCardClick(item, model, index, (BaseStarzActivity) getActivity(), logTag)) {
            if (item instanceof PageBlock) {
                PageBlock block = (PageBlock) item;
                BaseEventStream stream = EventStream.getInstance();
                BaseViewModel categoryModel = viewModel;
                int categoryIndex;
                synchronized (categoryModel.items) {
                    // The reported index is relative to the position returned by
                    // indexOfItemClass(CategoryRow.class). For example, a click index of 5 with
                    // that position at 2 sends "3".
                    categoryIndex = index - categoryModel.indexOfItemClass(CategoryRow.class);
                }
                stream.sendSelectedBrowseCategoryEvent(block.getName(), Integer.toString(categoryIndex));
                showCategory(block);
            }
        }
    }

    @Override
    public boolean onCardPlay(CachedModel item, WidgetSpec model) {
        return BaseCardView.helperCardPlay(item, model, (BaseStarzActivity) getActivity(), logTag);
    }

    @Override
    public boolean onCardSelect(CachedModel item, WidgetSpec model) {
        return BaseCardView.helperCardSelect(item, model, this, logTag);
    }

    /**
     * Pauses previews, opens the editorial detail in the container on the back stack, and queues
     * pauseRows again on the page executor.
     */
    @Override
    public void onTitleClick(PageBlock item) {
        pauseRows();
        Fragment fragment = EditorialDetailFragment.newInstance(item, 0);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        int id = R.id.container;
        ft.replace(id, fragment, null);
        ft.addToBackStack(null);
        ft.commit();
        pageHelper.dispatch(this::pauseRows, pageHelper.owner, true, -1L);
    }

    @Override
    public void onRowClicked(PageBlock block, List<? extends CachedModel> items, String title, String subtitle) {
        // Playlist blocks open a separate activity, and every other block opens a view-all
        // fragment in the container.
        if (block.type == PageBlock.BlockType.Playlist) {
            MiscActivity.launch(103, ((BaseStarzActivity) getActivity()).navigator, getActivity());
        } else {
            pauseRows();
            Fragment fragment = BrowseViewAllFragment.newInstance(block, title);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            int id = R.id.container;
            ft.replace(id, fragment, null);
            ft.addToBackStack(null);
            ft.commit();
            pageHelper.dispatch(this::pauseRows, pageHelper.owner, true, -1L);
        }
    }

    @Override
    public void onPlaylistToggle(CatalogContent item){
        // Content details come from the top content when there is one. The list holds the top
        // content, or else the item itself. The first RemoveParams argument is true when no
        // content details were found.
        OrderedItem playable = (item.getTopContent() == null) ? item.getContentDetails() : item.getTopContent().getContentDetails();
        List<CatalogContent> instructions = Arrays.asList(item.getTopContent() != null ? item.getTopContent()  : item);

        OperationRequest.RemoveParams params =
                new OperationRequest.RemoveParams(playable == null, new ArrayList<>(instructions));
        OperationViewModel.launchWithParam(this, operationObserver, OperationRequest.class, params);
    }

    @Override
    public void showNotAllowed(String label) {
        // The dialog tag "DownloadLowBattery" matches no branch of provideListener, so the dialog
        // gets a null listener.
        String title = getString(R.string.low_battery);
        String msg = getString(R.string.there_is_an_insufficient_charge_on_your_device_try_again, label);
        DrawableDialog.showTypedMessage(title, msg, "DownloadLowBattery",
                this);
    }

    @Override
    public void showNoSpace(String label) {
        String title = getString(R.string.out_of_space);
        String msg = getString(R.string.there_is_insufficient_storage_space_to_download_video);
        // The tag "DeferredDownload" is mapped to deferredDownloadHandler in provideListener.
        DrawableDialog.showTypedMessage(title, msg, "DeferredDownload", this);
    }

    @Override
    public void onDownloadRequest(CatalogContent content) {
        // The second activity launch happens only when startDownload returns true. The host must
        // be a LandingActivity for the cast.
        if (BaseDownloadManager.instance.startDownload(content, this, operationObserver)) {
            MiscActivity.launch(104,
                    ((LandingActivity) getActivity()).navigator, getActivity());
        }
    }

    @Override
    public void showTierPrompt(long contentId) {
        // The tag "ChooseDownloadTier" is mapped to downloadTierHandler in provideListener.
        DownloadQualityDialog.show(this, "ChooseDownloadTier", contentId);
    }

    @Override
    public String getScreenName() {
        BrowseScreen screen = viewModel;
        // When the view model is not yet set, the string concatenation gives "BlockPage-null".
        return "BlockPage-" + (screen == null ? null : screen.getPageName());
    }

    /**
     * Listens for results from Ui prompts.
     */
    public final AlertDialogFragment.AlertCallback deviceDisabledHandler = new DownloadDialogListener();

    public final DownloadQualityDialog.DownloadQualityListener downloadTierHandler =
            new DownloadActionListener();

    public final DrawableDialog.DrawableDialogListener deferredDownloadHandler = new DeferredDownloadListener();

    public DrawableDialog.DrawableDialogListener errorDialogHandler = new DownloadCancelListener();

    public ForgotPinFragment.ForgotPinCallback pinInputHandler = new PinInputListener();

    public AlertDialogFragment.AlertCallback ageCheckHandler = new AgeCheckListener();

    public PlaybackNetworkDialog.PlaybackNetworkListener genericDialogHandler = new PlaybackErrorListener();

    /**
     * Given to every DownloadBumpFragment whatever its tag.
     */
    public DownloadBumpFragment.DownloadBumpCallback dialogHandler = new PlaybackCallbacks();

    /**
     * Branches are checked in order and the first match wins. Tags are compared
     * case-insensitively. DownloadBumpFragment and PlaybackNetworkDialog are matched by type
     * alone, and any other dialog gets null.
     */
    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        BaseMessageDialog.DismissListener<?> listener = null;
        if (dialog instanceof AlertDialogFragment
                && "DeviceDisabled".equalsIgnoreCase(dialog.getTag())) {
            listener = deviceDisabledHandler;
        } else if (dialog instanceof DownloadQualityDialog
                && "ChooseDownloadTier".equalsIgnoreCase(dialog.getTag())) {
            listener = downloadTierHandler;
        } else if (dialog instanceof DrawableDialog
                && "DeferredDownload".equalsIgnoreCase(dialog.getTag())) {
            listener = deferredDownloadHandler;
        } else if (dialog instanceof DrawableDialog
                && "Operation_ERROR_DLG".equalsIgnoreCase(dialog.getTag())) {
            listener = errorDialogHandler;
        } else if (dialog instanceof AlertDialogFragment
                && "Operation_PLAY_AGE_CHECK".equalsIgnoreCase(dialog.getTag())) {
            listener = ageCheckHandler;
        } else if (dialog instanceof ForgotPinFragment
                && "Operation_PLAY_PIN_INPUT".equalsIgnoreCase(dialog.getTag())) {
            listener = pinInputHandler;
        } else if (dialog instanceof DownloadBumpFragment) {
            listener = dialogHandler;
        } else if (dialog instanceof PlaybackNetworkDialog) {
            listener = genericDialogHandler;
        }
        return listener;
    }

    @Override
    public void onLoginClick() {
        AuthFlowLauncher.startFlow(this, 2);
    }

    @Override
    public void onReactivateClick() {
        AuthFlowLauncher.startFlow(this, 4);
    }

    @Override
    public void onStartFreeTrialClick() {
        // The add-to-cart event is sent before the flow starts.
        AppsFlyerReporting.getInstance().sendAddToCartEvent();
        AuthFlowLauncher.startFlow(this, 1);
    }

    /**
     * Builds the toolbar from the child fragment found by findChildFragmentMatching. A view-all
     * page gets a back button and its "Title" argument, and the "series" and "movies" pages
     * (case-insensitive) get localized titles. Anything else shows the logo, plus a close button
     * when an editorial detail or auto-preview child is present.
     */
    @Override
    public ToolbarHelper getToolbarBuilder() {
        Fragment fragment = AppUtils.findChildFragmentMatching(this, null, null, 0);
        boolean showBack = fragment instanceof BrowseViewAllFragment;
        boolean showClose = false;
        boolean showLogo = false;
        String title = null;
        if (showBack) {
            title = ((BrowseViewAllFragment) fragment).getArguments().getString("Title");
        } else if (viewModel.getPageName() != null
                && viewModel.getPageName().equalsIgnoreCase("series")) {
            title = getString(R.string.series);
        } else if (viewModel.getPageName() != null
                && viewModel.getPageName().equalsIgnoreCase("movies")) {
            title = getString(R.string.movies);
        } else {
            showLogo = true;
            showClose = fragment instanceof EditorialDetailFragment || fragment instanceof AutoPreviewFragment;
        }
        ToolbarHelper toolbar = new ToolbarHelper(this);
        toolbar.showBack = showBack;
        toolbar.showLogo = showLogo;
        toolbar.title = title;
        toolbar.showClose = showClose;
        return toolbar;
    }

    /**
     * Builds a new listener for each call, bound to this fragment, and returns null for other
     * fragment types.
     */
    @Override
    public ListenedFragment.FragmentListener<?> provideListener(ListenedFragment fragment) {
        ListenedFragment.FragmentListener<?> listener = null;
        if (fragment instanceof EditorialDetailFragment) {
            listener = new DismissCallback(this);
        } else if (fragment instanceof BrowseViewAllFragment) {
            listener = new ResultListener(this);
        } else if (fragment instanceof AutoPreviewFragment) {
            listener = new PromptCallback(this);
        }
        return listener;
    }

    @Override
    public void reset() {
        // A null category opens the view-all page titled with the all-titles string.
        showCategory(null);
    }

    /**
     * Pauses previews, replaces the container with a view-all page on the back stack, and queues
     * pauseRows again on the page executor.
     */
    public void showCategory(CachedModel category) {
        pauseRows();
        String title = (category == null) ? getString(R.string.all_titles) : category.getName();
        Fragment fragment = BrowseViewAllFragment.newInstance(category, title);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        int id = R.id.container;
        ft.replace(id, fragment, null);
        ft.addToBackStack(null);
        ft.commit();
        pageHelper.dispatch(this::pauseRows, pageHelper.owner, true, -1L);
    }

    /**
     * When a child fragment is present, clears the filter drawer for a view-all page and pops the
     * back stack, then returns true. With no child fragment it does nothing and returns false. The
     * activity must implement ContentCallback for the view-all case.
     */
    @Override
    public boolean isEligible() {
        Fragment viewAll = AppUtils.findChildFragmentMatching(this, null, null, 0);
        if (viewAll != null) {
            if (viewAll instanceof BrowseViewAllFragment && getActivity() != null) {
                FilterDrawer filterDrawer = ((ContentCallback) getActivity()).getController();
                if (filterDrawer != null) {
                    filterDrawer.clearFilters(false);
                }
            }
            FragmentManager fm = getChildFragmentManager();
            fm.popBackStack();
        }
        return viewAll != null;
    }

    @Override
    public boolean isSafe() {
        return AppUtils.isFragmentAlive(this);
    }

    @Override
    public void onPause() {
        // The page executor is marked paused before super.onPause, and onResume resumes it.
        pageHelper.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pageHelper.resume();
        // On resume the executor is resumed, a reload is requested and every attached preview
        // resumes.
        viewModel.requestReload(null);
        resumeRows(null);
    }

    @Override
    public void onDestroyView() {
        // Subclasses that are player callbacks release their registration before the view is torn
        // down.
        if (this instanceof BasePlayer.PlayerCallback) {
            BasePlayer.getInstance().releaseCallback("onDestroyView",
                    (BasePlayer.PlayerCallback) this);
        }
        super.onDestroyView();
    }
}

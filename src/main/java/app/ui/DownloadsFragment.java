/*
 * Shows the user's downloads as a list of cards and lets the user play, inspect, select and delete
 * them. A nested instance of the same class, added through the child fragment manager, shows one
 * series' episodes. The parent and the nested list pass the activity's edit toolbar back and forth
 * through setupToolbar and teardownToolbar. Each instance keeps its state in the LibrarySection
 * view model, the selectionBar controller and the taskRunner executor. onCreate, onCreateView and
 * onViewCreated must run in that order, because the toolbar reads the view model. Dialog callbacks
 * are routed through provideListener by dialog type and tag, and delete or playback steps arrive
 * at operationObserver.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.DeleteDownloadOperation;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.StarzApplication;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.VideoPlayerFragment;
import com.alroto.handheld.ui.specialcomponent.EditToolbarController;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.DownloadCardView;
import com.alroto.handheld.ui.view.DownloadCardViewEpisode;
import com.alroto.handheld.ui.view.FindMoreButtonView;
import com.alroto.handheld.ui.view.OfflineCardView;

import app.analytics.ScreenId;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.DownloadItem;
import app.cards.CardPresenter;
import app.detail.LibrarySection;
import app.dialog.BaseMessageDialog;
import app.dialog.BaseViewModel;
import app.dialog.ConfirmDialog;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.dialog2.AlertDialogFragment;
import app.dialog2.DownloadBumpFragment;
import app.dialog2.DownloadQualityDialog;
import app.dialog2.DownloadStateDialog;
import app.dialog2.DrawableDialog;
import app.dialog2.ExpiredDialog;
import app.dialog2.ForgotPinFragment;
import app.dialog2.LowStorageDialog;
import app.dialog2.PlaybackNetworkDialog;
import app.download.BaseDownloadManager;
import app.filterdrawer.AgeCheckListener;
import app.filterdrawer.DeferredDownloadListener;
import app.filterdrawer.DownloadDialogListener;
import app.filterdrawer.DownloadActionListener;
import app.filterdrawer.DownloadCancelListener;
import app.filterdrawer.PinInputListener;
import app.filterdrawer.PlaybackCallbacks;
import app.filterdrawer.PlaybackErrorListener;
import app.filterdrawer.UiHelpers;
import app.login.BaseStarzActivity;
import app.ui.model.DownloadPresenter;
import app.update.EligibilityCheck;
import app.update.PausableExecutor;
import errors.ErrorDescriber;
import player.BasePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Displays a list of downloads with their status and associated operations
 */
public class DownloadsFragment extends Fragment
        implements BaseCardView.CardListener,
        Observer,
        OperationViewModel.LiveDataProvider,
        BaseCardView.EditModeListener,
        BaseDownloadManager.DownloadStateListener,
        BaseDownloadManager.DownloadPromptHost,
        EditToolbarController.EditToolbarListener,
        DownloadCardView.DownloadClickListener,
        BaseMessageDialog.ListenerProvider,
        FindMoreButtonView.FindMoreListener, EligibilityCheck,
        MiscActivity.FragmentIdProvider,
        PausableExecutor.PausableExecutorOwner {

    /**
     * Executor owned by this fragment. onPause sets paused, and onResume resumes it. It carries
     * the direct deletes, the delayed undo hide and the toolbar refresh, and getExecutor returns
     * it.
     */
    public final PausableExecutor taskRunner = new PausableExecutor(this);
    /**
     * provideListener returns this listener for any AlertDialogFragment that is neither tagged
     * "DeviceDisabled" nor tagged for the age check. That includes the delete confirmation that
     * onDeleteClick shows.
     */
    public AlertDialogFragment.AlertCallback dialogListener = new AlertDialogFragment.AlertCallback() {
        @Override
        public void onDismissed(BaseMessageDialog baseMessageDialog) {
            AlertDialogFragment dialog = (AlertDialogFragment) baseMessageDialog;
        }

        // On confirmation the selection is reset and the overlay and toolbar are refreshed.
        // onCancelClick then leaves selection mode and restores the cards, and refreshPresenters
        // rebuilds the rows. updateSelectionCount acts only if a selection remains and no delete
        // or playback is running.
        @Override
        public void onPositive(ConfirmDialog dialog) {
            AlertDialogFragment alert = (AlertDialogFragment) dialog;
            // clear out the current selection model
            viewModel.addSelected(null, false);
            updateSelectionCount(DownloadsFragment.this);
            selectionBar.applyEditState(false);
            onCancelClick();
            viewModel.refreshPresenters();

        }

        // Declining only closes the dialog with a false result and keeps the current selection.
        @Override
        public void onNegative(ConfirmDialog dialog) {
            // cancel
            ((AlertDialogFragment) dialog).dismissWithResult(false, false);
        }
    };
    /**
     * These listener fields are handed out by provideListener according to dialog type and tag.
     * Their behaviour lives in the listener classes themselves.
     */
    public final AlertDialogFragment.AlertCallback deviceDisabledListener = new DownloadDialogListener();
    public final DownloadQualityDialog.DownloadQualityListener chooseTierListener = new DownloadActionListener();
    public final DrawableDialog.DrawableDialogListener deferredDownloadListener = new DeferredDownloadListener();
    public AlertDialogFragment.AlertCallback ageCheckListener = new AgeCheckListener();
    public ForgotPinFragment.ForgotPinCallback pinInputListener = new PinInputListener();
    public PlaybackNetworkDialog.PlaybackNetworkListener playbackNetworkListener = new PlaybackErrorListener();
    /**
     * Serves the ExpiredDialog that onCardClick opens for an expired item that is neither
     * downloading nor queued.
     */
    public ExpiredDialog.Listener expiredListener = new ExpiredDialog.Listener() {
        @Override
        public void onDismissed(ExpiredDialog dialog) {
        }

        // Selects the expired item's download and refreshes the count and undo overlay. The
        // overlay appears only when no operation is running.
        @Override
        public void onDownload(ExpiredDialog dialog, CatalogContent content) {
            DownloadItem item = BaseDownloadManager.instance.getDownloadItem(content);

            // select
            viewModel.addSelected(item, true);
            updateSelectionCount(DownloadsFragment.this);
        }

        @Override
        public void onCancel(ExpiredDialog dialog, CatalogContent content) {
        }

        // While a sync is pending, a flagged item is resolved to playable content and started
        // through OperationPlayback, and an unflagged item is deleted through
        // DeleteDownloadOperation. Both report to operationObserver. If resolveContent returns
        // null, nothing happens.
        @Override
        public void onRemove(ExpiredDialog dialog, CatalogContent content) {
            if (BaseDownloadManager.instance.hasPendingSync()) {
                DownloadItem item = BaseDownloadManager.instance.getDownloadItem(content);
                if (item.flagged) {
                    CatalogContent playable = OperationPlayback.resolveContent(item.getContentMetadata(), true);
                    if (playable != null) {
                        OperationPlayback.PlaybackRequest param = new OperationPlayback.PlaybackRequest(playable, Boolean.FALSE, 4, item.pin, -1, null);
                        OperationViewModel.launchWithParam(DownloadsFragment.this, operationObserver, OperationPlayback.class, param);
                    }
                } else {
                    OperationViewModel.launchWithParam(DownloadsFragment.this, operationObserver, DeleteDownloadOperation.class, new DeleteDownloadOperation.DeleteDownloadParam(item));
                }
            } else {
                // With no sync pending, the delete is queued on taskRunner's main queue. It
                // therefore waits while the executor is paused (see onPause) and runs after resume.
                taskRunner.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        // The download item is looked up again when the task runs, not when the
                        // button is pressed. A resumed executor therefore deletes whatever item
                        // matches the content at that moment.
                        BaseDownloadManager.instance.scheduleDeletion(Arrays.asList(BaseDownloadManager.instance.getDownloadItem(content)));
                    }
                }, taskRunner.owner, true, -1L);
            }

        }
    };
    /**
     * Serves the advisory dialog from onCardClick. Its action plays the item without a PIN, the
     * same call onCardClick makes when no advisory is active.
     */
    public DownloadStateDialog.DownloadStateListener landingListener = new DownloadStateDialog.DownloadStateListener() {
        @Override
        public void onDismissed(DownloadStateDialog dialog) {
        }

        @Override
        public void onDownloadAction(DownloadStateDialog dialog, DownloadItem item) {
            OperationPlayback.playWithoutPin(getActivity(), item.getContentMetadata(), "Landing");
        }
    };
    /**
     * Serves the LowStorageDialog that onCardClick shows for a download deferred for lack of
     * space.
     */
    public LowStorageDialog.LowStorageDialogListener storageListener = new LowStorageDialog.LowStorageDialogListener() {
        @Override
        public void onDismissed(LowStorageDialog dialog) {
        }

        @Override
        public void onItemSelected(LowStorageDialog dialog, CatalogContent content) {
            DownloadItem item = BaseDownloadManager.instance.getDownloadItem(content);
            // select
            viewModel.addSelected(item, true);
            updateSelectionCount(DownloadsFragment.this);
        }

        // Uses the same split as onRemove: with a pending sync it deletes through the operation,
        // otherwise it queues a delete on taskRunner. There is no flagged-item playback branch
        // here.
        @Override
        public void onDeleteRequest(LowStorageDialog dialog, final CatalogContent content) {
            if (BaseDownloadManager.instance.hasPendingSync()) {
                DownloadItem item = BaseDownloadManager.instance.getDownloadItem(content);
                OperationViewModel.launchWithParam(DownloadsFragment.this, operationObserver, DeleteDownloadOperation.class, new DeleteDownloadOperation.DeleteDownloadParam(item));
            } else {
                taskRunner.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        BaseDownloadManager.instance.scheduleDeletion(Arrays.asList(BaseDownloadManager.instance.getDownloadItem(content)));
                    }
                }, taskRunner.owner, true, -1L);
            }
        }
    };
    public DrawableDialog.DrawableDialogListener operationErrorListener = new DownloadCancelListener();
    /**
     * Starts as the class's simple name. onCreate appends the series id for a nested list, so the
     * two instances log under different tags.
     */
    public String logTag = getClass().getSimpleName();
    /**
     * Assigned in onViewCreated. Every method that reads it, including updateSelectionCount and
     * the toolbar code, needs onViewCreated to have run first.
     */
    public LibrarySection viewModel;
    public RowAdapter cardAdapter;
    public RecyclerView recyclerView;
    /**
     * Shown only when the list has no items and this is not a series list (see onChanged).
     */
    public View emptyView;
    /**
     * Overlay that animateUndoDialog fades in and out. Its text is set by updateSelectionCount.
     */
    public View undoDialog;
    public TextView undoText;
    /**
     * Posted from onResume only when no nested list is present. It reapplies the view model's
     * selection mode only while the fragment is still alive.
     */
    public Runnable updateToolbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.isFragmentAlive(DownloadsFragment.this)) {
                selectionBar.applyEditState(viewModel.selectionMode);
            }
        }
    };
    /**
     * Rebuilt on every setupToolbar call and bound to the activity's shared main toolbar.
     * Whichever instance called setupToolbar last drives that toolbar.
     */
    public EditToolbarController selectionBar;
    /**
     * Fades the undo overlay out. The undo button runs it directly, and updateSelectionCount posts
     * it 3000 ms after a selection.
     */
    public Runnable hideUndoRunnable = new Runnable() {
        @Override
        public void run() {
            animateUndoDialog(false, 0);
        }
    };
    /**
     * Receives the steps of both OperationPlayback and DeleteDownloadOperation. onViewCreated
     * registers it, and getLiveData and every launchWithParam call hand it out.
     */
    public Observer<OperationViewModel.OperationStateItem> operationObserver = new Observer<OperationViewModel.OperationStateItem>() {
        @Override
        public void onChanged(OperationViewModel.OperationStateItem operationState) {
            OperationViewModel.OperationState state = operationState.owner;
            state.owner.logState(logTag, "onOperationStep");
            // A playback step proceeds with start only when showPlaybackError did not handle it,
            // that is, when it returned false.
            if (state instanceof OperationPlayback.PlaybackState) {
                if (!UiHelpers.showPlaybackError((OperationPlayback.PlaybackState) state, DownloadsFragment.this, true)) {
                    state.start(DownloadsFragment.this);
                }
            } else {
                // For a delete, success sets selection mode from whether a single item was named.
                // A null primaryId gives false, which reloads without cache and passes false to
                // every parent. An error prompt fails the operation and returns without start.
                // Every other step, success included, continues with start.
                if (operationState == state.success) {
                    DeleteDownloadOperation operation = (DeleteDownloadOperation) state.owner;
                    DeleteDownloadOperation.DeleteDownloadParam param = (DeleteDownloadOperation.DeleteDownloadParam) operation.param;

                    // select mode on if we have a specific item to delete
                    setSelectionMode(param.primaryId != null);
                } else if (operationState == state.errorPrompt) {
                    state.fail(DownloadsFragment.this);
                    return;
                }
                state.start(DownloadsFragment.this);
            }
        }
    };

    /**
     * Stops playback of a selected item, schedules hiding of the undo dialog and shows the selected count.
     */
    public static void updateSelectionCount(DownloadsFragment fragment) {
        // Nothing happens while a delete or playback operation is in progress, or when nothing is
        // selected.
        if (!OperationViewModel.anyInProgress(fragment, DeleteDownloadOperation.class, OperationPlayback.class)
                && !fragment.viewModel.isSelectionEmpty()) {
            LibrarySection model = fragment.viewModel;
            // Only in offline mode with an active player: if the playing content is a selected
            // item, or a sub-item of one, playback stops. The first match ends the search.
            if (BasePlayer.getInstance().isActive() && AppUtils.isOfflineMode()) {
                DownloadItem playing = BaseDownloadManager.instance.getDownloadItem(
                        ((VideoPlayerFragment) BasePlayer.getInstance().getFragment()).currentContent);
                // The loop holds selectedItems' monitor, so code that takes the same lock cannot
                // change the list during the scan.
                synchronized (model.selectedItems) {
                    for (DownloadItem selected : model.selectedItems) {
                        if (selected.equals(playing) || selected.subItems.contains(playing)) {
                            ((VideoPlayerFragment) BasePlayer.getInstance().getFragment()).stopPlayback(false);
                            break;
                        }
                    }
                }
            }
            // Cancelling before reposting restarts the hide timer instead of stacking hides. For
            // example, selections at 0 ms and 2000 ms hide the overlay at 5000 ms.
            fragment.taskRunner.cancel(fragment.hideUndoRunnable);
            fragment.taskRunner.postDelayed(fragment.hideUndoRunnable, 3000L);
            // The fade-in also chains its own delayed fade-out inside animateUndoDialog,
            // independent of the posted hideUndoRunnable.
            fragment.animateUndoDialog(Boolean.TRUE, 0);
            fragment.updateToolbarState();
            // The same count picks the plural form and fills its placeholder, so a count of 1
            // selects the singular wording.
            int count = fragment.viewModel.countItems(null);
            fragment.undoText.setText(String.format(fragment.getResources()
                    .getQuantityString(R.plurals._items_have_been_selected, count), count));
        }
    }

    /**
     * Calls BaseCardView.helperCardSelect().
     */
    @Override
    public boolean onCardSelect(CachedModel model, WidgetSpec zitem) {
        // Delegates to the shared card-selection helper, passing this fragment and its logTag.
        return BaseCardView.helperCardSelect(model, zitem, this, logTag);
    }

    /**
     * Handles selection or click of a card.
     */
    @Override
    public void onCardClick(CachedModel model, WidgetSpec widgetSpec, int adapterPos) {
        Objects.toString(model);
        // Only DownloadItem cards react, and none do while a delete or playback is running. The
        // branches are tested in order, so an item that matches several gets only the first. An
        // item that matches none is ignored.
        if (model instanceof DownloadItem) {
            if (OperationViewModel.anyInProgress(this, DeleteDownloadOperation.class, OperationPlayback.class)) {
                return;
            }

            DownloadItem item = ((DownloadItem) model);
            if (item.needsRefresh()) {
                // Clearing the loader's data before requestReload forces a reload without the
                // cache. The same pair appears wherever the list must be rebuilt.
                viewModel.libraryLoader.data = null;
                viewModel.requestReload(null);
            } else if (item.isExpired2()) {
                // An expired item that is still downloading or queued opens no dialog.
                if (!BaseDownloadManager.instance.isDownloadingOrQueued(item.getContentMetadata(), false)) {
                    CatalogContent content = item.getContentMetadata();
                    Context context = getContext();
                    ExpiredDialog dialog = (ExpiredDialog) BaseMessageDialog.createDialog(ExpiredDialog.class,
                            ExpiredDialog.Listener.class,
                            context.getResources().getString(R.string.movie_expired),
                            context.getResources().getString(R.string.your_movie_has_expired),
                            R.style.BASE_INFO_DIALOG);
                    // An arguments bundle is created if none exists, so the content can be stored
                    // under the dialog's key before it is shown.
                    if (dialog.getArguments() == null) {
                        dialog.setArguments(new Bundle());
                    }
                    dialog.getArguments().putParcelable("expired.content.id", content);
                    BaseMessageDialog.show(dialog, "expired dialog", this, null);
                }
            } else if (item.deferDownload) {
                // item is waiting for additional storage space
                CatalogContent content = item.getContentMetadata();
                Context context = AppUtils.getFragmentHost(this);
                LowStorageDialog dialog = (LowStorageDialog) BaseMessageDialog.createDialog(LowStorageDialog.class,
                        LowStorageDialog.LowStorageDialogListener.class,
                        context.getResources().getString(R.string.not_enough_space),
                        context.getResources().getString(R.string.not_enough_space_on_device),
                        R.style.BASE_INFO_DIALOG);
                if (dialog.getArguments() == null) {
                    dialog.setArguments(new Bundle());
                }
                dialog.getArguments().putParcelable("low_storage.content.id", content);
                BaseMessageDialog.show(dialog, "", this, null);
            } else if (item.isDownloadStarted() || item.progressPercent == 100) {
                // The three remaining times are compared as Long objects, with equals for the
                // match. For example, with 600, 600 and 3600 the advisory is active. A safe value
                // of 300 makes it inactive, and so does an advisory of null or 0.
                Long remainingAdvisory = item.getRemainingTime(22, false);
                Long currentRemaining = item.getRemainingTime(22, true);
                Long stillSafe = item.getRemainingTime(21, true);

                // see if there is an advisory period that is still in the
                // future and is the one currently counting down
                boolean activeAdvisory = (remainingAdvisory != null &&
                        (remainingAdvisory > 0L) &&
                        remainingAdvisory.equals(currentRemaining) &&
                        (stillSafe == null || remainingAdvisory < stillSafe));

                if (activeAdvisory) {
                    Context context = AppUtils.getFragmentHost(this);
                    DownloadStateDialog dialog = (DownloadStateDialog) BaseMessageDialog.createDialog(DownloadStateDialog.class,
                            DownloadStateDialog.DownloadStateListener.class,
                            context.getResources().getString(R.string.ready_to_watch),
                            DownloadPresenter.formatTimeLeft(context.getResources(),
                                    item, null, item.getRemainingTime(22, false)),
                            R.style.BASE_INFO_DIALOG);
                    if (dialog.getArguments() == null) {
                        dialog.setArguments(new Bundle());
                    }
                    // The dialog receives the whole download item, not only its content, together
                    // with a fixed state type.
                    dialog.getArguments().putParcelable("content.download.id", item);
                    dialog.getArguments().putInt("download.state.type.id", 2);
                    BaseMessageDialog.show(dialog, "", this, null);
                } else {
                    // With no active advisory, the item plays directly under the same "Landing"
                    // label that landingListener uses.
                    OperationPlayback.playWithoutPin(getActivity(), item.getContentMetadata(), "Landing");
                }
            }
        }
    }

    /**
     * Opens the content detail page of the series.
     */
    @Override
    public void onFindMoreClick() {
        // The series is only read from getArguments() when the key is present. Without it, or when getActivity() is
        // null, nothing is launched.
        CatalogContent show = getArguments() != null && getArguments().containsKey("series.content") ? getArguments().getParcelable("series.content") : null;
        if (show != null && getActivity() != null) {
            ContentDetailActivity.launchWithExtras(show, getContext(), "From Downloads", ((BaseStarzActivity) getActivity()).navigator);
        }
    }

    /**
     * The flag is not read: every edit-mode change simply recomputes the toolbar from the current
     * selection.
     */
    @Override
    public void onEditModeChanged(boolean code) {
        updateToolbarState();
    }


    /**
     * Tears down the toolbar and submits any pending deletion.
     */
    @Override
    public void onDestroy() {
        new StringBuilder().append("").append(viewModel.show);
        AppUtils.isFragmentAlive(this);
        // teardownToolbar also removes the download listener added in onViewCreated, so the two calls are a
        // matched pair.
        teardownToolbar();
        super.onDestroy();
    }

    /**
     * Creates and binds a fresh controller each time. It reads viewModel.selectionMode, so it
     * needs the view model from onViewCreated. A parent calls it again to take the toolbar back
     * after a nested list closes.
     */
    public final void setupToolbar() {
        selectionBar = new EditToolbarController();
        selectionBar.bind(getActivity(), (Toolbar) getActivity().findViewById(R.id.main_toolbar));
        selectionBar.listener = this;
        String strSelectString = getString(R.string.delete);
        selectionBar.deleteButton.setText(strSelectString);
        // apply the current mode explicitly
        selectionBar.applyEditState(viewModel.selectionMode);
        if (AppUtils.isOfflineMode()) {
            // The edit toolbar starts hidden whenever AppUtils.isOfflineMode() is true.
            // updateToolbarState applies the same rule later.
            selectionBar.setEditToolbarVisible(false);
        }
    }

    /**
     * Unbinds the toolbar, deletes the selected items and stops listening for download updates.
     */
    public void teardownToolbar() {
        // The unbinding runs only while this fragment is still the controller's listener. A second
        // teardown without a new setupToolbar finds the listener already null and skips it.
        if (selectionBar.listener == this) {
            selectionBar.listener = null;
            selectionBar.cancelButton.setOnClickListener(null);
            selectionBar.deleteButton.setOnClickListener(null);
            selectionBar.selectAllCheckBox.setOnCheckedChangeListener(null);
            selectionBar.editToolbar.setOnClickListener(null);
        }
        // A pending undo hide is dropped so it cannot fire after teardown.
        taskRunner.cancel(hideUndoRunnable);
        // Items still selected at teardown are deleted. This means leaving the screen, or closing
        // a nested list, with a selection commits that deletion.
        if (!viewModel.isSelectionEmpty()) {
            DeleteDownloadOperation.DeleteDownloadParam p = new DeleteDownloadOperation.DeleteDownloadParam(viewModel.selectedItems);
            OperationViewModel.launchWithParam(this, operationObserver, DeleteDownloadOperation.class, p);
        }
        BaseDownloadManager.instance.removeListener(this);
    }

    /**
     * Inflates the downloads list and sets up swipe handling and the undo dialog.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without a parent. The layout must contain the empty view, the recycler, the
        // undo overlay and the wait layout that later code looks up.
        View view = layoutInflater.inflate(R.layout.downloads_fragment, null);
        emptyView = view.findViewById(R.id.empty_downloads);
        recyclerView = (RecyclerView) view.findViewById(R.id.gridRecycler);
        // define card types
        RowAdapter rc = new RowAdapter(getActivity(), (View.OnKeyListener) null, (View.OnClickListener) null, (View.OnFocusChangeListener) null, OfflineCardView.class,
                DownloadCardView.class, DownloadCardViewEpisode.class, FindMoreButtonView.class);
        // setHasStableIds must be called before the adapter is attached below, because
        // RecyclerView.Adapter rejects the change once observers are registered.
        rc.stableIds = true;
        rc.setHasStableIds(true);
        rc.addTag("grid");
        this.cardAdapter = rc;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(this.cardAdapter);

        WindowManager windowManager = getActivity().getWindowManager();
        // The zero drag flags and the LEFT swipe flag allow only leftward swipes, and onMove also
        // refuses every move.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public int getMovementFlags(RecyclerView parent, RecyclerView.ViewHolder holder) {
                // Returning 0 disables swiping for every row while in edit mode, and for the
                // find-more button at all times.
                if (selectionBar.isInEditMode() || holder.itemView instanceof FindMoreButtonView) {
                    return 0;
                }

                return super.getMovementFlags(parent, holder);
            }

            @Override
            public boolean onMove(RecyclerView parent, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }

            // Replaces ItemTouchHelper's default drawing. It raises and translates the row itself,
            // then paints a swipe background. This runs in the decoration pass before children are
            // drawn, so the background ends up behind the row.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder holder, float dX, float dY, int actionState,
                                    boolean isCurrentlyActive) {
                final View view = holder.itemView;

                if (isCurrentlyActive) {
                    // The original elevation is saved in the tag that ItemTouchHelper's default
                    // clearView reads to restore it. The null check makes the raise happen once
                    // per gesture.
                    Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
                    if (originalElevation == null) {
                        originalElevation = ViewCompat.getElevation(view);
                        // Lifts the row one unit above its highest sibling. For example, siblings
                        // at 0, 2 and 4 give the row an elevation of 5.
                        float newElevation = 1f + findMaxElevation(recyclerView, view);
                        ViewCompat.setElevation(view, newElevation);
                        view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                    }
                }

                view.setTranslationX(dX);
                view.setTranslationY(dY);

                View swipeBackground;
                LinearLayout itemBackground;

                View originView = holder.itemView;
                // The display size is read, and the background is inflated and measured, on every
                // draw call of the swipe.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int displayWidth = displayMetrics.widthPixels;
                int displayHeight = displayMetrics.heightPixels;
                swipeBackground = LayoutInflater.from(getContext()).inflate(R.layout.downloads_fragment_swipe_background, null);
                swipeBackground.measure(displayWidth, displayHeight);
                itemBackground = (LinearLayout) swipeBackground.findViewById(R.id.item_background);
                itemBackground.measure(originView.getWidth(), originView.getHeight());
                // While the row is dragged left, its first child is tinted and the band spans the
                // full display width inside the row's margins plus one pixel. For example, top
                // 200, bottom 400 and margins of 8 give a band from 209 to 391. Otherwise the tint
                // is cleared and the band is laid out at zero size, so nothing is drawn.
                if (dX < 0 && isCurrentlyActive) {
                    // highlight the row and lay the background out behind it, inside its margins
                    ((ViewGroup) holder.itemView).getChildAt(0).setBackgroundColor(getResources().getColor(R.color.color01));
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) ((ViewGroup) holder.itemView).getChildAt(0).getLayoutParams();
                    int marginTop = marginParams.topMargin + 1;
                    int marginBottom = marginParams.bottomMargin + 1;
                    itemBackground.layout(0, (originView.getTop() + marginTop), displayWidth, (originView.getBottom() - marginBottom));
                } else {
                    ((ViewGroup) holder.itemView).getChildAt(0).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    itemBackground.layout(0, 0, 0, 0);
                }
                swipeBackground.draw(c);

            }
        });
        // Swipe handling is only attached when AppUtils.isOfflineMode() is false.
        if (!AppUtils.isOfflineMode()) {
            // Attaching is what enables the swipe callbacks above. Without it, rows never receive
            // onChildDraw.
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        // full screen undo dialog
        undoDialog = view.findViewById(R.id.undo_dialog);
        // undo button
        Button undoButton = (Button) view.findViewById(R.id.undo_button);
        // The undo button only hides the overlay. It leaves the selection untouched.
        undoButton.setOnClickListener(v -> hideUndoRunnable.run());
        undoText = (TextView) view.findViewById(R.id.undo_text);
        AppUtils.bundleToMap(getArguments()).toString();
        return view;
    }

    /**
     * Returns the highest elevation among the recycler's attached children other than the given
     * view, or 0 when it has no other children.
     */
    private float findMaxElevation(RecyclerView recyclerView, View itemView) {
        final int childCount = recyclerView.getChildCount();
        float max = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = recyclerView.getChildAt(i);
            if (child == itemView) {
                continue;
            }
            final float elevation = ViewCompat.getElevation(child);

            if (elevation > max) {
                max = elevation;
            }
        }
        return max;
    }

    /**
     * This function gets called after the view is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers operationObserver for both operation classes before anything else. Steps from
        // those operations then reach this fragment from its first view on.
        OperationViewModel.launch(this, operationObserver, OperationPlayback.class, DeleteDownloadOperation.class);

        // onChanged casts every value it receives to BaseViewModel.State, so only this view
        // model's states should reach it.
        this.viewModel = BaseViewModel.getViewModel(this, this, LibrarySection.class);
        // The series is copied into the view model only on a fresh start. After recreation the
        // view model keeps the show it already holds, and start is told that state is being
        // restored.
        if (savedInstanceState == null && getArguments() != null && getArguments().containsKey("series.content")) {
            viewModel.show = getArguments().getParcelable("series.content");
        }
        viewModel.start(savedInstanceState != null, this);

        // allow updates to be shown
        BaseDownloadManager.instance.addListener(this, null);
        // Comes last because setupToolbar reads viewModel.selectionMode, which needs the view
        // model above.
        setupToolbar();
    }

    /**
     * Sets visibility of card elements and reacts to the view model's load states.
     */
    @Override
    public void onChanged(Object arg) {
        // The wait layout is hidden for every state while the fragment is alive. Only
        // waitReadiness shows it again.
        BaseViewModel.State state = (BaseViewModel.State) arg;
        BaseViewModel.StateMachine sm = state.machine;
        sm.logStateChange(logTag, "loadObserver");
        boolean mActive = AppUtils.isFragmentAlive(this);
        if (mActive) {
            getView().findViewById(R.id.wait_layout).setVisibility(View.GONE);
        }
        // An error state shows a title and message built from the machine's Volley error, then
        // signals that the prompt is done.
        if (state == sm.errorPromptNeeded) {
            DrawableDialog.showTypedMessage(ErrorDescriber.title(sm.getVolleyError(), getResources()),
                    ErrorDescriber.message(sm.getVolleyError(), getResources()),
                    null, this);
            sm.onErrorPromptDone(this);
        } else if (state == sm.authLoginNeeded) {
            sm.resumeAuth(this);
        } else if (state == sm.populatePresentersNeeded) {
            sm.startPopulate(this);
        } else if (state == sm.waitReadiness) {
            if (AppUtils.isFragmentAlive(this)) {
                getView().findViewById(R.id.wait_layout).setVisibility(View.VISIBLE);
            }
        } else if (state == sm.populateNeeded) {
            // fragmentManager stays null unless getParentFragment() is a DownloadsFragment, which limits the
            // collapse below to that case.
            Fragment currentFragment = getParentFragment();
            FragmentManager fragmentManager = null;
            if (currentFragment instanceof DownloadsFragment) {
                fragmentManager = getParentFragmentManager();
            }
            // The toolbar is refreshed before the rows are filled, then the empty view and the
            // adapter follow from the loaded items.
            updateToolbarState();

            // A series list with no items never shows the empty view. It may instead close itself
            // in the block below.
            emptyView.setVisibility((viewModel.hasNoItems() && !viewModel.hasShow()) ? View.VISIBLE : View.GONE);
            viewModel.fillItems(cardAdapter, null, "populateUi");
            // A series list that has become empty, with nothing selected, gives its toolbar back
            // and calls popBackStack(). The parent then rebuilds its toolbar and reloads without its cache.
            if (viewModel.hasNoItems() && viewModel.hasShow() && fragmentManager != null && viewModel.isSelectionEmpty()) {
                // The child gives up the toolbar, and deletes any leftover selection, before the
                // back stack is popped.
                teardownToolbar();
                // pop any prior state in the stack
                fragmentManager.popBackStack();
                // setup new toolbars on the parent fragment
                DownloadsFragment df = (DownloadsFragment) currentFragment;
                df.setupToolbar();
                df.viewModel.libraryLoader.data = null;
                df.viewModel.requestReload(null);

            }
            // Expiration warnings are rescheduled after every populate, and the machine then
            // returns to idle.
            BaseDownloadManager.instance.scheduleExpirationWarning();
            sm.resetIdle();
        }
    }

    /**
     * Pauses the task runner.
     */
    @Override
    public void onPause() {
        // Pausing holds the tasks queued on taskRunner, including direct deletes and the undo
        // hide, until onResume resumes them.
        taskRunner.paused = true;
        // The base class's onPause runs after taskRunner is paused.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming releases the tasks held since onPause before the reload below.
        taskRunner.resume();
        // Only one screen event is sent, checked in this order: offline first, then a series list,
        // then the main list.
        if (AppUtils.isOfflineMode()) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.offline_downloads);
        } else if (viewModel.hasShow()) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads_episodes);
        } else {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads);
        }
        viewModel.requestReload(null);
        GoogleAnalytics.getInstance().sendScreenViewEvent(ScreenId.downloads, false);
        // The unseen-downloads flag is removed and written synchronously with commit each time the
        // screen resumes.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("com.alroto.mobile.downloads.unseen").commit();

        // A parent that hosts a nested list leaves the shared toolbar to that child and does not
        // post its own refresh.
        DownloadsFragment currentFragment = AppUtils.findChildFragmentMatching(this, DownloadsFragment.class, null, 0);
        if (currentFragment == null) {
            taskRunner.post(updateToolbarRunnable);
        }
    }

    /**
     * Passes the result to the OperationViewModel for processing and handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handed to the operation view model for both operation classes that this
        // fragment launches.
        OperationViewModel.handleResult(this, requestCode, resultCode, OperationPlayback.class, DeleteDownloadOperation.class);
    }

    /**
     * Returns the observer for operation steps.
     */
    @Override
    public Observer<OperationViewModel.OperationStateItem> getLiveData(Class<? extends OperationViewModel> vmClass, String verb) {
        // The same observer is returned whatever the class or verb.
        return operationObserver;
    }

    /**
     * Checks if it is safe to update UI.
     */
    @Override
    public boolean isSafe() {
        // Dialogs and operations use this to check whether the fragment can still take UI work.
        return AppUtils.isFragmentAlive(this);
    }

    /**
     * Creates a nested fragment that represents a series specific download.
     */
    @Override
    public void onDownloadClick(DownloadPresenter downloadPresenter) {
        //Open the nested fragment and pass series object into it.
        final Fragment nestedFragment = new DownloadsFragment();
        // The nested list is told which series to show through the same key that onCreate, onViewCreated and
        // onFindMoreClick read.
        Bundle args = new Bundle();
        args.putParcelable("series.content", downloadPresenter.item.getContentMetadata());
        nestedFragment.setArguments(args);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.frag_enter_from_right, R.anim.frag_exit_to_left,
                R.anim.frag_enter_from_left, R.anim.frag_exit_to_right);
        transaction.add(R.id.child_container, nestedFragment, null);
        // The nested list is added to the back stack, so the popBackStack() calls in isEligible and
        // onChanged can remove it.
        transaction.addToBackStack(null);
        transaction.commit();

    }

    @Override
    public void onCancelClick() {
        // Leaving selection mode makes each bound download card recompute its state, and then the
        // toolbar is refreshed.
        viewModel.setSelectionMode(false);
        RowAdapter adapter = this.cardAdapter;
        adapter.items.size();
        adapter.boundHolders.size();
        ViewGroup parentView = adapter.recyclerView;
        if (parentView != null) {
            parentView.getChildCount();
        }

        for (RecyclerView.ViewHolder holder : adapter.boundHolders) {
            if (holder.itemView instanceof DownloadCardView) {
                ((DownloadCardView) holder.itemView).adjustState();
            }

        }

        updateToolbarState();
    }

    @Override
    public void onDeleteClick() {
        ArrayList<DownloadItem> items = new ArrayList<>();
        // Sizes are summed as whole megabytes. For example, two selected downloads of 1200 and 800
        // show 2000 in the dialog text.
        int mbs = 0;
        List<DownloadPresenter> selected = viewModel.getCheckedRows();
        if (selected != null) {
            for (DownloadPresenter zi : selected) {
                items.add((DownloadItem) zi.item);
                mbs += ((DownloadItem) zi.item).getTotalSizeMb();
            }
        }

        // The title counts episode sub-items through countItems, so it can exceed the number of
        // selected rows.
        int totalItems = viewModel.countItems(items);
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads_delete);

        // This confirmation carries no special tag, so provideListener routes its answer to
        // dialogListener.
        AlertDialogFragment.showAlert(
                String.format(getResources().getQuantityString(R.plurals.delete_n_items, totalItems), totalItems),
                getString(R.string.number_megabytes, mbs),
                getString(R.string.delete), getString(R.string.cancel), this,
                false);
    }

    /**
     * Reloads when leaving selection mode and passes the mode on to the parent fragment.
     */
    public final void setSelectionMode(boolean flag) {
        // Leaving selection mode reloads without the cache. The same flag is then passed up
        // through every DownloadsFragment found in getParentFragment().
        if (!flag) {
            viewModel.libraryLoader.data = null;
            viewModel.requestReload(null);
        }
        Objects.toString(getParentFragment());
        Fragment dfs = getParentFragment();
        // Any parent fragment is cast to DownloadsFragment. The recursion stops at the top, where
        // getParentFragment() returns null.
        if (dfs != null) {
            ((DownloadsFragment) dfs).setSelectionMode(flag);
        }
    }

    /**
     * Any single deletion reloads the whole list without the cache.
     */
    public void onItemDeleted(DownloadItem dItem) {
        Objects.toString(dItem);
        viewModel.libraryLoader.data = null;
        viewModel.requestReload(null);
    }

    /**
     * Fades the overlay over 500 ms after the given delay. visible is unboxed, so it must not be
     * null.
     */
    public final void animateUndoDialog(final Boolean visible, int delay) {
        AlphaAnimation alpha = visible ?
                new AlphaAnimation(0F, 1F) :
                new AlphaAnimation(1F, 0F);
        alpha.setDuration(500);
        alpha.setStartOffset(delay);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Only the fade-out hides the view, and only once the animation ends.
                if (!visible) {
                    undoDialog.setVisibility(View.GONE);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                // The fade-in makes the overlay visible at its start and immediately schedules a
                // fade-out on the same view with a 2500 ms offset.
                if (visible) {
                    undoDialog.setVisibility(View.VISIBLE);
                    animateUndoDialog(false, 2500);
                }
            }
        });
        undoDialog.startAnimation(alpha);
    }

    @Override
    public void onSelectAllChanged(Boolean zedValue) {
        BaseViewModel model = this.viewModel;
        // The value is unboxed here, so a null argument is not allowed.
        boolean checked = zedValue;
        // Every card presenter is checked or unchecked under the items lock. The whole adapter
        // is then redrawn, because any row may change.
        synchronized (model.items) {
            for (WidgetSpec spec : model.items) {
                if (spec instanceof CardPresenter) {
                    ((CardPresenter) spec).cachedFlag = checked;
                }
            }
        }
        // Every row is redrawn, then the toolbar count and checkbox are recomputed.
        cardAdapter.refreshAll();
        updateToolbarState();
    }

    /**
     * Called to do initial creation of a fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracking is set up before the arguments are read.
        StarzApplication.initTracking(getContext());

        // The parcelable is cast to CatalogContent, and its id is appended to logTag. A nested
        // list's tag is therefore the class name directly followed by the series id.
        if (getArguments() != null && getArguments().containsKey("series.content")) {
            CachedModel item = (CatalogContent) getArguments().getParcelable("series.content");
            String inf = this.logTag + item.id;
            this.logTag = inf;
        }
    }

    /**
     * Handles back navigation: leaves edit mode or closes a nested series list.
     */
    @Override
    public boolean isEligible() {
        // Back is handled in this order: leave edit mode first, then deal with a nested list.
        // Returning false leaves back handling to the caller.
        if (selectionBar.isInEditMode()) { // handle exiting selected mode first
            selectionBar.applyEditState(false);
            onCancelClick();
            return true;
        } else {
            DownloadsFragment dfs = AppUtils.findChildFragmentMatching(this, DownloadsFragment.class, null, 0);
            if (dfs != null) {
                // A child that does not consume back is torn down and popped, and this fragment
                // takes the toolbar back. A child that does consume it, for example by leaving its
                // own edit mode, stays open. Either way the result is true.
                if (!dfs.isEligible()) {
                    dfs.teardownToolbar();
                    getChildFragmentManager().popBackStack();
                    // take the toolbar back on this fragment
                    setupToolbar();
                    return true;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates the edit toolbar from the current selection.
     */
    public final void updateToolbarState() {
        int selectedTotal;
        // Only the innermost list, the one without a nested child, updates the toolbar, and only
        // when the controller is bound to a toolbar.
        DownloadsFragment activeFragment = AppUtils.findChildFragmentMatching(this, DownloadsFragment.class, null, 0);
        List<DownloadPresenter> selectedItems = viewModel.getCheckedRows();
        if (selectionBar.hasToolbar() && activeFragment == null) {
            // The edit toolbar is hidden in offline mode and when the list is empty.
            selectionBar.setEditToolbarVisible(!viewModel.hasNoItems() && !AppUtils.isOfflineMode());
            ArrayList<DownloadItem> items = new ArrayList<>();
            selectedTotal = 0;
            if (selectedItems != null) {
                for (DownloadPresenter zi : selectedItems) {
                    selectedTotal++;
                    items.add((DownloadItem) zi.item);
                }
            }
            // takes into consideration episode subItems
            int countedItems = viewModel.countItems(items);
            selectionBar.setSelectedCount(countedItems);
            // Select-all is checked only when every row is selected and there is at least one. For
            // example, 3 of 3 checks it, while 0 of 0 leaves it unchecked.
            selectionBar.setSelectAllChecked((selectedTotal == viewModel.getItemCount() && selectedTotal > 0), Boolean.FALSE);
            // Deleting needs at least one selected row and must not be in offline mode.
            selectionBar.deleteButton.setEnabled(selectedTotal > 0 && !AppUtils.isOfflineMode());
            // Edit state depends on whether getCheckedRows returned a list at all, not on whether
            // that list has rows.
            selectionBar.applyEditState(selectedItems != null);
            viewModel.getItemCount();
        } else {
            Objects.toString(activeFragment);
        }

    }

    @Override
    public boolean onCardPlay(CachedModel model, WidgetSpec widgetSpec) {
        // Play requests from cards are declined here, so playback starts only through onCardClick
        // and the dialogs.
        return false;
    }

    @Override
    public void showTierPrompt(long item) {
        // The "ChooseDownloadTier" tag routes this dialog's callbacks to chooseTierListener
        // through provideListener.
        DownloadQualityDialog.show(this, "ChooseDownloadTier", item);
    }

    @Override
    public void onEditClick() {
        viewModel.getItemCount();
        cardAdapter.getItemCount();
        // Enters selection mode, makes each bound download card recompute its state, and refreshes
        // the toolbar, mirroring onCancelClick.
        viewModel.setSelectionMode(true);
        RowAdapter adapter = this.cardAdapter;
        adapter.items.size();
        adapter.boundHolders.size();
        ViewGroup parentView = adapter.recyclerView;
        if (parentView != null) {
            parentView.getChildCount();
        }
        for (RecyclerView.ViewHolder holder : adapter.boundHolders) {
            if (holder.itemView instanceof DownloadCardView) {
                ((DownloadCardView) holder.itemView).adjustState();
            }
        }
        updateToolbarState();
    }

    @Override
    public void showNotAllowed(String requiredBatteryPercent) {
        // provideListener has no branch for the "DownloadLowBattery" tag, so this dialog gets a
        // null listener.
        DrawableDialog.showTypedMessage(getString(R.string.low_battery),
                getString(R.string.there_is_an_insufficient_charge_on_your_device_try_again, requiredBatteryPercent),
                "DownloadLowBattery", this);
    }

    @Override
    public void onDownloadsChanged(List<DownloadItem> unused) {
        Objects.toString(unused);
        // The changed items are not examined: any change reloads the whole list without the cache.
        viewModel.libraryLoader.data = null;
        viewModel.requestReload(null);
    }

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        // Order matters. The "DeviceDisabled" alert is matched before the generic alert branch,
        // which skips the age-check tag so that tag reaches ageCheckListener. Unmatched dialogs
        // get null.
        if (dialog instanceof AlertDialogFragment && "DeviceDisabled".equalsIgnoreCase(dialog.getTag())) {
            return deviceDisabledListener;
        } else if (dialog instanceof DownloadQualityDialog && "ChooseDownloadTier".equalsIgnoreCase(dialog.getTag())) {
            return chooseTierListener;
        } else if (dialog instanceof DrawableDialog && "DeferredDownload".equalsIgnoreCase(dialog.getTag())) {
            return deferredDownloadListener;
        } else if (dialog instanceof ExpiredDialog) {
            return expiredListener;
        } else if (dialog instanceof LowStorageDialog) {
            return storageListener;
        } else if (dialog instanceof AlertDialogFragment && !"Operation_PLAY_AGE_CHECK".equalsIgnoreCase(dialog.getTag())) {
            return dialogListener;
        } else if (dialog instanceof DrawableDialog && "Operation_ERROR_DLG".equalsIgnoreCase(dialog.getTag())) {
            return operationErrorListener;
        } else if (dialog instanceof AlertDialogFragment && "Operation_PLAY_AGE_CHECK".equalsIgnoreCase(dialog.getTag())) {
            return ageCheckListener;
        } else if (dialog instanceof ForgotPinFragment && "Operation_PLAY_PIN_INPUT".equalsIgnoreCase(dialog.getTag())) {
            return pinInputListener;
        } else if (dialog instanceof PlaybackNetworkDialog) {
            return playbackNetworkListener;
        } else if (dialog instanceof DownloadBumpFragment) {
            return bumpListener;
        } else if (dialog instanceof DownloadStateDialog) {
            return landingListener;
        }

        return null;
    }

    @Override
    public int getFragmentId() {
        return 104;
    }

    @Override
    public PausableExecutor getExecutor() {
        // Returns the same executor that onPause and onResume pause and resume.
        return taskRunner;
    }

    /**
     * Field initializers run in textual order before any callback, so this listener is set even
     * though it is declared after the methods.
     */
    public DownloadBumpFragment.DownloadBumpCallback bumpListener = new PlaybackCallbacks();

    @Override
    public void showNoSpace(String requiredSpace) {
        // The "DeferredDownload" tag sends this dialog's callbacks to deferredDownloadListener
        // through provideListener.
        DrawableDialog.showTypedMessage(getString(R.string.out_of_space),
                getString(R.string.there_is_insufficient_storage_space_to_download_video),
                "DeferredDownload", this);
    }
}

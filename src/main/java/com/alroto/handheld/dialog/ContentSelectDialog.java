/*
 * Shows a quick-view dialog for one catalog item passed in the arguments under CONTENT_KEY, and
 * fills its buttons once the loaded content is ready. onViewCreated launches the history and
 * request operations with operationListener, obtains the ContentLoader view model, stores the item
 * on it and starts it. The loader's state changes then reach onChanged, which acts on the error,
 * auth, populate-presenters and populate states. The populate state binds artwork, text and the
 * play, trailer, share, playlist, more-info and remove buttons to playClickListener, then resets
 * the machine to idle. Results from other screens come back through onActivityResult, and
 * onDestroyView stops observing the loader.
 */
package com.alroto.handheld.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.account.CatalogContent;
import app.account.EntityHelper;
import app.norvefen.catalog.ContentType;
import app.config.AppConfig;
import app.detail.ContentLoader;
import app.dialog.BaseMessageDialog;
import app.dialog.BaseViewModel;
import app.dialog.DelayedClickListener;
import app.dialog.PanelVisibilityListener;
import app.dialog2.DrawableDialog;
import app.dialog2.ViewAllClickHandler;
import app.filterdrawer.CardImageSizing;
import app.filterdrawer.UiHelpers;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.HistoryOperation;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationRequest;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ShareUtil;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;

import reporting.ErrorReporter;
import errors.ErrorDescriber;

public class ContentSelectDialog extends BaseMessageDialog<ContentSelectDialog, ContentSelectDialog.ContentSelectHost> implements  SocialShareDialog.ShareCallback, Observer, SpecialExceptionHandler.ScreenNameProvider
{
    /**
     * TAG is the simple class name, so the argument keys become "ContentSelectDialog.Content" and
     * "ContentSelectDialog.ShowMoreMenu".
     */
    public static final String TAG = ContentSelectDialog.class.getSimpleName();
    // Arguments
    public static final String CONTENT_KEY = TAG + ".Content";
    /**
     * Optional boolean argument; when absent it reads as false, which keeps the remove-watching
     * button hidden.
     */
    public static final String SHOW_MORE_MENU_KEY = TAG + ".ShowMoreMenu";
    /**
     * Set in onViewCreated; adjustPlaylistButton and onChanged read series from it, so both rely
     * on onViewCreated having run first.
     */
    public ContentLoader viewModel;
    /**
     * Stays null until the populate state finds the playlist view, which is why
     * adjustPlaylistButton returns early before then.
     */
    public View playlistButton;
    /**
     * Reacts to each step of the launched operations: playback states are either shown as an error
     * or started, error prompts fail the state, and other steps are handed back to start after
     * their side effect.
     */
    public Observer<OperationViewModel.OperationStateItem> operationListener = new Observer<OperationViewModel.OperationStateItem>() {
        @Override
        public void onChanged(OperationViewModel.OperationStateItem operationStateItem) {
            OperationViewModel.OperationState state = operationStateItem.owner;
            state.owner.logState(TAG, "onOperationStep");
            // Playback states return in both branches, so the error and idle checks below never
            // apply to them.
            if(state instanceof OperationPlayback.PlaybackState) {
                // A true result means the error was shown, and the state is then not started.
                if(!UiHelpers.showPlaybackError((OperationPlayback.PlaybackState) state, ContentSelectDialog.this, true)) {
                    state.start(ContentSelectDialog.this);
                }
                return;
            }
            // Handle error first
            if(operationStateItem == state.errorPrompt) {
                state.fail(ContentSelectDialog.this);
                return;
            }
            // An idle request operation means the playlist change may have finished, so the button
            // icon is refreshed from the loaded details.
            if(operationStateItem == state.idle && state.owner instanceof OperationRequest) {
                ContentSelectDialog.this.adjustPlaylistButton();
            } else if(operationStateItem == state.idle && state.owner instanceof HistoryOperation && state.getPreviousState() == state.success) {
                ContentSelectDialog.this.dismiss();
            }
            // Every non-playback step that is not an error prompt reaches this call, including
            // both idle cases above.
            state.start(ContentSelectDialog.this);
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.content_select_dialog, null);
    }

    @Override
    public void onDismissed(SocialShareDialog dialog) {
    }

    /**
     * Enables and shows the playlist button, picking the add icon when the series has no content
     * details and the remove icon otherwise.
     */
    public final void adjustPlaylistButton() {

        // If adjust when Fragment is not alive.
        if(!AppUtils.isFragmentAlive(this))
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior(TAG, "adjustPlaylistButton Invalid Fragment THOUGH solved from BaseActivity.onPause ,, invalidApp?" + AppUtils.isInvalidApp()));

        if (playlistButton == null)
            return;
        playlistButton.setEnabled(true);
        View btn = playlistButton;
        // The button is either the image itself or a group whose first child is that image.
        ImageView playlistBtn = (btn instanceof ImageView) ? (ImageView) btn : (ImageView) ((ViewGroup) btn).getChildAt(0);
        if (viewModel.series.getContentDetails() == null) {
            playlistBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_to_playlist));
        }
        else {
            playlistBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove_from_playlist));
        }
        playlistButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the request operation pick up results from screens it launched before the base
        // class handles the result.
        OperationViewModel.handleResult(this, requestCode, resultCode, OperationRequest.class);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void shareItem(ShareUtil.ShareApp model, CatalogContent contentItem2) {
        ShareUtil.share(contentItem2, model, getActivity(), UiHelpers.emptyCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView() and drops the loader's callback to this dialog.
        viewModel.state.removeObserver(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        OperationViewModel.launch(this, operationListener, HistoryOperation.class, OperationRequest.class);
        // The view model must exist before series is set and start is called on the next two
        // lines.
        viewModel = BaseViewModel.getViewModel(this, this, ContentLoader.class);
        viewModel.series = (CatalogContent) getArguments().getParcelable(CONTENT_KEY);
        // The flag tells the loader whether this view is being restored from saved state.
        viewModel.start(savedInstanceState != null, this);
    }

    /**
     * Dispatches on which state of the loader's machine is current; any state other than the four
     * tested does nothing here.
     */
    @Override
    public void onChanged(Object o) {
        BaseViewModel.State state = (BaseViewModel.State) o;
        BaseViewModel.StateMachine machine = state.machine;
        machine.logStateChange(TAG, "loadObserver");
        if (state == machine.errorPromptNeeded) {
            // The title and message are built from the machine's network error, and
            // onErrorPromptDone is called right after the message is shown.
            DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(machine.getVolleyError(), getResources()), ErrorDescriber.getMessage(machine.getVolleyError(), getResources()), null, this);
            machine.onErrorPromptDone(this);
        } else if (state == machine.authLoginNeeded) {
            machine.resumeAuth(this);
        } else if (state == machine.populatePresentersNeeded) {
            machine.startPopulate(this);
        } else if (state == machine.populateNeeded) {
            // The image URL is sized to the layout height of the background view, so the layout
            // has to give it a fixed height.
            ImageView background = (ImageView) getView().findViewById(R.id.detail_background_image);
            int height = background.getLayoutParams().height;
            String backgroundUrl = ImageHelper.getImageUrl(viewModel.series, height, CardImageSizing.CardImageType.Recent, getResources());
            ImageHelper.loadImage(com.bumptech.glide.Glide.with(this), backgroundUrl).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(500)).into(background);
            // The lock icon is visible only when the item is not in the user's plan.
            getView().findViewById(R.id.lock_image).setVisibility((EntityHelper.isNotInPlan(viewModel.series)) ? View.VISIBLE : View.GONE);
            ((TextView) getView().findViewById(R.id.detail_title_text)).setText(viewModel.series.title);
            ((TextView) getView().findViewById(R.id.segmented_info)).setText(BaseViewModel.createDisplayInfo(viewModel.series, getResources()).build());
            TextView description = (TextView) getView().findViewById(R.id.detail_description_text);
            // The description view may be absent from some layouts, hence the null check.
            if (description != null) {
                description.setText(viewModel.series.getDescription());
            }
            View playLayout = getView().findViewById(R.id.play_layout);
            playLayout.setOnClickListener(playClickListener);
            // Coming-soon items hide play entirely; otherwise the tag set on play is the item that
            // its click refers to.
            if (viewModel.series.isComingSoonInSeason()) {
                playLayout.setVisibility(View.GONE);
            } else {
                String nextEpisodeText = viewModel.series.getName();
                playLayout.setVisibility(View.VISIBLE);
                if (viewModel.series.contentType == ContentType.Season || viewModel.series.contentType == ContentType.SeriesSeasoned) {
                    // For seasons and seasoned series, play targets the most important episode; if
                    // none is found, the series itself becomes the tag.
                    CatalogContent nextEpisode = EntityHelper.getMostImportantVideo(viewModel.series, false);
                    if (nextEpisode != null) {
                        playLayout.setTag(nextEpisode);
                        // Episode titles are cut at the first " - ", so "Pilot - Part 1" becomes
                        // "Pilot"; titles without it are used whole.
                        if (nextEpisode.titleProper.contains(" - ")) {
                            nextEpisodeText = nextEpisode.titleProper.substring(0, nextEpisode.titleProper.indexOf(" - "));
                            ((TextView) getView().findViewById(R.id.play_text)).setText(getResources().getString(R.string.play_xxx, nextEpisodeText));
                        } else {
                            nextEpisodeText = nextEpisode.titleProper;
                        }
                    } else {
                        playLayout.setTag(viewModel.series);
                    }
                } else {
                    playLayout.setTag(viewModel.series);
                }
                ((TextView) getView().findViewById(R.id.play_text)).setText(getResources().getString(R.string.play_xxx, nextEpisodeText));
            }
            View playTrailerLayout = getView().findViewById(R.id.play_trailer_layout);
            // The trailer button shows only when previews exist, and for seasons and series its
            // label switches to the series-trailer text.
            if (!viewModel.series.getPreviews().isEmpty()) {
                playTrailerLayout.setTag(viewModel.series);
                playTrailerLayout.setOnClickListener(playClickListener);
                playTrailerLayout.setVisibility(View.VISIBLE);
                if (viewModel.series.contentType == ContentType.Season || viewModel.series.contentType == ContentType.SeriesSeasoned)
                    ((TextView) getView().findViewById(R.id.play_trailer_text)).setText(getResources().getString(R.string.play_series_trailer));
            }
            View shareButton = getView().findViewById(R.id.share_layout);
            shareButton.setTag(viewModel.series);
            shareButton.setOnClickListener(playClickListener);
            shareButton.setVisibility(View.VISIBLE);

            getView().findViewById(R.id.close).setOnClickListener(playClickListener);
            // The playlist button is wired only for seasoned series, seasons and movies; for other
            // types it stays as the layout left it.
            playlistButton = getView().findViewById(R.id.playlist_layout);
            if (viewModel.series.contentType == ContentType.SeriesSeasoned || viewModel.series.contentType == ContentType.Season || viewModel.series.contentType == ContentType.Movie) {
                playlistButton.setTag(viewModel.series);
                playlistButton.setOnClickListener(playClickListener);
                adjustPlaylistButton();
                playlistButton.setVisibility(View.VISIBLE);
            }
            View moreInfo = getView().findViewById(R.id.more_info_layout);
            moreInfo.setTag(viewModel.series);
            moreInfo.setOnClickListener(playClickListener);
            moreInfo.setVisibility(View.VISIBLE);
            boolean showMoreMenu = getArguments().getBoolean(SHOW_MORE_MENU_KEY, false);
            View removeWatching = getView().findViewById(R.id.remove_watching_layout);
            // The remove-watching view is optional in the layout and appears only when the caller
            // asked for the more menu and the app config allows deleting from continue watching.
            if(removeWatching != null) {

                if(showMoreMenu && AppConfig.getInstance().shouldShowContinueWatchingDeleteButton()) {
                    removeWatching.setOnClickListener(playClickListener);
                    removeWatching.setVisibility(View.VISIBLE);
                }
            }
            // A host activity that implements PanelVisibilityListener is told that the quick view
            // is now shown.
            if(getActivity() instanceof PanelVisibilityListener) {
                ((PanelVisibilityListener)getActivity()).onShown();
            }
            // Puts the machine back to idle once all views are bound.
            machine.resetIdle();
        }
    }

    @Override
    public int getBackgroundRes() {
        return R.color.color01;
    }

    @Override
    public String getScreenName() {
        return "QuickView";
    }

    /**
     * Every button in the dialog, close included, shares this listener, which wraps a
     * ViewAllClickHandler in a DelayedClickListener.
     */
    public View.OnClickListener playClickListener = new DelayedClickListener(new ViewAllClickHandler(this, 0));

    public interface ContentSelectHost extends BaseMessageDialog.DismissListener<ContentSelectDialog> {

    }
}

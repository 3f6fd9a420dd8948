/*
 * Shows the header of a content detail screen and drives its actions. onViewCreated reads the
 * content item from the arguments, gets the subclass's view model into contentHolder, binds the
 * header views and starts the view model. The view model's state machine then calls back into
 * onChanged, and its populate step runs updateVisibility. updateVisibility refreshes badges,
 * buttons, images, metadata and rows, applies any pending deep-link campaign once, and re-attaches
 * the playlist queue observer. Button clicks start playlist operations, playback, downloads or
 * auth flows, and operation steps come back through operationObserver. provideListener picks a
 * dialog's callback by the dialog's type and tag.
 */
package app.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationRequest;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ShareUtil;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.view.BaseCardView;

import app.account.BaseModel;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.DownloadItem;
import app.account.EntityHelper;
import app.account.OrderedItem;
import app.analytics.AnalyticsHelper;
import app.norvefen.catalog.ContentType;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.SunsetPhase;
import app.config.UserCache;
import reporting.ErrorReporter;
import app.detail.DetailSectionsBase;
import app.dialog.BaseMessageDialog;
import app.dialog.BaseViewModel;
import app.dialog.DelayedClickListener;
import app.dialog.DetailPresenter;
import app.dialog.PanelVisibilityListener;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.dialog2.AlertDialogFragment;
import app.dialog2.DownloadBumpFragment;
import app.dialog2.DownloadQualityDialog;
import app.dialog2.DrawableDialog;
import app.dialog2.ForgotPinFragment;
import app.dialog2.PlaybackNetworkDialog;
import app.dialog2.SunsetDialog;
import app.download.BaseDownloadManager;
import errors.ErrorDescriber;
import app.filterdrawer.AffiliateRatingListener;
import app.filterdrawer.AgeCheckListener;
import app.filterdrawer.CardImageSizing;
import app.filterdrawer.DeferredDownloadListener;
import app.filterdrawer.DownloadActionListener;
import app.filterdrawer.DownloadCancelListener;
import app.filterdrawer.DownloadDialogListener;
import app.filterdrawer.PinInputListener;
import app.filterdrawer.MoreTextController;
import app.filterdrawer.PlaybackCallbacks;
import app.filterdrawer.PlaybackErrorListener;
import app.filterdrawer.ToolbarHelper;
import app.filterdrawer.UiHelpers;
import app.login.BaseStarzActivity;
import app.share.ToolbarShareHandler;
import app.subscription.SubscriptionViewModel;
import app.tune.TuneEventHelper;
import app.update.MetadataBuilder;
import app.update.PausableExecutor;
import user.UserWishListRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

// Base fragment for the header of a content detail screen (movie or series)
public abstract class BaseDetailFragment<T extends DetailSectionsBase> extends Fragment
        implements ToolbarHelper.ToolbarProvider, BaseDownloadManager.DownloadPromptHost, PausableExecutor.PausableExecutorOwner, ImageHelper.ImageSource, SpecialExceptionHandler.StateReporter, Observer<BaseViewModel.State>, OperationViewModel.LiveDataProvider, BaseCardView.CardListener, BaseMessageDialog.ListenerProvider, MoreTextController.OnMoreTextClickListener {

    /**
     * Logging tag for state-machine logs and error reports; getSimpleName is taken from the
     * runtime class, so each subclass logs under its own name.
     */
    public String tag = this.getClass().getSimpleName();

    public static final int DEFAULT_POSITION = 0;

    /**
     * All view fields below are looked up by id in onViewCreated. Any of them is null when the
     * subclass's layout lacks that id, which is why most uses check for null first.
     */
    public TextView watchFreeText;
    public TextView titleText;
    public ImageView titleImage;
    public TextView segmentedInfoText;
    public TextView loglineText;
    public TextView starringText;
    public View starringContainer;
    public View playButton;
    public View trailerButton;
    public View playlistButton;
    public View downloadButton;
    public View infoButton;
    public TextView authButton;
    public ProgressBar queueSpinner;
    public ImageView downloadIcon;
    public TextView downloadPercentageText;
    public ImageView downloadPercentageFrame;
    public TextView comingSoonDateText;
    public RecyclerView rowList;
    public View newBadge;
    public View comingSoonBadge;
    public View lockImage;
    public View freeBadge;
    public View playSecondaryButton;
    /**
     * Comes from createRowAdapter and may be null; in that case no rows are attached and
     * updateVisibility skips fillItems.
     */
    public RowAdapter rowAdapter;
    /**
     * Looked up in onViewCreated and, when present, given offsetListener so the toolbar can react
     * to the header scrolling.
     */
    public AppBarLayout headerAppBar;

    /**
     * Assigned in onViewCreated, so every method that reads contentHolder.item relies on that
     * having run first.
     */
    public T contentHolder = null; // view model holding the content and its loaded sections
    /**
     * Owned by this fragment: onPause sets paused, onResume resumes it, and updateVisibility
     * queues a DataLoader on it.
     */
    public PausableExecutor executor = new PausableExecutor(this);

    /**
     * Pending deep-link actions. They are read from the arguments on first creation or from saved
     * state after recreation, acted on once in updateVisibility and then cleared.
     */
    public IntegrationActivity.CampaignData campaignData = null;
    public boolean initialLoad = true;
    /**
     * One-shot flag: getToolbarBuilder reads it and resets it to false, so only the next toolbar
     * build animates.
     */
    public boolean animateToolbar = false;
    /**
     * Title and colour for the phone toolbar only; the tablet branch of getToolbarBuilder uses
     * getContentName and a fixed colour resource.
     */
    public String toolbarTitle = null;
    public int toolbarColor = 0;
    // The header starts under a transparent toolbar (color 0, no title); AppBarOffsetListener
    // flips this as the app bar scrolls past getInitialOffset().
    public boolean toolbarTransparent = true;

    /**
     * Class handed to BaseViewModel.getViewModel in onViewCreated; the returned model is cast to
     * T, so it must match the subclass's section type.
     */
    public abstract <T> Class<T> getContentClass();

    /**
     * Its build() result becomes the segmentedInfoText line in updateVisibility.
     */
    public abstract MetadataBuilder getMetadataFormatter();

    /**
     * May return null when the subclass shows no rows under the header.
     */
    public abstract RowAdapter createRowAdapter();

    /**
     * The base header supplies no image URL of its own through this callback.
     */
    @Override
    public String getImageUrl() {
        return null;
    }

    /**
     * Registered on the UserCache queue at the end of updateVisibility. It refreshes the playlist
     * icon only for a successful result from that queue loader; failures and other loaders are
     * ignored.
     */
    public Observer<ContentState.Result> contentObserver = new Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result result) {
            Objects.toString(result);
            if (result.isSuccess() && result.loader == UserCache.getInstance().queue) {
                refreshPlaylistButton(BaseDetailFragment.this);
            }
        }
    };

    /**
     * Re-enables the playlist button, which the click handler disables while an add or remove
     * runs. It then picks the icon: content details present shows the remove icon, absent shows
     * the add icon. A dead fragment is reported, and the update still continues.
     */
    private void updatePlaylistButton() {
        if (!AppUtils.isFragmentAlive(this)) {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior(tag,
                "adjustPlaylistButton Invalid Fragment THOUGH solved from BaseActivity.onPause ,, invalidApp?" + AppUtils.isInvalidApp()));
        }
        if (playlistButton == null) return;

        playlistButton.setEnabled(true);

        // The button is either the ImageView itself or a ViewGroup whose first child is the
        // ImageView; any other layout fails this cast.
        ImageView iv = (ImageView) (playlistButton instanceof ImageView ? playlistButton : ((ViewGroup) playlistButton).getChildAt(0));
        if (contentHolder.item.getContentDetails() != null) {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove_from_playlist));
        } else {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_to_playlist));
        }
        UiHelpers.tagPlaylistState(playlistButton, contentHolder.item);
    }

    /**
     * Shared entry point used by contentObserver and operationObserver to refresh the playlist
     * icon.
     */
    public static void refreshPlaylistButton(BaseDetailFragment fragment) {
        fragment.updatePlaylistButton();
    }

    /**
     * Builds the cast line with MetadataBuilder, passing 2 and " & " to addCastNames. The
     * container is hidden when hide is true or the names are empty. The text is set in both cases,
     * with a leading space before the names.
     */
    public void updateStarring(boolean hide) {
        if (starringContainer == null || starringText == null) return;

        CatalogContent content = contentHolder.item;

        MetadataBuilder starring = new MetadataBuilder(content, getResources());
        starring.addCastNames(2, " & ");
        String castNames = starring.build();

        starringContainer.setVisibility(!hide && !TextUtils.isEmpty(castNames) ? View.VISIBLE : View.GONE);
        starringText.setText(" " + castNames);
    }

    /**
     * Subclasses can override this to return a styled title; onViewCreated keeps spans when the
     * result is a SpannableString.
     */
    public CharSequence getTitleText() {
        return contentHolder.item.title;
    }

    public CharSequence getDisplayTitle() {
        return getTitleText();
    }

    /**
     * Drives the view model's state machine by comparing the state's identity with the machine's
     * named states. Each handled branch hands control back to the machine (onErrorPromptDone,
     * resumeAuth, startPopulate or resetIdle), and any other state is ignored here.
     */
    @Override
    public void onChanged(BaseViewModel.State state) {
        BaseViewModel.StateMachine stateMachine = state.machine;
        stateMachine.logStateChange(tag, "loadObserver");
        if (state == stateMachine.errorPromptNeeded) {
            // Title and message both come from the volley error stored on the machine; the dialog
            // gets a null tag, so provideListener finds no callback for it.
            DrawableDialog.showTypedMessage(ErrorDescriber.getErrorTitle(stateMachine.getVolleyError(), getResources()),
                    ErrorDescriber.getErrorMessage(stateMachine.getVolleyError(), getResources()), null, this);
            stateMachine.onErrorPromptDone(this);
        } else if (state == stateMachine.authLoginNeeded) {
            stateMachine.resumeAuth(this);
        } else if (state == stateMachine.populatePresentersNeeded) {
            stateMachine.startPopulate(this);
        } else if (state == stateMachine.populateNeeded) {
            // Full header refresh, followed by a return of the machine to idle.
            updateVisibility();
            stateMachine.resetIdle();
        } else if (state == stateMachine.specialRefreshNeeded) {
            //update progress only
            updateResumeProgress();
            stateMachine.resetIdle();
        }
    }

    // Refreshes every header view from the loaded content
    public void updateVisibility() {
        if (newBadge != null) {
            newBadge.setVisibility(contentHolder.item.isNew ? View.VISIBLE : View.GONE);
        }
        if (comingSoonBadge != null) {
            comingSoonBadge.setVisibility(contentHolder.item.isComingSoonInSeason() ? View.VISIBLE : View.GONE);
        }
        if (lockImage != null) {
            lockImage.setVisibility(EntityHelper.isNotInPlan(contentHolder.item) ? View.VISIBLE : View.GONE);
        }
        if (freeBadge != null) {
            // The free badge appears only for paywall-blocked content in a layout without the
            // watch-free text, so the two never show together.
            freeBadge.setVisibility(
                    EntityHelper.isPaywallBlocked(contentHolder.item) && watchFreeText == null ?
                            View.VISIBLE : View.GONE);
        }

        if (authButton != null) {
            // Shown when all three hold: the content is not free, ensureAnyBilling reports
            // billing, and the user is signed out or pending activation. For example, a signed-in,
            // activated user gets GONE here, although the text below is still chosen.
            authButton.setVisibility((!contentHolder.item.getIsFree().booleanValue() && SubscriptionViewModel.ensureAnyBilling(getActivity(), true) &&
                    (!AuthManager.getInstance().isAuthenticated() || AuthManager.getInstance().isPendingActivation(false)))
                    ? View.VISIBLE : View.GONE);
            // Picks the text. Signed-out and special-plan users get the configured contact phone,
            // or the free-trial string when that phone is empty. From sunset phase 2 onwards this
            // first case hides the button instead.
            if (!AuthManager.getInstance().isAuthenticated() || AuthManager.getInstance().isSpecialPlan()) {
                String contactPhone = AppConfig.getInstance().getContactPhone();
                if (SunsetPhase.current() >= 2) {
                    authButton.setVisibility(View.GONE);
                } else
                    authButton.setText(TextUtils.isEmpty(contactPhone) ? getString(R.string.start_free_trial) : contactPhone);
            } else {
                // Other signed-in users get the sign-up string from sunset phase 2 onwards. Before
                // that they get the configured title text, or the reactivate string when it is
                // empty.
                if (SunsetPhase.current() >= 2) {
                    String text = getResources().getString(R.string.sign_up_on_vix);
                    authButton.setText(text);
                } else {
                    String titleText = AppConfig.getInstance().getTitleText();
                    authButton.setText(TextUtils.isEmpty(titleText) ? getString(R.string.reactivate) : titleText);
                }
            }
        }
        if (playButton != null) {
            // Reads the auth button's visibility, so it depends on the auth block above having run
            // first; play is hidden for coming-soon content or whenever the auth button shows.
            playButton.setVisibility(contentHolder.item.isComingSoonInSeason() || (authButton != null && authButton.getVisibility() != View.GONE) ?
                            View.GONE : View.VISIBLE);
        }
        if (playSecondaryButton != null) {
            playSecondaryButton.setVisibility(contentHolder.item.isComingSoonInSeason() ? View.GONE : View.VISIBLE);
        }
        if (downloadButton != null) {
            // Download needs content that is playable, downloadable and not coming soon. It is
            // also shown when the auth button is absent or hidden, or when the user is signed in.
            downloadButton.setVisibility(contentHolder.item.contentType.playable && contentHolder.item.isDownloadable && !contentHolder.item.isComingSoonInSeason()
                    && (authButton == null || authButton.getVisibility() == View.GONE || AuthManager.getInstance().isAuthenticated()) ?
                    View.VISIBLE : View.GONE);
        }
        if (playlistButton != null) {
            // The playlist button is hidden only when the auth button shows to a signed-out user.
            playlistButton.setVisibility(authButton != null && authButton.getVisibility() != View.GONE && !AuthManager.getInstance().isAuthenticated()
                    ? View.GONE : View.VISIBLE);
        }
        if (trailerButton != null) {
            // getPreviews is treated as an ArrayList; the trailer button shows only when at least
            // one preview exists.
            trailerButton.setVisibility(!((ArrayList) contentHolder.item.getPreviews()).isEmpty() ?
                    View.VISIBLE : View.GONE);
        }

        // Queues a DataLoader on this fragment's executor, the one onPause pauses and onResume
        // resumes.
        executor.dispatch(new DataLoader(this, 1), executor.owner, true, -1L);

        // Lets a host activity that implements PanelVisibilityListener know the header is now
        // shown.
        if (getActivity() instanceof PanelVisibilityListener) {
            ((PanelVisibilityListener) getActivity()).onShown();
        }

        // Reloads the header images without the cross-fade that the first load in onViewCreated
        // uses.
        loadImages(false);
        loadTitleImage();

        // Builds the premiere line with pattern "M/d", so a start date of 7 March shows as "3/7".
        // When no date is found, the view's visibility is left as it was.
        if (comingSoonDateText != null) {
            CatalogContent content = contentHolder.item;
            SimpleDateFormat sdf = new SimpleDateFormat("M/d");
            String infoText = null;
            // Movies use their own start date, and only while they are coming soon.
            if (content.contentType == ContentType.Movie) {
                if (content.isComingSoonInSeason() && content.getStartDate() != null) {
                    infoText = getString(R.string.premieres_xxx, sdf.format(content.getStartDate()));
                }
            } else if (content.contentType == ContentType.SeriesSeasoned) {
                // first season that is still coming soon
                CatalogContent s = null;
                // Walks the seasons in child order and keeps the first non-null one that is coming
                // soon.
                Iterator iterator = ((ArrayList) content.getChildrenOfType(ContentType.Season)).iterator();
                while (iterator.hasNext()) {
                    CatalogContent season = (CatalogContent) iterator.next();
                    if (season != null && season.isComingSoonInSeason()) {
                        s = season;
                        break;
                    }
                }
                if (s != null) {
                    // the premiere date is parsed lazily from its text form
                    if (s.seasonAvailableDateValue == null && s.seasonAvailableDate != null) {
                        // The parsed date is stored back on the season object, so later refreshes
                        // skip the parse.
                        s.seasonAvailableDateValue = BaseModel.parseDate(s.seasonAvailableDate, s.seasonAvailableDateValue);
                    }
                    if (s.seasonAvailableDateValue != null) {
                        // For example, season 2 opening on 1 May gives the season string, " 2 ",
                        // then the premieres string filled with "5/1".
                        infoText = getString(R.string.season) + " " + s.getSeasonNumber() + " " + getString(R.string.premieres_xxx, sdf.format(s.seasonAvailableDateValue));
                    }
                }
            }

            if (!TextUtils.isEmpty(infoText)) {
                comingSoonDateText.setText(infoText);
                comingSoonDateText.setVisibility(View.VISIBLE);
            }
        }

        if (segmentedInfoText != null) {
            segmentedInfoText.setText(getMetadataFormatter().build());
        }

        if (loglineText != null) {
            // When a MoreTextController has been assigned, it receives the description with false
            // as the second argument; otherwise the description is set as plain text.
            if (moreTextController != null) {
                moreTextController.setOriginalText(contentHolder.item.getDescription(), false);
            } else {
                loglineText.setText(contentHolder.item.getDescription());
            }
        }

        // Progress, playlist icon and cast line are refreshed on every populate, after the button
        // visibility above is settled.
        updateResumeProgress();
        updatePlaylistButton();

        updateStarring(false);

        if (rowAdapter != null) {
            // Lets the view model put its loaded sections into the row adapter.
            contentHolder.fillItems(rowAdapter, null, "DetailFragment.populateUi");
        }

        // Campaign actions compare items by identity with the loaded content. If the campaign's
        // parent is this item, a child is opened; if the campaign's content is this item, the
        // requested actions run on it.
        if (campaignData != null) {
            Objects.toString(contentHolder.item);
            Objects.toString(campaignData);
            if (campaignData.getParentContent() == contentHolder.item) {
                // Bonus and episode links open directly. A season link opens its first child, if
                // it has any. This requires the host to be a ContentDetailActivity.
                if (campaignData.getContent().contentType == ContentType.Bonus
                        || campaignData.getContent().contentType == ContentType.Episode) {
                    ((ContentDetailActivity) getActivity()).onContentClicked(campaignData.getContent(), this, campaignData);
                } else if (campaignData.getContent().contentType == ContentType.Season) {
                    ArrayList<CatalogContent> seasonResult = (ArrayList) campaignData.getContent().getChildren();
                    if (!seasonResult.isEmpty()) {
                        ((ContentDetailActivity) getActivity()).onContentClicked(seasonResult.get(0), this, campaignData);
                    }
                } else if (campaignData.getContent().contentType == ContentType.Preview
                        && !OperationPlayback.playDeeplink(getActivity(), "ContentDetails", campaignData)) {
                    OperationPlayback.playFromButton(getActivity(), campaignData.getContent(), "ContentDetails");
                }
            } else if (campaignData.getContent() == contentHolder.item) {
                // playback is handled before any queued playlist or download request
                if (campaignData.play && !OperationPlayback.playDeeplink(getActivity(), "ContentDetails", campaignData)) {
                    OperationPlayback.playFromButton(getActivity(), campaignData.getContent(), "ContentDetails");
                }
                // Add-to-playlist runs only when the item has no content details, the same case
                // that shows the add icon. It goes through the normal click handler, so analytics
                // and button disabling happen as for a tap.
                if (campaignData.addToPlaylist && contentHolder.item.getContentDetails() == null) {
                    clickListener.onClick(playlistButton);
                }
                if (campaignData.download) {
                    BaseDownloadManager.instance.startDownload(contentHolder.item, this, operationObserver);
                }
            }
        }

        // Click listeners are attached after the campaign handling, on each populate, to whichever
        // buttons the layout has.
        if (playlistButton != null) {
            playlistButton.setOnClickListener(clickListener);
        }
        if (playButton != null) {
            playButton.setOnClickListener(clickListener);
        }
        if (playSecondaryButton != null) {
            playSecondaryButton.setOnClickListener(clickListener);
        }
        if (downloadButton != null) {
            downloadButton.setOnClickListener(clickListener);
        }
        if (trailerButton != null) {
            trailerButton.setOnClickListener(clickListener);
        }
        if (authButton != null) {
            authButton.setOnClickListener(clickListener);
        }
        // Clearing here makes the deep link run once: a later populate finds nothing to do, and
        // onSaveInstanceState stores nothing once this is null.
        campaignData = null;

        // re-register the queue observer so that only the current one stays attached
        DetailPresenter observerCache = contentHolder;
        Observer<ContentState.Result> observer = contentObserver;
        // Removes both the presenter's own observer and any earlier itemObserver from the queue.
        // It then records contentObserver as itemObserver and observes with this fragment as the
        // lifecycle owner.
        UserCache.getInstance().queue.removeObserver(observerCache.observer);
        if (observerCache.itemObserver != null) {
            UserCache.getInstance().queue.removeObserver(observerCache.itemObserver);
        }
        ContentState<List<OrderedItem>, UserWishListRequest> overrideObservable = UserCache.getInstance().queue;
        observerCache.itemObserver = observer;
        overrideObservable.observe(this, observer);
    }

    /**
     * Opens MiscActivity through the host's navigator only when startDownload returns true.
     * Download results reach operationObserver.
     */
    public void requestDownload(CatalogContent item) {
        if (BaseDownloadManager.instance.startDownload(item, this, operationObserver)) {
            MiscActivity.launch(104, ((BaseStarzActivity) getActivity()).navigator, getActivity());
        }
    }

    /**
     * Wrapped in DelayedClickListener and routed by comparing the clicked view's identity with the
     * button fields.
     */
    public View.OnClickListener clickListener = new DelayedClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == playlistButton) {
                ArrayList<CatalogContent> selected = new ArrayList<>();
                selected.add(contentHolder.item);

                // Stays disabled until updatePlaylistButton re-enables it, after the operation
                // reaches idle or the queue reloads.
                playlistButton.setEnabled(false);
                // The boolean is true when the item has no content details, the same case that
                // shows the add icon. The list holds just this one item.
                OperationViewModel.launchWithParam(
                        BaseDetailFragment.this,
                        operationObserver,
                        OperationRequest.class,
                        new OperationRequest.RemoveParams(contentHolder.item.getContentDetails() == null, selected));

                // These events go out right after the operation is launched, before its result;
                // only the analytics helper call is given the add/remove flag.
                EventStream.getInstance().sendAddedToMyListEvent(contentHolder.item);
                AnalyticsHelper analytics = GoogleAnalytics.getInstance();
                analytics.sendAddToPlaylistEvent(contentHolder.item, contentHolder.item.getContentDetails() == null);
                FirebaseTracker.getInstance().sendStarzAppAddPlaylistEvent();
                FirebaseTracker.getInstance().sendCustomTagNameEvent(contentHolder.item, "_Playlist");
                TuneEventHelper.getInstance().sendAddToPlaylistEvent(contentHolder.item);
                AppsFlyerTracker.getInstance().sendAddToPlaylistEvent(contentHolder.item);

            } else if (v == playButton || v == playSecondaryButton) {
                // Both play buttons start playback of the loaded content itself.
                OperationPlayback.playFromButton(getActivity(), contentHolder.item, "Content Details");
            } else if (v == trailerButton) {
                // The trailer button plays the first preview through playFirstEpisode.
                playFirstEpisode();
            } else if (v == downloadButton) {
                requestDownload(contentHolder.item);
            } else if (v == authButton) {
                // From sunset phase 2 onwards, signed-in users for whom
                // UiHelpers.isAppleManagedSubscription is true get the sunset dialog, but only
                // when the context is a FragmentActivity. Everyone else is sent to sign-up.
                if (SunsetPhase.current() >= 2) {
                    boolean isAppleManagedSubscription = AuthManager.getInstance().isAuthenticated() && UiHelpers.isAppleManagedSubscription();
                    if (isAppleManagedSubscription) {
                        if (getContext() instanceof androidx.fragment.app.FragmentActivity) {
                            SunsetDialog.show((androidx.fragment.app.FragmentActivity) getContext(), null);
                        }
                    } else {
                        UiHelpers.openSignup(getContext());
                    }
                } else {
                    // Before phase 2, signed-in and signed-out users start the auth flow with
                    // different codes (4 and 1). The button's current text is then sent as the
                    // call-to-action event.
                    if (AuthManager.getInstance().isAuthenticated()) {
                        AuthFlowLauncher.startFlow(BaseDetailFragment.this, 4);
                    } else {
                        AuthFlowLauncher.startFlow(BaseDetailFragment.this, 1);
                    }

                    String buttonText = ((TextView) v).getText().toString();
                    AnalyticsHelper.getInstance().sendCTAClickEvent(buttonText);
                }
            }
        }
    });

    // Plays the first preview (trailer) of the content
    public void playFirstEpisode() {
        // Does nothing when the content has no previews.
        ArrayList<CatalogContent> children = (ArrayList) contentHolder.item.getPreviews();
        if (!children.isEmpty()) {
            OperationPlayback.playFromButton(getActivity(), children.get(0), "Content Details");
        }
    }

    /**
     * Resets the download indicator to the plain download icon; it assumes the spinner, frame,
     * percentage text and icon views all exist.
     */
    public final void showDownloadIdle() {
        queueSpinner.setVisibility(View.GONE);
        downloadPercentageFrame.setVisibility(View.GONE);
        downloadPercentageText.setVisibility(View.GONE);
        downloadIcon.setVisibility(View.VISIBLE);
        downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download));
    }

    /**
     * Returns null until onViewCreated has set contentHolder; afterwards it returns the item
     * followed by the view model's "load" state description.
     */
    @Override
    public String getStateDescription() {
        return contentHolder == null ? null : "" + contentHolder.item + "," + contentHolder.describeState("load");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes both operation classes that onViewCreated launched, so either one can use the
        // activity result.
        OperationViewModel.handleResult(this, requestCode, resultCode,
                OperationRequest.class, OperationPlayback.class);
    }

    /**
     * Shared observer for the playlist, playback and download operations. Playback states start
     * their next step unless UiHelpers shows a playback error. Error prompts fail the operation.
     * Idle first refreshes the playlist icon, and any other step simply starts.
     */
    public Observer<OperationViewModel.OperationStateItem> operationObserver = new Observer<OperationViewModel.OperationStateItem>() {
        @Override
        public void onChanged(OperationViewModel.OperationStateItem state) {
            OperationViewModel.OperationState owner = state.owner;
            owner.owner.logState(tag, "onOperationStep");
            if (owner instanceof OperationPlayback.PlaybackState) {
                if (!UiHelpers.showPlaybackError((OperationPlayback.PlaybackState) owner, BaseDetailFragment.this, true)) {
                    owner.start(BaseDetailFragment.this);
                }
            } else if (state == owner.errorPrompt) {
                owner.fail(BaseDetailFragment.this);
            } else {
                if (state == owner.idle) {
                    refreshPlaylistButton(BaseDetailFragment.this);
                }
                owner.start(BaseDetailFragment.this);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Stops download callbacks before the view and its download widgets are torn down.
        BaseDownloadManager.instance.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Paused before super so no queued loader runs while the fragment is leaving the
        // foreground.
        executor.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The executor resumes after super.onResume, and then the view model is asked to reload
        // the content.
        executor.resume();
        contentHolder.requestReload(null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only a campaign that is still pending is saved; once updatePlaylistButton's populate has
        // consumed it, the field is null and nothing is written.
        if (campaignData != null) {
            savedInstanceState.putParcelable("IntegrationActivity.link", campaignData);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Operations are launched first, so operationObserver is attached before any result or
        // restored step can arrive.
        OperationViewModel.launch(this,
                operationObserver,
                OperationRequest.class,
                OperationPlayback.class
        );
        // Unchecked cast: the view model class comes from getContentClass.
        contentHolder = (T) BaseViewModel.getViewModel(this, this, getContentClass());

        Bundle args = getArguments();
        // The content item is always read from the arguments, including after recreation.
        contentHolder.item = (CatalogContent) args.getParcelable("com.lionsgate.starz.ContentDetails.Content");

        watchFreeText = view.findViewById(R.id.watch_free_tv);
        titleText = view.findViewById(com.appsflyer.R.id.title);
        titleImage = view.findViewById(R.id.title_image);
        segmentedInfoText = view.findViewById(R.id.segmented_info);
        loglineText = view.findViewById(R.id.logline);
        starringText = view.findViewById(R.id.starring);
        starringContainer = view.findViewById(R.id.starring_container);
        playButton = view.findViewById(R.id.play_button);
        trailerButton = view.findViewById(R.id.trailer_button);
        playlistButton = view.findViewById(R.id.playlist);
        downloadButton = view.findViewById(R.id.download_button);
        infoButton = view.findViewById(com.appsflyer.R.id.info);
        authButton = view.findViewById(R.id.auth_button);
        queueSpinner = view.findViewById(R.id.queue_spinner);
        downloadIcon = view.findViewById(R.id.download_icon);
        downloadPercentageText = view.findViewById(R.id.download_percentage);
        downloadPercentageFrame = view.findViewById(R.id.download_percentage_frame);
        comingSoonDateText = view.findViewById(R.id.coming_soon_date);
        rowList = view.findViewById(R.id.rowList);
        newBadge = view.findViewById(R.id.new_badge);
        comingSoonBadge = view.findViewById(R.id.coming_soon_badge);
        lockImage = view.findViewById(R.id.lock_image);
        freeBadge = view.findViewById(R.id.free_badge);
        playSecondaryButton = view.findViewById(R.id.play_button_secondary);

        rowAdapter = createRowAdapter();
        // Rows scroll vertically. Child and padding clipping are turned off so card content can
        // draw outside its bounds.
        if (rowAdapter != null && rowList != null) {
            rowList.setClipChildren(false);
            rowList.setClipToPadding(false);
            rowList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            rowList.setAdapter(rowAdapter);
        }

        // With no content in the arguments, the problem is reported and the host activity
        // finished; nothing after this runs.
        if (contentHolder.item == null) {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior(tag, "onViewCreated " + this + " .. NULL CONTENT .. invalidApp?"
                    + AppUtils.isInvalidApp()));
            getActivity().finish();
            return;
        }

        IntegrationActivity.CampaignData campaignData = null;

        // On first creation the campaign comes from the arguments. After recreation only saved
        // state is used, so a link consumed before recreation is not replayed.
        if (savedInstanceState == null && args != null) {
            campaignData = (IntegrationActivity.CampaignData) args.getParcelable("IntegrationActivity.link");
        }

        if (campaignData == null && savedInstanceState != null) {
            campaignData = (IntegrationActivity.CampaignData) savedInstanceState.getParcelable("IntegrationActivity.link");
        }

        this.campaignData = campaignData;

        // Starts the view model, telling it whether the fragment is being restored.
        contentHolder.start(savedInstanceState != null, this);
        // The first image load cross-fades; the loads that follow during populate do not.
        loadImages(true);

        // Plain title text is set here only when the layout has no title image, which
        // loadTitleImage handles instead.
        if (titleText != null && titleImage == null) {
            CharSequence title = getTitleText();
            titleText.setText(title, title instanceof SpannableString
                    ? TextView.BufferType.SPANNABLE
                    : TextView.BufferType.NORMAL);
        }

        if (queueSpinner != null) {
            // Tints the spinner's indeterminate drawable with the color06 resource.
            queueSpinner.getIndeterminateDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(),
                    R.color.color06), PorterDuff.Mode.SRC_IN);
        }

        headerAppBar = view.findViewById(R.id.header_collapser_bar);
        if (headerAppBar != null) {
            headerAppBar.addOnOffsetChangedListener(offsetListener);
        }
    }

    public AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarOffsetListener(this);

    @Override
    public boolean isSafe() {
        return AppUtils.isFragmentAlive(this);
    }

    /**
     * Only the playback operation with id "download" is bound to operationObserver; every other
     * class and id pair gets null.
     */
    @Override
    public Observer<OperationViewModel.OperationStateItem> getLiveData(Class<? extends OperationViewModel> operationClass, String id) {
        if (OperationPlayback.class.equals(operationClass) && "download".equals(id)) {
            return operationObserver;
        }
        return null;
    }

    @Override
    public PausableExecutor getExecutor() {
        return executor;
    }

    /**
     * Consumes the one-shot animation flag before branching. Phones get toolbarColor and
     * toolbarTitle, animated for 400 ms when requested. Tablets get a fixed colour resource and
     * the content name, with no animation settings.
     */
    @Override
    public ToolbarHelper getToolbarBuilder() {
        boolean animate = animateToolbar;
        animateToolbar = false;

        if (!AppUtils.hasTabletFlag(getResources())) {
            ToolbarHelper toolbar = new ToolbarHelper(this);
            toolbar.showToolbar = true;
            toolbar.setBackgroundColor(toolbarColor);
            toolbar.animateBackground = animate;
            toolbar.backgroundDuration = 400;
            toolbar.showBack = true;
            toolbar.title = toolbarTitle;
            toolbar.titleAnimated = animate;
            toolbar.titleDuration = 400;
            toolbar.showShare = true;
            toolbar.shareListener = shareListener;
            toolbar.showLogin = true;
            toolbar.showLogo = false;
            return toolbar;
        }
        ToolbarHelper toolbar = new ToolbarHelper(this);
        toolbar.showToolbar = true;
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_color));
        toolbar.showBack = true;
        toolbar.title = getContentName();
        toolbar.showShare = true;
        toolbar.shareListener = shareListener;
        toolbar.showLogin = true;
        toolbar.showLogo = false;
        return toolbar;
    }

    public ToolbarHelper.ShareListener shareListener = new ToolbarShareHandler(this);

    /**
     * Base value for subclasses to override; it is used as the scroll offset compared by the
     * app-bar listener.
     */
    public int getInitialOffset() {
        return Integer.MIN_VALUE;
    }

    /**
     * Needs titleText and the main_image view. The title and its parent must have margin layout
     * params. measure(0, 0) uses unspecified specs, so the result is the title's natural height.
     */
    public int computeHeaderOffset() {
        // Estimates the collapse offset from the title position within the header measurements

        titleText.measure(0, 0);
        int extraGravityPadding = 0;
        int scrollTitleHeight = getView().findViewById(R.id.main_image).getLayoutParams().height;
        int fontHeight = titleText.getMeasuredHeight();

        ViewGroup.MarginLayoutParams titleLayoutParams =
                (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();

        ViewGroup.MarginLayoutParams parentLayoutParams =
                (ViewGroup.MarginLayoutParams) ((ViewGroup) titleText.getParent()).getLayoutParams();

        ViewGroup v = getView().findViewById(R.id.header_metadata);
        if (v != null) {
            v.measure(0, 0);
        }
        if (AppUtils.hasTabletFlag(getResources())) {
            // On tablets the offset adds the main image's layout height minus the header
            // metadata's measured height, or minus 0 when that view is missing.
            extraGravityPadding = (scrollTitleHeight - (v == null ? 0 : v.getMeasuredHeight()));
        }

        int margins = titleLayoutParams.topMargin + parentLayoutParams.topMargin;
        int toolbarHeight = (AppUtils.hasTabletFlag(getResources()) ? 0 : getResources().getDimensionPixelSize(R.dimen.height_top_toolbar));
        // Example on a phone: margins 16 + 24, title height 60, toolbar 56 and no extra padding
        // give (40 + 60 - 56 + 0) * -1 = -44.
        return (margins + fontHeight - toolbarHeight + extraGravityPadding) * -1;
    }

    public final void showQueueSpinner() {
        queueSpinner.setVisibility(View.VISIBLE);
        downloadIcon.setVisibility(View.GONE);
    }

    public void updateDownloadState(DownloadItem item, boolean forcedCheck) {
        // With forcedCheck the manager is asked for the current download; otherwise the passed
        // item is used as is. Signed-out users and a missing download both show the idle icon.
        DownloadItem item2 = forcedCheck ? BaseDownloadManager.instance.getDownloadIfAvailable(item) : item;
        Objects.toString(item);
        Objects.toString(item2);
        if (!AuthManager.getInstance().isAuthenticated() || item2 == null) {
            showDownloadIdle();
            return;
        }
        // For a download of other content (compared by identity), this asks the manager for this
        // item's download and returns without changing the views.
        if (contentHolder.item != item2.getContentMetadata()) {
            BaseDownloadManager.instance.getDownloadItem(contentHolder.item);
            return;
        }

        if (!item2.deferDownload && !item2.isExpired2()) {
            int downloadProgress = item2.progressPercent;
            // Started or 100% downloads show the done icon. Because 100 is caught here, the >= 100
            // test below only matches values above 100.
            if (item2.isDownloadStarted() || downloadProgress == 100) {
                queueSpinner.setVisibility(View.GONE);
                downloadPercentageFrame.setVisibility(View.GONE);
                downloadPercentageText.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.VISIBLE);
                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_done));
            } else if (downloadProgress < 0 || downloadProgress >= 100 || BaseDownloadManager.instance.isActiveDownload(item2)) {
                showQueueSpinner();
            } else if (downloadProgress < 1) {
                showQueueSpinner();
            } else {
                queueSpinner.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                downloadPercentageFrame.setVisibility(View.VISIBLE);
                downloadPercentageText.setVisibility(View.VISIBLE);
                downloadPercentageText.setText(getResources().getString(R.string.percentage, downloadProgress));
            }
        } else {
            // Deferred or expired downloads show the spinner while the manager still treats them
            // as active, and the idle icon otherwise.
            if (BaseDownloadManager.instance.isActiveDownload(item2)) {
                showQueueSpinner();
            } else {
                showDownloadIdle();
            }
        }
    }

    public void updateResumeProgress() {
        // Needs the fragment's view. Layouts without a resume_point view skip the update.
        View resumePoint = getView().findViewById(R.id.resume_point);
        if (resumePoint != null) {
            CatalogContent content = contentHolder.item;
            float progress;
            if (content == null) {
                progress = 0.0F;
            } else {
                progress = EntityHelper.getProgress(content, false, false);
            }
            if (progress > 0.0F) {
                resumePoint.setVisibility(View.VISIBLE);
                // drawable levels range from 0 to 10000
                resumePoint.getBackground().setLevel((int) Math.ceil(progress * 10000.0F));
            } else {
                resumePoint.setVisibility(View.GONE);
            }
            Objects.toString(contentHolder.item);
            Objects.toString(contentHolder.item.getSeries());
        }
    }

    /**
     * The main image URL is resolved as Detail_Big and takes the container width into account.
     */
    public String getMainImageUrl(int containerHeight, int containerWidth) {
        return ImageHelper.resolveImageUrl(contentHolder.item,
                containerHeight, CardImageSizing.CardImageType.Detail_Big, getResources(), containerWidth);
    }

    /**
     * This helper and the title URL helper produce the same Detail-sized URL from the height
     * alone; the width argument is not passed on.
     */
    public String getSecondaryImageUrl(int containerHeight, int containerWidth) {
        return ImageHelper.getImageUrl(contentHolder.item,
                containerHeight, CardImageSizing.CardImageType.Detail, getResources());
    }

    public String getTitleImageUrl(int containerHeight, int containerWidth) {
        return ImageHelper.getImageUrl(contentHolder.item,
                containerHeight, CardImageSizing.CardImageType.Detail, getResources());
    }

    /**
     * Caps the title image at 40% of the computed header image height, so a 900 px header limits
     * it to 360 px. Glide is tied to this fragment's lifecycle.
     */
    public void loadTitleImage() {
        if (titleText != null) {
            if (titleImage != null) {
                titleImage.setMaxHeight((int) (computeImageHeight() * .4f));
            }
            ImageHelper.bindImage(com.bumptech.glide.Glide.with(this), titleText, titleImage, contentHolder.item, this);
        }
    }

    /**
     * Chooses the height from whichever layout is present, checked in this order: secondary image,
     * then landscape container, then gradient. Each needs the main image as well, and a layout
     * with none of them gives 0.
     */
    public int computeImageHeight() {
        View detailLand = getView().findViewById(R.id.container_main_image_land);
        ImageView detailImage = getView().findViewById(R.id.main_image);
        ImageView secondaryImage = getView().findViewById(R.id.secondary_image);
        View detailGrad = getView().findViewById(R.id.gradient);
        int containerWidth = AppUtils.getWindowSize(getActivity()).x;
        int imageHeight = 0;

        if (secondaryImage != null && detailImage != null) {
            // Two-image layouts divide the window width by the fixed ratio constant.
            imageHeight = ImageHelper.AspectRatio.divideDimension(containerWidth, 3.6056337F);
        } else if (detailLand != null && detailImage != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) detailLand.getLayoutParams();

            // Landscape layouts use the Detail aspect ratio on the width left after the
            // container's margins; for example 1080 px with 24 px margins on each side passes
            // 1032.
            imageHeight = ImageHelper.getInstance().computeAspectRatio(
                    CardImageSizing.CardImageType.Detail, null, null).heightForWidth(
                    containerWidth - params.getMarginStart() - params.getMarginEnd());
        } else if (detailGrad != null && detailImage != null) {
            imageHeight = ImageHelper.AspectRatio.Portrait_3_4.heightForWidth(containerWidth);
        }
        return imageHeight;
    }

    /**
     * Uses the same layout checks as computeImageHeight and sets the main image to that height.
     * With animate set, both loads cross-fade for 500 ms; otherwise they skip animation.
     */
    public void loadImages(boolean animate) {
        ImageView detailImage = getView().findViewById(R.id.main_image);
        ImageView secondaryImage = getView().findViewById(R.id.secondary_image);
        int imageHeight = computeImageHeight();

        ViewGroup.LayoutParams params = null;
        String imageUrl = null;
        int containerWidth = AppUtils.getWindowSize(getActivity()).x;
        View detailLand = getView().findViewById(R.id.container_main_image_land);
        View detailGrad = getView().findViewById(R.id.gradient);
        AppUtils.hasTabletFlag(getResources());
        AppUtils.hasSmallTabletFlag(getResources());

        if (secondaryImage != null && detailImage != null) {
            // In the two-image layout, the title art is loaded into secondaryImage and the big
            // detail art into the main image.
            String titleImageUrl = getTitleImageUrl(secondaryImage.getMeasuredHeight(), containerWidth);
            imageUrl = getMainImageUrl(imageHeight, containerWidth);
            com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> titleRequest = ImageHelper.loadImage(
                    com.bumptech.glide.Glide.with(this), titleImageUrl);
            (animate ? titleRequest.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(500)) : (com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable>) titleRequest.dontAnimate()).into(secondaryImage);

            params = detailImage.getLayoutParams();
            params.height = imageHeight;
        } else if (detailLand != null && detailImage != null) {
            imageUrl = getSecondaryImageUrl(imageHeight, containerWidth);
            params = detailImage.getLayoutParams();
            params.height = imageHeight;
        } else if (detailGrad != null && detailImage != null) {
            // The gradient layout gets a rectangular PaintDrawable whose shader comes from
            // GradientShaderFactory, and it uses the cropped detail URL.
            PaintDrawable drawable = new PaintDrawable();
            drawable.setShape(new RectShape());
            drawable.setShaderFactory(new GradientShaderFactory(this));
            detailGrad.setBackground(drawable);
            imageUrl = ImageHelper.resolveImageUrl(contentHolder.item, imageHeight, CardImageSizing.CardImageType.Detail_Cropped, getResources(), containerWidth);
            params = detailImage.getLayoutParams();
            params.height = imageHeight;
        }

        Objects.toString(secondaryImage);
        Objects.toString(params);
        if (params != null) {
            detailImage.setLayoutParams(params);
        }
        com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request = ImageHelper.loadImage(
                com.bumptech.glide.Glide.with(this), imageUrl);
        com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> bm = animate ? request.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(500)) : (com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable>) request.dontAnimate();
        // When no layout branch matched, imageUrl stays null; the request is built anyway but only
        // bound when the main image exists.
        if (detailImage != null) {
            bm.into(detailImage);
        }
    }

    /**
     * Stays null unless assigned; updateVisibility then sets the logline text directly.
     */
    public MoreTextController moreTextController;

    /**
     * Returns true without further action in the base header.
     */
    @Override
    public boolean onMoreTextClicked(MoreTextController controller, TextView textView, String originalString, int index, int length) {
        return true;
    }

    @Override
    public void showNoSpace(String name) {
        // Tagged "DeferredDownload", so provideListener routes its dismissal to
        // deferredDownloadCallback.
        DrawableDialog.showTypedMessage(getString(R.string.out_of_space),
                getString(R.string.there_is_insufficient_storage_space_to_download_video),
                "DeferredDownload", this);
    }

    @Override
    public void showNotAllowed(String name) {
        // The battery message is formatted with the download's name. No tag checked in
        // provideListener matches "DownloadLowBattery".
        DrawableDialog.showTypedMessage(getString(R.string.low_battery),
                getString(R.string.there_is_an_insufficient_charge_on_your_device_try_again, name),
                "DownloadLowBattery", this);
    }

    @Override
    public void showTierPrompt(long payloadSize) {
        // Tagged "ChooseDownloadTier", so the dialog's result goes to downloadQualityCallback;
        // payloadSize is passed through to it.
        DownloadQualityDialog.show(this, "ChooseDownloadTier", payloadSize);
    }


    @Override
    public CachedModel getArtist() {
        // Returns the loaded content item itself.
        return contentHolder.item;
    }

    public String getContentName() {
        return contentHolder.item.getName();
    }

    /**
     * The manager's current download for this content decides the outcome. An empty or null list
     * leaves the indicator alone while that download is active, deferred or isActive, and
     * otherwise falls through to idle.
     */
    public void onDownloadDeleted(List<DownloadItem> downloads) {
        DownloadItem currentItem = BaseDownloadManager.instance.getDownloadItem(contentHolder.item);
        if (downloads == null || downloads.isEmpty()) {
            if (currentItem != null && (BaseDownloadManager.instance.isActiveDownload(currentItem) || currentItem.deferDownload || currentItem.isActive())) {
                currentItem.toString();
                Objects.toString(downloads);
                return;
            }
        } else if (currentItem != null && downloads.contains(currentItem)) {
            Objects.toString(currentItem);
            Objects.toString(downloads);
            showDownloadIdle();
            return;
        } else {
            // the stored download may be another instance, so look it up by content id
            DownloadItem placeholderDownloadDO = DownloadItem.createWithId(contentHolder.item.id);
            Objects.toString(currentItem);
            downloads.toString();
            placeholderDownloadDO.toString();
            if (downloads.contains(placeholderDownloadDO)) {
                showDownloadIdle();
            }
            return;
        }
        Objects.toString(currentItem);
        Objects.toString(downloads);
        showDownloadIdle();
    }

    @Override
    public boolean onCardPlay(CachedModel item, WidgetSpec widgetSpec) {
        // Card play and select are handled by the shared BaseCardView helpers; play needs the host
        // to be a BaseStarzActivity.
        return BaseCardView.helperCardPlay(item, widgetSpec, (BaseStarzActivity) getActivity(), tag);
    }

    @Override
    public boolean onCardSelect(CachedModel artist, WidgetSpec widgetSpec) {
        return BaseCardView.helperCardSelect(artist, widgetSpec, this, tag);
    }

    @Override
    public void onCardClick(CachedModel item, WidgetSpec widgetSpec, int pos) {
        ((ContentDetailActivity) getActivity()).onContentClicked(item, this, null);
    }

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        // Matches on the dialog type and, for most dialogs, a case-insensitive tag. Share,
        // download-bump and playback-network dialogs match on type alone, and anything unmatched
        // gets null.
        if (dialog instanceof SocialShareDialog) {
            return shareCallback;
        } else if (dialog instanceof AlertDialogFragment
                && "DeviceDisabled".equalsIgnoreCase(dialog.getTag())) {
            return deviceDisabledCallback;
        } else if (dialog instanceof DownloadQualityDialog
                && "ChooseDownloadTier".equalsIgnoreCase(dialog.getTag())) {
            return downloadQualityCallback;
        } else if (dialog instanceof DrawableDialog
                && "DeferredDownload".equalsIgnoreCase(dialog.getTag())) {
            return deferredDownloadCallback;
        } else if (dialog instanceof DrawableDialog && "Operation_ERROR_DLG".equalsIgnoreCase(dialog.getTag())) {
            return errorDialogCallback;
        } else if (dialog instanceof AlertDialogFragment && "Operation_PLAY_AGE_CHECK".equalsIgnoreCase(dialog.getTag())) {
            return ageCheckCallback;
        } else if (dialog instanceof ForgotPinFragment && "Operation_PLAY_PIN_INPUT".equalsIgnoreCase(dialog.getTag())) {
            return forgotPinCallback;
        } else if (dialog instanceof DownloadBumpFragment) {
            return downloadBumpCallback;
        } else if (dialog instanceof PlaybackNetworkDialog) {
            return playbackNetworkListener;
        } else if (dialog instanceof AlertDialogFragment && "Operation_PLAY_AFFILIATE_RATING".equalsIgnoreCase(dialog.getTag())) {
            return affiliateRatingCallback;
        }
        return null;
    }

    public SocialShareDialog.ShareCallback shareCallback = new SocialShareDialog.ShareCallback() {
        @Override
        public void onDismissed(SocialShareDialog dialog) {
            // No action on dismissal.
            SocialShareDialog shareDialog = dialog;
        }

        @Override
        public void shareItem(ShareUtil.ShareApp shareItemDO, CatalogContent item) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            CardImageSizing.CardImageType type = CardImageSizing.CardImageType.Share;
            // Shares the chosen item through the selected app with the host activity; completion
            // goes to UiHelpers.emptyCallback.
            ShareUtil.share(item, shareItemDO, activity, UiHelpers.emptyCallback);
        }
    };

    /**
     * Callback instances are created once per fragment and handed out by provideListener for the
     * matching dialog type and tag.
     */
    public DrawableDialog.DrawableDialogListener errorDialogCallback = new DownloadCancelListener();
    public ForgotPinFragment.ForgotPinCallback forgotPinCallback = new PinInputListener();
    public AlertDialogFragment.AlertCallback ageCheckCallback = new AgeCheckListener();
    public final AlertDialogFragment.AlertCallback deviceDisabledCallback = new DownloadDialogListener();
    public final DownloadQualityDialog.DownloadQualityListener downloadQualityCallback = new DownloadActionListener();
    public final DrawableDialog.DrawableDialogListener deferredDownloadCallback = new DeferredDownloadListener();
    public AlertDialogFragment.AlertCallback affiliateRatingCallback = new AffiliateRatingListener();
    /**
     * Returned for any DownloadBumpFragment, whatever its tag.
     */
    public DownloadBumpFragment.DownloadBumpCallback downloadBumpCallback = new PlaybackCallbacks();

    /**
     * Returned for any PlaybackNetworkDialog, whatever its tag.
     */
    public PlaybackNetworkDialog.PlaybackNetworkListener playbackNetworkListener = new PlaybackErrorListener();
}

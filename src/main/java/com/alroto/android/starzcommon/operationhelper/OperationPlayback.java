/*
 * Runs one playback or download attempt as a state machine built on OperationViewModel. setParam
 * stores a PlaybackRequest and moves the state to makeRequest, and createRequest hands off to
 * buildPlaybackRequest. That method checks a chain of gates in order: content completeness,
 * download bump, age, auto-roll limit, device flag, cellular policy and cast stop. Each gate
 * either parks the state on a prompt item or enqueues a request to the playback service. The
 * response listeners map results and error codes onto PlaybackState items, and
 * PlaybackState.transition turns each prompt answer into the next item, recording the answer on
 * the view model or its request. The static helpers resolve playable content, stop a play session
 * in the background and launch the player activity.
 */
package com.alroto.android.starzcommon.operationhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import app.config.AppConfig;
import app.config.AuthManager;
import app.config.UserCache;
import app.account.Affiliate;
import analytics.AnalyticsTracker;
import app.api.BaseApiRequest;

import app.api.RequestManager;
import app.api.ResponseListener;
import app.norvefen.catalog.ContentType;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.Status;
import com.alroto.android.starzcommon.BaseApplication;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.handheld.StarzApplication;
import com.alroto.android.starzcommon.error.DownloadCodedError;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ConfigFlags;
import com.alroto.android.starzcommon.util.L;
import app.content.ContentRequest;
import deferred.DeferredPlayback;
import app.download.BaseDownloadManager;
import app.download.JsonCache;
import errors.ErrorDescriber;
import facebook.FacebookAnalytics;
import user.DownloadFeasibilityRequest;
import app.account.CatalogContent;
import app.account.DownloadItem;
import app.account.EntityHelper;
import model.PlaySession;
import app.account.StoreKey;
import app.account.UserInfo;
import player.BasePlayer;
import player.CastManager;
import app.update.AppPrefs;
import reporting.ErrorReporter;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class OperationPlayback extends OperationViewModel {

    public static final int DEFAULT_VALUE = 0;
    // Set to true when the user accepts either cellular prompt; while it is true,
    // buildPlaybackRequest skips both cellular checks. Nothing in this class sets it back to
    // false.
    public boolean castRequested = false;
    // Counts successful responses for streaming sessions that are not DASH. The first such
    // response stops the session and rebuilds the request; the second raises the count to 2, which
    // goes to errorPrompt.
    public int retryCount = 0;
    // Re-read from the content on every build. When casting, a session that is present and not
    // stopped is stopped before the new request is sent. Its sessionLabel can also supply the pin.
    public PlaySession mediaItem = null;
    // The last session returned to PlaybackCallback.onSuccess. It is stored before routing, so it
    // is kept even when the route ends in errorPrompt.
    public PlaySession loadedMedia = null;
    // Set by the age prompt in transition and read when building requests. castStartNeeded also
    // passes it to CastManager.loadCastContent.
    public boolean ageConfirmed = false;

    // Adds the playback prompts to the shared operation states. Most prompts come as a triad: a
    // Needed item, a Started item while the user answers, and a Received item once the answer is
    // accepted. pendingItem records which Needed item opened the current prompt.
    public static class PlaybackState extends OperationState {

        public PlaybackState(OperationViewModel owner) {
            super(owner);
        }

        // Prompt item that is currently awaiting user input
        public OperationStateItem pendingItem;

        /**
         * Each triad is built with createFinal, createWait and createRequest, in that order.
         * transition moves Needed to Started, and then Started to Received or to
         * promptInputDismissed.
         */
        public final OperationStateItem pinEntryNeeded = OperationStateItem.createFinal(this, "PINEntryNeeded");
        public final OperationStateItem pinEntryStarted = OperationStateItem.createWait(this, "PINEntryStarted");
        public final OperationStateItem pinEntryReceived = OperationStateItem.createRequest(this, "PINEntryReceived");
        public final OperationStateItem ageConfirmNeeded = OperationStateItem.createFinal(this, "AgeConfirmNeeded");
        public final OperationStateItem ageConfirmStarted = OperationStateItem.createWait(this, "AgeConfirmStarted");
        public final OperationStateItem ageConfirmReceived = OperationStateItem.createRequest(this, "AgeConfirmReceived");

        public final OperationStateItem stillWatchingNeeded = OperationStateItem.createFinal(this, "RUStillWatchingNeeded");
        public final OperationStateItem stillWatchingStarted = OperationStateItem.createWait(this, "RUStillWatchingStarted");
        public final OperationStateItem stillWatchingReceived = OperationStateItem.createRequest(this, "RUStillWatchingReceived");

        public final OperationStateItem cellularWarnNeeded = OperationStateItem.createFinal(this, "CellularWarnNeeded");
        public final OperationStateItem cellularWarnStarted = OperationStateItem.createWait(this, "CellularWarnStarted");
        public final OperationStateItem cellularWarnOk = OperationStateItem.createRequest(this, "CellularWarnOK");
        public final OperationStateItem cellularWarnOkNoShowAgain = OperationStateItem.createRequest(this, "CellularWarnOKNoShowAgain");
        public final OperationStateItem cellularErrorNeeded = OperationStateItem.createFinal(this, "CellularErrorNeeded");
        public final OperationStateItem cellularErrorStarted = OperationStateItem.createWait(this, "CellularErrorStarted");
        public final OperationStateItem cellularErrorAllow = OperationStateItem.createRequest(this, "CellularErrorAllow");
        /**
         * These single-step prompts have no Started item. transition sends them to promptWait on a
         * true answer and to idle on false or null.
         */
        public final OperationStateItem blockPromptNeeded = OperationStateItem.createFinal(this, "BlockPromptNeeded");
        public final OperationStateItem rootedPromptNeeded = OperationStateItem.createFinal(this, "RootedPromptNeeded");
        public final OperationStateItem affiliateParentalPromptNeeded = OperationStateItem.createFinal(this, "AffiliateParentalControlPromptNeeded");
        public final OperationStateItem affiliateParentalBlockNeeded = OperationStateItem.createFinal(this, "AffiliateParentalControlBlockNeeded");
        public final OperationStateItem maxPlayCountPromptNeeded = OperationStateItem.createFinal(this, "MaxPlayCountPromptNeeded");
        public final OperationStateItem countryProxyPromptNeeded = OperationStateItem.createFinal(this, "CountryProxyPromptNeeded");

        /**
         * castStartNeeded loads the content on the connected cast device, and castScreenNeeded
         * opens the cast activity. castPromptNeeded is used when there is no connection or a cast
         * command ends some other way.
         */
        public final OperationStateItem castStartNeeded = OperationStateItem.createFinal(this, "CastStartNeeded");
        public final OperationStateItem castScreenNeeded = OperationStateItem.createFinal(this, "CastScreenNeeded");
        public final OperationStateItem castPromptNeeded = OperationStateItem.createFinal(this, "CastPromptNeeded");

        /**
         * Entered from PlaybackCallback.onError when the error is a DownloadCodedError. The user
         * then picks a candidate device, and that choice is attached to the error.
         */
        public final OperationStateItem downloadUnavailablePromptNeeded = OperationStateItem.createFinal(this, "DownloadUnavailablePromptNeeded");
        public final OperationStateItem downloadBumpDecisionNeeded = OperationStateItem.createFinal(this, "DownloadBumpDecisionNeeded");
        public final OperationStateItem downloadBumpDecisionStarted = OperationStateItem.createWait(this, "DownloadBumpDecisionStarted");
        public final OperationStateItem downloadBumpDecisionReceived = OperationStateItem.createRequest(this, "DownloadBumpDecisionReceived");

        /**
         * Set by contentCallback when the content lookup cannot resolve a playable item.
         */
        public final OperationStateItem openDetailPage = OperationStateItem.createFinal(this, "OpenDetailPage");

        /**
         * The guard and the base class get the first chance to handle the transition. Only when
         * neither takes it is the current item matched here. Each branch picks nextItem, and items
         * not listed return false with the state unchanged. The single setState at the end applies
         * both nextItem and t.
         */
        @Override
        public boolean transition(Boolean promptResult, Object prevContinuation,
                                  LifecycleOwner lifecycleOweer, boolean forwardFailure) {
            if (!canTransition(promptResult, prevContinuation, lifecycleOweer, forwardFailure))
                return false;

            if (super.transition(promptResult, prevContinuation, lifecycleOweer, forwardFailure))
                return true;
            // t stays null except in the download-bump branches, which pass the current error on
            // together with the new item.
            VolleyError t = null;
            OperationStateItem nextItem = null;
            OperationPlayback owner = (OperationPlayback) this.owner;
            OperationStateItem currentItem = getValue();

            // A true answer opens the device choice, and null or false ends the prompt as
            // dismissed. pendingItem is recorded before the answer is checked, so a dismissal
            // still knows which prompt it came from.
            if (currentItem == downloadBumpDecisionNeeded) {

                pendingItem = currentItem;
                if (promptResult == null || !promptResult) {
                    nextItem = promptInputDismissed;
                } else {
                    AnalyticsTracker.instance.setContentId("PIN");
                    t = error;
                    nextItem = downloadBumpDecisionStarted;
                }

            } else if (currentItem == downloadBumpDecisionStarted) {

                // prevContinuation must be the chosen DownloadCodedError.Candidate, and the stored
                // error must still be a DownloadCodedError. If any piece is missing, the prompt is
                // dismissed; otherwise the selection is written onto the error before it moves on.
                if ((prevContinuation == null) || (promptResult == null) || !promptResult ||
                        !(error instanceof DownloadCodedError)) {
                    nextItem = promptInputDismissed;
                } else {
                    ((DownloadCodedError) error).selectedDevice = (DownloadCodedError.Candidate) prevContinuation;
                    t = error;
                    nextItem = downloadBumpDecisionReceived;
                }

            } else if (currentItem == castScreenNeeded) {

                // The host activity must be non-null, and the application context must be a
                // BaseApplication. Otherwise the cast or the finish call throws.
                Activity activity = AppUtils.getFragmentHost(lifecycleOweer);
                // The cast activity class comes from the application object. The intent brings
                // that activity to the front of the launcher task, then the current host finishes
                // and the operation is marked a success.
                Class<?> activityClass = ((BaseApplication) AppUtils.appContext).getCastActivityClass();
                Intent nextIntent = new Intent(activity, activityClass);
                AppUtils.bringLauncherTaskToFront(activity, nextIntent, true);
                activity.finish();

                nextItem = success;

            } else if (currentItem == stillWatchingNeeded) {

                // This step advances to Started without reading promptResult, so the answer is
                // only judged at the Started step.
                pendingItem = currentItem;
                nextItem = stillWatchingStarted;

            } else if (currentItem == stillWatchingStarted) {

                // A true answer sets stillWatchingConfirmed on the current request, so the
                // auto-roll check in buildPlaybackRequest passes on the next build.
                if (promptResult == null || !promptResult) {
                    nextItem = promptInputDismissed;
                } else {
                    ((PlaybackRequest) owner.param).stillWatchingConfirmed = true;
                    nextItem = stillWatchingReceived;
                }

            } else if (currentItem == cellularErrorNeeded) {

                // As with still-watching, the Needed step always advances to Started.
                pendingItem = currentItem;
                nextItem = cellularErrorStarted;

            } else if (currentItem == cellularErrorStarted) {

                // Accepting turns the Wi-Fi-only preference off and sets castRequested. This
                // clears the Wi-Fi-only branch for later operations and skips both cellular checks
                // in this one.
                if (promptResult == null || !promptResult) {
                    nextItem = promptInputDismissed;
                } else {
                    owner.castRequested = true;
                    AppPrefs.setWifiOnly(false, AppUtils.appContext);
                    nextItem = cellularErrorAllow;
                }

            } else if (currentItem == cellularWarnNeeded) {

                pendingItem = currentItem;
                nextItem = cellularWarnStarted;

            } else if (currentItem == cellularWarnStarted) {

                // Only null dismisses here. Both true and false set castRequested for this
                // operation; true also writes setWifiOnly(false) and ends on the no-show-again
                // item, while false ends on cellularWarnOk.
                if (promptResult == null) {
                    nextItem = promptInputDismissed;
                } else {
                    owner.castRequested = true;
                    if (promptResult) {
                        AppPrefs.setWifiOnly(false, AppUtils.appContext);
                        nextItem = cellularWarnOkNoShowAgain;
                    } else {
                        nextItem = cellularWarnOk;
                    }
                }

            } else if ((currentItem == maxPlayCountPromptNeeded) ||
                    (currentItem == blockPromptNeeded) ||
                    (currentItem == rootedPromptNeeded) ||
                    (currentItem == affiliateParentalPromptNeeded) ||
                    (currentItem == countryProxyPromptNeeded) ||
                    (currentItem == affiliateParentalBlockNeeded) ||
                    (currentItem == castPromptNeeded) ||
                    (currentItem == downloadUnavailablePromptNeeded)) {

                // Informational prompts that all share one rule, whichever of them is open.
                if (promptResult != null && promptResult) {
                    nextItem = promptWait;
                } else {
                    nextItem = idle;
                }

            } else if (currentItem == castStartNeeded) {

                // When connected, this registers castResultCallback and asks CastManager to load
                // the content. The title is the request pin if it is non-empty, otherwise the
                // request title: with pin "X1" the title sent is "X1". When not connected, it sets
                // castPromptNeeded directly. If loading is not handled, it returns false and keeps
                // any state already set.
                boolean handled;
                Resources res = AppUtils.getResourcesFor(lifecycleOweer);
                if (CastManager.isConnected()) {
                    CastManager.addListener(owner.castResultCallback);
                    PlaybackRequest request = (PlaybackRequest) owner.param;
                    String title = !TextUtils.isEmpty(request.pin) ? request.pin : request.title;
                    handled = CastManager.loadCastContent(res, request.content, title, owner.ageConfirmed);
                } else {
                    owner.state.setState(null, ((PlaybackState) owner.state).castPromptNeeded);
                    handled = false;
                }
                if (!handled)
                    return false;
                nextItem = success;

            } else if (currentItem == pinEntryNeeded) {

                // Unlike the other Needed items, this one reads the answer: true opens PIN entry
                // and marks the analytics content id as PIN, and anything else dismisses.
                pendingItem = currentItem;
                if (promptResult == null || !promptResult) {
                    nextItem = promptInputDismissed;
                } else {
                    AnalyticsTracker.instance.setContentId("PIN");
                    nextItem = pinEntryStarted;
                }

            } else if (currentItem == pinEntryStarted) {

                // prevContinuation carries the typed PIN as a String. A null or empty PIN
                // dismisses even on a true answer. The stored pin is preferred over every other
                // pin source on the next build.
                String pin = (String) prevContinuation;
                if (TextUtils.isEmpty(pin) || promptResult == null || !promptResult) {
                    nextItem = promptInputDismissed;
                } else {
                    ((PlaybackRequest) owner.param).pin = pin;
                    nextItem = pinEntryReceived;
                }

            } else if (currentItem == ageConfirmNeeded) {

                // Advances to Started without reading the answer, in the same way as
                // still-watching.
                pendingItem = currentItem;
                nextItem = ageConfirmStarted;

            } else if (currentItem == ageConfirmStarted) {

                // A true answer sets owner.ageConfirmed, which lets the age gate in
                // buildPlaybackRequest pass for the rest of this operation.
                if (promptResult == null || !promptResult) {
                    nextItem = promptInputDismissed;
                } else {
                    owner.ageConfirmed = true;
                    nextItem = ageConfirmReceived;
                }

            } else {
                // Items not handled here are left to the caller. The state is not touched.
                return false;
            }

            setState(t, nextItem);
            return true;
        }

        /**
         * On entering a dismissal, wait or error item, a pending download for the same content is
         * marked as failed. The player then releases content for the request's caller, before the
         * base class handles entry.
         */
        @Override
        public void onEnter(OperationStateItem state) {

            if ((state == promptInputDismissed) || (state == promptWait) || (state == errorPrompt)) {
                PlaybackRequest req = (PlaybackRequest) owner.param;
                // Only download requests look up a download item; a null item skips the failure
                // handling.
                DownloadItem downloadItem = !req.isDownload() ? null :
                        BaseDownloadManager.instance.getDownloadItem(req.content);
                if (downloadItem != null) {
                    BaseDownloadManager cache = BaseDownloadManager.instance;
                    if (cache != null)
                        cache.processDownloadFailure(downloadItem);
                }
                BasePlayer.getInstance().releasePlayContent(((PlaybackRequest) owner.param).caller, true);
            }

            super.onEnter(state);
        }
    }

    // Builds the lookup used when the request's content is not playable or is incomplete: the item
    // by numeric id, plus its children, bonus and preview entries and the listed fields.
    // Long.parseLong throws NumberFormatException if content.id is not a decimal number.
    private ContentRequest.QueryParams buildContentQueryParams(CatalogContent content) {

        ContentRequest.QueryParams params = new ContentRequest.QueryParams();

        params.addParam(ContentRequest.QueryKey.idKey, Long.parseLong(content.id), false);

        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Child, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Bonus, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Preview, false);

        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ID, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Type, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.TopID, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.NextID, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.PreviousID, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Order, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Title, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.TitlePCase, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ReleaseYear, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ReleaseYearMin, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ReleaseYearMax, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.SeriesName, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Duration1, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.CreditTime, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.IsComingSoon, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.IsFree, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Rating, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.RatingSystem, false);
        params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.RatingRank, false);

        return params;
    }

    // Describes what to play. Its final fields never change after construction, so contentCallback
    // replaces the whole request when the content changes. Only pin and stillWatchingConfirmed are
    // filled in later, by the prompts and by buildPlaybackRequest.
    public static class PlaybackRequest {

        public final CatalogContent content;
        public final String title;
        public final boolean caster;
        /**
         * -1 means streaming, and any other value marks a download. On success, only 1 or 2 also
         * hand the session to the download manager.
         */
        public final int downloadFor;
        public final IntegrationActivity.CampaignData caller;
        /**
         * Compared against the partner attribute AutoRollEpisodeLimit, which defaults to 3. When
         * it reaches the limit, the still-watching prompt is required.
         */
        public final int autoRollCount;

        /**
         * Filled by PIN entry, or by buildPlaybackRequest from the session label or the content's
         * resumeKey when those are non-empty.
         */
        public String pin = null;
        public boolean stillWatchingConfirmed = false;

        public PlaybackRequest(CatalogContent content, Boolean caster, int downloadFor,
                               String title, int autoRollCount, IntegrationActivity.CampaignData caller) {
            this.content = content;
            this.title = title;
            this.downloadFor = downloadFor;
            // A null caster means the live cast connection is read once, at construction time.
            this.caster = (caster != null) ? caster : CastManager.isConnected();
            this.caller = caller;
            this.autoRollCount = autoRollCount;
        }

        /**
         * Every value except -1 counts as a download, so 0 is a download too.
         */
        public boolean isDownload() {
            return (downloadFor != -1);
        }

        /**
         * The pin section prints the title and the pin together, for example "pin:[Title , null
         * ]".
         */
        @Override
        public String toString() {

            return content +
                    ",isCast:" + caster +
                    ",downloadFor:" + downloadFor +
                    ",pin:[" + title + " , " + pin + " ] , autoRollCount: " + autoRollCount;
        }
    }

    public PlaybackCallback playbackCallback = new PlaybackCallback();

    public class PlaybackCallback implements ResponseListener<PlaySession> {

        /**
         * Runs for every result, including cached ones, but only for local streaming. If the
         * content lacks PlayerRatingUrl, it builds a separate lookup for the rating and advisory
         * fields. That lookup goes to ContentRequest.parseContents under a name built from the
         * operation tag, and its result is not read here.
         */
        @Override
        public void onResult(PlaySession media, boolean forCache, BaseApiRequest.RequestParams param) {
            OperationPlayback owner = OperationPlayback.this;
            PlaybackRequest request = (PlaybackRequest) owner.param;

            // Fetch player ratings when not yet present on the content
            if (!request.caster && !request.isDownload()) {

                if (!media.content.hasAllFields(new CatalogContent.ContentField[]{CatalogContent.ContentField.PlayerRatingUrl})) {

                    ContentRequest.QueryParams params = new ContentRequest.QueryParams();

                    params.addParam(ContentRequest.QueryKey.idKey, Long.parseLong(media.content.id), false);

                    params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ID, false);
                    params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.PlayerRatingUrl, false);
                    params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.PlayerRating, false);
                    params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.PlayerAdvisoryUrls, false);
                    params.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.PlayerAdvisory, false);

                    String name = OperationPlayback.this.tag + "-playerRatingsRetrieval";
                    ContentRequest.parseContents(params, name, AppUtils.appContext);
                }
            }
        }

        @Override
        public void onSuccess(PlaySession media, boolean forCache, BaseApiRequest.RequestParams param) {
            request = null;

            OperationPlayback owner = OperationPlayback.this;
            PlaybackRequest request = (PlaybackRequest) owner.param;

            // Stored before routing, so that download responses and later stops can use the
            // session.
            owner.loadedMedia = media;

            // Downloads always end in success here, and only downloadFor 1 or 2 pass the session
            // to processDownloadResponse first.
            if ((request.isDownload())) {

                if ((request.downloadFor == 1) || (request.downloadFor == 2)) {
                    BaseDownloadManager.instance.processDownloadResponse(owner.loadedMedia);
                }

                // download request
                owner.state.setState(null, owner.state.success);

            } else {

                // started comes from the base class. Once playback has begun, a late success only
                // stops the returned session in the background through prefetchMedia.
                if (owner.started) {

                    // live playback request - play started ...
                    if (media != null)
                        OperationPlayback.prefetchMedia(null, media, false, AppUtils.appContext);

                } else if (request.caster) {

                    // When casting, a successful Stop is followed by a rebuild with reportStop
                    // true. That rebuild skips the stop step, so the CheckPIN request goes out
                    // next. Any other action moves to castStartNeeded.
                    if (((app.api.PlaybackRequest.PlaybackParams) param).action == app.api.PlaybackRequest.PlaybackAction.Stop) {
                        owner.request = owner.buildPlaybackRequest(true);
                    } else {
                        owner.state.setState(null, ((PlaybackState) owner.state).castStartNeeded);
                    }

                } else if ((media == null) || (media.content == null)) {
                    // A success without a session or without content is treated as an error.
                    owner.state.setState(null, owner.state.errorPrompt);
                } else {

                    // DASH sessions succeed at once, and other sessions get one retry. The first
                    // pass raises retryCount to 1, stops the session and rebuilds; a second
                    // non-DASH success raises it to 2 and goes to errorPrompt.
                    if (media.isDash()) {
                        owner.state.setState(null, owner.state.success);
                    } else {

                        owner.retryCount += 1;
                        if (owner.retryCount > 1) {
                            owner.state.setState(null, owner.state.errorPrompt);
                        } else {
                            OperationPlayback.prefetchMedia(null, media, false, AppUtils.appContext);
                            owner.request = owner.buildPlaybackRequest(false);
                        }
                    }
                }
            }
        }

        /**
         * Sorts the failure in a fixed order. A failed cast stop rebuilds, an already started
         * playback ignores the error, and then codes and ErrorDescriber checks pick a state.
         * Anything left becomes errorPrompt with an analytics report. Order matters: a
         * DownloadCodedError whose code also matches an earlier check takes that earlier branch.
         */
        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams param) {
            int errorCode = ErrorDescriber.getErrorCode(error);
            app.api.PlaybackRequest.PlaybackParams params = (app.api.PlaybackRequest.PlaybackParams) param;
            // The content is used only by the analytics report in the final branch.
            CatalogContent content = params.content;

            // Auth, subscription and download state are read before branching; the values are
            // not used here.
            AuthManager.getInstance().isAuthenticated();
            AuthManager.getInstance().isLegacyUser(false);
            AuthManager.getInstance().isPremium(false);
            AuthManager.getInstance().isPendingActivation(true);
            BaseDownloadManager cache = BaseDownloadManager.instance;
            if (cache != null)
                cache.describeDialogState();

            OperationPlayback owner = OperationPlayback.this;
            PlaybackRequest request = (PlaybackRequest) owner.param;

            // A failed cast stop is followed by a fresh playback request
            if (request.caster && (params.action == app.api.PlaybackRequest.PlaybackAction.Stop)) {
                // The same recovery as a successful Stop: rebuild with reportStop true so the next
                // request is CheckPIN.
                owner.request = owner.buildPlaybackRequest(true);
            } else {

                // Drops the reference to the failed call before choosing the next state.
                owner.request = null;

                if (owner.started) {

                    // live playback request - play started ... do nothing

                } else if (ErrorDescriber.getErrorCode(error) == 1600) {

                    // Codes 1600, 1632 and 1637 lead to needRenew, needPayUpdate and
                    // needResumeSubscription, and each marks the analytics content id as LOGIN.
                    // Only 1637 passes the error on with the state.
                    owner.state.setState(null, owner.state.needRenew);
                    AnalyticsTracker.instance.setContentId("LOGIN");
                } else if (ErrorDescriber.getErrorCode(error) == 1632) {

                    owner.state.setState(null, owner.state.needPayUpdate);
                    AnalyticsTracker.instance.setContentId("LOGIN");
                } else if (ErrorDescriber.getErrorCode(error) == 1637) {

                    owner.state.setState(error, owner.state.needResumeSubscription);
                    AnalyticsTracker.instance.setContentId("LOGIN");
                } else if (ErrorDescriber.needsAuthChoice(error)) {

                    // needsAuthChoice is tested before needsAuthLogin, so an error matching both
                    // opens the choice.
                    owner.state.setState(null, owner.state.needAuthChoose);
                    AnalyticsTracker.instance.setContentId("LOGIN");
                } else if (ErrorDescriber.needsAuthLogin(error)) {

                    owner.state.setState(null, owner.state.needAuthLogin);
                    AnalyticsTracker.instance.setContentId("LOGIN");
                } else if ((errorCode == 1636) || (errorCode == 1601)) {

                    // Codes 1636 and 1601 show the message from the backend, carried by the error.
                    owner.state.setState(error, owner.state.errorPromptFromBackend);
                } else if (errorCode == 1500) {

                    // For code 1500, a parental-controls URL on the cached user opens the
                    // affiliate prompt with the error. Otherwise a failed PIN event is sent and
                    // PIN entry opens. userInfo.get() must be non-null here, or the call throws.
                    if (UserCache.getInstance().userInfo.get().hasParentalControlsUrl()) {
                        owner.state.setState(error, ((PlaybackState) owner.state).affiliateParentalPromptNeeded);
                    } else {

                        BaseEventStream.getInstance().sendEnteredAccountPinEvent(EventStreamProperty.status_failure);
                        owner.state.setState(null, ((PlaybackState) owner.state).pinEntryNeeded);
                    }
                } else if (errorCode == 1501) {

                    // Code 1501 opens PIN entry without sending the event.
                    owner.state.setState(null, ((PlaybackState) owner.state).pinEntryNeeded);
                } else if (errorCode == 1505) {

                    owner.state.setState(error, ((PlaybackState) owner.state).affiliateParentalBlockNeeded);
                } else if (error instanceof DownloadCodedError) {
                    // Checked after all the PIN and parental codes above, so only download errors
                    // that none of them matched reach the bump decision.
                    owner.state.setState(error, ((PlaybackState) owner.state).downloadBumpDecisionNeeded);
                } else if (errorCode == 1404) {
                    owner.state.setState(error, ((PlaybackState) owner.state).blockPromptNeeded);
                } else if (errorCode == 1104) {
                    owner.state.setState(error, ((PlaybackState) owner.state).maxPlayCountPromptNeeded);
                } else if ((errorCode == 1103) || (errorCode == 1106)) {

                    owner.state.setState(error, ((PlaybackState) owner.state).countryProxyPromptNeeded);
                } else if (errorCode == 1302) {

                    // Code 1302 branch: users who are subscribed and not pending activation go to
                    // needPayUpdate if legacy, or to needResumeSubscription if premium. The rest
                    // go to downloadUnavailablePromptNeeded with the error. Unsubscribed or
                    // pending users go to needRenew.
                    if (!AuthManager.getInstance().isUnsubscribed(true) &&
                            !AuthManager.getInstance().isPendingActivation(true)) {

                        if (AuthManager.getInstance().isLegacyUser(true)) {
                            owner.state.setState(null, owner.state.needPayUpdate);
                        } else {
                            if (AuthManager.getInstance().isPremium(true)) {
                                owner.state.setState(null, owner.state.needResumeSubscription);
                            } else {
                                owner.state.setState(error, ((PlaybackState) owner.state).downloadUnavailablePromptNeeded);
                            }
                        }
                    } else {
                        owner.state.setState(null, owner.state.needRenew);
                    }

                } else {

                    // The fallback. The report source is the action name plus "/Play", for example
                    // "CheckPIN/Play ERROR : " followed by the described error.
                    owner.state.setState(error, owner.state.errorPrompt);

                    AnalyticsTracker tracker = AnalyticsTracker.instance;
                    String source = String.valueOf(params.action) + "/" + "Play";
                    tracker.onRequestError(errorCode, content, source + " ERROR : "
                            + ErrorDescriber.describe(error, AppUtils.appContext.getResources()), error);

                }
            }
        }

        /**
         * Accepts responses only while the state is not idle; completedOnce is not used.
         */
        @Override
        public boolean accept(boolean completedOnce) {
            return !state.isIdle();
        }
    }

    // Receives the content lookup that buildPlaybackRequest starts for content that is not
    // playable or is incomplete.
    public ResponseListener<List<CatalogContent>> contentCallback = new ResponseListener<List<CatalogContent>>() {
        @Override
        public void onResult(List<CatalogContent> response, boolean forCache, BaseApiRequest.RequestParams requestParams) {
        }

        @Override
        public void onSuccess(List<CatalogContent> response, boolean forCache, BaseApiRequest.RequestParams requestParams) {

            // With requireComplete true, resolveContent returns null for anything unresolved or
            // still incomplete. A null result opens the detail page and stops here.
            CatalogContent resolved = resolveContent(((PlaybackRequest) param).content, true);
            if ((resolved == null) || !resolved.contentType.playable) {
                if (resolved == null) {
                    state.setState(null, ((PlaybackState) state).openDetailPage);
                    return;
                }
            }

            OperationPlayback owner = OperationPlayback.this;

            // A new request replaces the old one because its content is final. caster,
            // downloadFor, title, autoRollCount, caller and pin carry over, but
            // stillWatchingConfirmed starts again as false.
            PlaybackRequest oldrequst = (PlaybackRequest) owner.param;
            PlaybackRequest newrequst = new PlaybackRequest(resolved, oldrequst.caster, oldrequst.downloadFor,
                    oldrequst.title, oldrequst.autoRollCount, oldrequst.caller);
            newrequst.pin = oldrequst.pin;
            owner.param = newrequst;

            // Returning to makeRequest runs the gates again with the resolved content.
            state.setState(null, state.makeRequest);
        }

        @Override
        public boolean accept(boolean completedOnce) {
            return !state.isIdle();
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams requestParams) {
            // A failed lookup ends on errorPrompt and carries the error.
            state.setState(error, state.errorPrompt);
        }
    };

    // Registered by the castStartNeeded step, it maps the cast command outcome onto
    // castScreenNeeded or castPromptNeeded.
    public CastManager.CommandErrorListener castResultCallback = new CastManager.CommandErrorListener() {

        @Override
        public boolean isSafe() {
            return true;
        }

        @Override
        public void onCommandError(Status result, String commandName) {

            // Losing the cast session is only reported; the state change below still happens.
            if (!CastManager.isConnected())
                ErrorReporter.getInstance()
                        .report(new L.UnExpectedBehavior(tag, "startCastPlayback.ResultCallback.onResult " + result + " -- CurrentCastSession == NULL"));

            if (result.isSuccess() && CastManager.isConnected() && commandName == "StartCastVideo") {
                state.setState(null, ((PlaybackState) state).castScreenNeeded);
            } else {
                state.setState(null, ((PlaybackState) state).castPromptNeeded);
            }

            // The one-shot listener is removed on the main thread unless the state has already
            // gone idle.
            AppUtils.runOnMainThreadNow(() -> {
                if (state.getValue() != state.idle)
                    CastManager.removeListener(castResultCallback);
            });
        }
    };

    // Picks the most important video through EntityHelper. With no video, a non-playable content
    // is returned unchanged when requireComplete is false; otherwise the result is null. A
    // playable but incomplete video gives null when requireComplete is true, and the original
    // content when it is false. A complete playable video is returned itself. A video that is not
    // playable, or has no type, gives null.
    public static CatalogContent resolveContent(CatalogContent content, boolean requireComplete) {
        CatalogContent resolved = EntityHelper.getMostImportantVideo(content, false);
        if (resolved == null) {
            if (!requireComplete && content != null) {
                ContentType type = content.contentType;
                if (type != null && !type.playable) {
                    return content;
                }
            }
            return null;
        }
        ContentType type = resolved.contentType;
        if (type != null && type.playable) {
            if (resolved.isIncomplete()) {
                return requireComplete ? null : content;
            }
            return resolved;
        }
        return null;
    }

    // Sends a stop request for the given session, or for the content's checked session when media
    // is null. The listener accepts every response and ignores all of them.
    public static boolean prefetchMedia(CatalogContent content, PlaySession media,
                                        boolean retryOnly, Context context) {

        if ((media == null) && (content != null)) {
            media = content.getPlaySessionChecked(true);
        }
        // Returns false without sending anything when there is no session, when it is already
        // stopped, or when retryOnly is set and the session is not DASH.
        if ((media == null) || media.stopped || (retryOnly && !media.isDash())) {
            return false;
        }

        // Stop the given media session in the background
        BaseApiRequest request = new app.api.PlaybackRequest(context,
                new ResponseListener<PlaySession>() {
                    @Override
                    public void onSuccess(PlaySession response, boolean forCache, BaseApiRequest.RequestParams param) {
                    }

                    @Override
                    public boolean accept(boolean completedOnce) {
                        return true;
                    }

                    @Override
                    public void onResult(PlaySession response, boolean forCache, BaseApiRequest.RequestParams param) {
                    }

                    @Override
                    public void onError(VolleyError error, BaseApiRequest.RequestParams param) {
                    }
                },
                app.api.PlaybackRequest.PlaybackParams.forStop(media)
        );

        // Returns true once the request is handed to RequestManager; the result of enqueue is not
        // checked.
        RequestManager.instance.enqueue(null, request);
        return true;
    }

    // Compares the player's current campaign with the deeplink. With no current campaign it
    // returns false. On a match it starts playback with forceSeriesStart true and the event source
    // "Deeplink". On a mismatch it returns true without playing.
    public static boolean playDeeplink(FragmentActivity activity, String source, IntegrationActivity.CampaignData deeplinkSource) {

        IntegrationActivity.CampaignData currentCamp = BasePlayer.getInstance().campaignData;
        Boolean isMatch = (currentCamp == null ? null : currentCamp.equals(deeplinkSource));

        if (isMatch == null) {
            return false;
        }
        if (isMatch) {
            startPlayback(activity, deeplinkSource.getContent(),
                    source, null, false, AppUtils.isOfflineMode(),
                    false, null, 0, true, "Deeplink", deeplinkSource);
        }
        return true;
    }

    // caster is null, so startPlayback reads the cast connection itself. Offline mode is passed as
    // checkAgeAlready, which is what turns on the lookup of downloaded copies.
    public static boolean playFromButton(FragmentActivity activity, CatalogContent content, String source) {
        return startPlayback(activity, content, source, null, false, AppUtils.isOfflineMode(), false, null, 0, false, "Play Button", null);
    }

    // Forces local playback and always runs the download lookup, because checkAgeAlready is true.
    public static boolean playWithoutPin(FragmentActivity activity, CatalogContent content, String source) {
        return startPlayback(activity, content, source, false, false, true, false, null, 0, false, "Play Button", null);
    }

    // Returns false only when the lenient resolveContent finds nothing. Otherwise the call is
    // deferred for series history, handed to a picture-in-picture player, or launched in a new
    // player activity, and it returns true in each case.
    public static boolean startPlayback(FragmentActivity activity, CatalogContent content, String source,
                                        Boolean caster, boolean restart, boolean checkAgeAlready, boolean isParentalControlCheckAlreadyDone, BasePlayer.PlaySession restartSession,
                                        int startSeekPosInSec, boolean forceSeriesStart, String eventSource, final IntegrationActivity.CampaignData caller) {
        // Series playback waits until the watch history is loaded
        if (content != null &&
                (content.contentType == ContentType.SeriesSeasoned || content.contentType == ContentType.Series)
                && !forceSeriesStart && AuthManager.getInstance().isAuthenticated() &&
                !UserCache.getInstance().historyMiv.isLoaded()) {

            // All the arguments except forceSeriesStart go to DeferredPlayback. The load is
            // started and true is returned before any playback begins.
            UserCache.getInstance().historyMiv.load(new DeferredPlayback(
                    activity,
                    content,
                    source,
                    caster,
                    restart,
                    checkAgeAlready,
                    isParentalControlCheckAlreadyDone,
                    restartSession,
                    startSeekPosInSec,
                    eventSource,
                    caller), null, false);
            return true;
        }

        // requireComplete is false here, so a non-playable content, or the original content of an
        // incomplete video, can still pass.
        CatalogContent resolved = resolveContent(content, false);
        if (resolved == null) {
            return false;
        }

        AnalyticsTracker.instance.viewId = eventSource;

        BasePlayer player = BasePlayer.getInstance();
        // Captures this call so a player in picture-in-picture can replay it, with "-pip" added to
        // the source: a source of "home" becomes "home-pip".
        PlaybackRunnable pendingPlay = new PlaybackRunnable(activity, content,
                source + "-pip", caster, restart,
                checkAgeAlready, isParentalControlCheckAlreadyDone, restartSession,
                startSeekPosInSec, forceSeriesStart, eventSource, caller);
        Fragment targetFragment = player.getFragment();
        // Playback is handed over only when the player fragment is alive, its activity is in
        // picture-in-picture mode, and the fragment, or else its activity, implements
        // OperationListener and its tryPlay accepts.
        boolean played = AppUtils.isFragmentAlive(targetFragment) &&
                BasePlayer.isInPictureInPicture(targetFragment.getActivity()) &&
                ((targetFragment instanceof BasePlayer.OperationListener) ?
                        ((BasePlayer.OperationListener) targetFragment).tryPlay(pendingPlay) :
                        ((targetFragment.getActivity() instanceof BasePlayer.OperationListener) ? ((BasePlayer.OperationListener) targetFragment.getActivity()).tryPlay(pendingPlay) : false));
        if (played) {
            return true;
        }

        boolean isOfflineDownloaded = false;
        DownloadItem download = null;
        // The labeled block lets a missing download manager skip the lookup with break. The lookup
        // runs only when checkAgeAlready is true or the restart session is a DownloadItem.
        checkDownload:
        {
            if ((checkAgeAlready || (restartSession instanceof DownloadItem))) {
                BaseDownloadManager dm = BaseDownloadManager.instance;
                if (dm == null)
                    break checkDownload;

                download = dm.getDownloadItem(resolved);
                // Only a download with a keysetId counts; it is refreshed through
                // getDownloadByItem and saved to the JSON cache. Any other result is set back to
                // null.
                if ((download != null) && download.keysetId != null) {

                    download = dm.getDownloadByItem(download);
                    if (download != null)
                        JsonCache.saveToCache(AppUtils.appContext, download);
                } else {
                    download = null;
                }

                if (download != null) {
                    isOfflineDownloaded = true;
                    AnalyticsTracker.instance.setContentId(null);
                }
                // Sent whenever the lookup ran, even when download is null.
                FirebaseTracker.getInstance().sendDownloadPlaybackStartedEvent(download);
            }
        }

        // Start new playback
        AnalyticsTracker tracker = AnalyticsTracker.instance;
        String contentId = resolved.id;
        UserInfo userInfo = UserCache.getInstance().userInfo.get();
        Affiliate affiliate;
        String affiliateName;
        // The assignments inside the condition walk from user to affiliate to display name. A null
        // at any step leaves affiliateName null.
        if (userInfo == null || (affiliate = userInfo.affiliate) == null || (affiliateName = affiliate.displayName) == null) {
            affiliateName = null;
        }
        BaseEventStream.getInstance().sendInitiatedPlaybackEvent(resolved);
        // The type property is the viewId assigned from eventSource above, and is_play_downloaded
        // reflects the lookup.
        tracker.trackEvent("PLAYBACK_INITIATED", null, "content_id", contentId, "RETRY_AFTER_FAIL", Boolean.FALSE,
                "affiliate_name", affiliateName, "type", tracker.viewId, "is_play_downloaded", isOfflineDownloaded);

        FacebookAnalytics.getInstance().sendContentViewedEvent(resolved);

        // When event is not triggered from deeplink,
        // we need to detect if casting is on
        if (caster == null) {
            // Used when the call did not say whether to cast, as the button paths do.
            caster = CastManager.isConnected();
        }

        // Before activity launch, if there is a captive player and caller is different,
        // stop media notification immediately
        Boolean isMatch = (BasePlayer.getInstance().campaignData == null ?
                null : BasePlayer.getInstance().campaignData.equals(caller));
        // isMatch is null when the player has no campaign. Only an existing campaign that does not
        // equal caller releases the current play content; a null caller counts as different.
        if (isMatch != null && !isMatch) {
            BasePlayer.getInstance().releasePlayContent(null, true);
        }

        ((StarzApplication) activity.getApplication()).openVideoPlayer(activity, source, resolved, content,
                caster, restart, isOfflineDownloaded, isParentalControlCheckAlreadyDone, restartSession != null,
                startSeekPosInSec, caller);
        // Reached after openVideoPlayer has launched the player. It receives the resolved and the
        // original content, the cast and offline flags, whether a restart session exists, and the
        // seek position. The activity's application must be the app's concrete application class,
        // or the cast above throws.
        return true;
    }

    // Stores the startPlayback arguments so that a player can run them later. The field names
    // differ from the parameter names: fromCast is restart, skipAgeCheck is checkAgeAlready,
    // skipPin is isParentalControlCheckAlreadyDone, restartFlag is restartSession, startTime is
    // startSeekPosInSec, tag is source, source is eventSource, and deeplinkSource is caller.
    public static class PlaybackRunnable implements Runnable {

        public final FragmentActivity activity;
        public final CatalogContent content;
        public final String tag;
        public final Boolean castOverride;
        public final boolean fromCast;
        public final boolean skipAgeCheck;
        public final boolean skipPin;
        public final BasePlayer.PlaySession restartFlag;
        public final int startTime;
        public final boolean forceSeriesStart;
        public final String source;
        public final IntegrationActivity.CampaignData deeplinkSource;

        public PlaybackRunnable(FragmentActivity activity, CatalogContent content,
                                String tag, Boolean castOverride, boolean fromCast,
                                boolean skipAgeCheck, boolean skipPin, BasePlayer.PlaySession restartFlag,
                                int startTime, boolean forceSeriesStart, String source, IntegrationActivity.CampaignData deeplinkSource) {
            this.activity = activity;
            this.content = content;
            this.tag = tag;
            this.castOverride = castOverride;
            this.fromCast = fromCast;
            this.skipAgeCheck = skipAgeCheck;
            this.skipPin = skipPin;
            this.restartFlag = restartFlag;
            this.startTime = startTime;
            this.forceSeriesStart = forceSeriesStart;
            this.source = source;
            this.deeplinkSource = deeplinkSource;
        }

        @Override
        public void run() {
            startPlayback(activity, content,
                    tag, castOverride, fromCast,
                    skipAgeCheck, skipPin, restartFlag, startTime, forceSeriesStart, source, deeplinkSource);
        }
    }

    // Only downloads can be refused. Streaming requests, and downloads when there is no download
    // manager, always start.
    @Override
    public boolean canStart(LifecycleOwner lifecycleOwner) {
        boolean canStart = true;
        FragmentActivity activity = AppUtils.getFragmentHost(lifecycleOwner);
        if (((PlaybackRequest) param).isDownload()) {
            BaseDownloadManager cache = BaseDownloadManager.instance;
            if (cache != null) {
                int status = cache.checkDownloadStatus(((PlaybackRequest) param).content, null, activity, false);
                BaseDownloadManager.instance.describeDialogState();

                // Status 1 starts at once. Status -1 or 2 puts DownloadManagerNotReady on
                // errorPrompt. Any other status completes the request through
                // completeRequest(true, false) without starting.
                if (status == 1)
                    return true;

                if ((status == -1) || (status == 2)) {
                    state.setState(new DownloadManagerNotReady(), state.errorPrompt);
                } else {
                    completeRequest(true, false);
                }
                canStart = false;
            }
        }
        return canStart;
    }

    @Override
    public OperationState createState() {
        return new PlaybackState(this);
    }

    // The first build always has reportStop false, so a live cast session is stopped before
    // playing.
    @Override
    public Object createRequest() {
        return buildPlaybackRequest(false);
    }

    // A marker error carried with errorPrompt when the download manager reports status -1 or 2.
    public static class DownloadManagerNotReady extends VolleyError {

    }

    // Runs the gates in order. Each blocking gate sets a prompt state and returns null, or returns
    // the lookup or feasibility request it enqueued. Otherwise it enqueues and returns the
    // playback request. content.contentType must be non-null.
    public final BaseApiRequest buildPlaybackRequest(boolean reportStop) {
        PlaybackRequest req = (PlaybackRequest) param;

        {
            CatalogContent content = req.content;

            // Incomplete or non-playable content is looked up first. contentCallback then replaces
            // the param and returns to makeRequest.
            if (!content.contentType.playable || content.isIncomplete()) {

                // Resolve content if necessary
                ContentRequest.QueryParams params = buildContentQueryParams(req.content);

                ContentRequest request = new ContentRequest(AppUtils.appContext, contentCallback, params);

                request.toString();
                RequestManager.instance.enqueue(null, request);

                state.setState(null, state.inProgress);
                return request;
            }
        }

        // During a download-bump decision, it reads the DownloadCodedError held on the state,
        // clears it, and asks for download feasibility from its buildResult. downloadCallback then
        // goes back to makeRequest or on to errorPrompt.
        if (req.isDownload() && (state.getValue() == ((PlaybackState) state).downloadBumpDecisionStarted)) {
            DownloadCodedError errorState = (DownloadCodedError) state.error;
            state.error = null;

            DownloadFeasibilityRequest req2 = new DownloadFeasibilityRequest(AppUtils.appContext,
                    this.downloadCallback, errorState.buildResult());

            req2.toString();
            RequestManager.instance.enqueue(null, req2);

            state.setState(null, state.inProgress);
            return req2;
        }

        // Refreshed on every build, so a session stopped in the meantime is not stopped again.
        mediaItem = req.content.getPlaySessionChecked(true);
        // Once true it stays true. Both the age prompt answer and a content flagged resumeCompleted (age confirmed on the cast receiver)
        // satisfy the age gate below.
        ageConfirmed = ageConfirmed || req.content.resumeCompleted;

        if (!req.isDownload()) {
            StoreKey mediaRating;
            CatalogContent entity = EntityHelper.toEntity(req.content);
            mediaRating = EntityHelper.getRating(entity);
            // Blocks only when all of these hold: the entity has a known rating, the user is not logged in,
            // the rating rank is above 13, and age was not confirmed. A rank of 14 prompts and a
            // rank of 13 plays.
            if (!(entity != null && mediaRating != StoreKey.UNKNOWN && !AuthManager.getInstance().isAuthenticated() && mediaRating.rank > 13) || ageConfirmed) {

                // Continue play check ...
            } else {
                state.setState(null, ((PlaybackState) state).ageConfirmNeeded);
                return null;
            }
        }
        // With the default limit of 3, an autoRollCount of 3 without confirmation opens the
        // still-watching prompt, and a count of 2 passes.
        if ((req.autoRollCount >= AppConfig.getInstance().partnerProperties.getData().getIntAttribute("AutoRollEpisodeLimit", 3)) && !req.stillWatchingConfirmed) {
            state.setState(null, ((PlaybackState) state).stillWatchingNeeded);
            return null;
        }

        // A partner attribute, whose value here is "true" when it is absent, turns on a device
        // check. When ConfigFlags reports that check as enabled, an event is sent and the rooted
        // prompt blocks.
        if (AppConfig.getInstance().partnerProperties.getData().getBooleanAttribute("juzur_check", "true", false)) {
            if (ConfigFlags.isEnabledFlag()) {
                FirebaseTracker.getInstance().sendStarzAppRootedDeviceEvent();
                state.setState(null, ((PlaybackState) state).rootedPromptNeeded);
                return null;
            }
        }

        // Applies only to local playback that is not already allowed, off Wi-Fi and with a SIM
        // card. Wi-Fi-only takes precedence over the warning.
        if (!castRequested && !req.caster && !AppUtils.isWifiConnected() && AppUtils.hasSimCard()) {
            if (AppPrefs.isWifiOnly(AppUtils.appContext)) {
                state.setState(null, ((PlaybackState) state).cellularErrorNeeded);
                return null;
            } else if (AppPrefs.shouldWarnCellular(AppUtils.appContext)) {
                state.setState(null, ((PlaybackState) state).cellularWarnNeeded);
                return null;
            }
        }

        // When casting, except on the rebuild that follows a stop, a live session is stopped
        // first, and the response handlers rebuild with reportStop true. If enqueue returns false,
        // it falls through to the normal request.
        if (req.caster && !reportStop) {

            if ((mediaItem != null) && !mediaItem.stopped) {

                // stop running media and replay after successful stop
                app.api.PlaybackRequest.PlaybackParams params = app.api.PlaybackRequest.PlaybackParams.forStop(mediaItem);
                app.api.PlaybackRequest request = new app.api.PlaybackRequest(AppUtils.appContext, playbackCallback, params);
                if (RequestManager.instance.enqueue(null, request)) {
                    return request;
                }
            }
        }

        // Pin sources in order: req.pin, then the session label, the title and the resumeKey. The
        // label and resumeKey are stored on the request only when non-empty, and the title is
        // never stored. With no pin, a null label and title "T", the request sends "T" and req.pin
        // stays null.
        String pin = req.pin;
        if ((pin == null) && (mediaItem != null)) {
            pin = mediaItem.sessionLabel;
            if (!TextUtils.isEmpty(pin))
                req.pin = pin;
        }
        if (pin == null)
            pin = (req.title);
        if (pin == null) {
            pin = req.content.resumeKey;
            if (!TextUtils.isEmpty(pin))
                req.pin = pin;
        }

        app.api.PlaybackRequest.PlaybackParams params;
        // Casting sends CheckPIN with the pin, streaming uses forStart, and downloads use
        // forDownload with downloadFor.
        if (req.caster) {

            params = new app.api.PlaybackRequest.PlaybackParams(null, req.content,
                    app.api.PlaybackRequest.PlaybackAction.CheckPIN, pin, false, -1, null);
        } else if (!req.isDownload()) {

            params = app.api.PlaybackRequest.PlaybackParams.forStart(req.content, pin);
        } else {
            params = app.api.PlaybackRequest.PlaybackParams.forDownload(req.content, pin, req.downloadFor);
        }

        app.api.PlaybackRequest request = new app.api.PlaybackRequest(AppUtils.appContext, playbackCallback, params);
        RequestManager.instance.enqueue(null, request);
        return request;
    }

    // The operation cannot be cancelled, so it runs until it reaches a final state.
    @Override
    public boolean isCancelable() {
        return false;
    }

    // Also removes castResultCallback, because CastManager may still hold it if no cast command
    // result arrived.
    @Override
    public void onCleared() {
        super.onCleared();
        CastManager.removeListener(castResultCallback);
    }

    // Non-cast requests clear the analytics content id. The state then moves to makeRequest, and
    // this is returned so calls can be chained. The param must be a PlaybackRequest, or the cast
    // throws.
    @Override
    public OperationViewModel setParam(Object param) {
        final PlaybackRequest request = (PlaybackRequest) param;
        if (!request.caster)
            AnalyticsTracker.instance.setContentId(null);
        this.param = request;

        state.setState(null, state.makeRequest);
        return this;
    }

    @Override
    public void onSuccess() {
        if ((this.param != null) && ((PlaybackRequest) this.param).isDownload()) {
            PlaybackRequest req = (PlaybackRequest) this.param;
            DownloadItem download = !req.isDownload() ? null :
                    BaseDownloadManager.instance.getDownloadItem(req.content);
            BaseDownloadManager.instance.processDownloadFailure(download);
        }
    }

    // Receives the download feasibility request enqueued during a download-bump decision.
    public ResponseListener<List<DownloadItem>> downloadCallback = new ResponseListener<List<DownloadItem>>() {
        @Override
        public boolean accept(boolean completedOnce) {
            return !state.isIdle();
        }

        @Override
        public void onResult(List<DownloadItem> response, boolean forCache, BaseApiRequest.RequestParams param) {
        }

        @Override
        public void onSuccess(List<DownloadItem> response, boolean forCache, BaseApiRequest.RequestParams param) {
            // A feasible result goes back to makeRequest so the gates run again.
            state.setState(null, state.makeRequest);
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams param) {
            // A failed feasibility check ends on errorPrompt and carries the error.
            state.setState(error, state.errorPrompt);
        }
    };
}

/*
 * Hosts full-screen video playback. It reads the content and launch flags from the intent or from
 * saved state, then either plays a ready download directly or launches an OperationPlayback
 * through OperationViewModel. It follows that operation through the state items delivered to
 * onChanged. When the operation succeeds, startPlayback builds a VideoPlayerFragment from
 * argsForFragment and hands it to the PausableExecutor for dispatch. A connectivity receiver
 * pauses playback and shows cellular dialogs, provideListener routes each dialog's callbacks by
 * type and tag, and cast session ends, picture-in-picture changes and new intents restart or stop
 * playback through the same helpers.
 */
package com.alroto.handheld;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.VideoPlayerFragment;

import app.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.update.AppPrefs;
import app.update.LocaleManager;
import app.update.PausableExecutor;

import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog.PanelVisibilityListener;

import app.account.CatalogContent;
import app.account.DownloadItem;
import model.PlaySession;

import app.analytics.AnalyticsHelper;
import app.analytics.PageGroup;
import app.analytics.ScreenId;

import app.dialog2.AlertDialogFragment;
import app.dialog2.DrawableDialog;
import app.dialog2.ForgotPinFragment;
import app.dialog2.PlaybackNetworkDialog;
import app.dialog2.StillWatchingDialog;

import app.filterdrawer.AffiliateRatingListener;
import app.filterdrawer.AgeCheckListener;
import app.filterdrawer.CardImageSizing;
import app.filterdrawer.DownloadCancelListener;
import app.filterdrawer.PinInputListener;
import app.filterdrawer.PlaybackErrorListener;
import app.filterdrawer.UiHelpers;

import app.download.Dispatcher;
import app.download.BaseDownloadManager;

import app.login.PlayerLayoutWaiter;

import player.BasePlayer;
import player.CastManager;

import reporting.ErrorReporter;

import tasks.PlayStartRunnable;

/**
 * Receives operation state items as an Observer in onChanged and supplies dialog listeners through
 * provideListener. It also exposes its executor to helpers, and as a panel visibility listener it
 * toggles the wait layout.
 */
public class AVideoPlayer extends BaseActivity implements PausableExecutor.PausableExecutorOwner, BaseMessageDialog.ListenerProvider, Observer, PanelVisibilityListener {
    public static final int DEFAULT_INT = 0;
    /**
     * The item being played. readArguments fills it, onResumeFragments sets it back to null once
     * it has started playback, and the success branch of onChanged restores it from the
     * operation's request.
     */
    public CatalogContent content;
    public IntegrationActivity.CampaignData campaignData;
    public boolean isCast;
    public boolean downloaded;
    /**
     * Read from the opener roll count extra, with 0 when the extra is missing, and passed into
     * each PlaybackRequest. It is reset to 0 when the user confirms they are still watching.
     */
    public int rollCount;
    /**
     * onCreate and onNewIntent set it to null before reading arguments. readArguments takes it
     * from campaign data only while it is empty, so a session label stored by onNewIntent is kept.
     */
    public String link;
    /**
     * The last non-null bundle given to readArguments. It is saved across recreation and used as
     * the fallback source for argsForFragment in startPlayback.
     */
    public Bundle pendingArgs;
    /**
     * Arguments for the player fragment. They are restored from saved state or copied from
     * pendingArgs in startPlayback, and the success branch of onChanged and the still-watching
     * callback update them in place.
     */
    public Bundle argsForFragment = null;
    public VideoPlayerFragment playerFragment = null;
    public View waitLayout = null;
    /**
     * onPause and onStop mark it paused, and onResumeFragments resumes it. The allowRun flag set
     * in onStop is read later by onPictureInPictureModeChanged.
     */
    public final PausableExecutor lifecycleHelper = new PausableExecutor(this);
    public DownloadItem mediaInfo;
    public ImageView loadingImage = null;
    /**
     * onSessionStopped sets this to true when a playback operation is still running. The success
     * branch of onChanged then uses it to decide whether to post playRunnable, and clears it
     * otherwise.
     */
    public boolean restartPending = false;
    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy. It only acts
     * when the player is idle, Wi-Fi is down and the device has a SIM.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns when a network dialog is already showing, so repeated broadcasts do not
            // stack more dialogs.
            if (hasErrorDialogOnTop(AVideoPlayer.this))
                return;
            final VideoPlayerFragment player = playerFragment;
            if (player == null || !AppUtils.isFragmentAlive(player))
                return;
            final BasePlayer engine = BasePlayer.getInstance();
            // Playback counts as active while the engine is busy or still waiting for a duration.
            // In that case the broadcast is ignored.
            final boolean playing = engine.isBusy() || engine.awaitingDuration;
            if (!playing && !AppUtils.isWifiConnected()) {
                if (AppUtils.hasSimCard()) {
                    final NetworkInfo ni = AppUtils.getConnectedNetworkInfo();
                    // isMobile ends up true only when a connected network exists and its type is
                    // TYPE_MOBILE. A null network info stops the check here.
                    boolean isMobile = ni != null;
                    if (isMobile) {
                        isMobile &= (ni.getType() == ConnectivityManager.TYPE_MOBILE);
                    }
                    if (isMobile) {
                        // Continues only if the user chose Wi-Fi-only playback or wants cellular
                        // warnings. For example, Wi-Fi-only false with warnings on still reaches
                        // the warning dialog below.
                        isMobile &= (AppPrefs.isWifiOnly(AVideoPlayer.this)
                                || AppPrefs.shouldWarnCellular(AVideoPlayer.this));
                        if (isMobile) {
                            // Pauses the player before asking, so nothing keeps streaming over
                            // cellular while the dialog is open.
                            player.pauseAndGetPosition(false);
                            // Wi-Fi-only users get the allow/exit dialog tagged
                            // "Operation_PLAY_ERROR_CELLULAR", and others get the warning tagged
                            // "Operation_PLAY_WARN_CELLULAR". errorDialogListener tells them apart
                            // by these tags.
                            if (AppPrefs.isWifiOnly(AVideoPlayer.this))
                                PlaybackNetworkDialog.show(null,
                                        getString(com.lionsgate.norvefen.R.string.your_wifi_connection_is_poor_update_settings_cellular_playback),
                                        getString(com.lionsgate.norvefen.R.string.allow),
                                        getString(com.lionsgate.norvefen.R.string.exit), "Operation_PLAY_ERROR_CELLULAR",
                                        AVideoPlayer.this
                                );
                            else
                                PlaybackNetworkDialog.show(null,
                                        getString(com.lionsgate.norvefen.R.string.your_wifi_connection_is_poor_streaming_over_cellular),
                                        getString(com.lionsgate.norvefen.R.string.dont_show_again),
                                        getString(com.lionsgate.norvefen.R.string.ok), "Operation_PLAY_WARN_CELLULAR",
                                        AVideoPlayer.this
                                );
                        }
                    }
                }
            }
        }
    };
    /**
     * Restarts playback from scratch. Any live fragment is paused first, and a new playback
     * operation is started from the intent's content and forceRestart extras.
     */
    public Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the activity is no longer a live fragment host, because the
            // runnable may be posted and run later.
            if (!AppUtils.isFragmentHostAlive(AVideoPlayer.this))
                return;
            if (playerFragment != null) {
                if (AppUtils.isFragmentAlive(playerFragment)) {
                    playerFragment.pauseAndGetPosition(true);
                }
            }

            // Reads the activity's intent rather than the content field, which onResumeFragments
            // may already have set to null.
            final CatalogContent playContent = (CatalogContent) getIntent().getExtras()
                    .getParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content");
            final boolean forceRestart = getIntent().getExtras()
                    .getBoolean("com.alroto.amznfiretv.fragment.VideoPlayer.forceRestart", false);
            OperationPlayback.startPlayback(AVideoPlayer.this, playContent, "VideoPlayer", Boolean.TRUE,
                    false, false, forceRestart, null, 0,
                    false, "Play Button", null
            );
        }
    };
    /**
     * Registered with CastManager in onCreate and removed in onDestroy.
     */
    public CastManager.SessionListener foregroundListener = new CastManager.SessionListener() {
        @Override
        public boolean isSafe() {
            // Reports whether the activity can still take cast callbacks.
            return AppUtils.isFragmentHostAlive(AVideoPlayer.this);
        }

        @Override
        public void onSessionStarted() {
        }

        // When a cast session stops and no playback operation is running, playback restarts at
        // once. Otherwise restartPending is set to true and onChanged handles the restart once the
        // operation succeeds.
        @Override
        public void onSessionStopped() {
            // restart playback right away unless an operation is still running
            if (!(restartPending = hasOperation())) {
                playRunnable.run();
            }

        }
    };
    /**
     * Handles network dialogs while no playback operation is running, which covers the cellular
     * dialogs raised by connectivityReceiver.
     */
    public PlaybackNetworkDialog.PlaybackNetworkListener errorDialogListener = new PlaybackNetworkDialog.PlaybackNetworkListener() {
        @Override
        public void onPositiveClick(PlaybackNetworkDialog dialog) {
            if ("Operation_PLAY_ERROR_CELLULAR".equalsIgnoreCase(dialog.getTag()))
                AppPrefs.setWifiOnly(false, AVideoPlayer.this);
            else
                AppPrefs.setWifiOnly(false, AVideoPlayer.this);
            // With no fragment yet, it builds one. Otherwise it calls togglePause on the shared
            // engine and refreshes the fragment's playback controls.
            if (playerFragment == null) {
                startPlayback();
            } else {
                final BasePlayer engine = BasePlayer.getInstance();
                engine.togglePause(Boolean.FALSE, false);
                playerFragment.refreshPlaybackUi();
            }
        }

        // Dismissing either cellular dialog closes the player.
        @Override
        public void onDismissed(PlaybackNetworkDialog dialog) {
            finish();
        }

        @Override
        public void onNegativeClick(PlaybackNetworkDialog dialog) {
            // On the Wi-Fi-only error dialog the negative button exits. On the warning dialog it
            // continues playback the same way as the positive path, without changing the
            // preference.
            if ("Operation_PLAY_ERROR_CELLULAR".equalsIgnoreCase(dialog.getTag())) {
                finish();
            } else {
                if (playerFragment == null) {
                    startPlayback();
                } else {
                    final BasePlayer engine = BasePlayer.getInstance();
                    engine.togglePause(Boolean.FALSE, false);
                    playerFragment.refreshPlaybackUi();
                }
            }
        }
    };

    /**
     * Collects the leaf fragments of the activity's fragment tree and checks whether the first one
     * collected is a PlaybackNetworkDialog. An empty tree returns false.
     */
    public static boolean hasErrorDialogOnTop(androidx.fragment.app.FragmentActivity activity) {
        final List fragments = AppUtils.getFragments(activity.getSupportFragmentManager(), null);
        final ArrayList dialogs = new ArrayList<>();
        AppUtils.collectLeafFragments(fragments, dialogs);
        return !dialogs.isEmpty() && dialogs.get(0) instanceof PlaybackNetworkDialog;
    }

    /**
     * True while OperationViewModel holds a playback operation for this activity.
     */
    public boolean hasOperation() {
        return OperationViewModel.getOperation(this, OperationPlayback.class) != null;
    }

    /**
     * Does nothing for null content. The image size is computed from loadingImage's current width
     * and height, so loadingImage must already be set by onCreate. The blurred variant is
     * requested at a third of the height, for example 1080 becomes 360, and Glide shows it as a
     * thumbnail until the full background arrives.
     */
    public final void loadBackgroundImages(final CatalogContent playContent) {
        if (playContent == null)
            return;
        final Point bg = ImageHelper.computeImageSize(AVideoPlayer.this, playContent,
                CardImageSizing.CardImageType.PlayerBackground, loadingImage.getWidth(),
                loadingImage.getHeight()
        );
        final String url = ImageHelper.getImageUrl(playContent, bg.y,
                CardImageSizing.CardImageType.PlayerBackground, getResources()
        );
        final String blur = ImageHelper.getImageUrl(playContent, bg.y / 3,
                CardImageSizing.CardImageType.SmallBackgroundBlur, getResources()
        );

        ImageHelper.loadImage(com.bumptech.glide.Glide.with(AVideoPlayer.this),
                        url
                ).thumbnail(
                        ImageHelper.loadImage(com.bumptech.glide.Glide.with(AVideoPlayer.this),
                                blur
                        )
                ).into(
                        loadingImage
                );
    }

    /**
     * With a fragment already present it returns. If argsForFragment is null, it copies
     * pendingArgs in and re-enters, which expects pendingArgs to hold the bundle stored by
     * readArguments.
     */
    public final void startPlayback() {
        if (argsForFragment == null || playerFragment != null) {
            if (playerFragment != null) {
                return;
            }
            // fall back to the pending arguments and retry
            if (argsForFragment == null) {
                argsForFragment = pendingArgs;
            }
            startPlayback();
            return;
        }
        // Clears any pending background load into the loading image before the player fragment
        // takes over the screen.
        if (loadingImage != null)
            com.bumptech.glide.Glide.with(AVideoPlayer.this).clear(loadingImage);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // playerFragment is set here, before dispatch, so any later call to startPlayback returns
        // early instead of building a second fragment.
        playerFragment = new VideoPlayerFragment();

        playerFragment.setArguments(argsForFragment);
        lifecycleHelper.dispatch(new PlayStartRunnable(this, playerFragment, 2), lifecycleHelper.owner, false, -1L);
    }

    /**
     * The wait layout is the inverse of the panel: showing the panel hides the wait layout, and
     * hiding the panel shows it. Each callback only calls setVisibility when the state actually
     * changes.
     */
    @Override
    public void onShown() {
        if (waitLayout.getVisibility() == View.GONE)
            return;
        waitLayout.setVisibility(View.GONE);
    }

    @Override
    public void onHidden() {
        if (waitLayout.getVisibility() == View.VISIBLE)
            return;
        waitLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps the base context with LocaleManager so that getString calls throughout the activity
     * use the app's chosen locale.
     */
    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleManager.instance.wrapContext(context));
    }

    /**
     * Dispatches each state item of the playback operation by comparing it by identity with the
     * PlaybackState's item fields. Most branches end by calling transition to move the operation
     * on, while the idle and detail-page branches finish the activity with a result.
     */
    @Override
    public void onChanged(Object operate) {

        final OperationViewModel.OperationStateItem item = (OperationViewModel.OperationStateItem) operate;
        // owner.owner is the OperationPlayback itself. Its param is the PlaybackRequest and its
        // loadedMedia is the session the operation produced.
        final OperationPlayback.PlaybackState owner = (OperationPlayback.PlaybackState) item.owner;

        owner.owner.logState("AVideoPlayer", "onOperationStep");
        // On success the request's content becomes current and is written into both argument
        // bundles, so a fragment built or restored later shows the same item.
        if (item == owner.success) {
            final OperationPlayback.PlaybackRequest result = (OperationPlayback.PlaybackRequest) ((OperationPlayback) owner.owner).param;
            content = result.content;
            if (argsForFragment != null) {
                argsForFragment.putParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content", content);
            }
            if (pendingArgs != null) {
                pendingArgs.putParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content", content);
            }

            final PlaySession output = ((OperationPlayback) owner.owner).loadedMedia;
            // With no loaded media there is nothing to start here, so the operation is simply
            // moved on.
            if (output == null) {
                owner.transition(Boolean.TRUE, null, this, false);

            } else {
                // This is the restart path after a cast session stopped during an operation. It
                // requires a non-cast request, a connected CastManager, no fragment yet and a
                // successful prefetch, and then posts playRunnable instead of building the
                // fragment directly.
                if (restartPending && !result.caster && CastManager.isConnected() && playerFragment == null && OperationPlayback.prefetchMedia(null, output, true, this)) {
                    lifecycleHelper.post(playRunnable);
                    owner.transition(Boolean.TRUE, null, this, false);
                } else {
                    // Any other success clears restartPending. It builds the local player only
                    // when no fragment exists and the request was not for casting.
                    restartPending = false;
                    if (playerFragment == null && !result.caster) {
                        startPlayback();
                    }
                    owner.transition(Boolean.TRUE, null, this, false);
                }
            }
        } else if (item == owner.stillWatchingNeeded) {
            // Falls back to the request's content when the content field was already set to null
            // by onResumeFragments.
            if (content == null) {
                content = ((OperationPlayback.PlaybackRequest) ((OperationPlayback) owner.owner).param).content;
            }
            if (content != null && content.getTopContent() != null) {
                loadBackgroundImages(content.getTopContent());
            }
            GoogleAnalytics.getInstance().sendModalViewEvent(PageGroup.are_you_still_watching);
            // The still-watching prompt is built from the content title and converted to upper
            // case. The dialog's answers come back through stillWatchingCallback.
            final String message = getString(com.lionsgate.norvefen.R.string.still_watching_episode, content.title).toUpperCase();
            final String watchingText = getString(com.lionsgate.norvefen.R.string.yes_still_watching);
            final String exitText = getString(com.lionsgate.norvefen.R.string.exit_player);

            BaseMessageDialog.show(ConfirmDialog.newInstance(StillWatchingDialog.class, StillWatchingDialog.StillWatchingListener.class, message, "", watchingText, exitText, null),
                    "StillWatchingDialog", this, null);
            owner.transition(Boolean.TRUE, null, this, false);
        } else if (item == owner.inProgress) {
            onHidden();
        } else if (item == owner.idle && owner.getPreviousState() == owner.promptInputDismissed) {
            setResult(RESULT_CANCELED);
            if (owner.pendingItem == owner.stillWatchingNeeded) {
                if (content != null && content.getTopContent() != null) {
                    UiHelpers.recordRatedContent(content.getTopContent(), this);
                    final Intent intent = new Intent();
                    intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content", content);
                    setResult(RESULT_OK, intent);
                }
            }
            finish();
        } else if (item == owner.idle && owner.getPreviousState() == owner.promptWait) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (item == owner.openDetailPage) {
            final Intent intent = new Intent();

            final OperationPlayback.PlaybackRequest result = (OperationPlayback.PlaybackRequest) ((OperationPlayback) owner.owner).param;
            intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content", result.content);
            setResult(1003, intent);
            finish();
        } else if (!UiHelpers.showPlaybackError(owner, this, false)) {
            owner.transition(Boolean.TRUE, null, this, false);
        }
    }

    /**
     * Resumes the executor and re-attaches this observer to any playback operation. It then adopts
     * an existing player fragment, or shows the wait layout under an error dialog while an
     * operation runs, or starts playback when nothing is running and content is set. If none of
     * these applies, it reports an unexpected state and finishes.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        lifecycleHelper.resume();

        OperationViewModel.launch(this, this, OperationPlayback.class);

        final Fragment fragment = AppUtils.findFragmentMatching(this, null, null, 0);
        final boolean isPlayer = fragment instanceof VideoPlayerFragment;
        final boolean hasDialog = hasErrorDialogOnTop(this);
        final boolean operationRunning = hasOperation();

        if (content != null) {
            // A new PlayerLayoutWaiter is added on every resume while content is set.
            loadingImage.addOnLayoutChangeListener(new PlayerLayoutWaiter(this, content));
        }
        if (isPlayer) {
            playerFragment = (VideoPlayerFragment) fragment;
        } else if (hasDialog) {
            if (operationRunning) {
                onHidden();
            }
        } else if (!operationRunning) {
            if (content != null) {
                onHidden();
                final CatalogContent playContent = content;
                if (playContent == null) {
                    finish();
                } else {
                    if (BaseDownloadManager.instance != null) {
                        mediaInfo = BaseDownloadManager.instance.getReadyDownload(playContent);
                    }
                    // Plays the local download directly only when its download has started, the
                    // request is not for casting, and either the launch asked for the downloaded
                    // copy or the app is offline.
                    if (mediaInfo != null && mediaInfo.isDownloadStarted() && !isCast && (downloaded || AppUtils.isOfflineMode())) {
                        startPlayback();
                    } else {
                        // Throws unless this class is the player activity class that the
                        // application is configured with.
                        if (!getClass().equals(((com.alroto.android.starzcommon.BaseApplication) getApplication()).getPlayerActivityClass())) {
                            throw new RuntimeException("DEV ERROR - ONLY Player Activity Should be calling this methods");
                        }
                        final OperationPlayback.PlaybackRequest param = new OperationPlayback.PlaybackRequest(playContent, isCast, -1, link, rollCount, campaignData);
                        OperationViewModel.launchWithParam(this, this, OperationPlayback.class, param);
                    }
                    // Clearing content means a later resume finds nothing to launch and does not
                    // start playback twice. onChanged restores it when the operation succeeds.
                    content = null;
                }
            } else {
                // The unexpected-state report is skipped when the app is flagged invalid, but the
                // activity still finishes either way.
                if (!AppUtils.isInvalidApp()) {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior("AVideoPlayer",
                            new StringBuilder("onResumeFragments NONE TO DO ( DEV ERROR )  pip?")
                                    .append(BasePlayer.isInPictureInPicture(this))
                                    .append(" , paused?").append(lifecycleHelper.paused)
                                    .append(" , invalidApp?").append(AppUtils.isInvalidApp())
                                    .toString()
                    ));
                }
                finish();
            }
        }
    }

    /**
     * Every activity result is forwarded to the playback operation, so screens it opened can move
     * it on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OperationViewModel.handleResult(this, requestCode, resultCode, OperationPlayback.class);
    }

    @Override
    public void onBackPressed() {
        // A live player fragment that handles the back press consumes it.
        if (AppUtils.isFragmentAlive(playerFragment) && playerFragment.onBackPressed()) {
            return;
        }
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Adds a PlayerLayoutWaiter for the current content before the framework applies the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (content != null) {
            loadingImage.addOnLayoutChangeListener(new PlayerLayoutWaiter(this, content));
        }
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Restores the two argument bundles first, then reads arguments from the restored bundle if
     * there is one, or else from the intent. Only after that does it check app validity, inflate
     * the layout and register the cast listener and connectivity receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.argsForFragment = (savedInstanceState == null ? null
                : savedInstanceState.getBundle("ArgsForFragment"));
        this.pendingArgs = savedInstanceState == null ? null
                : savedInstanceState.getBundle("PendingArgsForFragment");
        link = null; // reset old link entries
        readArguments(pendingArgs == null ? getIntent().getExtras() : pendingArgs);
        if (!downloaded) {
            // Downloaded playback skips the invalid-app redirect. When the redirect happens,
            // onCreate returns before views, listeners and the receiver are set up.
            if (StarzApplication.redirectIfInvalidApp(this)) {
                return;
            }
        }

        setContentView(com.lionsgate.norvefen.R.layout.video_player_activity);
        waitLayout = findViewById(com.lionsgate.norvefen.R.id.wait_layout);
        loadingImage = (ImageView) findViewById(com.lionsgate.norvefen.R.id.playback_loading_image);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.hide();
        }

        CastManager.addListener(foregroundListener);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Tears down in order: image load, connectivity receiver, cast listener. On a real finish
     * rather than a configuration change, it calls prefetchMedia for the content unless a live
     * fragment still holds a session or a download.
     */
    @Override
    public void onDestroy() {

        // Glide.with refuses an activity that is already destroyed, hence the isDestroyed check.
        if (loadingImage != null && !isDestroyed()) {
            com.bumptech.glide.Glide.with(this)
                    .clear(loadingImage);
        }

        // Unregistering can throw when onCreate returned early before registering the receiver, or
        // when the receiver is already gone.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception badIds) {
            // the receiver may already be unregistered
        }

        CastManager.removeListener(foregroundListener);
        if (!isChangingConfigurations()) {
            CatalogContent playContent = content;
            // Falls back to the content stored in the fragment arguments, because
            // onResumeFragments may have set the field to null.
            if ((playContent == null) && (argsForFragment != null)) {
                playContent = (CatalogContent) argsForFragment.getParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content");
            }
            if (playerFragment != null && AppUtils.isLifecycleAlive(playerFragment, true)) {
                if (playerFragment.playSession == null && playerFragment.downloadContent == null) {
                    OperationPlayback.prefetchMedia(playContent, null, true, this);
                }
            } else {
                OperationPlayback.prefetchMedia(playContent, null, true, this);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration config) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, config);
    }

    /**
     * An intent flagged as a return from picture-in-picture is ignored. Otherwise it stops the
     * current session, keeps that session's label (or the download's pin) in link, dispatches a
     * Dispatcher, and then reads the new intent's extras.
     */
    @Override
    public void onNewIntent(Intent _intent) {
        final boolean pip = _intent != null
                && _intent.getBooleanExtra("com.alroto.amznfiretv.fragment.VideoPlayer.exit.pip", false);
        if (pip) {
            return;
        }
        link = null;
        if (playerFragment != null) {
            if (playerFragment.hasPlaySession()) {
                String label = null;
                // The label is read only while this activity is alive and still hosts the
                // fragment. Otherwise link stays null and readArguments takes it from the new
                // campaign data.
                if (AppUtils.isFragmentHostAlive(this) && playerFragment.getActivity() == this) {
                    final PlaySession session = playerFragment.playSession;
                    if (session == null) {
                        final DownloadItem download = playerFragment.downloadContent;
                        if (download != null) {
                            label = download.pin;
                        }
                    } else {
                        label = session.sessionLabel;
                    }
                }
                link = label;
                BasePlayer.getInstance().stopWithReason("AVPlayer-onNewIntent");

            }
            lifecycleHelper.dispatch(new Dispatcher(this, 1), lifecycleHelper.owner, false, -1L);
        }
        super.onNewIntent(_intent);
        readArguments(_intent.getExtras());
        loadBackgroundImages(content);
    }

    @Override
    public void onPause() {

        // Marks the executor paused before the superclass pauses, so no dispatched work runs while
        // the activity is paused.
        lifecycleHelper.paused = true;

        super.onPause();

        final boolean screenActive = AppUtils.isScreenInteractive();
        // If the screen turns off while a playback operation is running, the player closes instead
        // of staying paused.
        if (!screenActive && hasOperation()) {
            finish();
        }
    }

    /**
     * Leaving picture-in-picture after onStop has set allowRun, when not casting, sends a
     * video-terminated event and finishes. Leaving it otherwise posts the fragment's stored
     * pipRequest once, marking stopRequested and clearing the request.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onPictureInPictureModeChanged(boolean isPiP, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isPiP, newConfig);

        if (!isPiP && lifecycleHelper.allowRun && !isCast) {
            if (playerFragment != null)
                AnalyticsHelper.getInstance().sendVideoTerminatedEvent(playerFragment.getCurrentPlaySession(), ScreenId.player);
            finish();
        } else if (!isPiP) {
            if (playerFragment instanceof BasePlayer.OperationListener) {
                final PausableExecutor engine = lifecycleHelper;
                final VideoPlayerFragment executor = playerFragment;
                if (engine != null && executor.pipRequest != null) {
                    executor.stopRequested = true;
                    engine.post(executor.pipRequest);
                    executor.pipRequest = null;
                }

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (argsForFragment != null)
            outState.putBundle("ArgsForFragment", argsForFragment);
        if (pendingArgs != null)
            outState.putBundle("PendingArgsForFragment", pendingArgs);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // allowRun set here is what lets onPictureInPictureModeChanged tell a stopped activity
        // from a foreground exit out of picture-in-picture.
        lifecycleHelper.paused = true;
        lifecycleHelper.allowRun = true;
        super.onStop();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
    }

    /**
     * When the user leaves with an active local session, the fragment enters picture-in-picture
     * unless casting or a stop is already requested. If playback is not paused, it also pushes a
     * progress update.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (playerFragment != null && playerFragment.hasPlaySession() &&
                !BasePlayer.getInstance().isCasting()
                && !playerFragment.stopRequested
        ) {
            playerFragment.enterPip();
            if (playerFragment.playbackUpdateTask != null)
                if (!BasePlayer.getInstance().isPaused())
                    playerFragment.playbackUpdateTask.sendUpdate();
        }
    }

    @Override
    public PausableExecutor getExecutor() {
        return this.lifecycleHelper;
    }

    /**
     * A null bundle leaves every field as it is. Otherwise it reads content, isCast, downloaded
     * and rollCount, takes campaign data only while link is empty, and keeps the bundle as
     * pendingArgs for startPlayback and saved state.
     */
    public final void readArguments(final Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            content = (CatalogContent) savedInstanceState.getParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content");
            isCast = savedInstanceState.getBoolean("com.alroto.amznfiretv.fragment.VideoPlayer.isCast", false);
            downloaded = savedInstanceState.getBoolean("com.alroto.amznfiretv.fragment.VideoPlayer.downloaded", false);
            rollCount = savedInstanceState.getInt("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count");
            if (TextUtils.isEmpty(link)) {
                campaignData = (IntegrationActivity.CampaignData) savedInstanceState.getParcelable("IntegrationActivity.link");
                if (campaignData != null) {
                    link = campaignData.link;
                }
            }
            pendingArgs = savedInstanceState;
        }

    }

    /**
     * Chooses the callback for a dialog by its class and tag, and returns null for any dialog not
     * matched. Network dialogs go to playbackErrorListener while a playback operation exists and
     * to errorDialogListener otherwise.
     */
    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(
            final BaseMessageDialog baseDialog) {

        if ((baseDialog instanceof DrawableDialog)
                && "Operation_ERROR_DLG".equalsIgnoreCase(baseDialog.getTag())) {
            return errorDialogCallback;
        }
        if ((baseDialog instanceof AlertDialogFragment)
                && "Operation_PLAY_AGE_CHECK".equalsIgnoreCase(baseDialog.getTag())) {
            return ageCheckCallback;
        } else if ((baseDialog instanceof AlertDialogFragment)
                && "Operation_PLAY_AFFILIATE_RATING".equalsIgnoreCase(baseDialog.getTag())) {
            return affiliateRatingCallback;
        } else if (baseDialog instanceof ForgotPinFragment
                && "Operation_PLAY_PIN_INPUT".equalsIgnoreCase(baseDialog.getTag())) {
            return this.pinInputCallback;
        } else if (baseDialog instanceof PlaybackNetworkDialog) {
            if (this.hasOperation())
                return this.playbackErrorListener;
            else {
                return this.errorDialogListener;
            }
        } else if (baseDialog instanceof StillWatchingDialog) {
            return stillWatchingCallback;
        }
        return null;
    }

    /**
     * The dialog callbacks are created once per activity and handed out by provideListener.
     */
    public DrawableDialog.DrawableDialogListener errorDialogCallback = new DownloadCancelListener();
    public ForgotPinFragment.ForgotPinCallback pinInputCallback = new PinInputListener();
    public AlertDialogFragment.AlertCallback affiliateRatingCallback = new AffiliateRatingListener();
    public AlertDialogFragment.AlertCallback ageCheckCallback = new AgeCheckListener();
    public PlaybackNetworkDialog.PlaybackNetworkListener playbackErrorListener = new PlaybackErrorListener();
    /**
     * On yes, it resets rollCount to 0 in the field and in both bundles, reloads the backgrounds
     * and moves the operation on. With no operation left, it finishes the activity if it is still
     * alive.
     */
    public StillWatchingDialog.StillWatchingListener stillWatchingCallback = new StillWatchingDialog.StillWatchingListener() {

        @Override
        public void onPositive(StillWatchingDialog baseDialog) {
            GoogleAnalytics.getInstance()
                    .sendModalClickEvent(PageGroup.are_you_still_watching, getString(com.lionsgate.norvefen.R.string.yes_still_watching));
            final OperationPlayback operation = (OperationPlayback) OperationViewModel.getOperation(AVideoPlayer.this,
                    OperationPlayback.class
            );
            if (operation != null) {
                rollCount = 0;
                if (argsForFragment != null) {
                    argsForFragment.putInt("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count", 0);
                }
                if (pendingArgs != null) {
                    pendingArgs.putInt("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count", rollCount);
                }
                loadBackgroundImages(content);
                operation.state.transitionWithFlag(Boolean.TRUE, AVideoPlayer.this);
            } else if (AppUtils.isFragmentHostAlive(AVideoPlayer.this)) {
                finish();
            }

        }

        // Logs the exit choice, then takes the same path as a dismissal.
        @Override
        public void onNegative(StillWatchingDialog baseDialog) {
            final StillWatchingDialog dialog = (StillWatchingDialog) baseDialog;
            GoogleAnalytics.getInstance()
                    .sendModalClickEvent(PageGroup.are_you_still_watching, getString(com.lionsgate.norvefen.R.string.exit_player));
            onDismissed(dialog);
        }

        // Cancels the running playback operation. With none, it finishes the activity if it is
        // still alive.
        @Override
        public void onDismissed(StillWatchingDialog baseDialog) {
            final OperationPlayback operation = (OperationPlayback) OperationViewModel.getOperation(AVideoPlayer.this,
                    OperationPlayback.class
            );
            if (operation != null) {
                operation.state.cancel(AVideoPlayer.this);
            } else if (AppUtils.isFragmentHostAlive(AVideoPlayer.this)) {
                finish();
            }
        }
    };

}

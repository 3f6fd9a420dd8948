/*
 * Runs one playback screen on top of the shared BasePlayer singleton. It works out from its
 * arguments whether to play a streaming session or a downloaded item, plays any preroll spots
 * first, then opens the main stream at a computed resume position and shows overlay controls that
 * fade away. Player callbacks (the notify methods) update elapsedTime and totalDuration, which
 * drive the timeline and labels. A stop callback then decides whether to open the next spot, start
 * the main stream, launch queued autoroll content or finish. The lifecycle order is: onCreate
 * reads arguments, onCreateView binds views and attaches the player, onViewCreated calls
 * startPlay, and stopPlayback's stop request ends in handlePlayStop.
 */
package com.alroto.handheld.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.AVideoPlayer;
import com.alroto.handheld.SpoolUpActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.Firebase;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.view.PlayerToolbar;

import app.account.AppConfig;
import app.account.RecommenderCarousel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.DownloadItem;
import model.PlaySession;
import app.account.PromotedLink;
import app.account.WatchProgress;

import analytics.AnalyticsTracker;
import analytics.AnalyticsEventListener;

import app.api.BaseApiRequest;
import app.api.PlaybackRequest;
import app.api.PlaybackSessionUpdater;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.api.UpdateTask;

import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog.ListenedFragment;

import app.norvefen.catalog.ContentType;

import app.config.AuthManager;

import app.content.RecommenderRequest;

import reporting.ErrorReporter;

import app.debugsettings.DebugSettingsManager;

import app.dialog2.DrawableDialog;
import app.dialog2.TrackSelectorDialog;

import app.download.BaseDownloadManager;
import app.download.Dispatcher;
import app.download.JsonCache;
import app.download.ProgressOrAdIdTask;

import errors.ErrorDescriber;

import handler.BackPressHandler;
import handler.BufferGraph;
import app.update.PausableExecutor;

import app.config2.DispatchingClickListener;
import app.config2.TaskDispatcher;

import org.json.JSONObject;

import player.BasePlayer;
import player.CastManager;
import player.MediaSessionManager;
import player.PlaybackError;
import player.PrerollParameters;
import player.CodecName;

import app.ui.AnimationEndListener;
import app.ui.CastDialogFactory;
import app.ui.LanguageSelectionListener;
import app.ui.PlayerErrorDismissListener;
import app.ui.TextLongClickListener;

import app.filterdrawer.UiHelpers;

import runnables.FinishPlaybackTask;


import app.analytics.AnalyticsHelper;
import app.analytics.PageGroup;
import app.analytics.ScreenId;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Implements many callback interfaces so that the player singleton, the autoroll child fragment,
 * dialogs, the analytics tracker, the toolbar and an androidx LiveData observer all call back into
 * this one object. Because several of these callbacks can arrive after the view is gone, most of
 * them check AppUtils.isFragmentAlive before touching views.
 */
public class VideoPlayerFragment extends Fragment implements PausableExecutor.PausableExecutorOwner, BasePlayer.PlayerCallback,
        BasePlayer.ControlProvider, BasePlayer.OperationListener, MediaSessionManager.PlaybackControls, AutorollFragment.ContentListener,
        BaseMessageDialog.ListenerProvider, AnalyticsEventListener, BackPressHandler, androidx.lifecycle.Observer,
        PlayerToolbar.ToolbarListener {

    /**
     * Argument keys read once in onCreate. PARAM_CONTENT is also reused as the extra that carries
     * the content back in the activity result set by saveHistoryAndSetResult.
     */
    public static final String PARAM_CONTENT = "com.alroto.amznfiretv.fragment.VideoPlayer.content";
    public static final String PARAM_FROM_CAST = "com.alroto.amznfiretv.fragment.VideoPlayer.fromCast";
    public static final String PARAM_OPENER_IS_ROLL = "com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll";
    public static final String PARAM_OPENER_ROLL_COUNT = "com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count";
    public static final String PARAM_DOWNLOADED = "com.alroto.amznfiretv.fragment.VideoPlayer.downloaded";
    public static final String PARAM_FORCE_RESTART = "com.alroto.amznfiretv.fragment.VideoPlayer.forceRestart";

    /**
     * Static, so the value outlives a single fragment instance. onContentSelected sets it from the
     * autoStarted flag, and it is passed to the playback analytics events sent when main content
     * or a preroll spot starts.
     */
    public static boolean autorollRequested;

    public View skipPrerollButton;
    public TextView ratingsText;
    public TextView advisoryText;
    public TextView ratingsTextPip;
    public ImageView fullscreenButton;
    public TextView advisoryTextPip;
    public RadioGroup audioLangGroup;
    public TextView contentTitle;
    public RadioGroup subtitleLangGroup;
    public View ratingsContainerFull;
    public View ratingsContainerPip;
    public LinearLayout iconContainer;
    public LinearLayout iconContainerPip;
    /**
     * Read from the arguments. When true, startPreroll is skipped, getResumePosition ignores the
     * session's resume point, and startPlayback may offer the Watch Now / More buttons for
     * non-trackable content.
     */
    public boolean isOpenerRoll;
    /**
     * When true, getResumePosition skips the session's resume point and falls through to the
     * download position or 0.
     */
    public boolean forceRestart;
    public boolean isDownloaded;
    /**
     * Null when only a downloaded item is playing. getCurrentPlaySession then returns
     * downloadContent, and stopPlayback sends no stop request.
     */
    public PlaySession playSession;
    public DownloadItem downloadContent;
    public CatalogContent currentContent;
    /**
     * Whether main content is available to play next.
     */
    public boolean hasNextContent;
    /**
     * Playback position in whole seconds. It is fed by player position callbacks, seeks and skips,
     * and read when history is saved and when labels are drawn.
     */
    public int elapsedTime;
    /**
     * Length in seconds. startPlay first seeds it from the content's duration, and
     * notifyPlayerMediaOpened later replaces it with the duration the player reports.
     */
    public int totalDuration;
    /**
     * The last millisecond time at which a heartbeat event was sent.
     */
    public long lastHeartbeatTime;
    public PlayerToolbar playerToolbar;
    public MediaRouteButton mediaRouteButton;
    public GestureDetector videoGestureDetector;
    public GestureDetector controlsGestureDetector;
    /**
     * Half the window width, measured once in onCreate. handleDoubleTap treats taps to its right
     * as forward skips.
     */
    public int screenCenterX;
    public ImageView doubleTapRewindIcon;
    public ImageView doubleTapForwardIcon;
    public View doubleTapIndicators;
    /**
     * Only created when the graph debug setting is on, so it stays null in normal use.
     */
    public BufferGraph analyticsTracker;
    public TextView logView = null;
    public TextView svaLogView = null;
    public final StringBuffer logBuffer = new StringBuffer();
    /**
     * onEvent prepends each analytics event to this buffer, so the on-screen log shows the newest
     * event first.
     */
    public final StringBuffer svaLogBuffer = new StringBuffer();
    /**
     * The parent container of the loading image.
     */
    public ViewGroup playbackLoadingContainer = null;
    public ViewGroup footerContainer = null;
    public ViewGroup headerContainer = null;
    public ViewGroup middleContainer = null;
    public ViewGroup audioPane = null;
    public ViewGroup videoControls = null;
    public ViewGroup videoRatings = null;
    public SeekBar timelineProgress = null;
    /**
     * The current play-time display.
     */
    public TextView progressText = null;
    /**
     * The remaining play-time display.
     */
    public TextView remainingText = null;
    public View skipRewindButton = null;
    public View skipForwardButton = null;
    public View playPauseButton = null;
    public SeekBar volumeSlider = null;
    public View volumeToggle = null;
    /**
     * True only for the duration of refreshPlaybackUi's programmatic radio checks, so those checks
     * can be told apart from selections the user makes.
     */
    public boolean updatingLanguageGroups = false;
    public View waitLayout = null;
    /**
     * The controls fading animator.
     */
    public ValueAnimator controlsFadeAnimator = ValueAnimator.ofFloat(1.0F, 0.0F);
    public final Interpolator fadeInterpolator = new LinearInterpolator();
    public PlaybackSessionUpdater playbackUpdateTask = null;
    public int activityResultCode = 0;
    public Handler uiHandler = null;
    public Application application = null;
    /**
     * The initial value depends on AppUtils.isTv. startPlay and the resume dialog rewrite it, and
     * startPreroll only plays spots while it is false or the resume position is 0 or less.
     */
    public boolean mainContentPlaying = !AppUtils.isTv;
    /**
     * Set by notifyPlayerErrorRetry. While it is set, handlePlayStop restarts playback through
     * startPlaybackRunnable instead of finishing, and the Start response reloads the session's
     * content.
     */
    public boolean retryPending = false;
    /**
     * True when the player reports more than one retry. handlePlayStop then delays the restart by
     * a second instead of restarting at once.
     */
    public boolean retryCountHigh = false;
    /**
     * Set when a retry is requested at render start. handlePlayStop takes its restart path only
     * while this is false.
     */
    public boolean renderRetryPending = false;
    /**
     * Set by exitPlayer before stopping the player. It makes notifyPlayerStop stop the session and
     * handlePlayStop skip autoroll of the next content.
     */
    public boolean exitPending = false;
    /**
     * Stays -1 until the user releases the timeline thumb after dragging it.
     */
    public int seekPosition = -1;
    public boolean seekInProgress = false;
    /**
     * Whether the player was opened after casting.
     */
    public boolean fromCast = false;
    public boolean autorollPending = false;
    public boolean prerollPlaying = false;
    public boolean finishOnOpenerStop = false;
    /**
     * Content queued to play next. While it is non-null, skipToNext and skipToPrevious refuse
     * further requests. notifyPlayerStart and onFragmentPaused clear it.
     */
    public CatalogContent autorollContent = null;
    public boolean autorollStarted = false;
    /**
     * Starts from the arguments and grows each time a still-watching autoroll is queued. A value
     * of -1, together with an opener and Bonus content, makes startPlayback show the toolbar
     * overlay.
     */
    public int openerRollCount = 0;
    public int autorollRequestCount = 0;
    public RecommenderRequest pendingRequest = null;
    /**
     * Executor owned by this fragment and used for most UI work posted from player callbacks.
     * onPause and onStop mark it paused and onResume resumes it; notifyPlayerStop also reads its
     * paused flag to tell whether the app went to the background.
     */
    public final PausableExecutor playerHandler = new PausableExecutor(this);
    /**
     * When set, stopping playback does not send the stop request.
     */
    public boolean skipStopRequest = false;
    public boolean completedEventSent = false;
    public boolean ratingsShown = false;
    public boolean subtitlesMuted = false;
    public OperationPlayback.PlaybackRunnable pipRequest = null;
    /**
     * Sends touches on the root view and on the control overlay to separate gesture detectors. It
     * always returns true, so the touch is consumed and never reaches the views below.
     */
    public View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v == getView()) {
                videoGestureDetector.onTouchEvent(event);
            } else if (v == videoControls) {
                controlsGestureDetector.onTouchEvent(event);
            }
            return true;
        }
    };
    /**
     * Scrolling either language list counts as activity: showControls restarts the two-second hide
     * countdown.
     */
    public ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            showControls();
        }
    };
    public GestureDetector.SimpleOnGestureListener videoGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            handleDoubleTap(VideoPlayerFragment.this, e.getX());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only the system bars are showing: hide them instead of showing the controls
            if (AppUtils.isFragmentAlive(VideoPlayerFragment.this)
                    && getActivity().getWindow().getDecorView().getSystemUiVisibility()
                    == (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                    && videoControls.getVisibility() != View.VISIBLE) {
                setSystemUiVisible(false);
            } else {
                showControls();
            }
            return true;
        }
    };
    public GestureDetector.SimpleOnGestureListener controlsGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            handleDoubleTap(VideoPlayerFragment.this, e.getX());
            return true;
        }

        // A confirmed tap on the overlay hides the controls immediately, without the fade.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            hideControls(false);
            return true;
        }
    };
    /**
     * A Runnable to remove the double tap indicators.
     */
    public Runnable hideDoubleTapIndicators = new Runnable() {
        @Override
        public void run() {
            // Posted one second after a double tap and run directly when a seek completes. The
            // alive check protects against it running after the view is destroyed.
            if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
            doubleTapIndicators.setVisibility(View.GONE);
            doubleTapForwardIcon.setVisibility(View.INVISIBLE);
            doubleTapRewindIcon.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Posted two seconds after each showControls call. showControls and hideControls both remove
     * it first, so only one countdown is ever pending.
     */
    public Runnable hideControlsTask = new Dispatcher(this, 5);
    public View.OnLongClickListener longClickListener = new TextLongClickListener(this);
    /**
     * The common end-of-playback action. Every finishing path posts it through playerHandler
     * rather than calling it directly.
     */
    public Runnable finishPlayback = new FinishPlaybackTask(this, 6);
    public View.OnClickListener clickListener = new DispatchingClickListener(this, 4);
    public RadioGroup.OnCheckedChangeListener langCheckedListener = new LanguageSelectionListener(this);
    /**
     * Listener for volume and position slider events.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Last timeline position the user dragged to, in seconds. -1 means the thumb was touched
        // but not moved, so releasing it does not seek.
        public int pendingSeekProgress = -1;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic progress updates, such as those from refreshPlaybackUi or the progress
            // task, are ignored here, so they cause no feedback loop.
            if (!fromUser) return;
            showControls();

            final BasePlayer aPlayer = BasePlayer.getInstance();
            if (seekBar == volumeSlider) {
                // The slider runs from 0 to 100 and the player volume from 0.0 to 1.0. For
                // example, progress 40 sets 0.4; refreshPlaybackUi does the reverse conversion.
                aPlayer.setVolumeLevel(progress * 1.0F / 100.0F, false, true);
            } else if (seekBar == timelineProgress) {
                // While dragging, only the labels follow the thumb; the actual seek waits for
                // onStopTrackingTouch, so the player is not asked to seek at every step.
                pendingSeekProgress = progress;
                updateTimeLabels(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            showControls();
            pendingSeekProgress = -1;

            if (seekBar == timelineProgress) {
                seekInProgress = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;

            showControls();

            if (seekBar == timelineProgress) {
                seekInProgress = false;
                int progress = pendingSeekProgress;
                if (progress >= 0) {
                    seekPosition = progress;
                    elapsedTime = progress;
                    // The slider works in seconds and seekToPosition in milliseconds, so progress
                    // 125 asks for 125000 ms. If the player returns a different position, for
                    // example 124500, elapsedTime and seekPosition are corrected to 124.
                    final Long timePosition = BasePlayer.getInstance().seekToPosition(pendingSeekProgress * 1000L, null, null);
                    if (timePosition != null) {
                        elapsedTime = seekPosition = (int) (timePosition / 1000L);
                    }
                }
            }
            pendingSeekProgress = -1;
        }
    };
    public Runnable seekDoneRunnable = new Runnable() {
        @Override
        public void run() {
            if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
            BasePlayer.getInstance().resumePlayback(true, true);
            refreshPlaybackUi();
        }
    };
    public Animator.AnimatorListener fadeListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancel happens when showControls interrupts a running fade. The hide countdown is
            // dropped and a fresh showControls is posted, which arms a new countdown.
            if (animation == controlsFadeAnimator) {
                uiHandler.removeCallbacks(hideControlsTask);
                uiHandler.post(showControlsRunnable);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // When the fade completes, the controls are set to GONE and the system bars are
            // hidden.
            if (animation == controlsFadeAnimator) {
                hideControls(false);
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Refreshes the button states and the time display at the start of a fade, so the
            // fading controls show current values.
            refreshPlaybackUi();
            updateControlsRunnable.run();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    public Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            showControls();
        }
    };
    public Runnable bufferStartRunnable = new Runnable() {
        @Override
        public void run() {
            notifyPlayerBusyInOperation(true, "START_BUFFER");
        }
    };
    public View.OnLayoutChangeListener audioPaneLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (audioPane == v) {
                final ViewGroup.LayoutParams audioParams = audioPane.getLayoutParams();
                final int newHeight;
                // When the pane's laid-out height reaches the window height, the pane and both
                // language scrollers switch to MATCH_PARENT so the lists scroll within the screen;
                // a shorter pane uses WRAP_CONTENT.
                if (bottom - top >= AppUtils.getWindowSize(getActivity()).y) {
                    newHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    newHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                // Layout params are only written when the height actually changes. Setting them
                // triggers another layout pass and this listener again, and this comparison is
                // what stops that loop.
                if (audioParams.height != newHeight) {
                    final ViewGroup.LayoutParams scrParams = getView().findViewById(R.id.audio_lang_scroller).getLayoutParams();
                    final ViewGroup.LayoutParams scrParams2 = getView().findViewById(R.id.subtitle_lang_scroller).getLayoutParams();

                    audioParams.height = newHeight;
                    scrParams2.height = newHeight;
                    scrParams.height = newHeight;

                    audioPane.setLayoutParams(audioParams);
                    getView().findViewById(R.id.audio_lang_scroller).setLayoutParams(scrParams);
                    getView().findViewById(R.id.subtitle_lang_scroller).setLayoutParams(scrParams2);
                }
            }
        }
    };
    public Runnable updateSeekMax = new Runnable() {
        @Override
        public void run() {
            if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
            // The timeline's max is in seconds, the same unit as elapsedTime and the slider
            // progress.
            timelineProgress.setMax(totalDuration);
        }
    };
    public ResponseListener<List<ContentItem>> carouselListener = new ResponseListener<List<ContentItem>>() {
        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams params) {
            pendingRequest = null;
        }

        @Override
        public void onSuccess(List<ContentItem> items, boolean cached, BaseApiRequest.RequestParams params) {
            RecommenderCarousel spoolUp = RecommenderCarousel.CarouselType.SpoolUp.create();
            // After recommendations arrive, autoroll starts from the SpoolUp carousel (null
            // content) only if playback has reached within one second of the credits and that
            // carousel belongs to the current content. For example, creditTime 3600 and
            // elapsedTime 3599 starts it.
            if (items.size() > 0) {
                CatalogContent content = currentContent;
                if (elapsedTime >= content.creditTime - 1 && spoolUp != null && spoolUp.parent == content) {
                    startAutoroll(null);
                }
            }
        }

        @Override
        public boolean accept(boolean cached) {
            // Results are dropped once the fragment is no longer alive.
            return AppUtils.isFragmentAlive(VideoPlayerFragment.this);
        }

        @Override
        public void onResult(List<ContentItem> items, boolean cached, BaseApiRequest.RequestParams params) {
        }
    };
    public Runnable updateProgressRunnable = new TaskDispatcher(this, 5);
    public Runnable updateControlsRunnable = new ProxyRestartOrControlsTask(this, 4);
    public Runnable restartPlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            // Calls startPlay(false), which resets the spot index and duration before choosing
            // preroll or main content. notifyPlayerStop posts it when a downloaded item is
            // retried.
            startPlay(false);
        }
    };
    /**
     * provideListener returns this for dialogs tagged as player errors; other DrawableDialogs get
     * playerErrorFallbackListener below.
     */
    public DrawableDialog.DrawableDialogListener playerErrorListener = PlayerErrorDismissListener.INSTANCE;
    public DrawableDialog.DrawableDialogListener playerErrorFallbackListener = new DrawableDialog.DrawableDialogListener() {
        @Override
        public void onDismissed(DrawableDialog dialog) {
            if (AppUtils.isFragmentAlive(VideoPlayerFragment.this)) {
                playerHandler.post(finishPlayback);
            }
        }
    };
    public Runnable showSkipPrerollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
            // The skip button's visibility comes from a partner property that defaults to true
            // when it is absent.
            skipPrerollButton.setVisibility(app.config.AppConfig.getInstance().partnerProperties.getData()
                    .getBooleanAttribute("SHOW_PREROLL_SKIPBUTTON", "true", true) ? View.VISIBLE : View.GONE);
        }
    };
    public ResponseListener<PlaySession> playbackCallback = new ResponseListener<PlaySession>() {
        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams requestParams) {
            final PlaybackRequest.PlaybackParams params = (PlaybackRequest.PlaybackParams) requestParams;
            final PlaybackRequest.PlaybackAction action = params.action;
            final CatalogContent content = params.content;
            final DebugSettingsManager settings = DebugSettingsManager.instance;
            if (settings != null && settings.isToastEnabled()) {
                Toast.makeText(application, "ERROR RequestPlayback ( " + action + " ) :: " + error, Toast.LENGTH_LONG).show();
            }
            // The loading state is cleared for Start and Stop failures. An Update failure leaves
            // it as it is, because playback goes on.
            if (action != PlaybackRequest.PlaybackAction.Update) {
                hideLoading();
            }
            // A failed Start shows an error dialog. A failed Stop still runs handlePlayStop, so
            // exit, retry or autoroll goes ahead without the server's answer.
            if (action == PlaybackRequest.PlaybackAction.Start) {
                showError(ErrorDescriber.getTitle(error, AppUtils.getResourcesFor(VideoPlayerFragment.this)),
                        ErrorDescriber.getMessage(error, AppUtils.getResourcesFor(VideoPlayerFragment.this)));
            } else if (action == PlaybackRequest.PlaybackAction.Stop) {
                handlePlayStop();
            }
            // Cancelled requests are not reported to the analytics tracker.
            if (!PlaybackRequest.isCancellation(error)) {
                final int code = ErrorDescriber.getCode(error);
                final String message = ErrorDescriber.getMessage(error, getResources());
                AnalyticsTracker.instance.onRequestError(code, content, action + "/Play ERROR : " + message, error);
            }
        }

        @Override
        public void onSuccess(PlaySession session, boolean cached, BaseApiRequest.RequestParams requestParams) {
            final PlaybackRequest.PlaybackAction action = ((PlaybackRequest.PlaybackParams) requestParams).action;
            final PlaybackRequest.PlaybackAction stopAction = PlaybackRequest.PlaybackAction.Stop;
            if (action == stopAction) {
                final DebugSettingsManager settings = DebugSettingsManager.instance;
                if (settings != null && settings.isToastEnabled()) {
                    Toast.makeText(application, "startThreadPlayStopped - StopPED " + session, Toast.LENGTH_SHORT).show();
                }
            }
            // Results are applied only while both the view and the activity exist.
            if (getView() != null && getActivity() != null) {
                if (action == PlaybackRequest.PlaybackAction.Start) {
                    playSession = session;
                    // On a retry, the new session's spot count is refreshed, and currentContent
                    // and hasNextContent are reloaded from the content it carries, before playback
                    // restarts and the retry flags are cleared.
                    if (retryPending) {
                        if (session != null) {
                            session.updateSpotCount();
                            hasNextContent = (currentContent = playSession.content).getNextContent() != null;
                        }
                        startPlayback(true, false);
                        retryCountHigh = false;
                        retryPending = false;
                    } else {
                        startPlayback(true, false);
                    }
                } else if (action == stopAction) {
                    handlePlayStop();
                }
            }
        }

        @Override
        public boolean accept(boolean cached) {
            // Cached responses are accepted even after the fragment is gone; fresh ones only while
            // it is alive.
            if (cached) {
                return true;
            }
            return AppUtils.isFragmentAlive(VideoPlayerFragment.this);
        }

        @Override
        public void onResult(PlaySession session, boolean cached, BaseApiRequest.RequestParams requestParams) {
        }
    };
    public Runnable startPlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
            // Sends a Start request for the current session. Its success callback calls
            // startPlayback. handlePlayStop uses this runnable to retry, either at once or after a
            // delay.
            final PlaySession session = playSession;
            final BaseApiRequest playRequest = new PlaybackRequest(application, playbackCallback,
                    PlaybackRequest.PlaybackParams.forStart(session.content, null));
            RequestManager.instance.enqueue(null, playRequest);
        }
    };
    public View.OnClickListener trailerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Watch Now plays the opener's top-level content, through onContentSelected with mode
            // 3 and autoStarted true.
            if (v.getId() == R.id.btnTrailerWatchNow) {
                onContentSelected(currentContent.getTopContent(), 3, true);
            } else if (v.getId() == R.id.btnTrailerMore) {
                // More opens SpoolUpActivity in the launcher task, then finishes this player.
                AppUtils.bringLauncherTaskToFront(getActivity(), new Intent(getActivity(), SpoolUpActivity.class), true);
                playerHandler.post(finishPlayback);
            }
        }
    };
    /**
     * Handles the dialog tagged RESUME DECISION. Positive resumes main content at
     * getResumePosition; negative restarts from 0 and tries preroll spots first; dismissing it
     * finishes playback.
     */
    public ConfirmDialog.ConfirmListener<ConfirmDialog> resumeDecisionListener = new ConfirmDialog.ConfirmListener<ConfirmDialog>() {
        @Override
        public void onDismissed(ConfirmDialog dialog) {
            if (AppUtils.isFragmentAlive(VideoPlayerFragment.this)) {
                playerHandler.post(finishPlayback);
            }
        }

        @Override
        public void onPositive(ConfirmDialog dialog) {
            if (AppUtils.isFragmentAlive(VideoPlayerFragment.this)) {
                showLoading(false);
                elapsedTime = getResumePosition();
                getView().post(updateControlsRunnable);
                hideControlsTask.run();
                mainContentPlaying = true;
                startPlayback(true, false);
            }
        }

        @Override
        public void onNegative(ConfirmDialog dialog) {
            if (AppUtils.isFragmentAlive(VideoPlayerFragment.this)) {
                showLoading(false);
                elapsedTime = 0;
                getView().post(updateControlsRunnable);
                hideControlsTask.run();
                mainContentPlaying = false;
                if (!startPreroll(false)) {
                    startPlayback(mainContentPlaying, false);
                }
            }
        }
    };
    public TrackSelectorDialog.Listener trackSelectorListener = new TrackSelectorDialog.Listener() {
        @Override
        public void onDismissed(TrackSelectorDialog dialog) {
            // Closing the track selector unmutes the player and hides the controls.
            toggleVolumeMuting(Boolean.FALSE);
            hideControls(false);
        }

        @Override
        public void onTrackSelected(BasePlayer.VideoTrack track) {
            BasePlayer.getInstance().onTrackChanged(track, true);
            hideControls(false);
        }
    };

    /**
     * Static helper shared by both gesture listeners. For example, on a 1080 px wide window the
     * center is 540, so a double tap at x=700 skips forward 10 s. The indicator container is shown
     * before skipping, but the direction icon and the one-second hide are only scheduled when skip
     * succeeds.
     */
    public static void handleDoubleTap(VideoPlayerFragment fragment, float x) {
        final boolean forward = x > fragment.screenCenterX;

        fragment.doubleTapIndicators.setVisibility(View.VISIBLE);

        if (fragment.skip(forward) && AppUtils.isFragmentAlive(fragment)) {
            fragment.updateTimeLabels(fragment.elapsedTime);
            fragment.doubleTapForwardIcon.setVisibility(forward ? View.VISIBLE : View.INVISIBLE);
            fragment.doubleTapRewindIcon.setVisibility(forward ? View.INVISIBLE : View.VISIBLE);
            fragment.getView().postDelayed(fragment.hideDoubleTapIndicators, 1000L);
        }
    }

    /**
     * Called when the autoroll overlay pauses. The pending autoroll state and the queued content
     * are cleared. Playback finishes only if the player is already released, no asynchronous stop
     * request is in flight and no autoroll launch has started, because otherwise a stop callback
     * will still end the session.
     */
    @Override
    public void onFragmentPaused(AutorollFragment fragment) {
        final AVideoPlayer player = (AVideoPlayer) getActivity();

        if (player != null) {
            autorollPending = false;
            prerollPlaying = true;
            autorollContent = null;

            if (BasePlayer.getInstance().isReleased() && AppUtils.isFragmentAlive(this) && !hasPendingStop() && !autorollStarted) {
                playerHandler.post(finishPlayback);
            }
        }
    }

    /**
     * Shows the analytics log only when the on-screen log debug setting is on and no controller is
     * present. It returns whether the view ended up visible; onCreateView passes true, so the log
     * starts hidden.
     */
    public final boolean updateSvaLogVisibility(final boolean hasController) {
        if (svaLogView == null) {
            return false;
        }
        final DebugSettingsManager settings = DebugSettingsManager.instance;
        svaLogView.setVisibility(settings != null && settings.isOnscreenLogEnabled() && !hasController
                ? View.VISIBLE : View.GONE);
        return svaLogView.getVisibility() == View.VISIBLE;
    }

    /**
     * Same rule as updateSvaLogVisibility, applied to the general log view.
     */
    public final boolean updateLogVisibility(final boolean hasController) {
        if (logView == null) {
            return false;
        }
        final DebugSettingsManager settings = DebugSettingsManager.instance;
        logView.setVisibility(settings != null && settings.isOnscreenLogEnabled() && !hasController
                ? View.VISIBLE : View.GONE);
        return logView.getVisibility() == View.VISIBLE;
    }

    /**
     * Takes seconds. For example, totalDuration 5400 and visualTime 1230 shows 20:30 played and
     * 1:09:30 remaining, since formatElapsedTime adds an hour field only when hours are non-zero.
     */
    public final void updateTimeLabels(final int visualTime) {
        remainingText.setText(DateUtils.formatElapsedTime(totalDuration - visualTime));
        progressText.setText(DateUtils.formatElapsedTime(visualTime));
    }

    /**
     * Buttons are tagged with their CodecName in addLanguageOption, so the track is looked up by
     * tag. If no button matches, the group's current check stays as it is.
     */
    public final void selectLanguage(final CodecName track, final RadioGroup group) {
        if (!AppUtils.isFragmentAlive(this)) return;

        final RadioButton trackButton = (RadioButton) group.findViewWithTag(track);
        if (trackButton != null) {
            group.check(trackButton.getId());
        }
    }

    /**
     * Runs after a stop response, or directly for downloads. With a retry pending (and not a
     * render-start retry) it restarts through startPlaybackRunnable: after 1.5 s on slow devices,
     * at once for the first retry, and after 1 s once retries pile up.
     */
    public final void handlePlayStop() {
        final boolean retry = this.retryPending;
        final boolean renderRetry = this.renderRetryPending;
        final boolean exit = this.exitPending;
        if (retry && !renderRetry) {
            showLoading(false);
            if (AppUtils.slowDevice) {
                uiHandler.postDelayed(startPlaybackRunnable, 1500L);
            } else if (!retryCountHigh) {
                startPlaybackRunnable.run();
            } else {
                uiHandler.postDelayed(startPlaybackRunnable, 1000L);
            }
        } else if (exit || !isAutorollAvailable()) {
            // Reached when exit is pending or isAutorollAvailable could not launch queued content;
            // that check itself attempts the launch. Every branch below ends by finishing, except
            // the still-watching prompt and a successful launch of the next content.
            final AutorollFragment autoroll = getAutorollFragment();
            if (autorollContent != null) {
                // The next content is already being loaded
            } else if (autoroll != null && !autoroll.isStillWatching()) {
                // The autoroll overlay is showing and not in still-watching state, so the player
                // stays open behind it unless finishOnOpenerStop is set.
                hideLoading();
                if (!this.finishOnOpenerStop) {
                    return;
                }
            } else if (!currentContent.contentType.trackable
                    && getView().findViewById(R.id.btnTrailerWatchNow).getVisibility() == View.VISIBLE) {
                // A non-trackable opener that offers Watch Now goes to SpoolUpActivity, then
                // finishes.
                AppUtils.bringLauncherTaskToFront(getActivity(), new Intent(getActivity(), SpoolUpActivity.class), true);
            } else if (!this.exitPending && hasNextContent && !prerollPlaying && !autorollPending) {
                // The next content is queued with mode 0 and launched. If the launch succeeds, the
                // player is not finished here.
                final CatalogContent content = currentContent;
                if (content != null) {
                    queueAutorollContent(content.getNextContent(), 0, "afterPlayStop");
                    if (isAutorollAvailable()) {
                        return;
                    }
                }
            }
            playerHandler.post(finishPlayback);
        }
    }

    @Override
    public void setPaused(Boolean pause) {
        // Media-session pause or resume; the second argument is true here, unlike
        // pauseAndGetPosition.
        BasePlayer.getInstance().togglePause(pause, true);
        refreshPlaybackUi();
    }

    /**
     * Pauses and returns the position in seconds. With skipStop true, a later stopPlayback sends
     * no stop request. notifyPlayerRenderStart calls it with false after playback is handed back
     * from casting.
     */
    public long pauseAndGetPosition(boolean skipStop) {
        BasePlayer.getInstance().togglePause(Boolean.TRUE, false);
        refreshPlaybackUi();
        skipStopRequest = skipStop;
        return elapsedTime;
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled in stages: visible controls are hidden first, then an open child dialog
        // is dismissed, and only then is history saved and the player exited.
        final Resources res = AppUtils.getResourcesFor(this);
        if (AppUtils.isFragmentAlive(this) && res != null) {
            if (videoControls.getVisibility() != View.GONE && videoControls.getAlpha() > 0.0F) {
                hideControls(true);
                return true;
            }
            if (ListenedFragment.dismissFragment(this, false)) {
                return true;
            }
            // A position of 0 or less means none has been reported yet, so the resume position is
            // saved instead and the stored history is not reset to 0.
            final int position = elapsedTime;
            saveHistoryAndSetResult(position <= 0 ? getResumePosition() : position, "onBackPressed", false);
            AnalyticsHelper.getInstance().sendVideoTerminatedEvent(getCurrentPlaySession(), ScreenId.player);
            FirebaseTracker.getInstance().sendDownloadPlaybackTerminatedEvent(getCurrentPlaySession());
            return exitPlayer();
        }
        return false;
    }

    public final boolean exitPlayer() {
        // While the player is active, exiting marks exitPending and stops it; the stop callbacks
        // then finish. Otherwise the result says whether a stop request is still running, and
        // false lets the caller finish at once.
        if (!BasePlayer.getInstance().isReleased()) {
            exitPending = true;
            BasePlayer.getInstance().stopWithReason("onBackPressed");
            return true;
        }
        return hasPendingStop();
    }

    public final boolean hasPendingStop() {
        if (playSession == null) {
            return false;
        }
        // Scans active playback requests for a Stop belonging to this session. Only an
        // asynchronous one counts as pending; a synchronous match returns false.
        final Iterator iterator = ((HashSet) RequestManager.instance.getActiveRequests(PlaybackRequest.class, false)).iterator();
        while (iterator.hasNext()) {
            final BaseApiRequest request = (PlaybackRequest) iterator.next();
            final PlaybackRequest.PlaybackParams params = (PlaybackRequest.PlaybackParams) request.params;
            if (params.action == PlaybackRequest.PlaybackAction.Stop && params.playSession == playSession) {
                return !request.synchronous;
            }
        }
        return false;
    }

    public void showControls() {
        // Restart the hide countdown
        uiHandler.removeCallbacks(hideControlsTask);
        uiHandler.postDelayed(hideControlsTask, 2000L);
        // These steps run in order because cancelling a running fade makes Animator call
        // onAnimationCancel and then onAnimationEnd. The end callback runs hideControls, which
        // hides the bars and removes the countdown. The lines after the cancel restore visibility
        // and alpha, and the showControlsRunnable posted by the cancel callback re-arms the
        // countdown.
        setSystemUiVisible(true);

        if (controlsFadeAnimator.isRunning()) {
            controlsFadeAnimator.cancel();
        }

        videoControls.setVisibility(View.VISIBLE);
        videoControls.setAlpha(1.0F);
        playerHandler.post(updateControlsRunnable);
    }

    public final void saveHistoryAndSetResult(final int playback, final String loggingMethod, boolean pauseMode) {
        final DownloadItem download = downloadContent;
        // For a download, the resume position (seconds) and last-played time are written to the
        // item, saved to the JSON cache, and a follow-up task is run on the main thread. For a
        // stream, only a missing session is recorded.
        if (download != null) {
            final BaseDownloadManager manager = BaseDownloadManager.instance;
            download.resumePosition = playback;
            download.lastPlayed = new Date();
            JsonCache.saveToCache(AppUtils.appContext, download);
            AppUtils.runOnMainThread(new ProgressOrAdIdTask(manager, download, 1));
        } else if (playSession == null) {
            ErrorReporter.getInstance().record(new L.UnExpectedBehavior("VideoPlayer",
                    "ensureHistoryAndActivityResult ! NULL PlaySession ,, invalidApp?" + AppUtils.isInvalidApp()));
        }

        // The activity result is set at most once, guarded by activityResultCode, and only while
        // the player has a notifiable owner.
        if (activityResultCode == 0 && BasePlayer.getInstance().notifiableOwner != null) {
            UiHelpers.recordRatedContent(currentContent, getActivity());
            final Intent data = new Intent();
            data.putExtra(PARAM_CONTENT, currentContent);
            final Activity activity = getActivity();
            activityResultCode = Activity.RESULT_OK;
            activity.setResult(Activity.RESULT_OK, data);
        }
    }

    public final void refreshPlaybackUi() {
        final BasePlayer aPlayer = BasePlayer.getInstance();
        // The play/pause button is activated while paused, and the mute toggle only when the
        // volume is exactly 0. The slider shows the volume times 100, so 0.75 shows 75.
        playPauseButton.setActivated(aPlayer.isPaused());
        playPauseButton.requestLayout();
        final float volume = aPlayer.volume;
        volumeToggle.setActivated(volume == 0.0F);
        volumeSlider.setProgress((int) (volume * 100.0F));

        final BasePlayer current = BasePlayer.getInstance();
        // Language radios are synced only while the player is open and not casting. The flag marks
        // these checks as programmatic.
        if (!current.isReleased() && !BasePlayer.getInstance().isCasting()) {
            updatingLanguageGroups = true;
            selectLanguage(current.selectedAudioLanguage, audioLangGroup);
            selectLanguage(current.selectedTextLanguage, subtitleLangGroup);
            updatingLanguageGroups = false;
        }
    }

    /**
     * Returns null when no AutorollFragment sits in the autoroll frame; onResume and
     * handlePlayStop treat null as no overlay.
     */
    public final AutorollFragment getAutorollFragment() {
        return AppUtils.findChildFragmentMatching(this, AutorollFragment.class, null, R.id.autoroll_frame);
    }

    public final void hideLoading() {
        if (!AppUtils.isFragmentAlive(this)) return;

        // Does nothing while the player has no notifiable owner. The loading image is only hidden
        // while the player is not released.
        if (BasePlayer.getInstance().notifiableOwner == null) {
            return;
        }

        waitLayout.setVisibility(View.GONE);
        if (BasePlayer.getInstance().notifiableOwner != null && !BasePlayer.getInstance().isReleased()) {
            playbackLoadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void stop() {
        // Media-session stop. If exitPlayer has nothing to wait for, playback finishes directly.
        if (!AppUtils.isFragmentAlive(this)) return;

        if (!exitPlayer()) {
            playerHandler.post(finishPlayback);
        }
    }

    /**
     * The controls are hidden at once either way. The flag only decides whether the system bars
     * are hidden at the start; back press passes true.
     */
    public final void hideControls(boolean animated) {
        uiHandler.removeCallbacks(hideControlsTask);

        if (!animated) {
            setSystemUiVisible(false);
        }
        controlsFadeAnimator.cancel();
        videoControls.setVisibility(View.GONE);

        // setSystemUiVisible does nothing while the language pane is visible, so the earlier call
        // was skipped when the pane was open. This call, made after the pane is set to GONE, is
        // the one that hides the bars. Subtitles muted for the pane are unmuted here.
        if (audioPane.getVisibility() == View.VISIBLE) {
            audioPane.setVisibility(View.GONE);
            if (subtitlesMuted) {
                subtitlesMuted = false;
                toggleVolumeMuting(Boolean.FALSE);
            }
            setSystemUiVisible(false);
        }

        footerContainer.setVisibility(View.VISIBLE);
        headerContainer.setVisibility(View.VISIBLE);
        middleContainer.setVisibility(View.VISIBLE);

        videoControls.setAlpha(0.0F);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads everything from the arguments; getArguments must be non-null here.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        screenCenterX = AppUtils.getWindowSize(getActivity()).x / 2;
        currentContent = (CatalogContent) getArguments().getParcelable(PARAM_CONTENT);
        fromCast = getArguments().getBoolean(PARAM_FROM_CAST);
        isOpenerRoll = getArguments().getBoolean(PARAM_OPENER_IS_ROLL);
        openerRollCount = getArguments().getInt(PARAM_OPENER_ROLL_COUNT);
        isDownloaded = getArguments().getBoolean(PARAM_DOWNLOADED);
        forceRestart = getArguments().getBoolean(PARAM_FORCE_RESTART);

        // A session comes from the content. A ready download is looked up when the item is marked
        // downloaded or no session exists; for example, a stream with a session and isDownloaded
        // false skips the lookup. Having neither is recorded as unexpected.
        playSession = currentContent != null ? currentContent.getPlaySession() : null;
        final BaseDownloadManager manager = BaseDownloadManager.instance;
        if (manager != null && (isDownloaded || playSession == null)) {
            downloadContent = manager.getReadyDownload(currentContent);
        }
        hasNextContent = currentContent != null && currentContent.getNextContent() != null;

        if (playSession == null && downloadContent == null) {
            if (!AppUtils.isInvalidApp()) {
                ErrorReporter.getInstance().record(new L.UnExpectedBehavior("VideoPlayer", "onCreate ! NULL PlaySession For "
                        + currentContent + " ,, invalidApp?" + AppUtils.isInvalidApp()));
            }
        }
    }

    /**
     * True when either source is available; startPlayback needs one of them.
     */
    public boolean hasPlaySession() {
        return playSession != null || downloadContent != null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Created here, so posted UI work runs on the thread that creates the view.
        uiHandler = new Handler();
        application = getActivity().getApplication();
        final View view = inflater.inflate(R.layout.video_player, container, false);

        // The log views, the loading image container and the wait layout belong to the activity's
        // layout, not to this fragment's view.
        logView = (TextView) getActivity().findViewById(R.id.txtLogVw);
        svaLogView = (TextView) getActivity().findViewById(R.id.txtLogSVA);
        logView.setOnLongClickListener(longClickListener);
        svaLogView.setOnLongClickListener(longClickListener);
        logView.setMovementMethod(new ScrollingMovementMethod());
        svaLogView.setMovementMethod(new ScrollingMovementMethod());
        final AppConfig config = app.config.AppConfig.getInstance().configuration.get();
        if (config.customProperties.containsKey("playbackMilestoneSeconds".toLowerCase())) {
            Long.parseLong(config.customProperties.get("playbackMilestoneSeconds".toLowerCase()));
        }

        // Grab UI containers
        playbackLoadingContainer = (ViewGroup) getActivity().findViewById(R.id.playback_loading_image_container);
        footerContainer = (ViewGroup) view.findViewById(R.id.footer);
        headerContainer = (ViewGroup) view.findViewById(R.id.header);
        middleContainer = (ViewGroup) view.findViewById(R.id.middle);
        videoControls = (ViewGroup) view.findViewById(R.id.video_controls);
        audioPane = (ViewGroup) view.findViewById(R.id.audio_pane);
        videoRatings = (ViewGroup) view.findViewById(R.id.video_ratings);
        ratingsContainerFull = view.findViewById(R.id.ratings_container_full);
        ratingsContainerPip = view.findViewById(R.id.ratings_container_pip);
        contentTitle = (TextView) view.findViewById(R.id.content_title);
        ratingsText = (TextView) videoRatings.findViewById(R.id.ratings_text);
        advisoryText = (TextView) videoRatings.findViewById(R.id.advisory_text);
        advisoryTextPip = (TextView) videoRatings.findViewById(R.id.advisory_text_pip);
        ratingsTextPip = (TextView) videoRatings.findViewById(R.id.ratings_text_pip);
        iconContainer = (LinearLayout) videoRatings.findViewById(R.id.icon_container);
        iconContainerPip = (LinearLayout) videoRatings.findViewById(R.id.icon_container_pip);

        // Both views share one touch listener, which picks the detector by the view that was
        // touched.
        view.setOnTouchListener(viewTouchListener);
        videoControls.setOnTouchListener(viewTouchListener);

        videoGestureDetector = new GestureDetector(getActivity(), videoGestureListener);
        controlsGestureDetector = new GestureDetector(getActivity(), controlsGestureListener);

        view.findViewById(R.id.audio_lang_scroller).getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        view.findViewById(R.id.subtitle_lang_scroller).getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

        // Header/Footer Buttons Handling
        view.findViewById(R.id.close).setOnClickListener(clickListener);
        view.findViewById(R.id.audio_pane_close).setOnClickListener(clickListener);
        (fullscreenButton = (ImageView) view.findViewById(R.id.fullscreen)).setOnClickListener(clickListener);
        fullscreenButton.setOnLongClickListener(longClickListener);

        // The PiP button is hidden on players that report no PiP support.
        if (BasePlayer.getInstance().supportsPip()) {
            view.findViewById(R.id.pip).setOnClickListener(clickListener);
        } else {
            view.findViewById(R.id.pip).setVisibility(View.GONE);
        }

        // Preroll Controls
        videoControls.setOnClickListener(clickListener);
        (skipPrerollButton = view.findViewById(R.id.btnSkipPreroll)).setOnClickListener(clickListener);

        // Slider Controls
        (timelineProgress = (SeekBar) view.findViewById(R.id.timeline_progress)).setOnSeekBarChangeListener(seekBarListener);
        remainingText = (TextView) view.findViewById(R.id.txtRemaining);
        progressText = (TextView) view.findViewById(R.id.txtProgress);

        // Play Stream Controls
        (playPauseButton = view.findViewById(R.id.play_pause)).setOnClickListener(clickListener);
        (skipRewindButton = view.findViewById(R.id.skip_rewind)).setOnClickListener(clickListener);
        (skipForwardButton = view.findViewById(R.id.skip_forward)).setOnClickListener(clickListener);

        // Audio preferences Controls
        view.findViewById(R.id.language_settings_toggle).setOnClickListener(clickListener);

        audioPane.setVisibility(View.GONE);
        audioPane.setOnClickListener(clickListener);
        (audioLangGroup = (RadioGroup) view.findViewById(R.id.audio_lang)).setOnCheckedChangeListener(langCheckedListener);
        (subtitleLangGroup = (RadioGroup) view.findViewById(R.id.subtitle_lang)).setOnCheckedChangeListener(langCheckedListener);

        // Volume Controls
        volumeSlider = (SeekBar) view.findViewById(R.id.volume_slider);
        volumeToggle = view.findViewById(R.id.volume_toggle);
        volumeSlider.setOnSeekBarChangeListener(seekBarListener);
        volumeToggle.setOnClickListener(clickListener);

        // Set Content Title
        if (contentTitle != null && currentContent != null) {
            contentTitle.setText(getResources().getString(R.string.playing_content_title, currentContent.title).toUpperCase());
        }

        waitLayout = getActivity().findViewById(R.id.wait_layout);

        // The render surface is attached with a flag that is true only on a fresh creation, not
        // after a state restore.
        BasePlayer.getInstance().attachView((SurfaceView) view.findViewById(R.id.play_video_render), this,
                savedInstanceState == null, true, null);
        if (BasePlayer.getInstance().supportsTrackSelection()) {
            final BasePlayer aPlayer = BasePlayer.getInstance();
            final View ccView = view.findViewById(R.id.play_cc_render);
            if (aPlayer.supportsTrackSelection()) {
                aPlayer.setSubtitleView(ccView);
            }
            BasePlayer.getInstance().setSubtitleView(view.findViewById(R.id.play_cc_render));
        }
        if (BasePlayer.getInstance().supportsOffline()) {
            final BasePlayer aPlayer = BasePlayer.getInstance();
            final View frameView = view.findViewById(R.id.play_video_frame);
            if (aPlayer.supportsOffline()) {
                aPlayer.setAspectRatioLayout(frameView);
            }
        }

        updateLogVisibility(true);
        updateSvaLogVisibility(true);

        // Copies the animated alpha onto the controls and hides the system bars once the fade is
        // half done.
        controlsFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public float lastAlpha = 0.0F;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                videoControls.setAlpha(lastAlpha = (Float) animation.getAnimatedValue());
                if (lastAlpha <= 0.5F) {
                    setSystemUiVisible(false);
                }
            }
        });
        controlsFadeAnimator.setDuration(500L);
        controlsFadeAnimator.setInterpolator(fadeInterpolator);
        controlsFadeAnimator.addListener(fadeListener);

        // The cast button is inflated only when Play Services is available and the cast state is
        // above NO_DEVICES_AVAILABLE. A missing cast context counts as -1, which never passes. It
        // is skipped when both a download exists and isDownloaded is set.
        if (AppUtils.isPlayServicesAvailable()) {
            final CastContext castContext = CastManager.getCastContext();
            final int state;
            if (castContext == null) {
                state = -1;
            } else {
                state = castContext.getCastState();
            }
            if (state > CastState.NO_DEVICES_AVAILABLE && (downloadContent == null || !isDownloaded)) {
                ((ViewStub) view.findViewById(R.id.stub_media_route_button)).inflate();
                (mediaRouteButton = (MediaRouteButton) view.findViewById(R.id.media_route_button))
                        .setRemoteIndicatorDrawable(getResources().getDrawable(R.drawable.ic_chromecast_24));
                mediaRouteButton.setDialogFactory(new CastDialogFactory());
                if (mediaRouteButton != null) {
                    CastButtonFactory.setUpMediaRouteButton(getActivity(), mediaRouteButton);
                }
            }
        }

        // Double tap indicators
        doubleTapForwardIcon = (ImageView) view.findViewById(R.id.double_tap_forward);
        doubleTapRewindIcon = (ImageView) view.findViewById(R.id.double_tap_rewind);
        doubleTapIndicators = view.findViewById(R.id.double_tap_indicators);

        // The buffer graph is created only when its debug setting is on.
        final DebugSettingsManager settings = DebugSettingsManager.instance;
        if (settings != null && settings.isGraphEnabled()) {
            getLayoutInflater();
            analyticsTracker = new BufferGraph();
        }

        // Developer shortcuts
        if (AppUtils.isDebug) {
            // Debug only: long press on forward seeks to 12 s before the credits. For example,
            // creditTime 3500 seeks to 3488000 ms.
            skipForwardButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (AppUtils.isDebug) {
                        final long seekTo = currentContent.creditTime - 12L;
                        Toast.makeText(application, "creditTimeIn = " + currentContent.creditTime
                                + " \n contentDuration = " + currentContent.duration
                                + " \n seekTo = " + seekTo
                                + " \n minus = " + 12L
                                + " \n elapsedTime = " + elapsedTime, Toast.LENGTH_LONG).show();
                        BasePlayer.getInstance().seekToPosition(seekTo * 1000L, null, null);
                    }
                    return true;
                }
            });

            skipRewindButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (AppUtils.isDebug) {
                        // Debug only: long press on rewind seeks to 12 s before the end of
                        // totalDuration.
                        final long seekTo = totalDuration - 12L;
                        Toast.makeText(application, "totalDurationSeconds = " + totalDuration
                                + " \n contentDuration = " + currentContent.duration
                                + " \n seekTo = " + seekTo
                                + " \n minus = " + 12L
                                + " \n elapsedTime = " + elapsedTime, Toast.LENGTH_LONG).show();
                        BasePlayer.getInstance().seekToPosition(seekTo * 1000L, null, null);
                    }
                    return true;
                }
            });

            // Debug only: long press on play/pause opens the video track selector.
            playPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (DebugSettingsManager.instance != null) {
                        TrackSelectorDialog.show(VideoPlayerFragment.this, BasePlayer.getInstance().getVideoTracks(),
                                BasePlayer.getInstance().bitrateInfo.findVideoTrack());
                    }
                    return true;
                }
            });
        }

        return view;
    }

    /**
     * Starts the AutoRoll fragment on top of the player, for the given content or the SpoolUp carousel.
     */
    public void startAutoroll(CatalogContent content) {
        final PlaySession session = playSession;
        // Nothing starts while a preroll spot is current or the fragment is dead. requestCount
        // grows only for explicit content, not for the carousel.
        if (session != null && session.hasCurrentSpot() || !AppUtils.isFragmentAlive(this)) {
            return;
        }

        autorollPending = true;
        if (content != null) {
            autorollRequestCount++;
        }
        // In picture-in-picture, tryPlay brings the player activity back instead and returns true,
        // so no overlay is added.
        if (!tryPlay(null)) {
            final boolean isAutoroll = content != null;
            final AutorollFragment fragment = ListenedFragment.newInstance(AutorollFragment.class, AutorollFragment.ContentListener.class);
            Bundle bundle = fragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }
            final ArrayList items = new ArrayList<>();
            final int mode;
            // Explicit content is passed as a single item in mode 0. Without content, the SpoolUp
            // carousel's items are used in mode 2 when it auto-plays and mode 3 otherwise.
            if (content != null) {
                items.add(content);
                mode = isAutoroll ? 0 : 1;
            } else {
                final RecommenderCarousel spoolUp = RecommenderCarousel.CarouselType.SpoolUp.create();
                items.addAll(spoolUp.getContentItems());
                mode = spoolUp.autoPlay ? 2 : 3;
            }
            bundle.putParcelableArrayList("lstContent", items);
            bundle.putInt("Mode", mode);
            fragment.setArguments(bundle);
            // The overlay is added into the autoroll frame with this fragment as its listener,
            // which later receives onContentSelected and onFragmentPaused.
            ListenedFragment.addFragment(fragment, R.id.autoroll_frame, this);
        }
    }

    @Override
    public void onDestroy() {
        // The player instance is read before super.onDestroy and detached from this callback
        // afterwards.
        final BasePlayer aPlayer = BasePlayer.getInstance();
        super.onDestroy();
        aPlayer.detachCallback(this);
    }

    /**
     * Launches the pending autoroll content, once.
     */
    public final boolean isAutorollAvailable() {
        // autorollStarted is sticky: once a launch succeeds, later calls return true without
        // launching again. With no queued content, the result is false.
        if (autorollContent == null) {
            return false;
        }
        if (autorollStarted || OperationPlayback.startPlayback(getActivity(), autorollContent, "loadContentAfterRelease", null,
                false, false, false, getCurrentPlaySession(), openerRollCount, false, "Autoroll", null)) {
            autorollStarted = true;
        }
        return autorollStarted;
    }

    @Override
    public void onDestroyView() {
        // Views are always released and the analytics listener removed, under the tracker's list
        // lock. On a configuration change, only the heartbeat timer stops; the player callback and
        // the session are kept for the recreated view.
        BasePlayer.getInstance().releaseViews("VPlayer-onDestroyView", this);
        final AnalyticsTracker tracker = AnalyticsTracker.instance;
        if (tracker != null) {
            synchronized (tracker.listeners) {
                tracker.listeners.remove(this);
            }
        }
        if (getActivity().isChangingConfigurations()) {
            stopPlaybackUpdate();
            super.onDestroyView();
            return;
        }
        // A real teardown releases the callback and stops the session, with stop-request
        // cancellations not logged.
        BasePlayer.getInstance().releaseCallback("VPlayer-onDestroyView", this);
        stopPlayback(true);
        super.onDestroyView();
    }

    public final void startPlayback(boolean autoStart, boolean afterRestore) {
        // Opens main content. autoStart true resumes at getResumePosition, false starts at 0.
        // Having neither a session nor a download is recorded and ignored.
        if (downloadContent == null && playSession == null) {
            ErrorReporter.getInstance().record(new L.UnExpectedBehavior("VideoPlayer", "playMain NONE TO PLAY "
                    + playSession + " , " + downloadContent + " ,, invalidApp?" + AppUtils.isInvalidApp()));
            return;
        }
        final PlaySession session = playSession;
        if (session != null) {
            session.updateSpotCount();
        }
        playerHandler.post(showSkipPrerollRunnable);
        skipPrerollButton.setVisibility(View.GONE);

        final String license = playSession != null ? playSession.getLicenseUrl() : null;

        // A session without a license fails, unless a dead session lets notifyError start a retry.
        // A download without a session needs a keyset id.
        if (license == null) {
            if (playSession != null) {
                final boolean retried = !playSession.isAlive()
                        ? BasePlayer.getInstance().notifyError("playMain[Invalid-PlaySession]", true, false, "playMain") : false;
                if (!retried) {
                    showError(getString(R.string.error_retrieving_playback_info), getString(R.string.invalid_license_token_received));
                }
                return;
            }
            if (downloadContent == null || downloadContent.keysetId == null) {
                showError(getString(R.string.error_retrieving_playback_info), getString(R.string.invalid_license_token_received));
                return;
            }
        }

        // After a restore with the player still open and owned, the loading screen is skipped.
        if (afterRestore && !BasePlayer.getInstance().isReleased() && BasePlayer.getInstance().notifiableOwner != null) {
            hideLoading();
        } else {
            showLoading(false);
        }

        final String url = playSession != null ? playSession.getMediaUrl() : downloadContent.resultMessage;
        final int position = autoStart ? getResumePosition() : 0;

        // The position is in seconds and the player takes milliseconds: 90 becomes 90000.
        BasePlayer.getInstance().openWithKeys(url, license, downloadContent == null ? null : downloadContent.keysetId, position * 1000);

        completedEventSent = false;
        AnalyticsHelper.getInstance().sendVideoPlaybackEvent(currentContent, isOpenerRoll, openerRollCount > 0, false,
                autorollRequested, ScreenId.player);
        // Restarts the 20-minute heartbeat interval checked in notifyPlayerPosition.
        lastHeartbeatTime = System.currentTimeMillis();

        // Stops any previous updater, so at most one timer runs.
        if (playbackUpdateTask != null) {
            stopPlaybackUpdate();
        }

        final PlaySession current = playSession;
        // The keep-alive updater runs only for main content. Its Timer fires at once and then
        // every keep-alive period; for example, a cap of 60 s gives 60000 ms.
        if (current != null && !current.hasCurrentSpot()) {
            final DebugSettingsManager settings = DebugSettingsManager.instance;
            if (settings != null && settings.isToastEnabled()) {
                Toast.makeText(application, "startThreadUpdate ", Toast.LENGTH_SHORT).show();
            }
            elapsedTime = position;
            final PlaybackSessionUpdater updater = new PlaybackSessionUpdater(this, playSession.getKeepAliveCapped() * 1000L, playSession);
            updater.cancelTimers();
            updater.cancelTimers();
            updater.repeatTask = new UpdateTask(updater);
            (updater.timer = new Timer()).schedule(updater.repeatTask, 0L, updater.delay);
            playbackUpdateTask = updater;
        }

        autorollPending = false;
        prerollPlaying = false;
        pendingRequest = null;

        // Watch Now / More are only offered for openers of non-main content
        if (currentContent.contentType.trackable || !isOpenerRoll) {
            getView().findViewById(R.id.btnTrailerWatchNow).setVisibility(View.GONE);
            getView().findViewById(R.id.separator_watch_now).setVisibility(View.GONE);
            getView().findViewById(R.id.btnTrailerMore).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.btnTrailerWatchNow).setOnClickListener(trailerClickListener);
            getView().findViewById(R.id.btnTrailerMore).setOnClickListener(trailerClickListener);
            getView().findViewById(R.id.btnTrailerWatchNow).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.separator_watch_now).setVisibility(View.VISIBLE);
            final RecommenderCarousel.CarouselType spoolUp = RecommenderCarousel.CarouselType.SpoolUp;
            // More is shown only when the SpoolUp carousel has more than one item.
            if (spoolUp.create() != null && spoolUp.create().getItemsCopy().size() > 1) {
                getView().findViewById(R.id.btnTrailerMore).setVisibility(View.VISIBLE);
            }
        }
        // Shows the full content duration until the first position update arrives.
        remainingText.setText(DateUtils.formatElapsedTime(currentContent.duration));
        getView().findViewById(R.id.language_settings_toggle).setEnabled(true);
        getView().findViewById(R.id.language_settings_toggle).setVisibility(View.VISIBLE);

        if (playerToolbar != null) {
            playerToolbar.setVisibility(View.GONE);
        }

        contentTitle.setVisibility(View.VISIBLE);
        // A Bonus opener with an opener count of -1 gets the toolbar. A series, season, episode or
        // unknown parent is shown as SeriesSeasoned; any other parent type is used as it is.
        if (isOpenerRoll && openerRollCount == -1 && currentContent.contentType == ContentType.Bonus) {
            final PlayerToolbar.Builder builder = new PlayerToolbar.Builder(this, getActivity(), this);
            ContentType playType = null;
            if (currentContent.getTopContent() != null) {
                playType = currentContent.getTopContent().contentType;
            }
            builder.infoType = playType == null || playType == ContentType.Series
                    || playType == ContentType.Season || playType == ContentType.Episode
                    ? ContentType.SeriesSeasoned : playType;
            (playerToolbar = builder.build()).showOverlay(5000, 2000);
        }

        // Rating images, shown once
        if (!ratingsShown) {
            final CatalogContent content = currentContent;
            final String ratingUrl = content.playerRatingUrl;
            final String ratingText = content.playerRating;
            final String advUrl = content.playerAdvisoryUrls;
            final String advText = content.playerAdvisory;
            final ArrayList<String> imgList = new ArrayList<>();
            boolean hasData;
            boolean showLarge;

            // A rating image is preferred over rating text. The large layout is used unless text
            // is involved: a rating URL with advisory text ends with showLarge false, while a
            // rating URL with advisory URLs "a, b" gives three large images.
            if (!TextUtils.isEmpty(ratingUrl)) {
                imgList.add(ratingUrl);
                iconContainer.setVisibility(View.VISIBLE);
                iconContainerPip.setVisibility(View.VISIBLE);
                hasData = true;
                showLarge = true;
            } else if (!TextUtils.isEmpty(ratingText)) {
                ratingsText.setText(ratingText);
                ratingsTextPip.setText(ratingText);
                ratingsText.setVisibility(View.VISIBLE);
                hasData = true;
                showLarge = false;
            } else {
                hasData = false;
                showLarge = true;
            }

            if (!TextUtils.isEmpty(advUrl)) {
                // Advisory URLs are a comma-separated list, and each entry is trimmed before being
                // added.
                for (String url2 : advUrl.split(",")) {
                    imgList.add(url2.trim());
                }
                iconContainer.setVisibility(View.VISIBLE);
                iconContainerPip.setVisibility(View.VISIBLE);
                hasData = true;
            } else if (!TextUtils.isEmpty(advText)) {
                advisoryText.setText(advText);
                advisoryTextPip.setText(advText);
                advisoryText.setVisibility(View.VISIBLE);
                hasData = true;
                showLarge = false;
            }

            // ratingsShown is set only when there was something to show, so a later startPlayback
            // tries again for content without ratings.
            if (hasData) {
                ratingsShown = true;
                final int resId = showLarge ? R.layout.player_ratings_item_large : R.layout.player_ratings_item;
                // Each image is inflated twice, once into the full container and once into the PiP
                // container; onPictureInPictureModeChanged switches between the two.
                for (String imageUrl : imgList) {
                    final AppCompatImageView imageView = (AppCompatImageView) getLayoutInflater().inflate(resId, iconContainer, false);
                    iconContainer.addView(imageView);
                    ImageHelper.loadImage(Glide.with(this), imageUrl).into(imageView);

                    final AppCompatImageView smallView = (AppCompatImageView) getLayoutInflater()
                            .inflate(R.layout.player_ratings_item_pip, iconContainerPip, false);
                    iconContainerPip.addView(smallView);
                    ImageHelper.loadImage(Glide.with(this), imageUrl).into(smallView);
                }

                // The ratings fade in over 1.25 s after a 4.25 s delay.
                final AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
                anim.setDuration(1250L);
                anim.setStartOffset(4250L);
                anim.setAnimationListener(new AnimationEndListener(this));
                videoRatings.setVisibility(View.VISIBLE);
                videoRatings.startAnimation(anim);
            }
        }
    }

    @Override
    public boolean skipToPrevious(boolean previous) {
        // Goes to the previous content only during main content, with the player open and nothing
        // queued. The content is queued and the player stopped with event 9; the stop flow then
        // launches it. The parameter is not read.
        if (getActivity() != null && getView() != null && !BasePlayer.getInstance().isReleased()) {
            if (autorollContent != null) {
                return false;
            }
            final PlaySession session = playSession;
            if (session != null && !session.hasCurrentSpot() && playSession.content.getPreviousContent() != null) {
                autorollContent = playSession.content.getPreviousContent();
                BasePlayer.getInstance().stopWithEvent("processPreviousKey", 9);
                return true;
            }
        }
        return false;
    }

    public final boolean startPreroll(final boolean afterRestore) {
        // Spots play only for a session that did not come from casting, is not an opener, and is
        // either not in main content or has no resume point.
        if (playSession != null && !this.fromCast && !isOpenerRoll && (!this.mainContentPlaying || getResumePosition() <= 0)) {
            final PlaySession ps = playSession;
            final PrerollParameters preroll = ps.preroll;
            final String mediaUrl;
            // Advances the spot index first and then reads the URL. Without preroll parameters it
            // walks prerollUrls; with them it walks their links. For example, from -1 with two
            // URLs it returns index 0, then 1, then null.
            if (preroll == null && ps.spotIndex < ps.prerollUrls.size() - 1) {
                mediaUrl = ps.prerollUrls.get(++ps.spotIndex);
            } else {
                final PrerollParameters current = ps.preroll;
                if (current != null && ps.spotIndex < current.links.size() - 1) {
                    mediaUrl = ps.preroll.links.get(++ps.spotIndex).url;
                } else {
                    mediaUrl = null;
                }
            }

            if (!TextUtils.isEmpty(mediaUrl)) {
                // PREROLL_STARTED is tracked once, on the first spot of the session.
                if (ps.spotIndex == 0 && !ps.prerollStarted) {
                    final AnalyticsTracker log = AnalyticsTracker.instance;
                    final PrerollParameters playback = ps.getPreroll();
                    if (playback != null) {
                        log.trackEvent("PREROLL_STARTED", null,
                                "preroll_id", playback.primaryValue,
                                "preroll_title", playback.secondaryValue,
                                "content_id", log.getContentId(),
                                "view_id", log.getViewId(),
                                "spots_available", playback.toJson(false),
                                "skippable", Boolean.toString(playback.flag.booleanValue()));
                    }
                }
                ps.prerollStarted = true;
            } else {
                // When no URL is left and the links are used up, the preroll is reported as
                // finished; the spot count is then refreshed.
                final PrerollParameters current = ps.preroll;
                if (current != null && ps.spotIndex >= current.links.size() - 1) {
                    AnalyticsTracker.instance.onPrerollFinished(ps);
                }
                ps.updateSpotCount();
            }

            if (mediaUrl == null) {
                // Nothing left to play before the main content
                return false;
            }

            // Same loading-screen rule as startPlayback.
            if (afterRestore && !BasePlayer.getInstance().isReleased() && BasePlayer.getInstance().notifiableOwner != null) {
                hideLoading();
            } else {
                showLoading(false);
            }

            skipPrerollButton.setVisibility(View.GONE);
            // Spots are opened without a license or keyset, from the start.
            BasePlayer.getInstance().openWithKeys(mediaUrl, null, null, 0L);
            audioPane.setVisibility(View.GONE);

            // A promoted spot gets the toolbar. Its preview text is the promoted title, or else
            // the promoted content's title. Add-to-playlist is offered to signed-in users when the
            // promoted content has no details, and skip when the preroll's flag is set.
            final PromotedLink link = playSession.getCurrentSpot();
            if (link != null) {
                final PlayerToolbar.Builder builder = new PlayerToolbar.Builder(this, getActivity(), this);
                final String promotedTitle = link.promotedTitle;
                builder.previewText = TextUtils.isEmpty(promotedTitle)
                        ? (link.getPromotedContent() != null ? link.getPromotedContent().title : null)
                        : promotedTitle;
                contentTitle.setVisibility(View.GONE);

                if (AuthManager.getInstance().isAuthenticated() && link.getPromotedContent() != null
                        && link.getPromotedContent().getContentDetails() == null) {
                    builder.showAddPlaylist = true;
                }

                if (AuthManager.getInstance().isAuthenticated()) {
                    final PrerollParameters current = playSession.preroll;
                    if (current != null && current.flag.booleanValue()) {
                        builder.showSkip = true;
                    }
                }

                (playerToolbar = builder.build()).showOverlay(2000, 2000);
                completedEventSent = false;
                AnalyticsHelper.getInstance().sendPrerollVideoPlaybackEvent(link, currentContent, isOpenerRoll,
                        openerRollCount > 0, autorollRequested);
                lastHeartbeatTime = System.currentTimeMillis();
            }

            // The language toggle is disabled during spots; startPlayback enables it again.
            getView().findViewById(R.id.language_settings_toggle).setEnabled(false);
            getView().findViewById(R.id.language_settings_toggle).setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public final void queueAutorollContent(CatalogContent content, int autorollMode, String source) {
        mainContentPlaying = false;
        autorollPending = false;
        prerollPlaying = false;
        this.autorollContent = content;
        // A still-watching mode counts another opener roll. Modes 2 and 3 with no content open
        // SpoolUpActivity. The source argument is not read.
        if (AutorollFragment.isStillWatchingMode(autorollMode)) {
            openerRollCount++;
        } else if ((autorollMode == 2 || autorollMode == 3) && this.autorollContent == null
                && AutorollFragment.isSpoolUpMode(autorollMode)) {
            AppUtils.bringLauncherTaskToFront(getActivity(), new Intent(getActivity(), SpoolUpActivity.class), true);
        }
    }

    /**
     * Works out where to start, in seconds. After casting, the content's resumeTime is used.
     * Otherwise, for non-opener and non-forced playback, the session's resume point is used when
     * it lies between 0 and the duration, unless a download was played at or after the series'
     * last view.
     */
    public final int getResumePosition() {
        final CatalogContent content = currentContent;
        final WatchProgress progress;
        if (content == null) {
            progress = null;
        } else {
            progress = content.getSeries();
        }
        int position;
        calculation:
        {
            if (this.fromCast && currentContent != null) {
                position = (int) currentContent.resumeTime;
            } else {
                if (!isOpenerRoll && !forceRestart) {
                    final PlaySession session = playSession;
                    if (session != null) {
                        final long sessionPosition = session.getResumePointSeconds();
                        if (sessionPosition < playSession.content.duration && playSession.getResumePointSeconds() > 0L) {
                            final DownloadItem download = downloadContent;
                            if (download != null && download.lastPlayed != null
                                    && (progress == null || progress.getLastViewedDate() == null
                                    || progress.getLastViewedDate().compareTo(downloadContent.lastPlayed) <= 0)) {
                                position = (int) downloadContent.resumePosition;
                                break calculation;
                            }
                            position = (int) playSession.getResumePointSeconds();
                            break calculation;
                        }
                    }
                }
                // Without a session point, a download uses whichever is more recent: the series'
                // progress or its own saved position. With no download, the start is 0.
                final DownloadItem download = downloadContent;
                if (download == null) {
                    position = 0;
                } else {
                    final long downloadPosition;
                    if (progress != null && download.lastPlayed != null && progress.getLastViewedDate() != null
                            && progress.getLastViewedDate().compareTo(downloadContent.lastPlayed) > 0) {
                        downloadPosition = progress.getResumeSeconds();
                    } else {
                        downloadPosition = downloadContent.resumePosition;
                    }
                    position = (int) downloadPosition;
                }
            }
        }
        // Start over when resuming past the credits or within the last ten seconds
        final CatalogContent current = currentContent;
        if (current != null) {
            final int creditTime = current.creditTime;
            // This reads as (valid credit time and past the credits) or within the last 10 s. For
            // example, duration 6000 with creditTime 5800 and position 5900 gives 0; with no
            // credit time, position 5995 gives 0 too.
            if (creditTime > 0 && creditTime < current.duration && position > creditTime || position > current.duration - 10L) {
                return 0;
            }
        }
        return position;
    }

    @Override
    public void onPause() {
        // Marks the executor paused. Outside picture-in-picture the player is paused as well; in
        // PiP playback continues and only the controls are hidden.
        playerHandler.paused = true;
        final AVideoPlayer player = (AVideoPlayer) getActivity();
        if (!player.isInPictureInPictureMode() && !BasePlayer.isInPictureInPicture(player)) {
            final BasePlayer aPlayer = BasePlayer.getInstance();
            if (!aPlayer.isPaused()) {
                aPlayer.togglePause(Boolean.TRUE, false);
            }
            refreshPlaybackUi();
            super.onPause();
            return;
        }
        hideControls(false);
        super.onPause();
    }

    public final void setSystemUiVisible(final boolean visible) {
        // Does nothing while the language pane is open. The visible flags keep the content laid
        // out fullscreen with bars shown; the hidden flags add hide-navigation, fullscreen and
        // immersive. The flags are only written when they differ from the current ones.
        if (AppUtils.isFragmentAlive(this) && audioPane.getVisibility() != View.VISIBLE) {
            final View decorView = getActivity().getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (!visible) {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            if (uiOptions != decorView.getSystemUiVisibility()) {
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // Switches the ratings overlay between its full-size and PiP variants.
        final View fullView = ratingsContainerFull;
        if (fullView != null && ratingsContainerPip != null) {
            fullView.setVisibility(isInPictureInPictureMode ? View.GONE : View.VISIBLE);
            ratingsContainerPip.setVisibility(!isInPictureInPictureMode ? View.GONE : View.VISIBLE);
        }
    }

    public final void showError(String title, String message) {
        final FragmentActivity activity = getActivity();
        // The dialog is shown only when the fragment and activity are alive and not in PiP;
        // otherwise playback finishes if the activity still exists.
        if (AppUtils.isFragmentAlive(this) && AppUtils.isFragmentHostAlive(activity) && !BasePlayer.isInPictureInPicture(activity)) {
            DrawableDialog.showTypedMessage(title, message, "ERROR", this);
            return;
        }
        if (AppUtils.isFragmentHostAlive(activity)) {
            playerHandler.post(finishPlayback);
        }
    }

    @Override
    public void onContentSelected(CatalogContent content, int autorollMode, boolean autoStarted) {
        // Called by the autoroll overlay. The content is queued and the player stopped with event
        // 10 for still-watching mode and 11 otherwise; the stop flow then launches the content.
        VideoPlayerFragment.autorollRequested = autoStarted;
        queueAutorollContent(content, autorollMode, "AutorollFragment.onAutoRollContent");
        BasePlayer.getInstance().stopWithEvent("buttonAutoRollPlayNow.click", AutorollFragment.isStillWatchingMode(autorollMode) ? 10 : 11);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.player);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.player, false, currentContent);
        // Resumes posted work. The overlay's presence alone decides autorollPending from here on.
        playerHandler.resume();
        hideControls(false);
        refreshPlaybackUi();
        getView().requestFocus();
        final AutorollFragment fragment = getAutorollFragment();
        autorollPending = fragment != null;
    }

    /**
     * Shows the wait layout, plus the loading image when playback is not running.
     */
    public final void showLoading(final boolean resuming) {
        // Always shows the wait layout. The loading image is added only when not resuming and the
        // player has no owner or is released.
        if (!AppUtils.isFragmentAlive(this)) return;

        waitLayout.setVisibility(View.VISIBLE);
        if (!resuming && (BasePlayer.getInstance().notifiableOwner == null || BasePlayer.getInstance().isReleased())) {
            playbackLoadingContainer.setVisibility(View.VISIBLE);
        }
    }

    public void skipPreroll() {
        final PlaySession session = playSession;
        // Only acts while a spot is current: it reports the preroll finished and stops the player,
        // and notifyPlayerStop then moves on.
        if (session != null && session.hasCurrentSpot()) {
            final PlaySession current = playSession;
            AnalyticsTracker.instance.onPrerollFinished(current);
            BaseEventStream.getInstance().sendSkippedPrerollEvent();
            BasePlayer.getInstance().stopWithEvent("SkipPreroll", 11);
        }
    }

    public boolean enterPip() {
        if (BasePlayer.getInstance().supportsPip()) {
            try {
                // Any failure to enter picture-in-picture returns false instead of propagating.
                getActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        // Pauses the executor, then saves history, using the resume position when none has been
        // reported.
        final PausableExecutor executor = this.playerHandler;
        executor.paused = true;
        executor.allowRun = true;
        super.onStop();
        final int playback = elapsedTime;
        saveHistoryAndSetResult(playback <= 0 ? getResumePosition() : playback, "onStop", true);
    }

    public final void startPlay(final boolean afterRestore) {
        // A fresh start resets spotIndex to -1, so startPreroll's pre-increment begins at spot 0,
        // and seeds totalDuration from the session's or the download's content.
        if (!afterRestore) {
            final PlaySession session = playSession;
            if (session != null) {
                session.spotIndex = -1;
                totalDuration = (int) session.content.duration;
            } else {
                final DownloadItem download = downloadContent;
                if (download == null) {
                    ErrorReporter.getInstance().record(new L.UnExpectedBehavior("VideoPlayer",
                            "startPlay playSession NULL ! invalidApp?" + AppUtils.isInvalidApp()));
                    return;
                }
                totalDuration = (int) download.getContent().duration;
            }
        } else {
            final PlaySession session = playSession;
            if (session != null && session.hasCurrentSpot()) {
                // Replay the spot that was interrupted
                final PlaySession current = playSession;
                if (current.hasCurrentSpot()) {
                    // startPreroll increments before reading, so stepping back replays the same
                    // spot: an index of 1 becomes 0 and is picked again as 1.
                    current.spotIndex--;
                }
            }
        }
        // Clears any retry state before choosing what to play.
        retryCountHigh = false;
        renderRetryPending = false;
        retryPending = false;
        elapsedTime = getResumePosition();

        // Posted to the view so the seek max and controls update after the view is laid out.
        getView().post(updateSeekMax);
        getView().post(updateControlsRunnable);

        final int position = elapsedTime;
        // A session starting at 0 tries spots first and falls back to main content from the start.
        // Any other position, or a download, resumes main content directly.
        if (playSession != null && position == 0) {
            if (!startPreroll(afterRestore)) {
                mainContentPlaying = false;
                startPlayback(false, afterRestore);
            }
        } else {
            mainContentPlaying = true;
            startPlayback(true, afterRestore);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers with the analytics tracker once, to receive onEvent. Playback starts with
        // afterRestore true when state was saved. With no content, the activity is finished.
        hideControls(false);
        refreshPlaybackUi();
        getView().requestFocus();

        final AnalyticsTracker tracker = AnalyticsTracker.instance;
        if (tracker != null) {
            synchronized (tracker.listeners) {
                if (!tracker.listeners.contains(this)) {
                    tracker.listeners.add(this);
                }
            }
        } else {
            ErrorReporter.getInstance().record(new L.UnExpectedBehavior("VideoPlayer",
                    "onViewCreated NULL StarzAnalytics - playSession : " + playSession
                            + " ,, downloadContent : " + downloadContent
                            + " ,, pip?" + BasePlayer.isInPictureInPicture(getActivity())
                            + " ,, invalidApp?" + AppUtils.isInvalidApp()));
        }

        if (currentContent != null) {
            Firebase.getInstance().sendCustomTagNameEvent(currentContent, "_Play");
            startPlay(savedInstanceState != null);
        } else {
            ErrorReporter.getInstance().record(new L.UnExpectedBehavior("VideoPlayer",
                    "onViewCreated NO Content Detectable - playSession : " + playSession
                            + " ,, downloadContent : " + downloadContent
                            + " ,, pip?" + BasePlayer.isInPictureInPicture(getActivity())
                            + " ,, invalidApp?" + AppUtils.isInvalidApp()));
            if (AppUtils.isFragmentHostAlive(getActivity())) {
                getActivity().finish();
            }
        }
    }

    public final void stopPlayback(final boolean pauseMode) {
        // Downloads have no session, so nothing is stopped or reported for them.
        if (playSession == null) {
            final DebugSettingsManager settings = DebugSettingsManager.instance;
            if (settings != null && settings.isToastEnabled()) {
                Toast.makeText(application, "startThreadPlayStopped - !! Nothing to STOP ! ", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The updater is stopped even while a retry is pending.
        if (playbackUpdateTask != null || retryPending) {
            stopPlaybackUpdate();
        }

        // The loading image is suppressed while autoroll is pending, because showLoading treats
        // that case as resuming.
        final PausableExecutor executor = this.playerHandler;
        executor.dispatch(new Runnable() {
            @Override
            public void run() {
                if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
                showLoading(autorollPending);
            }
        }, executor.owner, true, -1L);

        final int playback = elapsedTime;
        saveHistoryAndSetResult(playback <= 0 ? getResumePosition() : playback, "startThreadPlayStopped", false);

        // Skipped after pauseAndGetPosition(true). Playback finishes directly only when the
        // request was not queued, no autoroll launched and content is queued.
        if (!skipStopRequest) {
            final BaseApiRequest stopPlay = new PlaybackRequest(application, playbackCallback,
                    PlaybackRequest.PlaybackParams.forStop(playSession));
            if (pauseMode) {
                stopPlay.logCancellations = false;
            }
            if (!RequestManager.instance.enqueue(null, stopPlay) && !isAutorollAvailable() && autorollContent != null) {
                this.playerHandler.post(finishPlayback);
            }
        }
    }

    public final void stopPlaybackUpdate() {
        if (playbackUpdateTask == null) {
            final DebugSettingsManager settings = DebugSettingsManager.instance;
            if (settings != null && settings.isToastEnabled()) {
                Toast.makeText(application, "stopThreadUpdate - !! Nothing to STOP ! ", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        final DebugSettingsManager settings = DebugSettingsManager.instance;
        if (settings != null && settings.isToastEnabled()) {
            Toast.makeText(application, "stopThreadUpdate ", Toast.LENGTH_SHORT).show();
        }
        // Cancels the timers and drops the updater, so startPlayback can create a fresh one.
        playbackUpdateTask.cancelTimers();
        playbackUpdateTask = null;
    }

    @Override
    public void onChanged(Object result) {
        // Follows the add-to-playlist operation. On success it swaps the toolbar icon, fades the
        // toolbar after 3 s and moves the operation on; on errorPrompt it shows the error dialog.
        final OperationViewModel.OperationStateItem state = (OperationViewModel.OperationStateItem) result;
        final OperationViewModel.OperationState operation = state.owner;
        if (state == operation.success) {
            final PlayerToolbar toolbar = playerToolbar;
            final Drawable drawable = toolbar.getContext().getResources()
                    .getDrawable(R.drawable.player_toolbar_added_to_playlist_icon);
            toolbar.addPlaylistButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            toolbar.postDelayed(toolbar.fadeRunnable, 3000L);
            operation.transition(Boolean.TRUE, null, this, false);
        } else if (state == operation.errorPrompt) {
            DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(operation.error, getResources()),
                    ErrorDescriber.getMessage(operation.error, getResources()), null, this);
        }
    }

    @Override
    public CatalogContent getCurrentPlayContent() {
        return currentContent;
    }

    @Override
    public BasePlayer.PlaySession getCurrentPlaySession() {
        // Both sources are player sessions, so callers get the download when no stream session
        // exists.
        final BasePlayer.PlaySession session = playSession;
        return session == null ? downloadContent : session;
    }

    @Override
    public void notifyPlayerBufferEnd(Boolean buffering, boolean subtitle, long duration) {
        notifyPlayerBusyInOperation(false, "STOP_BUFFER");
    }

    @Override
    public void notifyPlayerBufferStart(Boolean buffering, boolean subtitle, long duration, long position) {
        // Buffering is shown after a one-second delay only during main content, away from the
        // resume point (where the initial buffer happens), and not for subtitles or an explicit
        // buffering flag. For example, resume point 300 ignores position 300000.
        if (position != 0L) {
            final PlaySession session = playSession;
            if (session != null && !session.hasCurrentSpot() && playSession.getResumePointSeconds() * 1000L != position
                    && !subtitle && (buffering == null || !buffering)) {
                uiHandler.postDelayed(bufferStartRunnable, 1000L);
            }
        }
    }

    @Override
    public void notifyPlayerBusyInOperation(final boolean busy, String reason) {
        if (getActivity() != null && getView() != null) {
            // Any busy change first cancels a delayed buffer start. Casting ignores these changes,
            // and busy is ignored while the player still awaits a duration.
            uiHandler.removeCallbacks(bufferStartRunnable);
            if (BasePlayer.getInstance().isCasting()) {
                return;
            }
            final PausableExecutor executor = this.playerHandler;
            executor.dispatch(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
                    if (busy && BasePlayer.getInstance().awaitingDuration) {
                        return;
                    }
                    if (busy) {
                        showLoading(false);
                    } else {
                        hideLoading();
                    }
                }
            }, executor.owner, true, -1L);
        }
    }

    @Override
    public boolean notifyPlayerErrorRetry(boolean renderStart, int retry, String media, boolean codecNotification) {
        // Always accepts the retry. A render-start retry sets only renderRetryPending; otherwise
        // retryCountHigh records whether more than one retry happened.
        retryPending = true;
        if (!renderStart) {
            if (playSession == null && downloadContent == null) {
                ErrorReporter.getInstance().record(new L.UnExpectedBehavior("VideoPlayer",
                        "notifyPlayerErrorRetry NO PlaySession !! immediate : " + renderStart
                                + " , count : " + retry
                                + " , retryAfterRender :" + codecNotification
                                + " , error : " + media
                                + " ,, invalidApp?" + AppUtils.isInvalidApp()));
            }
            retryCountHigh = retry > 1;
            renderRetryPending = false;
        } else {
            renderRetryPending = true;
        }
        return true;
    }

    @Override
    public void notifyPlayerMediaOpened(String mediaUrl, long duration) {
        if (!BasePlayer.getInstance().isReleased() && !BasePlayer.getInstance().isCasting()) {
            final List<CodecName> audio = BasePlayer.getInstance().getAudioLanguages();
            final List<CodecName> subtitles = BasePlayer.getInstance().getTextLanguages();
            // The copies are taken before Off is inserted, so track names are made unique among
            // the real languages only.
            final List<CodecName> cloneAudio = new ArrayList<>(audio);
            final List<CodecName> cloneSubtitles = new ArrayList<>(subtitles);
            subtitles.add(0, CodecName.UNKNOWN);

            // Populate track selector
            audioLangGroup.removeAllViews();
            for (CodecName track : audio) {
                addLanguageOption(track, audioLangGroup, cloneAudio);
            }
            subtitleLangGroup.removeAllViews();
            for (CodecName track : subtitles) {
                addLanguageOption(track, subtitleLangGroup, cloneSubtitles);
            }
            // The layout listener sizes the pane against the window once options are added.
            audioPane.addOnLayoutChangeListener(audioPaneLayoutListener);
        }
        refreshPlaybackUi();
        // The duration is in milliseconds: 5400500 gives 5400.
        totalDuration = (int) (duration / 1000.0F);
        if (!AppUtils.isFragmentAlive(this)) return;
        playerHandler.post(updateSeekMax);
    }

    @Override
    public synchronized void notifyPlayerPosition(long position, long duration, long decision) {
        // Zero duration, an unchanged second, and positions past the end are ignored.
        if (duration == 0L) {
            return;
        }
        if (getActivity() != null && getView() != null) {
            final long seconds = position / 1000L;
            if (elapsedTime == seconds) {
                return;
            }
            if (position > duration && seconds > totalDuration) {
                return;
            }
            elapsedTime = (int) seconds;
            // The controls are refreshed only while visible. The progress task runs only for main
            // content.
            if (videoControls.getVisibility() != View.GONE) {
                playerHandler.post(updateControlsRunnable);
            }
            if (!BasePlayer.getInstance().isIdle()) {
                final PlaySession session = playSession;
                if (session == null || !session.hasCurrentSpot()) {
                    playerHandler.post(updateProgressRunnable);
                    // A heartbeat is sent every 20 minutes of wall time (1,200,000 ms), measured
                    // from the last start.
                    if (System.currentTimeMillis() - lastHeartbeatTime >= 20 * 60 * 1000L) {
                        AnalyticsHelper.getInstance().sendContentHeartbeatEvent(getCurrentPlaySession(), ScreenId.player);
                        lastHeartbeatTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    @Override
    public void notifyPlayerPreStop(String url, long position, boolean byUser, boolean completed, boolean shouldFinish,
                                    boolean autoStop, boolean released) {
    }

    @Override
    public void notifyPlayerRenderStart(final String mediaUrl, final boolean started) {
        // On render start the loading screen is hidden. After casting, playback pauses once and
        // fromCast is cleared.
        if (started) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
                    hideLoading();
                    if (fromCast) {
                        pauseAndGetPosition(false);
                        fromCast = false;
                    }
                }
            });
            final DebugSettingsManager settings = DebugSettingsManager.instance;
            // Debug only: opens the track selector or refreshes an open one with the current
            // tracks.
            if (settings != null && settings.isTrackSelectEnabled()) {
                final TrackSelectorDialog selector = AppUtils.findChildFragmentMatching(this, TrackSelectorDialog.class, null, 0);
                if (selector == null) {
                    TrackSelectorDialog.show(this, BasePlayer.getInstance().getVideoTracks(),
                            BasePlayer.getInstance().bitrateInfo.findVideoTrack());
                } else {
                    final List<BasePlayer.VideoTrack> trackList = BasePlayer.getInstance().getVideoTracks();
                    final BasePlayer.VideoTrack activeTrack = BasePlayer.getInstance().bitrateInfo.findVideoTrack();
                    selector.tracks.clear();
                    selector.tracks.addAll(trackList);
                    selector.activeTrack = activeTrack;
                    ((RecyclerView) selector.getView().findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void notifyPlayerSeekDone(float position) {
        if (!AppUtils.isFragmentAlive(this)) return;
        // Resumes playback after a seek and hides the double-tap indicators at once.
        playerHandler.post(seekDoneRunnable);
        hideDoubleTapIndicators.run();
    }

    @Override
    public void notifyPlayerStart(String url) {
        // A successful start clears the retry state and the queued content.
        retryCountHigh = false;
        renderRetryPending = false;
        retryPending = false;
        autorollContent = null;
    }

    @Override
    public void notifyPlayerStop(String url, long position, boolean byUser, boolean completed, boolean shouldFinish,
                                 boolean autoStop, boolean released) {
        // A stop after the fragment is gone still stops the session.
        if (!AppUtils.isFragmentAlive(this)) {
            stopPlayback(false);
            return;
        }

        final PlaySession session = playSession;
        // For downloads, a retry restarts playback, no download finishes, and otherwise
        // handlePlayStop decides.
        if (session == null) {
            if (retryPending && !renderRetryPending && downloadContent != null) {
                this.playerHandler.post(restartPlaybackRunnable);
            } else if (downloadContent == null) {
                this.playerHandler.post(finishPlayback);
            } else {
                handlePlayStop();
            }
            return;
        }

        final boolean playingPreroll = session.hasCurrentSpot();
        boolean acceptCallback = true;
        // The spot completion event is sent once per spot.
        if (playingPreroll && completed && !completedEventSent) {
            completedEventSent = true;
            AnalyticsHelper.getInstance().sendVideoCompleteEvent(getCurrentPlaySession(), ScreenId.player);
        }

        // Only the callback of the spot currently playing is accepted
        if (playSession.hasCurrentSpot()) {
            if (!playSession.getCurrentSpotName().equalsIgnoreCase(url)) {
                final PlaySession current = playSession;
                matched:
                {
                    if (current.hasCurrentSpot()) {
                        final PrerollParameters preroll = current.preroll;
                        if (preroll == null) {
                            acceptCallback = current.prerollUrls.contains(url);
                        } else {
                            for (PromotedLink spot : preroll.links) {
                                if (spot != null) {
                                    final String spotUrl = spot.url;
                                    if (spotUrl != null && spotUrl.equalsIgnoreCase(url)) {
                                        break matched;
                                    }
                                }
                            }
                            acceptCallback = false;
                        }
                    } else {
                        acceptCallback = false;
                    }
                }
                acceptCallback = false;
            }
        } else {
            acceptCallback = false;
        }

        // Parsed as exitPending, or an unaccepted callback unless both retry flags are set.
        if (exitPending || !acceptCallback && (!retryPending || !renderRetryPending)) {
            stopPlayback(false);
        }

        if (playSession.getMediaUrl() != null && url != null
                && (playSession.getMediaUrl().equalsIgnoreCase(url) || acceptCallback)) {
            // While a retry is pending, the stop response drives the restart instead.
            if (retryPending) {
                return;
            }
            if (acceptCallback && !exitPending) {
                final PausableExecutor executor = this.playerHandler;
                executor.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
                        // A paused executor outside PiP means the app is in the background, so
                        // playback finishes instead of opening the next item.
                        if (playerHandler.paused && !BasePlayer.isInPictureInPicture(getActivity())) {
                            finishPlayback.run();
                            return;
                        }
                        // The next spot plays, or main content when the spots are used up.
                        if (!startPreroll(false)) {
                            startPlayback(true, false);
                        }
                        showLoading(false);
                    }
                }, executor.owner, true, -1L);
            } else if (shouldFinish) {
                // Any other stop finishes only when the player asks for it.
                this.playerHandler.post(finishPlayback);
            }
        }
    }

    @Override
    public void notifyPlayerVolumeAttenuation(float volume, boolean attenuated) {
        refreshPlaybackUi();
    }

    @Override
    public boolean seek(boolean forward) {
        return skip(forward);
    }

    public boolean skip(boolean forward) {
        if (application != null && AppUtils.isFragmentAlive(this)) {
            // Skips 10 s: elapsed 95 forward asks for 105000 ms, and any position the player
            // returns corrects elapsedTime. It returns true even when no position comes back.
            final Long timePosition = BasePlayer.getInstance().seekToPosition((elapsedTime + (forward ? 10L : -10L)) * 1000L, null, null);
            if (timePosition != null) {
                elapsedTime = (int) (timePosition / 1000L);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the player re-apply its state after configuration changes.
        BasePlayer.getInstance().refreshState();
    }

    public void toggleVolumeMuting(Boolean status) {
        if (application != null && AppUtils.isFragmentAlive(this)) {
            // Mutes or unmutes and refreshes the mute and volume UI.
            BasePlayer.getInstance().setMuted(status, true, false);
            refreshPlaybackUi();
        }
    }

    @Override
    public boolean seekTo(long offset, boolean relative) {
        final Application app = this.application;
        if (app != null && AppUtils.isFragmentAlive(this)) {
            // The offset is in milliseconds. Relative seeks add to elapsed seconds, so 60 plus
            // 15000 gives 75000 ms; an absolute 15500 truncates to 15 s.
            final int target = (relative ? elapsedTime : 0) + (int) (offset / 1000L);
            final Long timePosition = BasePlayer.getInstance().seekToPosition(target * 1000L, null, null);
            if (timePosition != null) {
                elapsedTime = (int) (timePosition / 1000L);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean tryPlay(OperationPlayback.PlaybackRunnable playbackRunnable) {
        // In PiP, the request is kept and the player activity is brought to the front with an
        // exit-PiP extra; true tells callers not to proceed.
        if (BasePlayer.getInstance().supportsPip() && getActivity().isInPictureInPictureMode()) {
            pipRequest = playbackRunnable;
            final Intent intent = new Intent(getActivity(), AVideoPlayer.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.exit.pip", true);
            getActivity().startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public PausableExecutor getExecutor() {
        return playerHandler;
    }

    @Override
    public void showPlayerError(PlaybackError error, boolean ignore) {
        final FragmentActivity activity = getActivity();
        if (AppUtils.isFragmentAlive(this) && AppUtils.isFragmentHostAlive(activity) && !BasePlayer.isInPictureInPicture(activity)) {
            final String errorTitle;
            final String errorMessage;
            // Title and message depend on the error's ordinal. Ordinals 3 and 5 show no dialog and
            // close playback silently; all others show one.
            switch (error.ordinal()) {
                case 1:
                    errorTitle = getString(R.string.were_not_feeling_much_of_a_connection);
                    errorMessage = getString(R.string.check_your_internet_or_wifi_and_try_again);
                    break;
                case 2:
                    errorTitle = getString(R.string.there_appears_to_be_a_playback_error).toUpperCase();
                    errorMessage = getString(R.string.if_this_problem_persists_please_restart_your_device);
                    break;
                case 3:
                case 5:
                    errorTitle = null;
                    errorMessage = null;
                    break;
                case 4:
                    errorTitle = getString(R.string.playback_error);
                    errorMessage = getString(R.string.sorry_your_device_is_unsupported_for_playback_still_you_can_cast_playback);
                    break;
                default:
                    errorTitle = getString(R.string.playback_error);
                    errorMessage = getString(R.string.sorry_a_playback_error_occurred_please_try_again);
                    break;
            }

            // Cancel player retry
            renderRetryPending = false;
            retryCountHigh = false;
            retryPending = false;

            // Debug builds append the player position to the title. The dialog tag makes
            // provideListener return playerErrorListener.
            if (errorTitle == null && errorMessage == null) {
                BasePlayer.getInstance().closePlayback("VideoPlayer.showError.NoSHow", false, true, false, false);
            } else {
                GoogleAnalytics.getInstance().sendModalViewEvent(PageGroup.playback_errors);
                DrawableDialog.showTypedMessage(errorTitle
                                + (DebugSettingsManager.instance == null ? "" : " - at " + BasePlayer.getInstance().getCurrentPosition()),
                        errorMessage, "com.alroto.android.starzcommon.player.ERROR", this);
            }
            return;
        }
        if (AppUtils.isFragmentHostAlive(activity)) {
            playerHandler.post(finishPlayback);
        }
    }

    @Override
    public boolean onEvent(JSONObject msg) {
        if (svaLogView != null) {
            final DebugSettingsManager settings = DebugSettingsManager.instance;
            if (settings != null && settings.isOnscreenLogEnabled()) {
                final long curtime = System.currentTimeMillis();
                final String subType = msg.optString("eventSubtype");
                // Each event is shown as its type, plus a subtype when present, under a time
                // stamp, newest first.
                final String msgStr = msg.optString("eventType") + (!TextUtils.isEmpty(subType) ? "-" + subType : "");
                svaLogBuffer.insert(0, "\n-----------"
                        + DateUtils.formatSameDayTime(curtime, curtime, DateFormat.SHORT, DateFormat.MEDIUM)
                        + "--\n" + msgStr);
                // The text view is updated through the executor.
                final PausableExecutor executor = this.playerHandler;
                executor.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (!AppUtils.isFragmentAlive(VideoPlayerFragment.this)) return;
                        svaLogView.setText(svaLogBuffer);
                    }
                }, executor.owner, true, -1L);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean skipToNext() {
        if (getActivity() != null && getView() != null && !BasePlayer.getInstance().isReleased()) {
            // Same rules as skipToPrevious, for next content and event 10.
            if (autorollContent != null) {
                return false;
            }
            final PlaySession session = playSession;
            if (session != null && !session.hasCurrentSpot() && playSession.content.getNextContent() != null) {
                autorollContent = playSession.content.getNextContent();
                BasePlayer.getInstance().stopWithEvent("processNextKey", 10);
                return true;
            }
        }
        return false;
    }

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        if (dialog instanceof DrawableDialog) {
            // Error-tagged dialogs get playerErrorListener, other drawable dialogs finish
            // playback, and the resume and track dialogs get their own listeners. Anything else
            // gets null.
            if (dialog.getTag().equalsIgnoreCase("com.alroto.android.starzcommon.player.ERROR")) {
                return playerErrorListener;
            }
            return playerErrorFallbackListener;
        }
        if ("RESUME DECISION".equalsIgnoreCase(dialog.getTag())) {
            return resumeDecisionListener;
        }
        if (dialog instanceof TrackSelectorDialog) {
            return trackSelectorListener;
        }
        return null;
    }

    public final void addLanguageOption(final CodecName track, final RadioGroup group, final List<CodecName> languages) {
        // Inflating into the group attaches the button, so it is the last child. The tag serves
        // selectLanguage and the generated id serves check; UNKNOWN is labelled Off, and a 1 dp
        // separator follows each button.
        getLayoutInflater().inflate(R.layout.rd_lang, group);

        final RadioButton button = (RadioButton) group.getChildAt(group.getChildCount() - 1);
        button.setTag(track);
        button.setId(View.generateViewId());
        button.setText(track == CodecName.UNKNOWN ? getResources().getString(R.string.off) : track.getUniqueName(languages));

        final View separator = new View(getContext());
        separator.setBackgroundColor(getResources().getColor(R.color.color06_33));
        group.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUtils.dpToPx(1.0F, getResources())));
    }

    @Override
    public void notifyPlayerPauseStateChange(boolean paused, boolean auto) {
    }

    @Override
    public void notifyPlayerShouldStartRender(String url, long position) {
    }

    @Override
    public void notifyPlayerUnexpectedDolby(int type) {
    }

    /** Set by the hosting activity once a pending playback is posted on leaving picture-in-picture, so it is not entered again. */
    public boolean stopRequested = false;
}

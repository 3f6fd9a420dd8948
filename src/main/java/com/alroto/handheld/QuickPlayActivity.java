/*
 * Plays a promo preview from the PlaySession in the intent, in sensor landscape on the shared
 * BasePlayer. Player callbacks set the progress bar maximum, move it in milliseconds and update
 * the elapsed and remaining labels. A player stop finishes the activity with RESULT_OK only for
 * completed playback. A single tap shows the controls and posts hideRunnable on fragmentQueue with
 * a 2000 ms delay. That runnable starts a 500 ms linear fade from alpha 1 to 0, which ends in
 * hideControls. Callers start it for a result from a fragment with start or show.
 */
package com.alroto.handheld;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;

import app.account.CatalogContent;
import model.PlaySession;
import app.api.PlaybackRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.base.BaseActivity;
import app.update.PausableExecutor;

import player.BasePlayer;
import player.PlaybackError;

import java.util.Objects;

/**
 * QuickPlay is used for promo video previews.
 */

public class QuickPlayActivity extends BaseActivity implements BasePlayer.PlayerCallback, SpecialExceptionHandler.ErrorListener
{

    /**
     * This is the immersive set applied by setFullscreen(false): system bars are hidden and the
     * layout extends under them.
     */
    private static final int DEFAULT_FLAG = 0 |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE;

    public static void start(Fragment fragment, PlaySession playSession)
    {
        // The result code reports whether the preview played through: RESULT_OK when it did,
        // RESULT_CANCELED otherwise.
        fragment.startActivityForResult(new Intent(fragment.requireContext(), QuickPlayActivity.class)
                        .putExtra("QuickPlayActivity-session", playSession),
            RequestCodes.of(11));
    }

    public static void show(Fragment fragment, PlaySession playSession)
    {
        start(fragment, playSession);
    }

    public PausableExecutor fragmentQueue = new PausableExecutor(this);
    public ProgressBar progressBar;
    public TextView remainingText;
    public TextView progressText;
    public View controls;
    public PlaySession playSession;

    /**
     * These are whole seconds derived from the millisecond callbacks and are used only for the
     * time labels.
     */
    public long positionSec;
    public long durationSec;

    public GestureDetector gestureDetector;

    /**
     * Fades the controls' alpha from 1 to 0; it is started only by hideRunnable.
     */
    public ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
    public final Interpolator interpolator = new LinearInterpolator();
    public Runnable hideRunnable = () -> QuickPlayActivity.this.fadeAnimator.start();

    @Override
    public CatalogContent getCurrentPlayContent()
    {
        return this.playSession.content;
    }

    @Override
    public BasePlayer.PlaySession getCurrentPlaySession()
    {
        return this.playSession;

    }

    @Override
    public void onResumeFragments()
    {
        Objects.toString(playSession);
        super.onResumeFragments();

        // The player is resumed with the same togglePause arguments used at render start. Then the
        // queue is resumed and the controls are hidden, so returning to the activity shows the
        // video without controls.
        BasePlayer.getInstance().togglePause(false, true);
        fragmentQueue.resume();
        hideControls();
    }

    @Override
    public void onBackPressed()
    {
        // Example: with duration 120, a position of 120 gives 120 > 119 and RESULT_OK, while a
        // position of 119 gives RESULT_CANCELED.
        setResult((playSession.position > playSession.content.duration - 1) ? RESULT_OK : RESULT_CANCELED);
        getOnBackPressedDispatcher().onBackPressed();
    }

    public final void hideControls()
    {
        // The order matters: cancelling a running fade triggers onAnimationCancel, which makes the
        // controls visible and opaque, so GONE and alpha 0 must be set after the cancel.
        fragmentQueue.cancel(hideRunnable);

        setFullscreen(false);
        fadeAnimator.cancel();
        controls.setVisibility(View.GONE);
        controls.setAlpha(0f);
    }

    @Override
    public void showPlayerError(PlaybackError playbackError, boolean duringInitialize)
    {
        Objects.toString(playbackError);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        AppUtils.isActivityLandscape(this);
        Objects.toString(playSession);
        // If the device turns to portrait, sensor landscape is requested again.
        if (!AppUtils.isActivityLandscape(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (StarzApplication.redirectIfInvalidApp(this))
            return;

        setContentView(R.layout.quick_video_player);
        // The session's position is used below as the start point, converted to milliseconds.
        playSession = getIntent().getParcelableExtra("QuickPlayActivity-session");
        AppUtils.isActivityLandscape(this);
        Objects.toString(playSession);
        progressBar = (ProgressBar) findViewById(R.id.timeline_progress);
        controls = findViewById(R.id.controls_n_info);

        remainingText = (TextView) findViewById(R.id.txtRemaining);
        progressText = (TextView) findViewById(R.id.txtProgress);

        // The labels start at 00:00 and the bar maximum stays 0 until notifyPlayerMediaOpened
        // supplies the duration.
        progressText.setText(android.text.format.DateUtils.formatElapsedTime(0L));
        remainingText.setText(android.text.format.DateUtils.formatElapsedTime(0L));
        progressBar.setProgress(0);
        progressBar.setMax(0);

        findViewById(R.id.close).setOnClickListener(v -> onBackPressed());

        ((AspectRatioFrameLayout) findViewById(R.id.play_video_frame)).setAspectRatio(16f / 9.0f);
        ((AspectRatioFrameLayout) findViewById(R.id.play_video_frame)).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        // Binds the shared player's output to this activity's surface and registers this activity
        // as its callback.
        BasePlayer.getInstance().attachView((SurfaceView) findViewById(R.id.play_video_render), this, false, false, null);

        // Example: a session position of 30 opens the media at 30000 ms.
        BasePlayer.getInstance().openWithKeys(playSession.getMediaUrl(), playSession.getLicenseUrl(), null, playSession.position * 1000L);

        // Both the controls and the window get the same listener. It consumes every touch but
        // feeds only touches outside the controls to the gesture detector, so taps on the controls
        // do not toggle them.
        controls.setOnTouchListener(touchListener);

        getWindow().getDecorView().setOnTouchListener(touchListener);

        gestureDetector = new GestureDetector(this, gestureListener);

        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            float alpha = 0.0f;


            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                // With the linear 500 ms fade, alpha reaches 0.5 at about 250 ms; from then on the
                // immersive flags are applied again.
                alpha = (float) valueAnimator.getAnimatedValue();
                controls.setAlpha(alpha);
                if (alpha <= .5f)
                    setFullscreen(false);


            }
        });

        fadeAnimator.setDuration(500);
        fadeAnimator.setInterpolator(interpolator);
        fadeAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // A finished fade ends in hideControls. A cancelled fade, for example by a new
                // tap, leaves the controls fully visible and opaque.
                hideControls();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
                controls.setVisibility(View.VISIBLE);
                controls.setAlpha(1.f);
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    }

    @Override
    public void onDestroy()
    {
        isChangingConfigurations();
        Objects.toString(playSession);
        // releaseCallback runs on every destroy; detachCallback runs only when the destroy is not
        // caused by a configuration change.
        BasePlayer.getInstance().releaseCallback("QuickPreview-onDestroyView", QuickPlayActivity.this);
        if (isChangingConfigurations())
        {
            super.onDestroy();
            return;
        }

        BasePlayer.getInstance().detachCallback(this);

        super.onDestroy();
    }

    @Override
    public void notifyPlayerBusyInOperation(boolean in, String ctx)
    {

    }

    @Override
    public void notifyPlayerBufferStart(Boolean isSticky, boolean stallDuration, long srcPosMs, long targetPosMs)
    {

    }

    @Override
    public void notifyPlayerBufferEnd(Boolean isSticky, boolean b, long l)
    {

    }

    @Override
    public void notifyPlayerShouldStartRender(String eventTime,  long l)
    {
    }

    @Override
    public String getScreenName()
    {
        return "QuickPlayTrailer";
    }

    @Override
    public void notifyPlayerStart(String eventTime )
    {

    }

    @Override
    public void notifyPlayerRenderStart(String eventTime, boolean completed)
    {
        // When rendering starts, the player is unpaused and set to full volume.
        BasePlayer.getInstance().togglePause(false, true);
        BasePlayer.getInstance().setVolumeLevel(1.0f, false, false);
    }

    @Override
    public void notifyPlayerPauseStateChange(boolean isPaused, boolean manual)
    {

    }

    @Override
    public void notifyPlayerVolumeAttenuation(float currentVolume , boolean isChangingConfiguration)
    {

    }

    @Override
    public void notifyPlayerPosition(long position, long sticky_bufferingPositionMs , long blockerPositionMs)
    {
        // Example: position 65400 ms gives positionSec 65 and the label 1:05; with durationSec 120
        // the remaining label reads 0:55. The bar takes raw milliseconds because its maximum was
        // set in milliseconds.
        positionSec = position / 1000;

        progressBar.setProgress( (int) position);

        remainingText.setText(android.text.format.DateUtils.formatElapsedTime(durationSec - positionSec));
        progressText.setText(android.text.format.DateUtils.formatElapsedTime(positionSec));

    }

    @Override
    public boolean notifyPlayerErrorRetry(boolean isSticky, int retryNumber, String message, boolean shouldShowUiMessage)
    {
        return false;
    }

    @Override
    public void notifyPlayerPreStop(String eventTime,  long position, boolean isSticky, boolean completed, boolean error, boolean destroy, boolean isQuickPreviewPlay)
    {

    }

    @Override
    public void notifyPlayerStop(String eventTime,  long position, boolean isSticky, boolean completed, boolean error, boolean destroy, boolean isQuickPreviewPlay)
    {
        // The activity finishes on every stop, with the result set from completed.
        if (completed)
        {
            // A stop report is sent only for completed playback, and not when the session
            // is already stopped.
            if (playSession != null && !playSession.stopped)
            {
                PlaybackRequest r = new PlaybackRequest((Context) this, (ResponseListener) null, PlaybackRequest.PlaybackParams.forStop(playSession));
                RequestManager.instance.enqueue(null, r);

                toString();
                Objects.toString(playSession);
            }
        }
        setResult(completed ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void notifyPlayerMediaOpened( String eventTime,  long durationMs)
    {
        // The maximum is set in milliseconds to match the progress updates. durationSec uses
        // integer division, so 90500 ms becomes 90.
        progressBar.setMax((int) durationMs);
        durationSec = durationMs / 1000;
    }

    @Override
    public void notifyPlayerSeekDone( float buffer)
    {

    }

    @Override
    public void notifyPlayerUnexpectedDolby(int what)
    {

    }

    @Override
    public void onPause()
    {
        // Pausing the queue before the base onPause keeps queued tasks from running while the
        // activity is paused.
        fragmentQueue.paused = true;
        super.onPause();
    }

    public final void setFullscreen(boolean showSystemUi)
    {
        // On devices other than a Fire Stick this does nothing. true leaves only the layout flags,
        // so the system bars show; false applies DEFAULT_FLAG. The flags are written only when
        // they differ from the current ones.
        if (!AppUtils.isFireStickDevice(this))
            return;

        View decorView = getWindow().getDecorView();
        int uiOptions = showSystemUi
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : DEFAULT_FLAG;
        if (uiOptions != decorView.getSystemUiVisibility())
            decorView.setSystemUiVisibility(uiOptions);

    }

    public View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, final MotionEvent motionEvent)
        {
            Objects.toString(view);
            Objects.toString(view == null ? null : view.getTag());

            if (view != controls)
                gestureDetector.onTouchEvent(motionEvent);

            return true;
        }
    };

    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            Objects.toString(e);

            // hidden is true only on a Fire Stick whose system bars are showing while the controls
            // are not visible; in that case the tap only restores immersive mode.
            boolean hidden = AppUtils.isFireStickDevice(QuickPlayActivity.this) && (getWindow().getDecorView().getSystemUiVisibility() == (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));

            hidden &= (controls.getVisibility() != View.VISIBLE);

            if (hidden)
                setFullscreen(false);
            else
            {
                // Any earlier pending hide is cancelled and a new one is posted, so the controls
                // stay up for 2000 ms after the last tap. The system bars are shown, and any
                // running fade is cancelled before the controls are made opaque.
                fragmentQueue.cancel(hideRunnable);
                fragmentQueue.postDelayed(hideRunnable, 2000L);
                setFullscreen(true);
                fadeAnimator.cancel();
                controls.setVisibility(View.VISIBLE);
                controls.setAlpha(1.f);
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            Objects.toString(e);
            // A double tap is consumed and does nothing.
            return true;
        }
    };

}

package com.alroto.handheld;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.TracksChooserDialogFragment;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import castscreen.CastScreenActivity;
import com.google.android.gms.common.internal.Preconditions;
import androidx.core.content.ContextCompat;
import app.update.LocaleManager;
import app.update.PausableExecutor;
import app.analytics2.FeatureFlag;
import app.analytics2.FeatureFlags;
import app.account.CatalogContent;
import app.filterdrawer.CardImageSizing;
import app.login.VolumeUpdater;
import seek.SeekBarTask;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

import player.CastManager;

/**
 * Full-screen cast controller for the content on the cast device. It owns a PausableExecutor so
 * the volume seek bar can queue SeekBarTask work on it.
 */
public class CastExpandedActivity extends CastScreenActivity implements PausableExecutor.PausableExecutorOwner {
    public static final int NO_FLAGS = 0;
    public CastManager.SafeListener castCallback;
    /**
     * Updates this screen on cast content, status and session events.
     */
    public class CastListener implements CastManager.PlaybackListener, CastManager.SessionListener, CastManager.ContentChangeListener {

        @Override
        public void onMetadataUpdated() {
            // Nothing to do here in this activity
        }

        @Override
        public void onContentChanged(CatalogContent item, int status) {
            // Content changed; update the background
            updateBackgroundImages();
        }

        @Override
        public void onStatusUpdated() {
            // The status callback can arrive on any thread, so the volume view is updated through
            // runOnUiThread.
            final double currentVolume = CastManager.getRemoteVolume();
            runOnUiThread(new VolumeUpdater(CastExpandedActivity.this, currentVolume));
        }

        @Override
        public void onSessionStarted() {
            if (AppUtils.isNetworkConnected()) {
                // Playback is started for currentContent only while the network is up. Without a
                // connection, a new session starts nothing here.
                OperationPlayback.startPlayback(CastExpandedActivity.this, currentContent, "CastExpandedActivity", Boolean.FALSE, true, false, false, null, 0, false, "From Cast" , null);
            }

        }

        @Override
        public void onSessionStopped() {
        }

        @Override
        public boolean isSafe() {
            // Reports whether this activity can still host UI work.
            return AppUtils.isFragmentHostAlive(CastExpandedActivity.this);
        }
    }
    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context makes resources resolve in the app's selected locale rather
        // than the device locale.
        super.attachBaseContext(LocaleManager.instance.wrapContext(newBase));
    }

    /** These are the controls for play/pause and rewind/forward. */
    public UIMediaController castControls;

    /** The content currently being cast. */
    public CatalogContent currentContent ;
    public PausableExecutor executor = new PausableExecutor(this);
    public ImageButton settingsButton;

    @Override
    public PausableExecutor getExecutor() { return this.executor; }

    /** This should be called when the data changes in CastManager in order to update the UI to reflect those changes. */
    public final void updateBackgroundImages() {
        // Refresh the content ID from the current session if it is not known yet.
        CastManager castManager = CastManager.instance;
        // A content ID of zero or below means it is not known yet. It is refreshed from the
        // session's custom data before the current content is read.
        if (castManager != null && castManager.currentContentId <= 0) {
            castManager.currentContentId = CastManager.getContentId(CastManager.getCustomData(CastManager.getRemoteMediaClientFor(CastManager.getCurrentSession())));
        }

        // Get the content reference.
        currentContent = CastManager.getCurrentContent();
        CatalogContent contentItem = currentContent;

        // Abort if we have no content reference.
        if (contentItem == null) {
            // With no current content, the background images are left unchanged.
            return;
        }

        // Update the blurred image view.
        ImageView imageView = (ImageView) findViewById(R.id.blurred_background_image_view);
        // The image is sized by the view's layout height. A tablet in landscape uses the Grid_Land
        // image type, and every other case uses ExpandedPortrait.
        String imageUrl =
                ImageHelper.getImageUrl(contentItem, imageView.getLayoutParams().height,
                        (AppUtils.isTabletDevice(this) && AppUtils.isActivityLandscape(this)) ?
                                CardImageSizing.CardImageType.Grid_Land : CardImageSizing.CardImageType.ExpandedPortrait,
                        this.getResources());
        // Views that are GONE are skipped, so no image request is made for them.
        if (imageView.getVisibility() != View.GONE) {
            RequestManager requestManager = Glide.with(this);
            ImageHelper.loadImage(requestManager, imageUrl).into(imageView);
        }

        // Update the background image view.
        imageView = (ImageView) findViewById(R.id.background_image_view);
        // Same sizing rule as the blurred image, applied to this view's own layout height.
        imageUrl =
                ImageHelper.getImageUrl(contentItem, imageView.getLayoutParams().height,
                        (AppUtils.isTabletDevice(this) && AppUtils.isActivityLandscape(this)) ?
                                CardImageSizing.CardImageType.Grid_Land : CardImageSizing.CardImageType.ExpandedPortrait,
                        getResources());
        if (imageView.getVisibility() != View.GONE) {
            RequestManager requestManager = Glide.with(this);
            ImageHelper.loadImage(requestManager, imageUrl).into(imageView);
        }
    }

    /** This callback is used to perform manipulations on the UI menu actionbar.  */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cast_toolbar_menu, menu);
        // Get the menu item and attach it to the media route menu item related provider.
        Preconditions.checkMainThread("Must be called from the main thread.");
        Objects.requireNonNull(menu, "null reference");
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        // The inflated cast_toolbar_menu must contain the media route item. Otherwise this fails
        // fast with the item ID in the message.
        if (item == null) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "menu doesn't contain a menu item whose ID is %d.",
                    Integer.valueOf(R.id.media_route_menu_item)));
        }
        try {
            CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        } catch (IllegalArgumentException e) {
            // The exception from attachProvider is rethrown with the item ID so the missing
            // provider can be traced.
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "menu item with ID %d doesn't have a MediaRouteActionProvider.",
                    Integer.valueOf(R.id.media_route_menu_item)));
        }
        FeatureFlags.record(FeatureFlag.CAST_DEFAULT_MEDIA_ROUTER_DIALOG);
        return true;
    }

    /** This is called when the activity is being destroyed.  Release resources here. */
    @Override
    public void onDestroy() {
        // The listener is cleared before release so no callback reaches a controller that is
        // already released.
        if (castControls != null) {
            castControls.setPostRemoteMediaClientListener(null);
            castControls.dispose();
        }
        // Unregister from listening to casting events.
        if (castCallback != null) {
            // castCallback stays null when onCreate returned early, so removal happens only if it
            // was registered.
            CastManager.removeListener(castCallback);
        }
        super.onDestroy();
    }

    /** This is called when the activity is being created.  Set up UI components here. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If super.onCreate throws, the activity finishes before any listener or view is set up.
        // onDestroy then finds castControls and castCallback null.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception | Error e) {
            // Swallow this exception, so we can prevent a crash from escaping out of here
            this.finish();
            return;
        }
        // Redirecting returns before the cast listener is registered, so nothing has to be undone.
        if (StarzApplication.redirectIfInvalidApp(this)) return;

        // Give us a listener for player events.
        CastManager.addListener(this.castCallback = new CastListener());

        // Full screen with a translucent navigation bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Connect up any player controls.
        castControls = new UIMediaController(this);
        View buttonDown = findViewById(R.id.button_1);
        View buttonUp = findViewById(R.id.button_2);
        castControls.bindViewToRewind(buttonDown, 10000L);
        // Rewind and forward are bound with the same 10000L step.
        castControls.bindViewToForward(buttonUp, 10000L);

        settingsButton = (ImageButton) findViewById(R.id.button_settings);
        settingsButton.setClickable(true);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open settings!
                TracksChooserDialogFragment settingsDialog = TracksChooserDialogFragment.newInstance();
                settingsDialog.show(getSupportFragmentManager(), "settings");
            }
        });

        ImageView playPauseToggle = (ImageView) findViewById(R.id.button_play_pause_toggle);
        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);
        Drawable play = ContextCompat.getDrawable(this, R.drawable.play_icon_detail);
        Drawable pause = ContextCompat.getDrawable(this, R.drawable.ic_pause_cast_expanded);
        // The loading indicator is bound with the toggle so it can replace the play/pause icon
        // while media loads.
        castControls.bindImageViewToPlayPauseToggle(playPauseToggle, play, pause, null, loadingIndicator, true);

        // update background image when creating activity the first time
        updateBackgroundImages();
        double currentVolume = CastManager.getRemoteVolume();
        // The volume control is filled from the remote volume at creation instead of waiting for
        // the first status update.
        runOnUiThread(new VolumeUpdater(this, currentVolume));
        SeekBar bar = (SeekBar) CastExpandedActivity.this.findViewById(R.id.volumeSeek);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the fromUser flag of the last progress change so onStopTrackingTouch can tell
            // a drag by the user from a programmatic update.
            public boolean mFromUser = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.mFromUser = fromUser;
                if (fromUser) {
                    // Progress is scaled by one tenth, so progress 5 sends volume 0.5 and progress
                    // 10 sends 1.0.
                    double currentVolume = ( (double) progress ) / 10.0d;
                    CastManager.setVolume(currentVolume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Objects.toString(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (this.mFromUser) {
                    PausableExecutor executor = CastExpandedActivity.this.executor;
                    // After the user finishes a drag, a SeekBarTask is queued on this activity's
                    // executor.
                    executor.dispatch(new SeekBarTask(this, seekBar, 3), executor.owner, true, -1L);
                }
            }

        });
    }

    /** This is called when the activity is being resumed.  Start tasks here that need to be done while the activity is in focus. */
    @Override
    public void onResume() {
        super.onResume();

        // Do analytics for this screen.
        BaseEventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.chromecast_casting);
        // Sent on every resume. currentContent can still be null if no content has been resolved.
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.chromecast_casting, false, currentContent);
    }

}

/*
 * Maps a click to one of six actions chosen by kind: closing the expired or language dialog,
 * saving the debug screen's two expiration overrides, reporting a free-trial tap before starting
 * sign-up, auto-playing from the player toolbar, or choosing between subscription management and
 * the auth flow by sunset phase. The debug branch writes straight to the default SharedPreferences
 * under one key per edit field. As in the other action listeners, the target must match the
 * branch's cast or the click throws ClassCastException.
 */
package app.dialog2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import app.analytics.AnalyticsHelper;
import app.config.AppConfig;
import app.debugsettings.DebugSettingsManager;
import app.filterdrawer.ToolbarHelper;
import app.filterdrawer.UiHelpers;
import app.player.PlayerTracker;
import app.tune.TuneEventHelper;
import app.ui.AutoRollPlayRunnable;
import app.ui.DebugFragment;
import app.ui.MoreFragment;
import app.update.PausableExecutor;

import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.AVideoPlayer;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.VideoPlayerFragment;
import com.alroto.handheld.ui.view.PlayerToolbar;

import facebook.FacebookAnalytics;

import java.util.Objects;

/**
 * Same pattern as the other action listeners: kind selects the branch, and target must be of the cast
 * class.
 */
@SuppressWarnings("ALL")
public final class SettingsActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public SettingsActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Returns null for anything Integer.valueOf rejects. "45" gives 45 and "-3" gives -3, while
     * "", "4.5", "12a" and values beyond the int range give null.
     */
    private static Integer parseIntOrNull(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:{
                // ExpiredDialog and LanguageSelectorDialog close the same way, through dismiss().
                androidx.fragment.app.DialogFragment dialog = (ExpiredDialog) target;
                dialog.dismiss();
                return;
            }
            case 1: {
                androidx.fragment.app.DialogFragment dialog = (LanguageSelectorDialog) target;
                dialog.dismiss();
                return;
            }
            case 2:  {
                DebugFragment fragment = (DebugFragment) target;
                DebugSettingsManager debugSettings = DebugSettingsManager.instance;
                // Empty or non-numeric text yields null, which removes the stored override.
                Integer expAfterDownload = parseIntOrNull(fragment.expirationAfterDownloadEdit.getText().toString());
                // When DebugSettingsManager.instance is null, this throws NullPointerException
                // before either override is written, because the check comes ahead of the first
                // edit.
                Objects.requireNonNull(debugSettings);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
                        .edit();
                if (expAfterDownload == null) {
                    // commit() writes synchronously. For example, "30" in the download field and
                    // an empty playback field store 30 under the download key and remove the play
                    // key.
                    editor.remove("download_override_exp_after_download").commit();
                } else {
                    editor.putInt("download_override_exp_after_download", expAfterDownload).commit();
                }
                // The second field is handled separately, the same way.
                DebugSettingsManager playDebugSettings = DebugSettingsManager.instance;
                Integer expAfterPlay = parseIntOrNull(fragment.expirationAfterPlaybackEdit.getText().toString());
                Objects.requireNonNull(playDebugSettings);
                SharedPreferences.Editor playEditor = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
                        .edit();
                if (expAfterPlay == null) {
                    playEditor.remove("download_override_exp_after_play").commit();
                } else {
                    playEditor.putInt("download_override_exp_after_play", expAfterPlay).commit();
                }
                // The snackbar shows after both fields are handled, whether each value was stored
                // or removed.
                fragment.showSnackbar("Expirations updated!", false, false);
                return;
            }
            case 3: {
                // Every tracker fires on each click, before AuthFlowLauncher.startFlow(…, 1) is called.
                MoreFragment fragment = (MoreFragment) target;
                EventStream.getInstance()
                        .sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_settings.getTag());
                FirebaseTracker.getInstance().sendStarzAppStartFreeTrialEvent();
                FacebookAnalytics.getInstance().sendStartFreeTrialEvent();
                AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
                TuneEventHelper.getInstance().sendFreeTrialStarzEvent();
                TuneEventHelper.getInstance().sendSubscriptionPurchaseStartedEvent();
                AppsFlyerReporting.getInstance().sendAddToCartEvent();
                String buttonText = fragment.startFreeTrialButton.getText().toString();
                AnalyticsHelper.getInstance().sendCTAClickEvent(buttonText);
                AuthFlowLauncher.startFlow(fragment.getActivity(), 1);
                return;
            }
            case 4:{
                PlayerToolbar.ToolbarListener listener = ((PlayerToolbar.Builder) target).toolbar.listener;
                if (listener != null) {
                    VideoPlayerFragment fragment = (VideoPlayerFragment) listener;
                    // The toolbar's listener must be a VideoPlayerFragment and its activity an
                    // AVideoPlayer, or the casts throw.
                    AVideoPlayer player = (AVideoPlayer) fragment.getActivity();
                    Objects.toString(player);
                    // The toolbar action is tracked even when the fragment has no activity; only
                    // the dispatch below needs the player.
                    PlayerTracker.getInstance().trackToolbarAction();
                    if (player != null) {
                        PausableExecutor executor = player.lifecycleHelper;
                        // An AutoRollPlayRunnable for this fragment is handed to the player's
                        // lifecycleHelper along with that executor's owner, false and -1L.
                        executor.dispatch(new AutoRollPlayRunnable(fragment), executor.owner, false, -1L);
                    }
                }
                return;
            }
            default: {
                ToolbarHelper helper = (ToolbarHelper) target;
                // The phase comes from AppConfig. Phase 2 or higher opens subscription management
                // for the helper's activity, and lower phases start the auth flow with 1; phase 1
                // signs up, phase 3 manages.
                if (AppConfig.getInstance().getSunsetPhase().intValue() >= 2) {
                    UiHelpers.openManageSubscription(helper.activity);
                } else {
                    AuthFlowLauncher.startFlow(helper.activity, 1);
                }
                return;
            }
        }
    }
}

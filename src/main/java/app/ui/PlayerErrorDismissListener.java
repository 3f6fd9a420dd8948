/*
 * Dismiss handler for playback error dialogs. It logs a DISMISS modal click under playback_errors,
 * then closes playback on the shared player if one exists.
 */
package app.ui;

import com.alroto.handheld.reporting.GoogleAnalytics;

import app.analytics.PageGroup;
import app.dialog.BaseMessageDialog;
import app.dialog2.DrawableDialog;
import player.BasePlayer;

public final class PlayerErrorDismissListener implements DrawableDialog.DrawableDialogListener {
    public static final PlayerErrorDismissListener INSTANCE = new PlayerErrorDismissListener();

    @Override
    public final void onDismissed(DrawableDialog baseMessageDialog) {
        GoogleAnalytics.getInstance().sendModalClickEvent(PageGroup.playback_errors, "DISMISS");
        // The null check lets the dialog be dismissed safely when no player instance is active.
        if (BasePlayer.getInstance() != null) {
            BasePlayer.getInstance().closePlayback("com.alroto.handheld.AVideoPlayer.playerError", false, true, false, false);
        }
    }
}

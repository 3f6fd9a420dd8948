/*
 * A Runnable that reports one playback error and hands it to the player's owner. It reads the
 * owner's current content and, when there is some and analytics are enabled, records the error
 * with AnalyticsTracker and Firebase. It then asks the owner to show the error, passing whether
 * the first frame is still awaited, and finally clears the player's pendingErrorTask.
 */
package player;

import java.util.Objects;

import org.json.JSONObject;

import analytics.AnalyticsTracker;
import app.account.CatalogContent;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;

public class PlayerErrorTask implements Runnable {
    public final BasePlayer player;

    public final PlaybackError errorType;

    /**
     * Numeric code sent to analytics; the owner only ever receives errorType.
     */
    public final int errorCode;

    public final String message;

    public final Throwable cause;

    public final String extraInfo;
    public final JSONObject details;

    public PlayerErrorTask(BasePlayer player,
                    PlaybackError error,
                    int errorCode,
                    String displayMessage,
                    String nowPlayingId,
                    Throwable exception,
                    JSONObject errorDetails,
                    String errorAction) {
        this.player = player;
        this.errorType = error;
        this.errorCode = errorCode;
        this.message = displayMessage;
        this.cause = exception;
        this.details = errorDetails;
        this.extraInfo = errorAction;
}

    @Override
    public void run() {
        BasePlayer.PlayerCallback playerCallback = this.player.notifiableOwner;
        CatalogContent currentPlayContent= playerCallback == null ? null : playerCallback.getCurrentPlayContent();
        BasePlayer instance = BasePlayer.instance;
        Objects.toString(currentPlayContent);
        Objects.toString(this.errorType);
        Objects.toString(this.cause);
        if (currentPlayContent != null && this.player.analyticsEnabled) {
            AnalyticsTracker.instance.onPlayError(this.errorCode, currentPlayContent, this.message, this.details, this.extraInfo, this.cause);
                BasePlayer.PlayerCallback sessionCallback = this.player.notifiableOwner;
                BasePlayer.PlaySession currentSession = sessionCallback == null ? null : sessionCallback.getCurrentPlaySession();
                FirebaseTracker.getInstance().sendDownloadPlaybackErrorEvent(currentSession, this.message);
        }
        // The owner is read again here, so a null owner only skips the display step.
        BasePlayer.PlayerCallback callback = this.player.notifiableOwner;
        if (callback != null) {
            callback.showPlayerError(this.errorType, this.player.isWaitingForFirstRender);
        }
        // Cleared last, so it is reset even when there is no owner to notify or analytics are off.
        this.player.pendingErrorTask = null;
    }
}

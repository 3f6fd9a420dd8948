/*
 * Handles media button broadcasts by forwarding the key to the current BasePlayer's notifiable
 * owner, when that owner implements MediaSessionManager.PlaybackControls. The application is
 * initialised first. With no application context or no player instance, an unexpected-behavior
 * report is sent and nothing else happens. The key is acted on only when the player is active and
 * the event is a key-down.
 */
package player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.util.Objects;

import reporting.ErrorReporter;

public class MediaButtonReceiver extends BroadcastReceiver {
    public static final String TAG = MediaButtonReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.describeIntent(intent);
        AppUtils.initializeApplication(context, "MediaButtonReceiver");
        if ("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            intent.getAction();
            Objects.toString(keyEvent);
            // The report carries the application context's string form, which is "null" when it is
            // missing.
            if (context.getApplicationContext() == null || BasePlayer.getInstance() == null) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior(TAG, new StringBuilder("onReceive No PlayerWrapper Found ! ").append(context.getApplicationContext()).toString()));
                return;
            }
            BasePlayer player = BasePlayer.getInstance();
            // Only key-down events count, so a single press triggers one action rather than two.
            if ((player.notifiableOwner instanceof MediaSessionManager.PlaybackControls) && player.isActive() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                MediaSessionManager.PlaybackControls playbackControls = (MediaSessionManager.PlaybackControls) player.notifiableOwner;
                // PLAY, PAUSE and PLAY_PAUSE; a null argument toggles
                if (keyEvent.getKeyCode() == 126 || keyEvent.getKeyCode() == 127 || keyEvent.getKeyCode() == 85) {
                    // Code 127 passes true, 126 passes false and 85 passes null.
                    playbackControls.setPaused(keyEvent.getKeyCode() == 85 ? null : Boolean.valueOf(keyEvent.getKeyCode() == 127));
                } else if (keyEvent.getKeyCode() == 86) {
                    playbackControls.stop();
                } else if (keyEvent.getKeyCode() == 88) {
                    playbackControls.skipToPrevious(false);
                } else if (keyEvent.getKeyCode() == 87) {
                    playbackControls.skipToNext();
                } else if (keyEvent.getKeyCode() == 90) {
                    playbackControls.seek(true);
                } else if (keyEvent.getKeyCode() == 89) {
                    playbackControls.seek(false);
                }
            }
        }
    }
}

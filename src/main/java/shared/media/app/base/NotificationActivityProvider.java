package shared.media.app.base;

import android.app.Activity;

/**
 * An Application that names the activity a tap on the app's download notification opens.
 */
public interface NotificationActivityProvider {
    Class<? extends Activity> getNotificationActivity();
}

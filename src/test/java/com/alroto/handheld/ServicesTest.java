package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.login.BaseStarzActivity;
import com.lionsgate.norvefen.R;
import de.DispatchData;
import he.ConfigListener;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import app.update.AppPrefs;
import com.alroto.handheld.service.FirebasePushService;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up services of the signed-in app: trackers, links into the running app, push and the TV channel. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean signedIn;

    /** The seed viewer signed in from the start (once per class: the app's sign-in state is static), on the landing screen. */
    static AppDriver signedIn() throws Exception {
        AppDriver driver = new AppDriver();
        if (signedIn) {
            driver.launch();
        } else {
            driver.signIn("viewer@example.com", "secret123");
            signedIn = true;
        }
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        assertEquals(LandingActivity.class, driver.current.getClass());
        return driver;
    }

    /** The event-stream (Tealium) stand-in's record of the screen views it was given. */
    static boolean viewed(String screen) {
        for (DispatchData d : ConfigListener.received) {
            if ("VIEWED_SCREEN".equals(d.get("link_id")) && screen.equals(d.get("screen_name"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTheHomeScreenViewReachesTheTrackers() throws Exception {
        AppDriver driver = signedIn();
        assertTrue(driver.screen(), driver.screen().contains("HomeRowsFragment"));
        assertTrue(String.valueOf(ConfigListener.received), viewed("home"));
    }

    private static RemoteMessage push(String text) {
        return new RemoteMessage.Builder("app@fcm").addData("lp_version", "1").addData("lp_messageId", "m" + text.length())
                .addData("lp_message", text).addData("lp_channel", "{\"id\":\"news\",\"name\":\"News and offers\",\"importance\":3}").build();
    }

    @Test
    public void bPushShowsANotificationOnlyWhenThePushSettingIsOn() throws Exception {
        NotificationManager notifications = AppDriver.app().getSystemService(NotificationManager.class);
        FirebasePushService service = Robolectric.setupService(FirebasePushService.class);
        service.onMessageReceived(push("A new season of Northbound is here"));
        java.util.List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("A new season of Northbound is here", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(AppDriver.app().getString(R.string.leanplum_channel_id), shown.get(0).getChannelId());
        // the user turns push notifications off in the app's settings
        AppPrefs.putBool(AppDriver.app(), null, "com.alroto.mobile.settings.push.notifications", false);
        service.onMessageReceived(push("Harbor Lights leaves soon"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

}

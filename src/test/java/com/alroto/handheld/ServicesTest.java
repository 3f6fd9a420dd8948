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
    static { AppDriver.startBackend(); }

    private static boolean signedIn;

    /** The seed viewer signed in from the start (once per class: the app's sign-in state is static), on the landing screen. */
    static AppDriver signedIn() throws Exception {
        // a subscriber: the play test plays a title
        standin.backend.BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        AppDriver.measureLocally();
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
        assertTrue(firebaseLog(), measured(0, "screenview_ga", "screen_name=home"));
    }

    /** What the stand-in's trackers were given after a point: the event stream's link ids with content id, the app's own analytics service's event types with content id. */
    private static String sentSince(int streamed, int posted) {
        StringBuilder sb = new StringBuilder();
        for (DispatchData d : ConfigListener.received.subList(streamed, ConfigListener.received.size())) {
            sb.append("stream:").append(d.get("link_id")).append('/').append(d.get("content_id")).append('\n');
        }
        java.util.List<com.google.gson.JsonObject> events = standin.backend.BackendServer.get().store.analyticsEvents;
        synchronized (standin.backend.BackendServer.get().store) {
            for (com.google.gson.JsonObject e : events.subList(posted, events.size())) {
                sb.append("service:").append(e.get("eventType").getAsString()).append('/')
                        .append(e.getAsJsonObject("properties").has("content_id") ? e.getAsJsonObject("properties").get("content_id").getAsString() : null).append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h2400dp")
    public void cAPlayFromTheDetailPageReachesEachTracker() throws Exception {
        AppDriver driver = signedIn();
        // the device's verbose log of the Facebook SDK's app events
        com.facebook.FacebookSdk.setIsDebugEnabled(true);
        com.facebook.FacebookSdk.addLoggingBehavior(com.facebook.LoggingBehavior.APP_EVENTS);
        driver.click("Harbor Lights");
        assertEquals(ContentDetailActivity.class, driver.current.getClass());
        int streamed = ConfigListener.received.size(), posted = standin.backend.BackendServer.get().store.analyticsEvents.size();
        int logged = org.robolectric.shadows.ShadowLog.getLogsForTag("FacebookSDK.AppEvents").size();
        int measured = firebaseLog().length();
        AppDriver.onWifi();
        driver.click("Play");
        assertEquals(AVideoPlayer.class, driver.current.getClass());
        String sent = sentSince(streamed, posted);
        assertTrue(sent, sent.contains("stream:INITIATED_PLAYBACK/1001\n") && sent.contains("service:PLAYBACK_INITIATED/1001\n"));
        String facebook = String.valueOf(org.robolectric.shadows.ShadowLog.getLogsForTag("FacebookSDK.AppEvents").subList(logged,
                org.robolectric.shadows.ShadowLog.getLogsForTag("FacebookSDK.AppEvents").size()));
        assertTrue(facebook, facebook.contains("\"_eventName\":\"fb_mobile_content_view\"") && facebook.contains("\"fb_content_id\":\"1001\""));
        // Firebase Analytics' log of the events it was given
        assertTrue(firebaseLog(), measured(measured, "content_playback_ga", "content_id=1001") && measured(measured, "screenview_ga", "screen_name=player"));
    }

    /** What Firebase's measurement client and service logged (tags FA and FA-SVC), one message a line. */
    static String firebaseLog() {
        StringBuilder sb = new StringBuilder();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            if (item.tag.startsWith("FA")) {
                sb.append(item.tag).append(": ").append(item.msg).append('\n');
            }
        }
        return sb.toString();
    }

    /** Whether Firebase's measurement logged the app's event with that parameter after the log's first chars (its worker runs in the background: waits up to 10 s). */
    private static boolean measured(int since, String event, String param) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            for (String line : firebaseLog().substring(since).split("\n")) {
                if (line.contains("Logging event: origin=app,name=" + event + ",") && line.matches(".*[{ ]" + param + "[,}].*")) {
                    return true;
                }
            }
        }
        return false;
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

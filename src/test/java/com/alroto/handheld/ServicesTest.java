package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.login.BaseStarzActivity;
import com.lionsgate.norvefen.R;
import de.DispatchData;
import he.ConfigListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up services of the signed-in app: trackers, links into the running app, push and the TV channel. */
@RunWith(RobolectricTestRunner.class)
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
    public void theHomeScreenViewReachesTheTrackers() throws Exception {
        AppDriver driver = signedIn();
        assertTrue(driver.screen(), driver.screen().contains("HomeRowsFragment"));
        assertTrue(String.valueOf(ConfigListener.received), viewed("home"));
    }
}

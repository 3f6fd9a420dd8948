package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.AuthManager;
import app.login.BaseStarzActivity;
import com.lionsgate.norvefen.R;
import de.DispatchData;
import he.ConfigListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links as Android hands them to the program (a browser's VIEW intent through the manifest's filter). */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aLinkWhileSignedOutGoesThroughSignInThenTabLinksOpenTheirTabs() throws Exception {
        // a new user on the welcome screen follows a link that needs a sign-in: the sign-in comes first
        AppDriver driver = new AppDriver();
        driver.launch();
        // a debug build loads the configuration twice on its first start, and the second finds the consent the first sent
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        assertEquals(WelcomeActivity.class, driver.current.getClass());
        driver.openLink("streaming://login");
        assertEquals(driver.screen(), AuthenticationActivity.class, driver.current.getClass());
        driver.type("email_et", "viewer@example.com");
        driver.type("password_et", "secret123");
        driver.click("Log in");
        assertTrue(AuthManager.getInstance().isAuthenticated());
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        assertEquals(driver.screen(), LandingActivity.class, driver.current.getClass());
        // links into the running app open the tab they name, which reports its screen view
        driver.openLink("streaming://movies");
        assertEquals(LandingActivity.class, driver.current.getClass());
        assertEquals(R.id.action_movies, ((BaseStarzActivity) driver.current).navigator.selectedItemId);
        assertTrue(ServicesTest.viewed("movies"));
        assertTrue(String.valueOf(ConfigListener.received), enteredFromLink("landing_movies"));
        driver.openLink("streaming://series");
        assertEquals(R.id.action_series, ((BaseStarzActivity) driver.current).navigator.selectedItemId);
        assertTrue(ServicesTest.viewed("series"));
    }

    /** The event stream's record of a program entered through a link of that type. */
    private static boolean enteredFromLink(String type) {
        for (DispatchData d : ConfigListener.received) {
            if ("ENTERED_FROM_DEEP_LINK".equals(d.get("link_id")) && d.data.containsValue(type)) {
                return true;
            }
        }
        return false;
    }
}

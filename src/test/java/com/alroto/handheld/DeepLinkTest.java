package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.AuthManager;
import app.login.BaseStarzActivity;
import com.lionsgate.norvefen.R;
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
        driver.click("Ok");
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
        driver.openLink("streaming://series");
        assertEquals(R.id.action_series, ((BaseStarzActivity) driver.current).navigator.selectedItemId);
        assertTrue(ServicesTest.viewed("series"));
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.AuthManager;
import app.login.BaseStarzActivity;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.lionsgate.norvefen.R;
import de.DispatchData;
import he.ConfigListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links as Android hands them to the program (a browser's VIEW intent through the manifest's filter). */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    static { AppDriver.startBackend(); }

    /** The program the links are opened in. */
    private static AppDriver driver;

    /** The link opened into the running program, then back to the landing screen. */
    private static String open(String link, Class<?> screen, String... texts) throws Exception {
        driver.openLink(link);
        assertEquals(driver.screen(), screen, driver.current.getClass());
        driver.assertShows(texts);
        String shown = driver.screen();
        while (!(driver.current instanceof LandingActivity)) {
            driver.back();
        }
        return shown;
    }

    @Test
    public void eachLinkOpensItsScreenSignedOutThroughSignInFirstAndAsTheLaunchIntent() throws Exception {
        // the seed viewer subscribes (the subscription-details link opens for a subscriber); the device has its store
        standin.backend.BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        AppDriver.installPlayStore();
        AppDriver.measureLocally();
        driver = new AppDriver();
        driver.launch();
        // a debug build loads the configuration twice on its first start, and the second finds the consent the first sent
        // (which of the two the next screen reads is a race, so the link starts below come after this first start)
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        assertEquals(WelcomeActivity.class, driver.current.getClass());
        // a sign-up link opens the account creation
        driver.openLink("streaming://signup");
        assertEquals(AuthenticationActivity.class, driver.current.getClass());
        driver.assertShows("Create your account");
        // (the account creation keeps the back key; the program is started again)
        driver.finishAll();
        // a new program started by a tab link, signed out, no consent due (the first start sent the device's decision): the tab opens
        driver = new AppDriver();
        driver.openLink("streaming://search");
        assertEquals(driver.screen(), R.id.action_search, ((BaseStarzActivity) driver.current).navigator.selectedItemId);
        assertTrue(!standin.backend.BackendServer.get().store.deviceCookies.isEmpty());
        driver.finishAll();
        // signed out, a tab link starts the program on a device whose consent is due: after its Ok the tab opens
        standin.backend.BackendServer.get().store.deviceCookies.clear();
        driver = new AppDriver();
        driver.openLink("streaming://search");
        driver.click("Ok");
        assertEquals(driver.screen(), R.id.action_search, ((BaseStarzActivity) driver.current).navigator.selectedItemId);
        assertTrue(!standin.backend.BackendServer.get().store.deviceCookies.isEmpty());
        driver.finishAll();
        driver = new AppDriver();
        driver.launch();
        assertEquals(driver.screen(), WelcomeActivity.class, driver.current.getClass());
        // a new user on the welcome screen follows a link that needs a sign-in: the sign-in comes first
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
        // signed in, each link opens the screen it names
        open("streaming://search", LandingActivity.class, "Search");
        assertEquals(R.id.action_search, ((BaseStarzActivity) driver.current).navigator.selectedItemId);
        assertTrue(driver.screen().contains("fragment: app.ui.SearchFragment\n"));
        open("streaming://language", MiscActivity.class, "Preferred language", "English");
        open("streaming://subscription", MiscActivity.class, "Subscription details", "Monthly");
        assertTrue(open("streaming://mylist", MiscActivity.class, "Playlist").contains("app.ui.MyListFragment\n"));
        assertTrue(open("streaming://downloads", MiscActivity.class, "Downloads").contains("app.ui.DownloadsFragment\n"));
        open("streaming://profiles", ProfileActivity.class, "Manage profiles", "Viewer");
        open("streaming://movie/1001", ContentDetailActivity.class, "Harbor Lights", "Play");
        // a collection opens over the current tab of the landing screen
        driver.openLink("streaming://collection/staff-picks");
        assertEquals(LandingActivity.class, driver.current.getClass());
        assertTrue(driver.screen().contains("fragment: app.ui.EditorialDetailFragment\n"));
        driver.assertShows("Staff Picks", "The Long Meadow", "Harbor Lights");
        // a link as the launch intent: no activity of the program runs, the link starts it (one program: Robolectric gives each test a new Application)
        driver.finishAll();
        driver = new AppDriver();
        driver.openLink("streaming://movie/1002");
        assertEquals(driver.screen(), ContentDetailActivity.class, driver.current.getClass());
        driver.assertShows("Quiet Circuit");
        // an offer link met inside the app while the offers are not loaded (as a fresh start leaves them) waits for them,
        // and is taken up twice, when it waits and when it opens, not again while the offers are still loading
        app.config.AppConfig.getInstance().ottProduct.invalidate();
        int opened = linksOpened();
        IntegrationActivity.handleLink(IntegrationActivity.resolveLink(android.net.Uri.parse("streaming://offer/monthly"), driver.current, "banner"), driver.current, "banner");
        driver.follow(5000);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals("monthly", android.preference.PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).getString("IntegrationActivity.link.offer.link", null));
        assertEquals(driver.screen(), LandingActivity.class, driver.current.getClass());
        assertEquals(2, linksOpened() - opened);
    }

    /** How many link openings Firebase's measurement logged (ServicesTest's log of tags FA and FA-SVC). */
    private static int linksOpened() {
        return ServicesTest.firebaseLog().split("Logging event: origin=app,name=deep_link_open_ga,", -1).length - 1;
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

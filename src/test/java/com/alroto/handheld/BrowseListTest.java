package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;

/** My list, signed in, against the backend stand-in (its own program: a class of its own). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class BrowseListTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private AppDriver driver;

    @org.junit.After
    public void leave() {
        if (driver != null) {
            driver.finishAll();
        }
    }

    /** From the start: signs the seed account in (or finds it signed in) and accepts the consent panel. */
    private AppDriver landing() throws Exception {
        BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        driver = new AppDriver();
        driver.launch();
        if (!(driver.current instanceof LandingActivity)) {
            if (driver.screen().contains("text: Ok")) {
                driver.click("Ok");
            }
            driver.click("Log in");
            driver.type("email_et", "viewer@example.com");
            driver.type("password_et", "secret123");
            driver.click("Log in");
        }
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        assertEquals(LandingActivity.class, driver.current.getClass());
        return driver;
    }

    private static void assertShows(AppDriver driver, String... texts) {
        String screen = driver.screen();
        for (String t : texts) {
            assertTrue("no " + t + " in\n" + screen, screen.contains("text: " + t + "\n"));
        }
    }

    @Test
    public void aTitleAddedFromItsPageIsUnderMyListAndRemovedInEditMode() throws Exception {
        landing();
        driver.click("Harbor Lights");
        driver.click("My List");
        java.util.Map<String, Long> wishList = BackendServer.get().store.byEmail("viewer@example.com").activeProfile().wishList;
        assertTrue(wishList.toString(), wishList.containsKey("1001"));
        driver.current.onBackPressed();
        driver.follow(5000);
        assertShows(driver, "Playlist");
        driver.click("More");
        driver.clickItem("Playlist");
        assertEquals(MiscActivity.class, driver.current.getClass());
        assertShows(driver, "Harbor Lights");
        driver.click("Edit");
        assertShows(driver, "Cancel", "Remove");
        driver.click("Harbor Lights");
        driver.click("Remove");
        driver.clickInDialog("Remove");
        assertTrue(wishList.toString(), !wishList.containsKey("1001"));
        assertTrue(driver.screen(), !driver.screen().contains("text: Harbor Lights\n"));
    }
}

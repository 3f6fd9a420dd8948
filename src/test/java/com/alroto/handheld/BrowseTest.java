package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;

/** Browsing, signed in: the tabs' rows from the catalog and search, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class BrowseTest {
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
        driver.onLanding("viewer@example.com", "secret123");
        assertEquals(LandingActivity.class, driver.current.getClass());
        return driver;
    }

    @Test
    public void theTabsShowTheirRows() throws Exception {
        landing();
        driver.assertShows("New This Month", "Harbor Lights", "Staff Picks", "The Long Meadow", "Popular", "Northbound");
        driver.click("Series");
        driver.assertShows("All Series", "Northbound");
        driver.click("Movies");
        driver.assertShows("All Movies", "Thrillers", "Date Night", "Iron Tide");
        driver.click("Search");
        assertTrue(driver.screen().contains("app.ui.SearchFragment\n"));
        driver.type("search_edit_text", "harbor");
        driver.follow(5000);
        driver.assertShows("Harbor Lights");
        driver.type("search_edit_text", "zzzz");
        driver.follow(5000);
        driver.assertShows("No titles match your search.");
    }
}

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
    static { AppDriver.startBackend(); }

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
    public void aTitleAddedFromItsPageIsUnderMyListAndRemovedInEditModeAndTheQuickViewUpdatesHistory() throws Exception {
        // the account has watched part of a title
        standin.backend.Store.Profile profile = BackendServer.get().store.byEmail("viewer@example.com").activeProfile();
        standin.backend.Store.Progress watched = new standin.backend.Store.Progress("1004", "1004");
        watched.positionSeconds = 600;
        watched.lastViewed = System.currentTimeMillis();
        profile.history.put("1004", watched);
        landing();
        driver.click("Harbor Lights");
        driver.click("My List");
        java.util.Map<String, Long> wishList = BackendServer.get().store.byEmail("viewer@example.com").activeProfile().wishList;
        assertTrue(wishList.toString(), wishList.containsKey("1001"));
        driver.current.onBackPressed();
        driver.follow(5000);
        driver.assertShows("Playlist");
        // a second title, added from the Movies tab, is listed beside the first
        driver.click("Movies");
        driver.click("The Long Meadow");
        driver.click("My List");
        assertTrue(wishList.toString(), wishList.containsKey("1001") && wishList.containsKey("1003"));
        driver.current.onBackPressed();
        driver.follow(5000);
        // the list is stale (as after a played title's promotion) and so is its page: both load as it opens
        app.config.UserCache.getInstance().queue.invalidate();
        app.config.ContentLoaders.instance.playlistBlockLoader.invalidate();
        driver.click("More");
        driver.clickItem("Playlist");
        assertEquals(MiscActivity.class, driver.current.getClass());
        driver.assertShows("Harbor Lights", "The Long Meadow");
        driver.click("Edit");
        driver.assertShows("Cancel", "Remove");
        driver.click("Harbor Lights");
        driver.click("Remove");
        driver.clickInDialog("Remove");
        assertTrue(wishList.toString(), !wishList.containsKey("1001"));
        assertTrue(driver.screen(), !driver.screen().contains("text: Harbor Lights\n") && driver.screen().contains("text: The Long Meadow\n"));

        // a long press on the watched title opens its quick view, whose remove takes it out of the history
        driver.back();
        driver.click("Home");
        driver.assertShows("Continue Watching", "Iron Tide");
        driver.longClick("Iron Tide");
        String quickView = driver.dialogs();
        assertTrue(quickView, quickView.contains("ContentSelectDialog\n  text: Iron Tide\n  text: R  |  2022  |  Action, Thriller\n"
                + "  text: A salvage crew races a storm for a sunken cargo.\n  text: Play Iron Tide\n  text: Remove\n"));
        driver.clickInDialog("Remove");
        assertTrue(profile.history.toString(), profile.history.isEmpty());
        assertTrue(driver.dialogs(), !driver.dialogs().contains("ContentSelectDialog"));
        assertTrue(driver.screen(), !driver.screen().contains("text: Continue Watching\n"));
    }

    @Test
    public void theQuickViewPlaysAndSharesItsTitle() throws Exception {
        landing();
        driver.longClick("Harbor Lights");
        assertTrue(driver.dialogs(), driver.dialogs().contains("  text: Play Harbor Lights\n  text: Trailer\n"));
        driver.clickInDialog("Play Harbor Lights");
        assertEquals(AVideoPlayer.class, driver.current.getClass());
        driver.back();
        driver.clickInDialogId("share_layout");
        assertTrue(driver.dialogs(), driver.dialogs().contains("SocialShareDialog\n  text: Harbor Lights\n"));
    }
}

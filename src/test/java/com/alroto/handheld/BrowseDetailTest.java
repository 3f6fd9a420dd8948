/*
 * Robolectric tests that sign a seeded, subscribed account in and walk the detail screens: movie,
 * extra, series, season, episode and artist pages, plus the share dialog. They also check that an
 * auto-play link on an extra fires once when its view is recreated. Each test starts with
 * landing(), which sets the backend account's flag, builds the driver and signs in, while leave()
 * finishes the driver's activities afterwards. The recursive texts() helper turns a fragment's
 * visible views into newline-separated text for exact-order assertions.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;

/** Detail pages, signed in, against the backend stand-in (its own program: a class of its own). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class BrowseDetailTest {
    static { AppDriver.startBackend(); }

    /**
     * Assigned only by landing(), so it stays null if a test fails before that call.
     */
    private AppDriver driver;

    @org.junit.After
    public void leave() {
        // Skipped when no driver was created, so the cleanup cannot hide the test's own failure
        // behind a NullPointerException.
        if (driver != null) {
            driver.finishAll();
        }
    }

    /** From the start: signs the seed account in (or finds it signed in) and accepts the consent panel. */
    private AppDriver landing() throws Exception {
        // Set before the driver is built, so the flag is already in the backend store when the app
        // signs in.
        BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        driver = new AppDriver();
        driver.onLanding("viewer@example.com", "secret123");
        // Checks that sign-in settled on the landing screen before any test clicks a card.
        assertEquals(LandingActivity.class, driver.current.getClass());
        return driver;
    }

    @Test
    public void cardsOpenTheMovieExtraSeriesAndEpisodePages() throws Exception {
        landing();
        driver.click("Harbor Lights");
        assertEquals(ContentDetailActivity.class, driver.current.getClass());
        driver.assertShows("Harbor Lights", "A lighthouse keeper finds a letter that changes a town.");
        driver.click("MAKING HARBOR LIGHTS");
        driver.assertShows("Making Harbor Lights", "Behind the scenes.");
        // Two backs, one for the extra page and one for the movie page, return to landing so the
        // Series tab can be chosen.
        driver.back();
        driver.back();
        driver.click("Series");
        driver.click("Northbound");
        driver.assertShows("Northbound", "A family drives north and never quite arrives.", "1", "2", "Departure", "The Border", "Snowline",
                "Recommended for you", "Quiet Circuit");
        driver.click("2");
        driver.assertShows("Thaw", "Home Again");
        driver.click("Thaw");
        // The screen dump is the failure message, so a miss shows what was actually displayed.
        assertTrue(driver.screen(), driver.screen().contains("app.ui.EpisodeDetailFragment\n"));
        // the episode's own page: its title, runtime and synopsis from the catalog
        android.view.View page = ((ContentDetailActivity) driver.current).getSupportFragmentManager().findFragmentByTag("EpisodeDetailFragment").getView();
        String episode = texts(page, new StringBuilder()).toString();
        // The order matches texts()' depth-first walk: title first, then the rating, runtime and
        // year line.
        assertTrue(episode, episode.startsWith("Thaw\nTV-MA  |  56 min  |  2021\n") && episode.contains("\nSpring arrives late.\n"));
    }

    @Test
    public void theMoviePageOpensItsArtistAndShares() throws Exception {
        landing();
        driver.click("Harbor Lights");
        driver.assertShows("Directed by", "Jon Ellery", "Cast", "Mara Quinn");
        driver.click("Jon Ellery");
        assertEquals(ArtistDetailActivity.class, driver.current.getClass());
        driver.assertShows("Jon Ellery", "Harbor Lights", "Iron Tide");
        driver.click("Biography");
        assertTrue(driver.screen(), driver.screen().contains("app.ui.ArtistInfoFragment\n"));
        driver.assertShows("Director and writer.");
        // One back leaves the biography tab and one leaves the artist page, ending on the movie's
        // detail screen.
        driver.back();
        driver.back();
        assertEquals(ContentDetailActivity.class, driver.current.getClass());
        driver.clickLast("toolbar_share");
        assertTrue(driver.dialogs(), driver.dialogs().contains("SocialShareDialog\n  text: Harbor Lights\n"));
    }

    @Test
    public void anExtraPlaysItsAutoPlayLinkOnlyOnceWhenItsViewIsRecreated() throws Exception {
        landing();
        driver.click("Harbor Lights");
        driver.click("MAKING HARBOR LIGHTS");
        ContentDetailActivity detail = (ContentDetailActivity) driver.current;
        androidx.fragment.app.FragmentManager fm = detail.getSupportFragmentManager();
        androidx.fragment.app.Fragment extra = fm.findFragmentByTag("ExtrasDetailFragment");
        com.alroto.android.starzcommon.IntegrationActivity.CampaignData link = new com.alroto.android.starzcommon.IntegrationActivity.CampaignData(
                com.alroto.android.starzcommon.IntegrationActivity.LinkType.DETAIL, "3001", null, "1001", null, null);
        // Marks the link as auto-play, so attaching the extra's view should launch the player.
        link.autoPlay = true;
        extra.getArguments().putParcelable("IntegrationActivity.link", link);
        // Pass 0 expects the player to open; pass 1 expects the detail screen to stay, although
        // the arguments still hold the same link.
        for (int i = 0; i < 2; i++) {
            // the view is recreated with no saved state, as on a return from the back stack
            fm.beginTransaction().detach(extra).commitNow();
            // commitNow applies each step synchronously, so the view is rebuilt before follow()
            // runs.
            fm.beginTransaction().attach(extra).commitNow();
            driver.follow(5000);
            assertEquals(i == 0 ? AVideoPlayer.class : ContentDetailActivity.class, driver.current.getClass());
            if (i == 0) {
                driver.back();
                // Back must return the same activity instance, so pass 1 reuses the same fragment
                // and arguments.
                assertEquals(detail, driver.current);
            }
        }
    }

    /**
     * Pre-order walk: a hidden (invisible or gone) view is skipped with its whole subtree, and
     * empty TextViews add nothing. For a visible layout holding "Thaw" and a row with "56 min",
     * out gets "Thaw\n56 min\n".
     */
    private static StringBuilder texts(android.view.View v, StringBuilder out) {
        if (v.getVisibility() == android.view.View.VISIBLE && v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            out.append(((android.widget.TextView) v).getText()).append('\n');
        }
        if (v.getVisibility() == android.view.View.VISIBLE && v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                texts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
        // Returns the caller's builder, so a call can end in toString().
        return out;
    }
}

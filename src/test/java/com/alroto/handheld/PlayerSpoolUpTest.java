package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;

/** A movie at its credits: the player asks for the spool-up recommendations, shows them, and a pick starts that title in the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSpoolUpTest {
    static { AppDriver.startBackend(); }

    @Test
    public void atTheCreditsTheSpoolUpShowsTheRecommendationsAndAPickPlaysIt() throws Exception {
        AppDriver driver = PlayerTest.play("1002", true);
        driver.surfaces(100);
        for (int i = 0; i < 40 && !driver.screen().contains("We think you'll enjoy"); i++) {
            driver.elapse(500);
        }
        // the stand-in recommends the other thriller for the movie's spool-up
        driver.assertShows("We think you'll enjoy", "IRON TIDE", "Dismiss");
        List<String> media = BackendServer.get().store.mediaLog;
        assertFalse(media.contains("1004/manifest.mpd"));
        driver.click("IRON TIDE");
        driver.surfaces(2000);
        assertEquals(AVideoPlayer.class, driver.current.getClass());
        assertTrue(media.toString(), media.contains("1004/manifest.mpd"));
        assertTrue(PlayerTest.session("1002").stopped);
        assertTrue(PlayerTest.session("1004") != null);
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;

/** Episodes roll on: the end of one plays the next, after several the player asks whether anyone is still watching. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAutorollTest {
    static { AppDriver.startBackend(); }

    @Test
    public void episodesRollOnThenStillWatchingAsksAndExitReturnsToTheOpener() throws Exception {
        AppDriver driver = PlayerTest.play("2101", true);
        // The loop stops as soon as the prompt shows, so fewer than six rounds may run.
        for (int i = 0; i < 6 && !driver.dialogs().contains("STILL WATCHING"); i++) {
            driver.surfaces(2000);
            driver.elapse(10000);
        }
        List<String> media = BackendServer.get().store.mediaLog;
        // Fetching these three manifests shows that playback rolled from each episode to the next
        // before the prompt.
        assertTrue(media.toString(), media.contains("2101/manifest.mpd") && media.contains("2102/manifest.mpd") && media.contains("2103/manifest.mpd"));
        assertFalse(media.contains("2201/manifest.mpd"));
        assertTrue(driver.dialogs(), driver.dialogs().contains("ARE YOU STILL WATCHING THAW?"));
        // Kept because the driver's current activity changes once the player exits.
        android.app.Activity asking = driver.current;
        driver.clickInDialog("Exit player");
        assertTrue(asking.isFinishing() || asking.isDestroyed());
        assertTrue(PlayerTest.session("2103").stopped);
        assertFalse(media.contains("2201/manifest.mpd"));
    }
}

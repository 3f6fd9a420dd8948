package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;

/** On cellular data with Wi-Fi-only playback on, the player asks before it plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayerNetworkTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void onCellularWithWifiOnlyPlaybackTheNetworkDialogAsksFirstAndLeavingReturnsToTheOpener() throws Exception {
        app.update.AppPrefs.setWifiOnly(true, AppDriver.app());
        AppDriver driver = PlayerTest.play("1003", false);
        assertTrue(driver.dialogs(), driver.dialogs().contains("playback is set to Wi-Fi only"));
        assertNull(PlayerTest.session("1003"));
        driver.clickInDialog("Allow");
        driver.surfaces(5000);
        assertTrue(PlayerTest.session("1003") != null);
        assertTrue(BackendServer.get().store.mediaLog.contains("1003/manifest.mpd"));
        // leaving the player (its close button) returns to the page that opened it and stops the session
        driver.tap();
        driver.current.findViewById(com.lionsgate.norvefen.R.id.close).performClick();
        driver.follow(10000);
        assertEquals(LandingActivity.class, driver.current.getClass());
        assertTrue(PlayerTest.session("1003").stopped);
    }
}

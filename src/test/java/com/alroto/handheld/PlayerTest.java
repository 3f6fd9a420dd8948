package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/**
 * Player jobs, from the start as a subscribed viewer: the play entry point the detail page calls opens the player,
 * which loads the stand-in's manifest and reports its position.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signed in as the subscribed viewer on Wi-Fi (or cellular), the detail page's play call for a title. */
    static AppDriver play(String contentId, boolean wifi) throws Exception {
        BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        AppDriver driver = new AppDriver();
        driver.signIn("viewer@example.com", "secret123");
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        AppDriver.network(wifi);
        OperationPlayback.playFromButton((FragmentActivity) driver.current, driver.content(contentId), "Movie-Detail");
        driver.follow(15000);
        return driver;
    }

    static Store.PlaySession session(String contentId) {
        for (Store.PlaySession s : BackendServer.get().store.playSessions.values()) {
            if (s.contentId.equals(contentId) && !s.offline) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void aMoviePlaysLoadsTheManifestReportsItsPositionAndOffersTracks() throws Exception {
        AppDriver driver = play("1001", true);
        driver.surfaces(8000);
        assertEquals(AVideoPlayer.class, driver.current.getClass());
        Store store = BackendServer.get().store;
        assertTrue(store.mediaLog.toString(), store.mediaLog.contains("1001/manifest.mpd"));
        Store.PlaySession s = session("1001");
        assertTrue("heartbeat", s != null && s.updates > 0);
        assertTrue(store.byEmail("viewer@example.com").activeProfile().history.containsKey("1001"));
        driver.tap();
        assertTrue(driver.screen(), driver.screen().contains("text: PLAYING HARBOR LIGHTS"));
        String tracks = driver.click("Audio and subtitles") == null ? "" : driver.screen();
        assertTrue(tracks, tracks.contains("text: English") && tracks.contains("text: Espanol") && tracks.contains("text: Off"));
    }
}

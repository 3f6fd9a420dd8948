package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import androidx.fragment.app.FragmentActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import player.BasePlayer;
import standin.backend.BackendServer;
import standin.backend.Store;

/**
 * Player jobs, from the start as a subscribed viewer: the play entry point the detail page calls opens the player,
 * which loads the stand-in's manifest and reports its position.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static { AppDriver.startBackend(); }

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
    public void aMovieAboveTheRatingAsksThePinThenPlaysTheManifestReportsPositionAndOffersTracks() throws Exception {
        Store store = BackendServer.get().store;
        Store.Account viewer = store.byEmail("viewer@example.com");
        viewer.pin = "4321";
        viewer.activeProfile().parental.put("R", false);
        AppDriver driver = play("1001", true);
        assertTrue(driver.dialogs(), driver.dialogs().contains("Operation_PLAY_PIN_INPUT") && driver.dialogs().contains("Enter your pin to continue"));
        assertNull(session("1001"));
        for (int i = 1; i <= 4; i++) {
            driver.typeInDialog("pin" + i, String.valueOf(5 - i));
        }
        driver.follow(15000);
        driver.surfaces(8000);
        assertEquals(AVideoPlayer.class, driver.current.getClass());
        assertTrue(store.mediaLog.toString(), store.mediaLog.contains("1001/manifest.mpd"));
        Store.PlaySession s = session("1001");
        assertTrue("heartbeat", s != null && s.updates > 0);
        assertTrue(viewer.activeProfile().history.containsKey("1001"));
        driver.tap();
        assertTrue(driver.screen(), driver.screen().contains("text: PLAYING HARBOR LIGHTS"));
        driver.press("Audio and subtitles");
        String tracks = driver.screen();
        // the manifest's languages, named as the partner's language list names them (its entries are region variants)
        assertTrue(tracks, tracks.split("text: en\n", -1).length == 3 && tracks.split("text: es\n", -1).length == 3 && tracks.contains("text: Off"));
        // one headset press brings its key-down and key-up broadcasts: play/pause toggles once
        boolean paused = BasePlayer.getInstance().isPaused();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            driver.current.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(driver.current.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        }
        driver.follow(2000);
        assertEquals(!paused, BasePlayer.getInstance().isPaused());
    }
}

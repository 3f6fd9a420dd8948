package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;
import model.PlaySession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;

/** On cellular data with Wi-Fi-only playback on, the player asks before it plays; leaving it returns to its opener, where a preview plays full-screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerNetworkTest {
    static { AppDriver.startBackend(); }

    @Test
    public void onCellularWithWifiOnlyTheNetworkDialogAsksFirstLeavingReturnsToTheOpenerAndAPreviewPlaysFullScreen() throws Exception {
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
        // from there a title's preview plays full-screen
        previewFullScreen(driver, "3101");
        assertEquals(QuickPlayActivity.class, driver.current.getClass());
        assertTrue(BackendServer.get().store.mediaLog.contains("3101/manifest.mpd"));
    }

    /** Back on the landing page: a title's preview, as the home rows' preview player holds it, expands full-screen. */
    static void previewFullScreen(AppDriver driver, String previewId) throws Exception {
        final List<PlaySession> got = new ArrayList<>();
        app.api.RequestManager.instance.enqueue(null, new app.api.PlaybackRequest(AppDriver.app(), new app.api.ResponseListener<PlaySession>() {
            public boolean accept(boolean found) { return true; }
            public void onResult(PlaySession r, boolean found, app.api.BaseApiRequest.RequestParams p) { }
            public void onSuccess(PlaySession r, boolean found, app.api.BaseApiRequest.RequestParams p) { got.add(r); }
            public void onError(com.android.volley.VolleyError e, app.api.BaseApiRequest.RequestParams p) { throw new AssertionError(e); }
        }, app.api.PlaybackRequest.PlaybackParams.forStart(driver.content(previewId), null)));
        for (int i = 0; i < 50 && got.isEmpty(); i++) {
            driver.follow(200);
        }
        Fragment home = null;
        for (Fragment f : ((FragmentActivity) driver.current).getSupportFragmentManager().getFragments()) {
            if (f instanceof app.ui.HomeRowsFragment) {
                home = f;
            }
        }
        QuickPlayActivity.show(home, got.get(0));
        driver.follow(5000);
        driver.surfaces(3000);
    }
}

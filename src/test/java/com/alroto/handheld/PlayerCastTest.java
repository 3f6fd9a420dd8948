/*
 * Casts playback from a phone with Play services and a cast receiver on its network. The player is
 * opened on title 1002, then its route button connects to the receiver. Going back and playing
 * 1002 again must send one load request carrying the title's id, title and content type, and open
 * the expanded controller.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastReceiverDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;

/** On a phone with Play services and a cast receiver on its network: the player's cast button connects to it, and playing a title then hands it to the receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DevicePlayServices.class, DevicePlayServices.PhoneUiMode.class},
        instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class PlayerCastTest {
    static { AppDriver.startBackend(); }

    @Test
    public void theCastButtonConnectsToTheReceiverAndATitleIsHandedToItAndShownOnTheExpandedController() throws Exception {
        BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        AppDriver driver = new AppDriver();
        // Play services must look installed for the cast button to be offered.
        AppDriver.installPlayStore();
        AppDriver.launcherTask();
        driver.signIn("viewer@example.com", "secret123");
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        // The receiver is powered and the network turned on only after sign-in, so no route exists
        // before the player opens.
        CastReceiverDevice.get().power(true);
        AppDriver.network(true);
        // Plays from the title's play button as the detail page would, with "Movie-Detail" as the
        // source.
        OperationPlayback.playFromButton((FragmentActivity) driver.current, driver.content("1002"), "Movie-Detail");
        driver.follow(15000);
        assertEquals(AVideoPlayer.class, driver.current.getClass());
        driver.current.findViewById(com.lionsgate.norvefen.R.id.media_route_button).performClick();
        driver.follow(3000);
        assertTrue(driver.dialogs(), driver.dialogs().contains("RouteChooserDialogFragment") && driver.dialogs().contains(CastReceiverDevice.NAME));
        driver.clickItem(CastReceiverDevice.NAME);
        assertTrue(player.CastManager.isConnected());
        // Connecting alone sends no load; a title reaches the receiver only through a later play
        // call.
        assertTrue(CastReceiverDevice.get().loads.isEmpty());
        // back on the page that opened the player, its play call now casts the title
        driver.back();
        OperationPlayback.playFromButton((FragmentActivity) driver.current, driver.content("1002"), "Movie-Detail");
        driver.follow(15000);
        // Exactly one load must arrive, so the second play call was handed to the receiver once
        // and did not also play on the phone.
        assertEquals(1, CastReceiverDevice.get().loads.size());
        MediaLoadRequestData load = CastReceiverDevice.get().loads.get(0);
        assertEquals("1002", load.getMediaInfo().getContentId());
        assertEquals("Quiet Circuit", load.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("video/mp4", load.getMediaInfo().getContentType());
        assertEquals(CastExpandedActivity.class, driver.current.getClass());
        // The expanded controller shows the cast title, matching the metadata sent in the load.
        assertEquals("Quiet Circuit", ((CastExpandedActivity) driver.current).currentContent.title);
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import app.ui.DownloadsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;

/** Offline: a movie downloaded while online is offered by the start without network, listed by the offline screen and played from storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWidevine.class)
public class OfflineTest {
    static { AppDriver.startBackend(); }

    @Test
    public void withoutNetworkTheStartOffersTheDownloadsListsThemAndPlaysOneFromStorage() throws Exception {
        AppDriver online = new AppDriver();
        DownloadsFragment downloads = DownloadsTest.signedInOnDownloads(online);
        DownloadsTest.download(online, downloads, "1004");
        assertTrue(DownloadsTest.storedBytes(DownloadsTest.media()) > 0);

        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver offline = new AppDriver();
        offline.launch();
        assertTrue(offline.dialogs(), offline.dialogs().contains("text: ONLINE STREAMING UNAVAILABLE"));
        offline.clickInDialog("Downloads");
        assertEquals(OfflineActivity.class, offline.current.getClass());
        assertTrue(offline.screen(), offline.screen().contains("text: IRON TIDE"));

        // played from storage: the downloaded manifest with its stored licence, nothing asked of the stand-in; the
        // short stream plays to its end and the player closes back to the offline screen
        java.util.List<String> media = BackendServer.get().store.mediaLog;
        media.clear();
        offline.click("IRON TIDE");
        offline.clickInDialog("Watch now");
        offline.surfaces(8000);
        assertTrue(offline.log.toString(), offline.log.toString().contains("activity: com.alroto.handheld.AVideoPlayer\n"));
        app.account.DownloadItem played = app.account.DownloadItem.createWithId("1004");
        assertTrue(played.resultMessage, played.resultMessage.endsWith("/catalog/media/offline/1004/manifest.mpd"));
        assertTrue(played.keysetId != null && java.util.Arrays.equals(played.keysetId, player.BasePlayer.getInstance().offlineKeySetId));
        assertTrue(played.lastPlayed != null);
        assertTrue(media.toString(), media.isEmpty());
        assertEquals(OfflineActivity.class, offline.current.getClass());
    }
}

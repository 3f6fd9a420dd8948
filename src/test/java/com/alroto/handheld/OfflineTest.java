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

/** Offline: a movie downloaded while online is offered by the start without network and listed by the offline screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWidevine.class)
public class OfflineTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void withoutNetworkTheStartOffersTheDownloadsAndListsThem() throws Exception {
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
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.download.BaseDownloadManager;
import app.download.ExoDownloadManager;
import app.ui.DownloadsFragment;
import com.google.android.exoplayer2.offline.Download;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;
import standin.backend.Store;

/** The downloads screen's list: a finished download deleted in edit mode; a download past its expiry (name order). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWidevine.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadsListTest {
    static { AppDriver.startBackend(); }

    @Test
    public void aDownloadDeletedInEditModeLeavesStorageAndTheStandIn() throws Exception {
        AppDriver driver = new AppDriver();
        // Marks the seed account subscribed, switches to Wi-Fi, signs in and opens the downloads
        // screen.
        DownloadsFragment downloads = DownloadsTest.signedInOnDownloads(driver);
        // Returns once ExoPlayer's index shows the download as completed, or after its polling
        // runs out.
        DownloadsTest.download(driver, downloads, "1001");
        Store.Account account = BackendServer.get().store.byEmail("viewer@example.com");
        // The shared manager is cast to the ExoPlayer-backed one so its download index can be read
        // directly.
        ExoDownloadManager exo = (ExoDownloadManager) BaseDownloadManager.instance;
        assertEquals(Download.STATE_COMPLETED, exo.downloadManager.getDownloadIndex().getDownload("1001").state);
        assertTrue(driver.screen(), driver.screen().contains("text: HARBOR LIGHTS"));
        assertTrue(account.downloads.toString(), account.downloads.containsKey("1001"));

        driver.click("Edit");
        driver.click("HARBOR LIGHTS");
        driver.click("Delete");
        driver.clickInDialog("Delete");
        assertFalse(driver.screen(), driver.screen().contains("text: HARBOR LIGHTS"));

        // leaving the screen commits the selection
        driver.back();
        driver.follow(10000);
        assertFalse(account.downloads.toString(), account.downloads.containsKey("1001"));
        assertNull(exo.downloadManager.getDownloadIndex().getDownload("1001"));
        // storedBytes sums only ".exo" files under the media folder, recursing into subfolders, so
        // zero means every stored segment is gone.
        assertEquals(0, DownloadsTest.storedBytes(DownloadsTest.media()));
    }

    @Test
    public void anExpiredDownloadShowsTheExpiredDialog() throws Exception {
        AppDriver driver = new AppDriver();
        Store.Account account = BackendServer.get().store.byEmail("viewer@example.com");
        // the stand-in grants this account's downloads 30 seconds (a download under load can take 15)
        account.downloadValiditySeconds = 30;
        DownloadsFragment downloads = DownloadsTest.signedInOnDownloads(driver);
        DownloadsTest.download(driver, downloads, "1004");
        assertTrue(driver.screen(), driver.screen().contains("text: IRON TIDE"));
        driver.back();

        // Sleeps in real time one second past the 30-second grant, so the expiry holds however
        // fast the download finished.
        Thread.sleep(31000);
        // Reopening the screen rebuilds the list, and the list then marks the download as Expired.
        DownloadsTest.openDownloads(driver);
        assertTrue(driver.screen(), driver.screen().contains("text: Expired"));
        driver.click("IRON TIDE");
        String expired = driver.dialogs();
        assertTrue(expired, expired.contains("ExpiredDialog") && expired.contains("text: Movie expired") && expired.contains("text: Download again"));
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.download.DownloadManager2;
import app.download.ExoDownloadManager;
import app.ui.DownloadsFragment;
import com.google.android.exoplayer2.offline.Download;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Deleting a finished download in the downloads screen's edit mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWidevine.class)
public class DeleteDownloadTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aDownloadDeletedInEditModeLeavesStorageAndTheStandIn() throws Exception {
        AppDriver driver = new AppDriver();
        DownloadsFragment downloads = DownloadsTest.signedInOnDownloads(driver);
        DownloadsTest.download(driver, downloads, "1001");
        Store.Account account = BackendServer.get().store.byEmail("viewer@example.com");
        ExoDownloadManager exo = (ExoDownloadManager) DownloadManager2.instance;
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
        assertEquals(0, DownloadsTest.storedBytes(DownloadsTest.media()));
    }
}

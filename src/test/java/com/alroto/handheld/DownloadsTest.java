package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.account.CatalogContent;
import app.download.BaseDownloadManager;
import app.download.ExoDownloadManager;
import app.ui.DownloadsFragment;
import com.google.android.exoplayer2.offline.Download;
import java.io.File;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Downloads, signed in as a subscriber on Wi-Fi: the quality prompt, the download into storage, the downloads list; the account's download limit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWidevine.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadsTest {
    static { AppDriver.startBackend(); }

    /** Signed in as the (subscribed) seed account, on the downloads screen (the landing's downloads link, Misc 104). */
    static DownloadsFragment signedInOnDownloads(AppDriver driver) throws Exception {
        BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        AppDriver.onWifi();
        driver.onLanding("viewer@example.com", "secret123");
        return openDownloads(driver);
    }

    static DownloadsFragment openDownloads(AppDriver driver) throws Exception {
        MiscActivity.launch(104, ((app.login.BaseStarzActivity) driver.current).navigator, driver.current);
        driver.follow(10000);
        for (Fragment f : ((FragmentActivity) driver.current).getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadsFragment) {
                return (DownloadsFragment) f;
            }
        }
        throw new AssertionError("no downloads screen:\n" + driver.screen());
    }

    /** The movie as its detail page holds it (the content request by id with the default fields). */
    static CatalogContent movie(String id) throws Exception {
        app.content.ContentRequest.QueryParams params = app.content.ContentRequest.withDefaults(new app.content.ContentRequest.QueryParams());
        params.addParam(app.content.ContentRequest.QueryKey.idKey, Long.parseLong(id), false);
        com.android.volley.toolbox.RequestFuture<java.util.List<CatalogContent>> future = com.android.volley.toolbox.RequestFuture.newFuture();
        app.api.RequestManager.instance.enqueue(null, new app.content.ContentRequest(AppDriver.app(), future, params));
        for (int i = 0; i < 200 && !future.isDone(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return future.get(1, java.util.concurrent.TimeUnit.SECONDS).get(0);
    }

    /** The detail page's download of the movie after choosing the prompted quality, followed until ExoPlayer completes it. */
    static void download(AppDriver driver, DownloadsFragment downloads, String id) throws Exception {
        BaseDownloadManager.instance.startDownload(movie(id), downloads, downloads.operationObserver);
        driver.follow(5000);
        // the quality is asked until one is chosen
        if (driver.dialogs().contains("text: Download\n")) {
            driver.clickInDialog("Download");
        }
        awaitCompleted(driver, id);
    }

    static void awaitCompleted(AppDriver driver, String id) throws Exception {
        ExoDownloadManager exo = (ExoDownloadManager) BaseDownloadManager.instance;
        for (int i = 0; i < 60; i++) {
            Download d = exo.downloadManager.getDownloadIndex().getDownload(id);
            if (d != null && d.state == Download.STATE_COMPLETED) {
                break;
            }
            driver.follow(1000);
            Thread.sleep(200);
        }
        // the completed download's licence and list refresh
        driver.follow(5000);
    }

    static long storedBytes(File dir) {
        long n = 0;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            n += f.isDirectory() ? storedBytes(f) : f.getName().endsWith(".exo") ? f.length() : 0;
        }
        return n;
    }

    static File media() {
        return new File(AppDriver.app().getExternalFilesDir(null), "media_downloads");
    }

    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    public void aMovieDownloadsIntoStorageAfterChoosingAQuality() throws Exception {
        BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        AppDriver.onWifi();
        AppDriver driver = new AppDriver();
        driver.onLanding("viewer@example.com", "secret123");
        driver.click("Harbor Lights");
        assertEquals(ContentDetailActivity.class, driver.current.getClass());
        // the detail page's download action asks for a quality, with each one's size estimate
        driver.clickLast("download_button");
        String prompt = driver.dialogs();
        assertTrue(prompt, prompt.contains("text: SD: 1147 MB") && prompt.contains("text: HD: 3826 MB"));

        driver.clickInDialog("Download");
        awaitCompleted(driver, "1001");
        Store.Account account = BackendServer.get().store.byEmail("viewer@example.com");
        assertTrue(account.downloads.toString(), account.downloads.containsKey("1001"));
        assertEquals(Download.STATE_COMPLETED, ((ExoDownloadManager) BaseDownloadManager.instance).downloadManager.getDownloadIndex().getDownload("1001").state);
        assertTrue(storedBytes(media()) >= 65536 * 2);
        driver.back();
        driver.click("More");
        driver.clickItem("Downloads");
        assertTrue(driver.screen(), driver.screen().contains("DownloadsFragment") && driver.screen().contains("text: HARBOR LIGHTS"));
        // its size is exo's downloaded bytes in whole MB (the stand-in's short stream stores 136 KB, so 0MB)
        long bytes = ((ExoDownloadManager) BaseDownloadManager.instance).downloadManager.getDownloadIndex().getDownload("1001").getBytesDownloaded();
        assertEquals(bytes, app.account.DownloadItem.createWithId("1001").currentSize);
        assertTrue(driver.screen(), bytes > 0 && driver.screen().contains("text: " + bytes / (1024 * 1024) + "MB"));
        // complete: its card offers play instead of progress
        assertEquals(android.view.View.VISIBLE, driver.current.findViewById(com.lionsgate.norvefen.R.id.play_icon).getVisibility());
    }

    @Test
    public void aMovieWithoutItsSavedCoverShowsNoOtherMoviesCoverInTheList() throws Exception {
        // a second movie whose id begins with 1004's
        com.google.gson.JsonObject other = BackendServer.get().store.items.get("1004").deepCopy();
        other.addProperty("contentId", "10040");
        other.addProperty("title", "Iron Tide Rising");
        BackendServer.get().store.items.put("10040", other);
        AppDriver driver = new AppDriver();
        DownloadsFragment downloads = signedInOnDownloads(driver);
        download(driver, downloads, "10040");
        download(driver, downloads, "1004");
        // both covers were saved (in the app's files, which outlive a test's own); 1004's is then gone (saving a cover is
        // best effort), so the downloads list asks for it and finds none
        File files = com.alroto.android.starzcommon.util.AppUtils.appContext.getFilesDir();
        for (int i = 0; i < 50 && !(new File(files, "10040.jpg").exists() && new File(files, "1004.jpg").exists()); i++) {
            driver.follow(200);
            Thread.sleep(100);
        }
        assertTrue(new File(files, "10040.jpg").exists());
        assertTrue(new File(files, "1004.jpg").delete());
        assertEquals(new File(files, "10040.jpg"), app.download.JsonCache.findCachedFile(com.alroto.android.starzcommon.util.AppUtils.appContext, app.account.DownloadItem.createWithId("10040")));
        assertEquals(null, app.download.JsonCache.findCachedFile(com.alroto.android.starzcommon.util.AppUtils.appContext, app.account.DownloadItem.createWithId("1004")));
    }

    @Test
    public void overTheAccountLimitADownloadAsksForADeviceToFree() throws Exception {
        AppDriver driver = new AppDriver();
        DownloadsFragment downloads = signedInOnDownloads(driver);
        Store.Account account = BackendServer.get().store.byEmail("viewer@example.com");
        // the quality was chosen by the first test (the class runs in name order); the account's other device holds
        // downloads up to the catalog's limit of 10
        for (int i = account.downloads.size(); i < 10; i++) {
            account.downloads.put("90" + i, "living-room-tablet");
        }
        BaseDownloadManager.instance.startDownload(movie("1002"), downloads, downloads.operationObserver);
        driver.follow(5000);
        String refusal = driver.dialogs();
        assertTrue(refusal, refusal.contains("downloads, the most your account allows.") && refusal.contains("text: living-room-tablet ("));
        assertFalse(account.downloads.containsKey("1002"));

        driver.clickInDialog("Delete downloads");
        awaitCompleted(driver, "1002");
        assertFalse(account.downloads.toString(), account.downloads.containsValue("living-room-tablet"));
        assertTrue(account.downloads.toString(), account.downloads.containsKey("1002"));
    }
}

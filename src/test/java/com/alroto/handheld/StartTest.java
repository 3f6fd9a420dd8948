/*
 * Two tests start the app through AppDriver against the BackendServer that the static block
 * starts. The first expects launch to register a new device and stop on the welcome screen with
 * its three buttons. The second removes the active network before launch and expects
 * SplashActivity to show an offline dialog.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;

/** The start as Android runs it: the Application, then the splash and its start-up loaders against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static { AppDriver.startBackend(); }

    @Test
    public void aNewUserPassesTheSplashLoadersAndLandsOnWelcome() throws Exception {
        // The server's store outlives a single test, so only a rise over this count shows that
        // this launch registered a device.
        int devices = BackendServer.get().store.devices.size();
        AppDriver driver = new AppDriver();
        driver.launch();
        assertTrue(BackendServer.get().store.devices.size() > devices);
        assertEquals(WelcomeActivity.class, driver.current.getClass());
        String screen = driver.screen();
        assertTrue(screen, screen.contains("text: Explore") && screen.contains("text: Log in") && screen.contains("text: Start free trial"));
    }

    @Test
    public void withoutNetworkTheSplashOffersTheDownloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app's ConnectivityManager reports no connection, which keeps
        // the start on the splash screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver driver = new AppDriver();
        driver.launch();
        assertEquals(SplashActivity.class, driver.current.getClass());
        assertTrue(driver.screen(), driver.screen().contains("OfflineDialogFragment"));
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** The settings pages: what a user sets is kept across a restart of the program. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Store.Account viewer() {
        return BackendServer.get().store.byEmail("viewer@example.com");
    }

    /** From the start, signed in (the sign-in form only when the start shows the welcome screen), the landing's consent answered. */
    private AppDriver signedIn() throws Exception {
        AppDriver d = new AppDriver();
        d.launch();
        if (d.current instanceof WelcomeActivity) {
            if (d.screen().contains("text: Ok")) {
                d.click("Ok");
            }
            d.click("Log in");
            d.type("email_et", "viewer@example.com");
            d.type("password_et", "secret123");
            d.click("Log in");
        }
        if (d.screen().contains("GdprConsentFragment")) {
            d.click("Ok");
        }
        return d;
    }

    private AppDriver onMore() throws Exception {
        AppDriver d = signedIn();
        d.click("More");
        return d;
    }

    private static boolean checked(AppDriver d, String idName) {
        int id = d.current.getResources().getIdentifier(idName, "id", d.current.getPackageName());
        return ((android.widget.CompoundButton) d.current.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        AppDriver d = onMore();
        d.clickItem("Settings");
        d.clickItem("Application settings");
        boolean autoplay = checked(d, "autoplay_browse_toggle");
        d.check("autoplay_browse_toggle", !autoplay);
        d.check("push_notifications_toggle", false);
        d.click("Cellular playback");
        d.click("Wifi only");
        d.back();
        d.click("Download quality");
        d.click("High quality");
        d.back();

        d.finishAll();
        AppDriver again = new AppDriver();
        again.launch();
        again.click("More");
        again.clickItem("Settings");
        again.clickItem("Application settings");
        String page = again.screen();
        assertTrue(page, page.contains("text: Wifi only") && page.contains("text: High quality"));
        assertEquals(!autoplay, checked(again, "autoplay_browse_toggle"));
        assertEquals(false, checked(again, "push_notifications_toggle"));
    }
}

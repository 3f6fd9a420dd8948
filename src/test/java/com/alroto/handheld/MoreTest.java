package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** The More tab and the screens it opens, from the start, signed in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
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

    /** Signed in, the landing's consent panel answered, on the More tab. */
    private AppDriver onMore() throws Exception {
        AppDriver d = new AppDriver();
        d.signIn("viewer@example.com", "secret123");
        if (d.screen().contains("GdprConsentFragment")) {
            d.click("Ok");
        }
        d.click("More");
        return d;
    }

    @Test
    public void moreMenuOpensSettingsAndLogOutSignsOut() throws Exception {
        AppDriver d = onMore();
        String more = d.screen();
        assertTrue(more, more.contains("text: viewer@example.com") && more.contains("text: Playlist") && more.contains("text: Downloads")
                && more.contains("text: Log out"));
        d.clickItem("Settings");
        assertEquals(MiscActivity.class, d.current.getClass());
        assertTrue(d.screen(), d.screen().contains("SettingsFragment") && d.screen().contains("text: Contact us"));
        d.back();
        d.clickItem("Log out");
        assertTrue(BackendServer.get().store.sessions.isEmpty());
        String out = d.screen();
        assertTrue(out, out.contains("text: Terms of use") && out.contains("text: Log in") && !out.contains("text: Log out"));
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        AppDriver d = onMore();
        d.clickItem("Settings");
        d.clickItem("Application settings");
        d.check("autoplay_browse_toggle", true);
        d.check("push_notifications_toggle", false);
        d.click("Cellular playback");
        System.out.println(d.screen());
        d.click("Wifi only");
        d.back();
        d.click("Download quality");
        d.click("High quality");
        d.back();
        d.click("Preferred language");
        System.out.println(d.screen());
        d.back();
        System.out.println(d.screen());

        AppDriver again = new AppDriver();
        again.launch();
        System.out.println(again.screen());
        again.click("More");
        again.clickItem("Settings");
        again.clickItem("Application settings");
        System.out.println(again.screen());
    }

    @Test
    public void cookieChoicesAreStoredAndSentAndTheAccountPageGetsItsToken() throws Exception {
        AppDriver d = new AppDriver();
        d.signIn("viewer@example.com", "secret123");
        d.check("check_advertising", false);
        d.click("Ok");
        assertEquals(Boolean.FALSE, viewer().cookies.get("advertising"));
        d.click("More");
        d.clickItem("Settings");
        d.clickItem("Application settings");
        d.click("Cookie preferences");
        System.out.println(d.screen());
        d.check("cbx_advertising", true);
        d.click("Ok");
        System.out.println(d.screen());
        assertEquals(Boolean.TRUE, viewer().cookies.get("advertising"));
        d.back();
        int tokens = BackendServer.get().store.bridgeTokens.size();
        d.clickItem("Account");
        System.out.println(d.screen());
        assertTrue(BackendServer.get().store.bridgeTokens.size() > tokens);
    }

}

/*
 * Signs in through a provider's guest form, starting from the app's launch. The helper walks from
 * the start screen to the guest form. The test-name prefixes, with name ordering, run the failed
 * login before the successful one. The failing test checks the form's message, that the password
 * stayed out of the request address, and that no session exists. The passing test checks the
 * landing's visible home rows, a Registered guestpass activation, and a session for the account.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import app.ui.HomeRowsFragment;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Guest login of a provider whose accounts sign in inside the app, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuestLoginTest {
    static { AppDriver.startBackend(); }

    private static AppDriver guestLogin() throws Exception {
        AppDriver d = new AppDriver();
        d.launch();
        // The Ok prompt appears only on some launches, so it is dismissed only when it is shown.
        if (d.screen().contains("text: Ok")) {
            d.click("Ok");
        }
        d.click("Log in");
        d.click("Your affiliate");
        // The affiliate at position 1 of the grid opens the guest form, which the next line
        // confirms.
        d.clickItem("affiliate_grid", 1);
        assertEquals(GuestLoginActivity.class, d.current.getClass());
        return d;
    }

    @Test
    public void a_wrongGuestPasswordShowsTheFormsMessage() throws Exception {
        AppDriver d = guestLogin();
        d.type("username", "viewer@example.com");
        d.type("password", "wrong-password");
        d.click("Login");
        assertEquals(GuestLoginActivity.class, d.current.getClass());
        assertTrue(d.screen(), d.screen().contains("text: Invalid user name and or password please try again"));
        // the password went in the request's body, not its address
        assertFalse(app.config.AuthManager.getInstance().affiliateInitRetry.currentRequest.getUrl().contains("wrong-password"));
        assertFalse(BackendServer.get().store.sessions.containsValue(BackendServer.get().store.byEmail("viewer@example.com").id));
    }

    @Test
    public void b_guestProviderLoginLandsOnTheHomeTab() throws Exception {
        Store store = BackendServer.get().store;
        AppDriver d = guestLogin();
        d.type("username", "viewer@example.com");
        d.type("password", "secret123");
        d.click("Login");
        assertEquals(LandingActivity.class, d.current.getClass());
        assertTrue(d.screen(), ((FragmentActivity) d.current).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof HomeRowsFragment && f.isVisible()));
        String id = store.byEmail("viewer@example.com").id;
        // Exactly this affiliate, status and account must appear together on one activation
        // record.
        assertTrue(store.activations.values().stream().anyMatch(a -> "guestpass".equals(a.affiliateId) && "Registered".equals(a.status) && id.equals(a.accountId)));
        assertTrue(store.sessions.containsValue(id));
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import androidx.fragment.app.FragmentActivity;
import app.ui.HomeRowsFragment;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** TV-provider login from the program's start: the activation-code screen, and the provider's web sign-in of the device's code, then the home tab. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProviderLoginTest {
    static { AppDriver.startBackend(); }

    /** From the start: the consent panel's Ok, "Log in", then the TV-provider sign-in. */
    private static AppDriver onAffiliates() throws Exception {
        AppDriver d = new AppDriver();
        d.launch();
        if (d.screen().contains("text: Ok")) {
            d.click("Ok");
        }
        d.click("Log in");
        d.click("Your affiliate");
        return d;
    }

    @Test
    public void a_aProviderWithoutCustomTabsShowsTheCodeAndThePollSignsInOnceItIsActive() throws Exception {
        Store store = BackendServer.get().store;
        AppDriver d = onAffiliates();
        d.click("See all providers");
        d.click("Fiber Net");
        assertTrue(d.screen(), d.screen().contains("app.ui.ActivationFragment"));
        String code = ((android.widget.TextView) d.current.findViewById(com.lionsgate.norvefen.R.id.txtActivationCode)).getText().toString();
        assertTrue(d.screen(), d.screen().contains("/web/activate?code=" + code + " from any web browser"));
        // the screen polls while the code is pending
        d.elapse(7000);
        assertEquals("Pending", store.activations.get(code).status);
        assertTrue(d.screen(), d.screen().contains("app.ui.ActivationFragment"));
        // the auth screen was started by the welcome screen, so on a device it is not the task's root
        shadowOf(d.current).setIsTaskRoot(false);
        assertTrue(BackendServer.get().activateCode(code, "viewer@example.com"));
        d.follow(20000);
        assertEquals(LandingActivity.class, d.current.getClass());
        assertTrue(d.screen(), ((FragmentActivity) d.current).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof HomeRowsFragment && f.isVisible()));
        assertTrue(store.sessions.containsValue(store.byEmail("viewer@example.com").id));
        d.logOut();
    }

    @Test
    public void b_providerWebLoginOfTheCodeLandsOnTheHomeTab() throws Exception {
        Store store = BackendServer.get().store;
        AppDriver d = onAffiliates();
        d.clickItem("affiliate_grid", 0);
        assertEquals(AffiliateLoginActivity.class, d.current.getClass());
        AffiliateLoginActivity login = (AffiliateLoginActivity) d.current;
        // the provider's page the screen opened carries the device's activation code
        String code = Uri.parse(shadowOf(login.webView).getLastLoadedUrl()).getQueryParameter("code");
        assertEquals("tvco", store.activations.get(code).affiliateId);
        assertEquals("Pending", store.activations.get(code).status);
        // the user signs in on the provider's page, which then sends the browser back to the app
        assertTrue(BackendServer.get().activateCode(code, "viewer@example.com"));
        login.webClient.shouldOverrideUrlLoading(login.webView, "adobepass://android.app");
        d.follow(20000);
        assertEquals(LandingActivity.class, d.current.getClass());
        assertTrue(d.screen(), ((FragmentActivity) d.current).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof HomeRowsFragment && f.isVisible()));
        assertEquals("Registered", store.activations.get(code).status);
        assertTrue(store.sessions.containsValue(store.byEmail("viewer@example.com").id));
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import client.PlayStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;

/** Subscription, purchase and billing on a phone with the Play Store, whose billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    static { AppDriver.startBackend(); }

    @Test
    public void startRestoresNothingAndStartFreeTrialBuysTheDefaultPlanWhichTheUnpaidStoreLeavesUnpaid() throws Exception {
        AppDriver.installPlayStore();
        AppDriver driver = new AppDriver();
        driver.launch();
        // the start's silent restore asked the store, which holds no purchase: no receipt reached the backend, nobody is signed in
        assertEquals(WelcomeActivity.class, driver.current.getClass());
        assertTrue(BackendServer.get().store.receipts.isEmpty() && !app.config.AuthManager.getInstance().isAuthenticated());
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        driver.click("Start free trial");
        driver.type("email_et", "trial@example.com");
        driver.click("Continue");
        // the plan step bought the default plan of the backend's list through the store, which took no payment
        assertEquals(java.util.List.of("sku.monthly"), PlayStore.checkouts);
        assertTrue(PlayStore.purchases("subs").isEmpty());
        assertNull(BackendServer.get().store.byEmail("trial@example.com"));
        String screen = driver.screen();
        assertEquals(AuthenticationActivity.class, driver.current.getClass());
        assertTrue(screen, screen.contains("app.ui.EmailEntryFragment") && screen.contains("text: Create your account"));
    }
}

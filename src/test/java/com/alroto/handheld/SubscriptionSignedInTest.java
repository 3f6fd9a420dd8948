package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;

/** Signed in on a phone with the Play Store: the unsubscribed account's purchase prompt. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionSignedInTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void signedInTheUnsubscribedAccountGetsThePurchasePrompt() throws Exception {
        AppDriver.installPlayStore();
        AppDriver driver = new AppDriver();
        driver.signIn("viewer@example.com", "secret123");
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        assertEquals(LandingActivity.class, driver.current.getClass());
        String dialogs = driver.dialogs();
        assertTrue(dialogs, dialogs.contains("dialog: app.dialog2.PurchaseDialog") && dialogs.contains("text: Subscribe"));
        assertTrue(!BackendServer.get().store.byEmail("viewer@example.com").subscribed);
    }
}

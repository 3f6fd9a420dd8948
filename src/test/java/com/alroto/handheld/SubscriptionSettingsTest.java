package com.alroto.handheld;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Signed in on a subscribed account: settings -> subscription shows the account's plan and renewal date. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionSettingsTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void settingsSubscriptionShowsThePlanAndRenewalDateOfTheAccount() throws Exception {
        AppDriver.installPlayStore();
        Store.Account account = BackendServer.get().store.byEmail("viewer@example.com");
        account.subscribed = true;
        account.renewsAt = 1800014400000L; // 2027-01-15 12:00 UTC
        AppDriver driver = new AppDriver();
        driver.signIn("viewer@example.com", "secret123");
        if (driver.screen().contains("GdprConsentFragment")) {
            driver.click("Ok");
        }
        driver.click("More");
        driver.clickItem("Settings");
        driver.clickItem("Subscription management");
        String page = driver.screen();
        String renews = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, java.util.Locale.US).format(new java.util.Date(account.renewsAt));
        assertTrue(page, page.contains("text: Monthly") && page.contains("text: " + renews));
        assertTrue(page, page.contains("text: Manage subscription") || page.contains("text: Cancel subscription"));
    }
}

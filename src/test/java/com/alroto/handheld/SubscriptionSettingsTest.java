package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Signed in on an account subscribed through the store: settings -> subscription shows the plan, renewal date, switch plan and manage subscription. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionSettingsTest {
    static { AppDriver.startBackend(); }

    @Test
    public void settingsSubscriptionShowsThePlanRenewalDateSwitchPlanAndManageSubscription() throws Exception {
        AppDriver.installPlayStore();
        Store.Account account = BackendServer.get().store.byEmail("viewer@example.com");
        account.subscribed = true;
        account.renewsAt = 1800014400000L; // 2027-01-15 12:00 UTC
        account.receiptOnly = true; // bought through the store: the plan's access rests on the store receipt
        AppDriver driver = new AppDriver();
        driver.onMore("viewer@example.com", "secret123");
        driver.clickItem("Settings");
        driver.clickItem("Subscription management");
        String page = driver.screen();
        String renews = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, java.util.Locale.US).format(new java.util.Date(account.renewsAt));
        assertTrue(page, page.contains("text: Monthly") && page.contains("text: " + renews));
        assertTrue(page, page.contains("text: Cancel subscription"));
        // switch plan: the current plan and the other plan of the backend's list; choosing it buys it through the store
        assertTrue(page, page.contains("text: Current plan") && page.contains("text: Yearly"));
        driver.click("Yearly");
        driver.click("Continue");
        // the unpaid store cancels the purchase: the account keeps its plan, the page stays
        assertEquals(java.util.List.of("sku.yearly"), client.PlayStore.checkouts);
        assertTrue(client.PlayStore.purchases("subs").isEmpty() && BackendServer.get().store.receipts.isEmpty());
        assertTrue(driver.screen(), driver.screen().contains("text: Current plan") && driver.screen().contains("text: Yearly"));
        // manage subscription opens the store's subscriptions page
        driver.current.findViewById(com.lionsgate.norvefen.R.id.cancel_button).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions", org.robolectric.Shadows.shadowOf(AppDriver.app()).getNextStartedActivity().getDataString());
    }
}

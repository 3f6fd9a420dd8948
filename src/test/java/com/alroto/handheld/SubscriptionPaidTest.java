package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import client.PlayStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** A store that takes payment (the test's own call) leads the same purchase code to an entitled account. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPaidTest {
    static { AppDriver.startBackend(); }

    @Test
    public void aPaidTrialPurchaseCreatesAnEntitledAccountFromTheStoreReceipt() throws Exception {
        AppDriver.installPlayStore();
        PlayStore.setPaid(true);
        AppDriver driver = new AppDriver();
        driver.launch();
        if (driver.screen().contains("text: Ok")) {
            driver.click("Ok");
        }
        driver.click("Start free trial");
        driver.type("email_et", "paid@example.com");
        driver.click("Continue");
        // the store's payment sheet closes once paid
        if (driver.current instanceof com.android.billingclient.api.ProxyBillingActivity) {
            driver.current.finish();
            driver.follow(20000);
        }
        // signed in on the new account, which the app now sees as subscribed; the flow goes on to its password step
        assertTrue(app.config.AuthManager.getInstance().isAuthenticated());
        assertTrue(!app.config.AuthManager.getInstance().isUnsubscribed(true));
        assertTrue(driver.screen(), driver.screen().contains("app.ui.PasswordEntryFragment\n"));
        Store.Account account = BackendServer.get().store.byEmail("paid@example.com");
        assertTrue(account != null && account.subscribed);
        assertEquals(1, PlayStore.purchases("subs").size());
        assertTrue(PlayStore.purchases("subs").get(0).isAcknowledged());
        assertTrue(BackendServer.get().store.receipts.containsKey(PlayStore.purchases("subs").get(0).getPurchaseToken()));
    }
}

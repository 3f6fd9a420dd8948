/*
 * Signs in on an account that is not subscribed and checks that the landing screen opens both a
 * purchase dialog and a web-view dialog. The web view must load the billing URL placed in the
 * backend catalog, with the caller's session token appended. The token is then resolved through
 * BackendServer's store to show that it belongs to the signed-in account and that the account has
 * no subscription.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Signed in on a phone with the Play Store: the unsubscribed account's purchase prompt and the billing web page. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionSignedInTest {
    static { AppDriver.startBackend(); }

    @Test
    public void signedInTheUnsubscribedAccountGetsThePurchasePromptAndTheBillingPageWithItsSessionToken() throws Exception {
        AppDriver.installPlayStore();
        // the partner's billing web page (a catalog property of the backend)
        String page = "https://localhost:" + BackendServer.get().port + "/web/billing";
        // Written into the catalog before launch, so the app receives it with the partner
        // properties the server returns.
        BackendServer.get().store.catalog.getAsJsonObject("properties").addProperty("billingWebUrl", page);
        AppDriver driver = new AppDriver();
        driver.signIn("viewer@example.com", "secret123");
        assertEquals(LandingActivity.class, driver.current.getClass());
        String dialogs = driver.dialogs();
        assertTrue(dialogs, dialogs.contains("dialog: app.dialog2.PurchaseDialog") && dialogs.contains("text: Subscribe"));
        assertTrue(dialogs, dialogs.contains("dialog: app.dialog2.WebViewDialogFragment"));
        DialogFragment web = (DialogFragment) ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentByTag("NORVEFEN_WEBVIEW_DIALOG");
        WebView view = web.getDialog().findViewById(com.lionsgate.norvefen.R.id.dialog_webview);
        String url = Shadows.shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith(page + "?token="));
        // Adding 7 skips past "?token=", which leaves the bare session token for bySession to
        // resolve.
        Store.Account account = BackendServer.get().store.bySession(url.substring(url.indexOf("?token=") + 7));
        assertEquals("viewer@example.com", account.email);
        assertTrue(!account.subscribed);
    }
}

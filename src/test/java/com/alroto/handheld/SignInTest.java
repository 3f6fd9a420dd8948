package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import client.PlayStore;
import app.account.NamedItem;
import app.ui.AffiliateLoginFragment;
import app.ui.PasswordEntryFragment;
import app.ui.HomeRowsFragment;
import app.ui.LoginFragment;
import app.ui.ProviderSearchFragment;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Welcome, sign-in, sign-up and password reset, from the program's start. Signed-out jobs run first (sign-up signs out at its end); the last test signs in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    static { AppDriver.startBackend(); }

    private static Store store() {
        return BackendServer.get().store;
    }

    /**
     * Returns a driver on the welcome screen; the Ok click is conditional because the consent
     * panel does not appear on every launch.
     */
    private static AppDriver welcome() throws Exception {
        AppDriver d = new AppDriver();
        d.launch();
        if (d.screen().contains("text: Ok")) {
            d.click("Ok");
        }
        assertEquals(WelcomeActivity.class, d.current.getClass());
        return d;
    }

    /**
     * Requires visibility as well as the class, since a fragment can stay in the manager without
     * being on screen.
     */
    private static boolean shows(AppDriver d, Class<?> fragment) {
        return ((FragmentActivity) d.current).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> fragment.isInstance(f) && f.isVisible());
    }

    @Test
    public void a_exploreOpensTheHomeTabSignedOut() throws Exception {
        AppDriver d = welcome();
        d.click("Explore");
        assertEquals(LandingActivity.class, d.current.getClass());
        assertTrue(d.screen(), shows(d, HomeRowsFragment.class));
        // Exploring reaches the home tab without creating a session for the seed account.
        assertFalse(store().sessions.containsValue(store().byEmail("viewer@example.com").id));
    }

    @Test
    public void b_languageToggleStoresSpanishThenEnglish() throws Exception {
        AppDriver d = welcome();
        d.click("ES");
        // The ES toggle stores the tag "es-US" in the default preferences and switches the locale
        // manager, whose canonical base name is then "es".
        assertEquals("es-US", PreferenceManager.getDefaultSharedPreferences(com.alroto.android.starzcommon.util.AppUtils.appContext).getString("com.lg.starz.locale.Language", null));
        assertEquals("es", app.update.LocaleManager.instance.getLanguage().getCanonical().getBaseName());
        d.click("EN");
        // EN switches back, read here through the manager's base name "en-US".
        assertEquals("en-US", app.update.LocaleManager.instance.getLanguage().getBaseName());
    }

    @Test
    public void c_startFreeTrialWithoutStoreBillingShowsTheTrialInfo() throws Exception {
        AppDriver d = welcome();
        // With no store billing installed in this test, the trial button shows the trial dialog
        // inside the authentication screen.
        d.click("Start free trial");
        assertEquals(AuthenticationActivity.class, d.current.getClass());
        assertTrue(d.screen(), d.screen().contains("app.dialog2.TrialDialog"));
        assertTrue(d.dialogs(), d.dialogs().contains("text: Welcome to Streaming"));
    }

    @Test
    public void d_forgotPasswordSendsTheResetForTheAddressGiven() throws Exception {
        AppDriver d = welcome();
        d.click("Log in");
        // The address typed in the login form carries into the reset dialog, so Send now goes out
        // for it without typing it again.
        d.type("email_et", "viewer@example.com");
        d.click("Forgot password?");
        d.clickInDialog("Send now");
        assertTrue(d.dialogs(), d.dialogs().contains("text: An email has been sent to viewer@example.com"));
        // The store keeps each reminder as a line that starts with the address followed by a
        // space.
        assertTrue(store().passwordReminders.toString(), store().passwordReminders.stream().anyMatch(r -> r.startsWith("viewer@example.com ")));
    }

    @Test
    public void e_forgotPasswordForAnUnknownAddressSaysSo() throws Exception {
        AppDriver d = welcome();
        d.click("Log in");
        d.click("Forgot password?");
        // The login form's email is empty here, so the address goes into the dialog's own field.
        d.typeInDialog("email_forgot", "nobody@example.com");
        d.clickInDialog("Send now");
        assertTrue(d.dialogs(), d.dialogs().contains("text: Bummer we did not recognize that email address"));
        assertFalse(store().passwordReminders.stream().anyMatch(r -> r.startsWith("nobody@example.com")));
    }

    @Test
    public void f_emptyOrMalformedFieldsShowTheFormsMessages() throws Exception {
        AppDriver d = welcome();
        d.click("Log in");
        // Empty email and empty password are both flagged by one press.
        d.type("email_et", "");
        d.click("Log in");
        assertTrue(d.screen(), d.screen().contains("text: Please enter your email address"));
        assertTrue(d.screen(), d.screen().contains("text: Password must be at least six character or more"));
        // A malformed address with a valid password still fails: the form stays shown and no
        // device account is registered.
        d.type("email_et", "viewer.example.com");
        d.type("password_et", "secret123");
        d.click("Log in");
        assertTrue(d.screen(), d.screen().contains("text: Please use a valid email address"));
        assertTrue(shows(d, LoginFragment.class));
        assertFalse(store().deviceAccounts.containsValue(store().byEmail("viewer@example.com").id));
    }

    @Test
    public void g_wrongPasswordShowsTheErrorAndStaysOnTheForm() throws Exception {
        AppDriver d = new AppDriver();
        // The driver's sign-in helper with a wrong password; the app stays on the authentication
        // screen with the login form visible.
        d.signIn("viewer@example.com", "wrong-password");
        assertEquals(AuthenticationActivity.class, d.current.getClass());
        assertTrue(shows(d, LoginFragment.class));
        assertTrue(d.screen(), d.screen().contains("text: Incorrect email or password please try again"));
        assertFalse(store().deviceAccounts.containsValue(store().byEmail("viewer@example.com").id));
    }

    @Test
    public void g2_providerGridListsTheProvidersAndTheSearchFiltersThem() throws Exception {
        AppDriver d = welcome();
        d.click("Log in");
        d.click("Your affiliate");
        assertTrue(d.screen(), shows(d, AffiliateLoginFragment.class));
        android.widget.Adapter grid = ((android.widget.GridView) d.current.findViewById(com.lionsgate.norvefen.R.id.affiliate_grid)).getAdapter();
        // The first grid lists two providers, led by "TV Co"; the full list reached below also
        // contains CableNet.
        assertEquals(2, grid.getCount());
        assertEquals("TV Co", ((NamedItem) grid.getItem(0)).getName());
        d.click("See all providers");
        assertTrue(d.screen(), shows(d, ProviderSearchFragment.class) && d.screen().contains("text: CableNet") && d.screen().contains("text: TV Co"));
        // The lowercase query "cable" keeps CableNet and drops TV Co; following for 3 s gives the
        // filter time to apply.
        d.type("search_edit_text", "cable");
        d.follow(3000);
        assertTrue(d.screen(), d.screen().contains("text: CableNet"));
        assertFalse(d.screen(), d.screen().contains("text: TV Co"));
    }

    @Test
    public void g3_signUpCreatesTheAccountWithThePurchaseGivesItThePasswordAndSignsIn() throws Exception {
        // a phone with the Play Store, whose stand-in the test sets to take the payment
        AppDriver.installPlayStore();
        PlayStore.setPaid(true);
        try {
            AppDriver d = welcome();
            d.click("Start free trial");
            d.type("email_et", "new@example.com");
            d.click("Continue");
            // When the billing proxy activity is on top, finishing it hands control back to the
            // app, which is then followed until the purchase result moves it on.
            if (d.current instanceof com.android.billingclient.api.ProxyBillingActivity) {
                d.current.finish();
                d.follow(20000);
            }
            // the account was made with the purchase; its last step sets the user's password
            assertTrue(d.screen(), shows(d, PasswordEntryFragment.class));
            // its terms and privacy links open those documents
            PasswordEntryFragment entry = (PasswordEntryFragment) ((FragmentActivity) d.current).getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof PasswordEntryFragment).findFirst().get();
            entry.termsText.performClick();
            // The terms link starts an activity whose data URI ends with the catalog's terms page;
            // the privacy link is checked the same way below.
            assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(AppDriver.app()).getNextStartedActivity().getData()).endsWith("/catalog/pages/terms"));
            entry.privacyText.performClick();
            assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(AppDriver.app()).getNextStartedActivity().getData()).endsWith("/catalog/pages/privacy"));
            d.type("password_et", "newpass1");
            d.click("Continue");
            assertEquals(LandingActivity.class, d.current.getClass());
            assertTrue(d.screen(), shows(d, HomeRowsFragment.class));
            Store.Account account = store().byEmail("new@example.com");
            // The password from the last step is stored on the account made by the purchase, which
            // is subscribed and has a session.
            assertEquals("newpass1", account.password);
            assertTrue(account.subscribed && store().sessions.containsValue(account.id));
            // Signing out here keeps the next test's start from inheriting this session.
            d.logOut();
        } finally {
            PlayStore.setPaid(false);
        }
    }

    /**
     * Runs last by name order; a correct password registers the device account and opens a session
     * for the seed account.
     */
    @Test
    public void h_rightPasswordLandsOnTheHomeTabWithASession() throws Exception {
        AppDriver d = new AppDriver();
        d.signIn("viewer@example.com", "secret123");
        assertEquals(LandingActivity.class, d.current.getClass());
        assertTrue(d.screen(), shows(d, HomeRowsFragment.class));
        String id = store().byEmail("viewer@example.com").id;
        assertTrue(store().deviceAccounts.containsValue(id));
        assertTrue(store().sessions.containsValue(id));
    }
}

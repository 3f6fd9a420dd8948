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
    static { AppDriver.startBackend(); }

    private static Store.Account viewer() {
        return BackendServer.get().store.byEmail("viewer@example.com");
    }

    @Test
    public void moreMenuOpensSettingsAndLogOutSignsOut() throws Exception {
        AppDriver d = new AppDriver();
        // Signs in and lands on the More tab.
        d.onMore("viewer@example.com", "secret123");
        String more = d.screen();
        assertTrue(more, more.contains("text: viewer@example.com") && more.contains("text: Playlist") && more.contains("text: Downloads")
                && more.contains("text: Log out"));
        d.clickItem("Settings");
        assertEquals(MiscActivity.class, d.current.getClass());
        assertTrue(d.screen(), d.screen().contains("SettingsFragment") && d.screen().contains("text: Contact us"));
        d.back();
        d.clickItem("Log out");
        // Logging out must remove every session whose value is this account's id.
        assertTrue(!BackendServer.get().store.sessions.containsValue(viewer().id));
        String out = d.screen();
        // After logout the start screen offers Log in and no longer shows Log out.
        assertTrue(out, out.contains("text: Terms of use") && out.contains("text: Log in") && !out.contains("text: Log out"));
    }

    @Test
    public void cookieChoicesAreStoredAndSentAndTheAccountPageGetsItsToken() throws Exception {
        // Clears choices left by earlier runs on the shared account, so the false and true read
        // below can come only from this test.
        viewer().cookies.clear();
        // signed in (the sign-in form only when the start shows the welcome screen), the landing's consent left open
        AppDriver d = new AppDriver();
        // launch returns the first activity; the sign-in form is filled only when that is the
        // welcome screen, since an already signed-in start goes straight to the landing.
        if (d.launch() instanceof WelcomeActivity) {
            d.logIn("viewer@example.com", "secret123");
        }
        d.check("check_advertising", false);
        d.click("Ok");
        assertEquals(Boolean.FALSE, viewer().cookies.get("advertising"));
        assertTrue(d.screen(), !d.screen().contains("GdprConsentFragment"));
        d.click("More");
        d.clickItem("Settings");
        d.clickItem("Application settings");
        d.click("Cookie preferences");
        // The same choice, turned back on from Cookie preferences, must overwrite the stored value
        // with true.
        d.check("cbx_advertising", true);
        d.click("Save");
        assertEquals(Boolean.TRUE, viewer().cookies.get("advertising"));
        d.back();
        d.clickItem("Account");
        assertTrue(BackendServer.get().store.bridgeTokens.containsValue(viewer().id));
    }

    @Test
    public void contactUsSendsTheFeedbackAndFaqOpensAnAnswer() throws Exception {
        AppDriver d = new AppDriver();
        d.onMore("viewer@example.com", "secret123");
        d.clickItem("Settings");
        d.clickItem("Contact us");
        assertTrue(d.screen(), d.screen().contains("ContactUsFragment") && d.screen().contains("text: viewer@example.com"));
        // The count before sending is also the index of the next feedback entry.
        int sent = BackendServer.get().store.feedback.size();
        // Sending an empty form must leave the count unchanged and set the form's hint to the
        // prompt.
        d.click("Send");
        android.widget.EditText form = d.current.findViewById(com.lionsgate.norvefen.R.id.contact_feedback_form);
        assertEquals("Please enter feedback", form.getHint().toString());
        assertEquals(sent, BackendServer.get().store.feedback.size());
        d.type("contact_feedback_form", "The app works well");
        d.click("Send");
        // The entry at the old count is the one this send added; its comment field holds the typed
        // text.
        assertEquals("The app works well", BackendServer.get().store.feedback.get(sent).get("comment").getAsString());
        assertEquals("Feedback has been sent", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Clicks Settings again only when the screen no longer shows the settings fragment.
        if (!d.screen().contains("SettingsFragment")) {
            // the contact page opened in the settings screen itself (single top), which the send closes
            d.clickItem("Settings");
        }

        d.clickItem("FAQ");
        assertTrue(d.screen(), d.screen().contains("FaqFragment") && d.screen().contains("text: Downloads"));
        d.clickItem("Account");
        // Each FAQ category opens a question list, and each question opens its answer.
        assertEquals(QuestionActivity.class, d.current.getClass());
        d.clickItem("How many profiles can I have?");
        assertEquals(AnswerActivity.class, d.current.getClass());
        assertTrue(d.screen(), d.screen().contains("text: Up to six profiles per account."));
    }
}

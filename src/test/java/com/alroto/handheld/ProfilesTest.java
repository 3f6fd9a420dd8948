package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Profiles and parental controls, from the start, signed in against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Store.Account viewer() {
        return BackendServer.get().store.byEmail("viewer@example.com");
    }

    /** From the start, signed in (the sign-in form only when the start shows the welcome screen), the landing's consent answered. */
    private AppDriver signedIn(boolean answerConsent) throws Exception {
        AppDriver d = new AppDriver();
        d.launch();
        if (d.current instanceof WelcomeActivity) {
            if (d.screen().contains("text: Ok")) {
                d.click("Ok");
            }
            d.click("Log in");
            d.type("email_et", "viewer@example.com");
            d.type("password_et", "secret123");
            d.click("Log in");
        }
        if (answerConsent && d.screen().contains("GdprConsentFragment")) {
            d.click("Ok");
        }
        return d;
    }

    private AppDriver onMore() throws Exception {
        AppDriver d = signedIn(true);
        d.click("More");
        return d;
    }

    @Test
    public void createPickAndEditAProfile() throws Exception {
        AppDriver d = onMore();
        d.click("Viewer");
        assertTrue(d.screen(), d.screen().contains("ManageProfilesFragment") && d.screen().contains("text: Manage profiles"));
        d.clickLast("profile_icon");
        d.type("nickname", "Kids");
        d.click("Save profile");
        assertEquals(2, viewer().profiles.size());
        assertEquals("Kids", viewer().profiles.get(1).name);
        d.back();
        d.click("Viewer");
        assertTrue(d.screen(), d.screen().contains("text: Kids"));
        d.click("Manage profiles");
        d.click("Kids");
        assertTrue(d.screen(), d.screen().contains("EditProfileFragment"));
        String icon = viewer().profiles.get(1).iconUrl;
        d.type("nickname", "Kiddos");
        d.click("Choose avatar");
        d.clickLast("avatar_image");
        d.click("Save profile");
        assertEquals("Kiddos", viewer().profiles.get(1).name);
        assertTrue(icon + " -> " + viewer().profiles.get(1).iconUrl, !icon.equals(viewer().profiles.get(1).iconUrl));
        d.back();
        d.click("Viewer");
        assertEquals(LandingActivity.class, d.current.getClass());
        assertEquals(viewer().profiles.get(0).id, viewer().activeProfileId);
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** Signed in on an account whose store plan is paused: settings -> subscription shows it paused, with the date it resumes. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPausedTest {
    static { AppDriver.startBackend(); }

    @Test
    public void aPausedPlanShowsPausedAndItsResumeDate() throws Exception {
        AppDriver.installPlayStore();
        Store.Account account = BackendServer.get().store.byEmail("viewer@example.com");
        account.subscribed = true;
        account.resumesAt = 1800014400000L; // 2027-01-15 12:00 UTC
        AppDriver driver = new AppDriver();
        driver.signIn("viewer@example.com", "secret123");
        // signed in, the code's renewal screen tells the plan is paused until its resume date
        driver.assertShows("Your subscription paused", "Your subscription is paused until Jan. 15 2027.");
        // the renewal screen was started over the landing screen, so it is not the task's root
        org.robolectric.Shadows.shadowOf(driver.current).setIsTaskRoot(false);
        driver.click("Cancel");
        if (driver.screen().contains("GdprConsentFragment")) {
            driver.click("Ok");
        }
        driver.click("More");
        driver.clickItem("Settings");
        driver.clickItem("Subscription management");
        String page = driver.screen();
        assertTrue(page, page.contains("text: Monthly") && page.contains("text: PAUSED") && page.contains("text: Manage subscription")
                && !page.contains("text: Current plan"));
        driver.click("Resume subscription");
        driver.assertShows("Jan. 15 2027");
    }
}

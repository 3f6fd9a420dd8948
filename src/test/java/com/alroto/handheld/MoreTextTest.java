/*
 * Checks that a detail page's long logline is cut short with a MORE link, and that the link opens
 * a dialog with the full text. The tall screen qualifier and native graphics let the text be
 * measured.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.backend.BackendServer;

/** The detail page's "more" link: only real text measuring (native graphics) ellipsizes the logline, so this class runs NATIVE. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreTextTest {
    static { AppDriver.startBackend(); }

    @Test
    public void aLongDescriptionsMoreLinkOpensItsDialog() throws Exception {
        BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        AppDriver driver = new AppDriver();
        driver.onLanding("viewer@example.com", "secret123");
        driver.click("The Long Meadow");
        assertEquals(ContentDetailActivity.class, driver.current.getClass());
        String full = BackendServer.get().store.items.get("1003").get("logLine").getAsString();
        TextView logline = driver.current.findViewById(com.lionsgate.norvefen.R.id.logline);
        CharSequence shown = logline.getText();
        // The shown text ends with an ellipsis and MORE and is shorter than the full logline,
        // which proves it was cut.
        assertTrue(shown.toString(), shown.toString().endsWith("\u2026MORE") && shown.length() < full.length());
        app.filterdrawer.MoreTextSpan[] more = ((Spanned) shown).getSpans(0, shown.length(), app.filterdrawer.MoreTextSpan.class);
        // Exactly one MoreTextSpan must carry the link, so that the click below reaches the only
        // handler.
        assertEquals(1, more.length);
        more[0].onClick(logline); // what LinkMovementMethod does on a tap of the link
        driver.follow(5000);
        // The dialog list names the dialog with its tag, then shows the full logline as a line of
        // its own.
        assertTrue(driver.dialogs(), driver.dialogs().contains("app.dialog2.MoreTextDialog MORE_TEXT\n") && driver.dialogs().contains(full + "\n"));
        driver.finishAll();
    }
}

package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.debugsettings.DebugSettingsManager;
import com.google.android.material.chip.Chip;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The debug screens of a debug build (the manifest's application is debuggable, as a debug variant's merged
 * manifest): More lists DEBUG, whose tools and environment picker apply and keep their choices. Its own class,
 * as its settings stay with the program's context for the rest of a class.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    static { AppDriver.startBackend(); }

    private AppDriver onDebug() throws Exception {
        AppDriver d = new AppDriver();
        d.onMore("viewer@example.com", "secret123");
        d.clickItem("DEBUG");
        return d;
    }

    @Test
    public void debugToolsOpenAndKeepTheirSettings() throws Exception {
        AppDriver d = onDebug();
        String debug = d.screen();
        assertTrue(debug, debug.contains("DebugFragment") && debug.contains("text: NONE") && debug.contains("text: QA 01")
                && debug.contains("text: DE") && debug.contains("text: Graph"));
        assertTrue(checkedChip(d, "NONE"));
        // each choice is applied from its own snackbar (a second snackbar queued behind the first one was not always shown here)
        d.click("DE");
        d.click("APPLY & RESTART");
        d.back();
        d.clickItem("DEBUG");
        d.click("Graph");
        d.click("APPLY & RESTART");
        // the settings as the app reads them (its preferences; the environment stays NONE, the stand-in's urls.xml)
        DebugSettingsManager settings = DebugSettingsManager.instance;
        assertEquals("DE", settings.getIpProxy().name);
        assertTrue(settings.isGraphEnabled());
        assertEquals("NONE", settings.getAuthEnvironment().title);
        d.back();
        d.clickItem("DEBUG");
        assertTrue(checkedChip(d, "DE") && checkedChip(d, "Graph") && checkedChip(d, "NONE"));
    }

    /** An environment that answers on none of its addresses is refused: the stored environment stays the stand-in's. */
    @Test
    public void anUnreachableEnvironmentIsNotKept() throws Exception {
        AppDriver d = onDebug();
        d.click("QA 01");
        d.click("APPLY & RESTART");
        assertEquals("QA 01 is not reachable: https://auth-qa01.streaming.example/", ShadowToast.getTextOfLatestToast());
        assertEquals("NONE", DebugSettingsManager.instance.getAuthEnvironment().title);
    }

    private static boolean checkedChip(AppDriver d, String text) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(d.current.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View v = views.poll();
            if (v instanceof Chip && text.contentEquals(((Chip) v).getText())) {
                return ((Chip) v).isChecked();
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no chip " + text + ":\n" + d.screen());
    }
}

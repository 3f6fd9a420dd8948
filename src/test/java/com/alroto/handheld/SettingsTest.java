package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.backend.BackendServer;
import standin.backend.Store;

/** The settings pages: what a user sets is kept across a restart of the program. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static { AppDriver.startBackend(); }

    private static Store.Account viewer() {
        return BackendServer.get().store.byEmail("viewer@example.com");
    }

    /** The text of the checked button of the language page. */
    private static String checkedLanguage(AppDriver d) {
        android.widget.RadioGroup group = d.current.findViewById(com.lionsgate.norvefen.R.id.rgb_languages);
        return ((android.widget.RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
    }

    private static boolean checked(AppDriver d, String idName) {
        int id = d.current.getResources().getIdentifier(idName, "id", d.current.getPackageName());
        return ((android.widget.CompoundButton) d.current.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        AppDriver d = new AppDriver();
        d.onMore("viewer@example.com", "secret123");
        d.clickItem("Settings");
        d.clickItem("Application settings");
        boolean autoplay = checked(d, "autoplay_browse_toggle");
        d.check("autoplay_browse_toggle", !autoplay);
        d.check("push_notifications_toggle", false);
        d.click("Cellular playback");
        d.click("Wifi only");
        d.back();
        d.click("Download quality");
        d.click("High quality");
        d.back();
        d.click("Preferred language");
        d.click("Espanol");

        d.finishAll();
        AppDriver again = new AppDriver();
        again.launch();
        // the choice left a link to the language page (IntegrationActivity.setLanguageSettingsLink), which the
        // landing follows; the driver's restart keeps the process, so the link is still there
        assertEquals(MiscActivity.class, again.current.getClass());
        assertEquals("Espanol", checkedLanguage(again));
        again.back();
        String page = again.screen();
        assertTrue(page, page.contains("text: Wifi only") && page.contains("text: High quality") && page.contains("text: Espanol"));
        assertEquals(!autoplay, checked(again, "autoplay_browse_toggle"));
        assertEquals(false, checked(again, "push_notifications_toggle"));
    }
}

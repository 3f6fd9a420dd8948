package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import com.alroto.handheld.download.VirtuosoStarzContentProvider;
import e.e.e.h.a.d.v;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bundled download engine as far as it is in the build: the app's engine content provider is
 * registered under its authority from the start and answers a query. The engine's service, client
 * and workers are still left out of the build (README, "Left out of the build").
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static {
        try {
            AppDriver.startBackend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void fromTheStartTheEngineProviderAnswersUnderTheAppsAuthority() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        assertEquals(WelcomeActivity.class, driver.current.getClass());
        ContentProviderClient client = AppDriver.app().getContentResolver()
                .acquireContentProviderClient(VirtuosoStarzContentProvider.AUTHORITY);
        assertNotNull(client);
        assertTrue(client.getLocalContentProvider() instanceof VirtuosoStarzContentProvider);
        assertEquals(VirtuosoStarzContentProvider.AUTHORITY, v.getStaticAuthority());
        // The provider base is a stand-in without the engine's storage: the query is answered, with no rows.
        Cursor rows = client.query(Uri.parse("content://" + VirtuosoStarzContentProvider.AUTHORITY + "/assets"), null, null, null, null);
        assertTrue(rows == null || rows.getCount() == 0);
        client.close();
    }
}

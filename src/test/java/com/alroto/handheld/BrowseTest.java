/*
 * Signs a subscriber in and walks the tabs. It checks each tab's rows, then search: its
 * recent-search list, a match, recording an opened result and the empty-result message. It ends by
 * opening an editorial collection's grid and checking its texts in order. A second test builds a
 * card presenter whose text provider returns only a primary title and checks that the card's
 * measured height exceeds the 300 passed to it. Each test sets up the shared driver through
 * landing, and leave finishes it afterwards.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.ui.EditorialDetailFragment;
import com.lionsgate.norvefen.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;

/** Browsing, signed in: the tabs' rows from the catalog and search, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class BrowseTest {
    static { AppDriver.startBackend(); }

    /**
     * Null until landing runs; leave checks for that before finishing.
     */
    private AppDriver driver;

    /**
     * Runs after every test, including failed ones, so no activity carries over.
     */
    @org.junit.After
    public void leave() {
        if (driver != null) {
            driver.finishAll();
        }
    }

    /** From the start: signs the seed account in (or finds it signed in) and accepts the consent panel. */
    private AppDriver landing() throws Exception {
        // Must happen before the driver is created so sign-in sees a subscriber.
        BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        driver = new AppDriver();
        driver.onLanding("viewer@example.com", "secret123");
        assertEquals(LandingActivity.class, driver.current.getClass());
        return driver;
    }

    @Test
    public void theTabsShowTheirRows() throws Exception {
        landing();
        // One call checks row headers and titles from all three rows of the Home tab.
        driver.assertShows("New This Month", "Harbor Lights", "Staff Picks", "The Long Meadow", "Popular", "Northbound");
        driver.click("Series");
        driver.assertShows("All Series", "Northbound");
        driver.click("Movies");
        driver.assertShows("All Movies", "Thrillers", "Date Night", "Iron Tide");
        // a search opened in an earlier session is listed as the search tab opens
        app.update.AppPrefs.putStringList(driver.current, app.update.AppPrefs.buildUserKey("search.recent.list"), List.of("Northbound"), null);
        driver.click("Search");
        // The screen dump lists each fragment's class, so this confirms the search fragment is the
        // one shown.
        assertTrue(driver.screen().contains("app.ui.SearchFragment\n"));
        driver.assertShows("Recent Searches", "Northbound");
        driver.type("search_edit_text", "harbor");
        // The match is asserted only after follow, the same pattern used for every typed query
        // here.
        driver.follow(5000);
        driver.assertShows("Harbor Lights");
        // opening a result records it; back at the empty, focused search box it is listed under recent searches
        driver.click("Harbor Lights");
        assertEquals(ContentDetailActivity.class, driver.current.getClass());
        driver.back();
        // Focus is requested before the box is cleared, because the recent-search list is expected
        // at the empty, focused box.
        driver.current.findViewById(R.id.search_edit_text).requestFocus();
        driver.type("search_edit_text", "");
        driver.follow(5000);
        // Harbor Lights now appears under Recent Searches because it was opened at 280, not
        // because it was typed.
        driver.assertShows("Recent Searches", "Harbor Lights");
        // A query matching no title produces the empty-state message instead of a list.
        driver.type("search_edit_text", "zzzz");
        driver.follow(5000);
        driver.assertShows("No titles match your search.");
        // an editorial collection's title opens its grid
        driver.click("Home");
        driver.click("Staff Picks");
        // Searches the activity's whole fragment tree. A null result fails the next assertion with
        // the screen dump.
        EditorialDetailFragment grid = find(((LandingActivity) driver.current).getSupportFragmentManager());
        assertTrue(driver.screen(), grid != null && grid.isVisible());
        // The list is exact: the header, its description, then the collection's titles in order.
        // Any other visible text fails it.
        assertEquals(List.of("Staff Picks", "Chosen by our editors.", "The Long Meadow", "Northbound", "Harbor Lights"), texts(grid.getView(), new ArrayList<>()));
    }

    /** A card with a title and no subtitle counts its title's line in its height, as its view shows it below the picture. */
    @Test
    public void aCardWithOnlyAPrimaryTitleMeasuresItsTitle() throws Exception {
        landing();
        // No fallback title and a null secondary title make the title-only case under test.
        app.cards.CardPresenter.TextProvider titleOnly = new app.cards.CardPresenter.TextProvider() {
            public boolean hasFallbackTitle() { return false; }
            public CharSequence getPrimaryTitle(app.account.CachedModel item, android.content.res.Resources r) { return "Harbor Lights"; }
            public CharSequence getSecondaryTitle(app.account.CachedModel item, android.content.res.Resources r) { return null; }
        };
        // The two 300s passed here are the bound that the measured height at 313 must exceed.
        app.cards.CardPresenter<app.account.CatalogContent> card = new app.cards.CardPresenter<app.account.CatalogContent>(driver.content("1001"), null,
                com.alroto.android.starzcommon.util.ImageHelper.ImageType.TITLE, driver.current.getResources(),
                com.alroto.handheld.ui.view.TitledCardView_Port.class, 300, 300, 0, false, false, false, false, false, titleOnly) {
            // Only these two answers are supplied; every other behaviour comes from CardPresenter
            // itself.
            public boolean isFocusable() { return true; }
            public boolean isSelectable() { return true; }
        };
        // The height must exceed 300 strictly, so it only passes if the title line adds to the
        // measured height.
        assertTrue(card.measureHeight(driver.current) > 300);
    }

    /**
     * Depth-first. It returns the first EditorialDetailFragment found, checking each fragment
     * before its children, or null if none exists.
     */
    private static EditorialDetailFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            // A fragment that is not the target is searched through its child manager, so nested
            // grids are found too.
            EditorialDetailFragment found = f instanceof EditorialDetailFragment ? (EditorialDetailFragment) f : find(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View v, List<String> out) {
        // A visible TextView with non-empty text is recorded before its children, giving on-screen
        // order.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // A hidden ViewGroup is not descended, so text inside hidden containers is ignored.
        if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        // Returns the same list it was given, so the caller at 295 can pass a new list inline.
        return out;
    }
}

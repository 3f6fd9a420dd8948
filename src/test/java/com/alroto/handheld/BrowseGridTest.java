/*
 * Opens a row's "View all" screen for a signed-in subscriber and checks the titles of its sorted
 * grid on the A-Z, Release Year and Popular pages, then switches between the three-column grid and
 * the one-column list. The landing helper sets the account and catalog before it creates the
 * shared driver, and leave finishes that driver after each test. The helpers re-read the grid
 * after every click by searching all fragments for the visible SortedGridFragment. They then read
 * that grid's visible texts in view order.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import app.ui.SortedGridFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.backend.BackendServer;

/** View all: a row's sorted grid, its sort tabs and grid/list toggle, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class BrowseGridTest {
    static { AppDriver.startBackend(); }

    /**
     * Stays null until landing runs, which is why leave checks it before finishing.
     */
    private AppDriver driver;

    @org.junit.After
    public void leave() {
        if (driver != null) {
            driver.finishAll();
        }
    }

    /** From the start: signs the seed account in (or finds it signed in) and accepts the consent panel. */
    private void landing() throws Exception {
        // Set before the driver is created, so the sign-in already finds a subscribed account.
        BackendServer.get().store.byEmail("viewer@example.com").subscribed = true;
        // the partner's swimlane length: only the longer Popular row (all five titles) offers "View all"
        BackendServer.get().store.catalog.getAsJsonObject("properties").addProperty("SWIMLANE_LENGTH", "3");
        // The driver is created only after the account and catalog changes, so the app starts with
        // them.
        driver = new AppDriver();
        driver.onLanding("viewer@example.com", "secret123");
        assertEquals(LandingActivity.class, driver.current.getClass());
    }

    /** The sorted grid on the view-all pager's current page. */
    private SortedGridFragment shownGrid() {
        List<Fragment> all = new ArrayList<>();
        // Pager pages sit in child fragment managers, so the whole tree is gathered first rather
        // than only the activity's top-level fragments.
        collect(((androidx.fragment.app.FragmentActivity) driver.current).getSupportFragmentManager(), all);
        for (Fragment f : all) {
            // Neighbouring pages can also have views, so the menu-visible flag is what picks the
            // current page. The first match in tree order wins.
            if (f instanceof SortedGridFragment && f.isMenuVisible() && f.getView() != null) {
                return (SortedGridFragment) f;
            }
        }
        // The error carries the screen dump, so a missing grid shows what was on screen instead.
        throw new AssertionError("no grid shown:\n" + driver.screen());
    }

    /**
     * Walks in pre-order: each fragment is added before its children, so parents come ahead of the
     * fragments nested in them.
     */
    private static void collect(FragmentManager fm, List<Fragment> out) {
        for (Fragment f : fm.getFragments()) {
            out.add(f);
            collect(f.getChildFragmentManager(), out);
        }
    }

    /** The grid's titles in the order shown. */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        texts(shownGrid().gridRecycler, out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        // A view that is INVISIBLE or GONE is skipped with its whole subtree, so recycled or
        // hidden cards add no titles.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are dropped, so blank labels do not appear in the expected lists.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void viewAllOpensTheSortedGridWithItsSortsAndListToggle() throws Exception {
        landing();
        driver.click("View all");
        // opens on the A-Z page
        assertEquals(List.of("Harbor Lights", "Iron Tide", "Northbound", "Quiet Circuit", "The Long Meadow"), titles());
        driver.click("Release Year");
        assertEquals(List.of("Iron Tide", "Quiet Circuit", "Northbound", "Harbor Lights", "The Long Meadow"), titles());
        driver.click("Popular");
        assertEquals(List.of("Northbound", "Harbor Lights", "Iron Tide", "Quiet Circuit", "The Long Meadow"), titles());
        // Grid mode lays out three columns at this test's w411dp width.
        assertEquals(3, ((GridLayoutManager) shownGrid().gridRecycler.getLayoutManager()).getSpanCount());

        driver.clickLast("view_all_list_button");
        // The grid is looked up again after the toggle rather than reused from before the click.
        SortedGridFragment grid = shownGrid();
        assertEquals(1, ((GridLayoutManager) grid.gridRecycler.getLayoutManager()).getSpanCount());
        // In list mode the first recycler child is a list card, not a grid card.
        assertEquals(com.alroto.handheld.ui.view.ListCardView.class, grid.gridRecycler.getChildAt(0).getClass());
        // List rows add a details line, so only the title strings are compared, in their displayed
        // order.
        assertEquals(List.of("Northbound", "Harbor Lights", "Iron Tide", "Quiet Circuit", "The Long Meadow"), titlesOnly());
        driver.clickLast("view_all_grid_button");
        assertEquals(3, ((GridLayoutManager) shownGrid().gridRecycler.getLayoutManager()).getSpanCount());
    }

    /** In list mode each row also shows a details line: the titles alone. */
    private List<String> titlesOnly() {
        List<String> out = new ArrayList<>();
        for (String t : titles()) {
            // Keeps only exact title matches and preserves order. A details line is dropped unless
            // its whole text equals one of the five titles.
            if (List.of("Northbound", "Harbor Lights", "Iron Tide", "Quiet Circuit", "The Long Meadow").contains(t)) {
                out.add(t);
            }
        }
        return out;
    }
}

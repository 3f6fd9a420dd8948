/*
 * Holds the filter state for a browse grid's side drawer: one content type, plus lists of selected
 * release-year and run-time ranges, with each checkbox carrying a ContentFilterTag that defines
 * its range. The constructor wires every control to this listener and can restore the selections
 * from a saved Bundle. When the drawer closes, a text signature of the selections is compared with
 * the last applied one, and only a difference logs an applied-filter event and asks the callback
 * fragment to refresh. clearFilters resets everything and forgets the last signature.
 */
package app.filterdrawer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.ContentTypeFilter;
import com.alroto.handheld.ui.specialcomponent.ViewAllCheckFilter;

import java.util.ArrayList;

import app.norvefen.catalog.ContentType;
import app.config2.DispatchingClickListener;
import app.dialog2.DismissOrClearClickListener;
import app.filtertag.ContentFilterTag;
import app.ui.BrowseViewAllFragment;

public class FilterDrawer extends DrawerToggleBase implements ContentTypeFilter.ContentTypeFilterListener, ViewAllCheckFilter.ViewAllCheckFilterListener {
  /**
   * Lower bound of the shortest run-time range.
   */
  public static final int DEFAULT_VALUE = 0;
  /**
   * Dimmed and disabled by setClearAllEnabled while nothing is selected.
   */
  public TextView clearAllButton;

  /**************************************************************************
   * Filter Categories
   **************************************************************************/

  /**
   * The content type filter filters the results of the grid by content type.
   */
  public ContentTypeFilter contentTypeFilter;

  /**
   * Selected filters.
   */
  public ContentFilterTag selectedContentType;
  public ArrayList<ContentFilterTag> selectedReleaseYears;
  public ArrayList<ContentFilterTag> selectedRuntimes;

  /**
   * Release year filters
   */
  public ViewAllCheckFilter releaseYearBefore1960Filter;
  public ViewAllCheckFilter releaseYear1960Filter;
  public ViewAllCheckFilter releaseYear1970Filter;
  public ViewAllCheckFilter releaseYear1980Filter;
  public ViewAllCheckFilter releaseYear1990Filter;
  public ViewAllCheckFilter releaseYear2000Filter;
  public ViewAllCheckFilter releaseYear2010Filter;
  public ViewAllCheckFilter releaseYear2020Filter;

  /**
   * Run time filters.
   */
  public ViewAllCheckFilter runTimeUnder20Filter;
  public ViewAllCheckFilter runTime20To40Filter;
  public ViewAllCheckFilter runTime40To60Filter;
  public ViewAllCheckFilter runTimeOver60Filter;


  public FilterDrawer(androidx.appcompat.app.AppCompatActivity activity, Toolbar toolbar, DrawerLayout drawerLayout, Bundle savedInstanceState) {
    // The toolbar is not passed on, so the base class creates the toggle with a null toolbar.
    super(activity, null, drawerLayout);

    // The default is the "all" tag with ContentType.NA, which hasSelectedFilters treats as no
    // content filter.
    selectedContentType = new ContentFilterTag(EventStreamProperty.content_type_filter_all.getTag(), ContentFilterTag.ContentFilterKind.Content, ContentType.NA);
    selectedReleaseYears = new ArrayList<>();
    selectedRuntimes = new ArrayList<>();
    clearAllButton = (TextView) drawerLayout.findViewById(R.id.clear_all);
    clearAllButton.setOnClickListener(new DismissOrClearClickListener(FilterDrawer.this, 6));

    // Clear All starts disabled; only a restored state below can enable it.
    setClearAllEnabled(false);

    // Set on click listener for the close button
    TextView closeBtn = (TextView) drawerLayout.findViewById(R.id.done);
    closeBtn.setOnClickListener(new DispatchingClickListener(FilterDrawer.this, 6));

    // Initialize the filter categories
    contentTypeFilter = (ContentTypeFilter) drawerLayout.findViewById(R.id.content_type_filter);
    contentTypeFilter.setListener(this);

    releaseYear2020Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_2020_toggle);
    // Each tag's range is inclusive and the ranges adjoin: 2020..9999, then 2010..2019 down to
    // 1960..1969, and 0..1959 for older titles, so any year from 0 to 9999 falls in exactly one
    // range.
    releaseYear2020Filter.setTag(new ContentFilterTag(EventStreamProperty.release_year_filter_2020.getTag(), ContentFilterTag.ContentFilterKind.ReleaseYear, 2020, 9999));
    releaseYear2020Filter.setListener(this);

    releaseYear2010Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_2010_toggle);
    releaseYear2010Filter.setTag(new ContentFilterTag(EventStreamProperty.release_year_filter_2010.getTag(), ContentFilterTag.ContentFilterKind.ReleaseYear, 2010, 2019));
    releaseYear2010Filter.setListener(this);

    releaseYear2000Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_2000_toggle);
    releaseYear2000Filter.setTag(new ContentFilterTag(EventStreamProperty.release_year_filter_2000.getTag(), ContentFilterTag.ContentFilterKind.ReleaseYear, 2000, 2009));
    releaseYear2000Filter.setListener(this);

    releaseYear1990Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_1990_toggle);
    releaseYear1990Filter.setTag(new ContentFilterTag(EventStreamProperty.release_year_filter_1990.getTag(), ContentFilterTag.ContentFilterKind.ReleaseYear, 1990, 1999));
    releaseYear1990Filter.setListener(this);

    releaseYear1980Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_1980_toggle);
    releaseYear1980Filter.setTag(new ContentFilterTag(EventStreamProperty.release_year_filter_1980.getTag(), ContentFilterTag.ContentFilterKind.ReleaseYear, 1980, 1989));
    releaseYear1980Filter.setListener(this);

    releaseYear1970Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_1970_toggle);
    releaseYear1970Filter.setTag(new ContentFilterTag(EventStreamProperty.release_year_filter_1970.getTag(), ContentFilterTag.ContentFilterKind.ReleaseYear, 1970, 1979));
    releaseYear1970Filter.setListener(this);

    releaseYear1960Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_1960_toggle);
    releaseYear1960Filter.setTag(new ContentFilterTag(EventStreamProperty.release_year_filter_1960.getTag(), ContentFilterTag.ContentFilterKind.ReleaseYear, 1960, 1969));
    releaseYear1960Filter.setListener(this);

    releaseYearBefore1960Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.ry_lt_1960_toggle);
    releaseYearBefore1960Filter.setTag(new ContentFilterTag(EventStreamProperty.release_year_filter_lt1960.getTag(), ContentFilterTag.ContentFilterKind.ReleaseYear, 0, 1959));
    releaseYearBefore1960Filter.setListener(this);

    // Initialize the run time filters
    runTimeUnder20Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.rt_under_20_toggle);
    // Bounds are built from multiples of 60: this range covers 0..1199, then 1200..2399,
    // 2400..3599 and 3600..99999, all inclusive and without gaps.
    runTimeUnder20Filter.setTag(new ContentFilterTag(EventStreamProperty.run_time_filter_lt20.getTag(), ContentFilterTag.ContentFilterKind.RunTime, DEFAULT_VALUE, (20 * 60) - 1));
    runTimeUnder20Filter.setListener(this);

    runTime20To40Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.rt_20_40_toggle);
    runTime20To40Filter.setTag(new ContentFilterTag(EventStreamProperty.run_time_filter_2040.getTag(), ContentFilterTag.ContentFilterKind.RunTime, (20 * 60), (40 * 60) - 1));
    runTime20To40Filter.setListener(this);

    runTime40To60Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.rt_40_60_toggle);
    runTime40To60Filter.setTag(new ContentFilterTag(EventStreamProperty.run_time_filter_4060.getTag(), ContentFilterTag.ContentFilterKind.RunTime, (40 * 60), (60 * 60) - 1));
    runTime40To60Filter.setListener(this);

    runTimeOver60Filter = (ViewAllCheckFilter) drawerLayout.findViewById(R.id.rt_gt_60_toggle);
    runTimeOver60Filter.setTag(new ContentFilterTag(EventStreamProperty.run_time_filter_gt60.getTag(), ContentFilterTag.ContentFilterKind.RunTime, (60 * 60), 99999));
    runTimeOver60Filter.setListener(this);

    // Update filter state from previous state
    if (savedInstanceState != null) {
      if (savedInstanceState.getParcelable("SELECTED_CONTENT_TYPE") != null) {
        selectedContentType = (ContentFilterTag) savedInstanceState.getParcelable("SELECTED_CONTENT_TYPE");
        // The control is only set for a real type; NA leaves it as it was created.
        if (selectedContentType != null && selectedContentType.contentType != ContentType.NA) {
          contentTypeFilter.setContentType(selectedContentType.contentType);
        }
      }

      if (savedInstanceState.getParcelableArrayList("SELECTED_RELEASE_YEARS") != null) {
        selectedReleaseYears = savedInstanceState.getParcelableArrayList("SELECTED_RELEASE_YEARS");
        // Each checkbox is matched by the same lower bound its tag was given above, so changing a
        // range's start means changing it in both places.
        releaseYear2020Filter.checkMatching(ContentFilterTag.ContentFilterKind.ReleaseYear, 2020, selectedReleaseYears);
        releaseYear2010Filter.checkMatching(ContentFilterTag.ContentFilterKind.ReleaseYear, 2010, selectedReleaseYears);
        releaseYear2000Filter.checkMatching(ContentFilterTag.ContentFilterKind.ReleaseYear, 2000, selectedReleaseYears);
        releaseYear1990Filter.checkMatching(ContentFilterTag.ContentFilterKind.ReleaseYear, 1990, selectedReleaseYears);
        releaseYear1980Filter.checkMatching(ContentFilterTag.ContentFilterKind.ReleaseYear, 1980, selectedReleaseYears);
        releaseYear1970Filter.checkMatching(ContentFilterTag.ContentFilterKind.ReleaseYear, 1970, selectedReleaseYears);
        releaseYear1960Filter.checkMatching(ContentFilterTag.ContentFilterKind.ReleaseYear, 1960, selectedReleaseYears);
        releaseYearBefore1960Filter.checkMatching(ContentFilterTag.ContentFilterKind.ReleaseYear, 0, selectedReleaseYears);
      }

      if (savedInstanceState.getParcelableArrayList("SELECTED_RUNTIMES") != null) {
        selectedRuntimes = savedInstanceState.getParcelableArrayList("SELECTED_RUNTIMES");
        runTimeUnder20Filter.checkMatching(ContentFilterTag.ContentFilterKind.RunTime, 0, selectedRuntimes);
        runTime20To40Filter.checkMatching(ContentFilterTag.ContentFilterKind.RunTime, (20 * 60), selectedRuntimes);
        runTime40To60Filter.checkMatching(ContentFilterTag.ContentFilterKind.RunTime, (40 * 60), selectedRuntimes);
        runTimeOver60Filter.checkMatching(ContentFilterTag.ContentFilterKind.RunTime, (60 * 60), selectedRuntimes);
      }

      // Any restored type, year or run time enables Clear All.
      setClearAllEnabled(hasSelectedFilters());
    }
  }

  /**
   * Closes the drawer panel, if it is open.
   *
   * @return true if the drawer panel was open, false otherwise
   */
  public boolean closeDrawerIfOpen() {
    // drawerLayout is null when the base constructor returned early, which this check allows for;
    // the filter drawer sits on the END edge.
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
      drawerLayout.closeDrawer(Gravity.END);
      drawerToggle.syncState();
      return true;
    }

    return false;
  }

  /**
   * tealiumEvent only decides whether the cleared-filters event is sent; the reset happens either
   * way.
   */
  public void clearFilters(boolean tealiumEvent) {
    if (tealiumEvent) {
      EventStream.getInstance().sendClearedFiltersEvent();
    }
    selectedContentType = new ContentFilterTag(EventStreamProperty.content_type_filter_all.getTag(), ContentFilterTag.ContentFilterKind.Content, ContentType.NA);
    selectedReleaseYears = new ArrayList<>();
    selectedRuntimes = new ArrayList<>();
    contentTypeFilter.setContentType(ContentType.NA);
    releaseYear2020Filter.setChecked(false);
    releaseYear2010Filter.setChecked(false);
    releaseYear2000Filter.setChecked(false);
    releaseYear1990Filter.setChecked(false);
    releaseYear1980Filter.setChecked(false);
    releaseYear1970Filter.setChecked(false);
    releaseYear1960Filter.setChecked(false);
    releaseYearBefore1960Filter.setChecked(false);
    runTimeUnder20Filter.setChecked(false);
    runTime20To40Filter.setChecked(false);
    runTime40To60Filter.setChecked(false);
    runTimeOver60Filter.setChecked(false);
    setClearAllEnabled(false);

    // Forgetting the signature makes the next drawer close count as a change, so with a callback
    // set the fragment refreshes even if the selections match the last applied ones.
    lastAppliedFilters = null;
  }

  @Override
  public androidx.appcompat.app.ActionBarDrawerToggle createDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int open, int close) {
    // The toggle uses R.string.open_drawer and R.string.close_drawer whatever values were passed
    // as open and close.
    return new androidx.appcompat.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer) {

      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        int id = drawerView.getId();
        // Only the filter drawer view sends the screen event; other drawers in the same layout
        // pass through.
        if (id == R.id.filter_drawer) {
          EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.view_all_filter_drawer);
        }
      }

      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);

        int id = drawerView.getId();
        if (id == R.id.filter_drawer) {
          boolean filtersChanged = false;

          // Without a callback no change is detected, so nothing is logged or refreshed and
          // lastAppliedFilters keeps its value.
          if (callback != null) {
            if (lastAppliedFilters == null) {
              filtersChanged = true;
            } else if (!lastAppliedFilters.equalsIgnoreCase(buildFilterSignature())) {
              filtersChanged = true;
            }
          }

          if (filtersChanged) {
            // The signature is stored before the refresh, so a later close with the same
            // selections does nothing.
            lastAppliedFilters = buildFilterSignature();

            // The callback must be a BrowseViewAllFragment, because it is cast to one for the
            // refresh; any other FilterDrawerCallback would throw ClassCastException.
            EventStream.getInstance().sendAppliedFilterEvent(selectedContentType, selectedReleaseYears, selectedRuntimes);
            ((BrowseViewAllFragment) callback).refreshFilterSettings(FilterDrawer.this);
          }
        }
      }
    };
  }

  public final void setClearAllEnabled(boolean enabled) {
    if (enabled) {
      // Full opacity when enabled and 0.7 when disabled, so the button looks dimmed while it
      // cannot be clicked.
      clearAllButton.setAlpha(1f);
      clearAllButton.setEnabled(true);
    } else {
      clearAllButton.setAlpha(0.7f);
      clearAllButton.setEnabled(false);
    }
  }

  public boolean hasSelectedFilters() {
    // A content type other than NA, or at least one entry in either list, counts as a selection;
    // null lists count as empty.
    if (selectedContentType != null && selectedContentType.contentType != ContentType.NA) {
      return true;
    }

    if (selectedReleaseYears != null && selectedReleaseYears.size() > 0) {
      return true;
    }

    return selectedRuntimes != null && selectedRuntimes.size() > 0;
  }

  @Override
  public String toString() {
    return "FilterDrawer{" +
            "contentTypeFilter=" + contentTypeFilter +
            ", selectedContentType=" + selectedContentType +
            ", selectedReleaseYears=" + selectedReleaseYears +
            ", selectedRuntimes=" + selectedRuntimes +
            '}';
  }

  /**************************************************************************
   *  Filter Drawer Core Code
   **************************************************************************/
  public FilterDrawerCallback callback;

  /**
   * Signature of the selections last sent to the callback; it is null before the first applied
   * change and after clearFilters, and null always reads as changed.
   */
  public String lastAppliedFilters;

  // Interface
  public interface FilterDrawerCallback {
  }

  public final String buildFilterSignature() {
    String signature = "";
    // The three parts are appended with no separator, and list items are joined by commas using
    // each tag's toString; with nothing selected, the signature is just the text of
    // ContentType.NA. A present tag with a null contentType would throw here.
    signature = signature + (selectedContentType != null ? selectedContentType.contentType.toString() : "");
    signature = signature + (selectedReleaseYears != null ? TextUtils.join(",", selectedReleaseYears) : "");
    signature = signature + (selectedRuntimes != null ? TextUtils.join(",", selectedRuntimes) : "");
    return signature;
  }


}

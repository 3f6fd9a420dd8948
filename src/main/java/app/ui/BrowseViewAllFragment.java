/*
 * Shows one content group as a three-page tabbed ViewPager under a filter header that slides away
 * while a page's list scrolls down and returns when it scrolls up or the pager moves. The header's
 * measured height is applied as top padding to every SortedGridFragment page so the first row
 * starts below the header, and the same height sets how far hideHeader moves it. The grid and list
 * buttons store a choice in default shared preferences and queue a background refresh of each
 * living grid page with the activity's filter drawer controller. The chosen tab is saved in the
 * instance state, read back in onCreateView and applied in onResume.
 */
package app.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.filterdrawer.AbTestManager;
import app.filterdrawer.DrawerToggleBase;
import app.filterdrawer.FilterDrawer;
import app.tasks.WorkRunnable;
import app.dialog.ListenedFragment;

import com.google.android.material.tabs.TabLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.reporting.EventStream;

import java.util.List;

/**
 * The hosting activity must implement ContentCallback: onCreateView, onPause, onResume and the
 * click handlers cast it without an instanceof check, so any other host throws ClassCastException.
 */
public class BrowseViewAllFragment extends ListenedFragment<BrowseViewAllFragment, BrowseViewAllFragment.ViewAllComponent> implements View.OnClickListener, app.filterdrawer.FilterDrawer.FilterDrawerCallback {
    public static final int ZERO_INDEX = 0;

    public interface ViewAllComponent extends ListenedFragment.FragmentListener<BrowseViewAllFragment> {

    }
    public ViewPager viewPager;
    public LinearLayout filterHeader;
    public int transparentColor;
    public int headerColor;
    public ImageView gridButton;
    public ImageView listButton;
    public ImageView filterPipImage;
    public app.account.CachedModel group;
    public int headerHeight;
    public boolean headerColorShown;

    /**
     * Starts at 1, so a fresh fragment with no saved state opens on the second page, the one the
     * page listener reports as A–Z order.
     */
    public Integer selectedTab = 1;
    /**
     * Any scroll, scroll-state change or page selection brings the header back, so switching to a
     * page whose list sits at another offset never leaves it hidden.
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            showHeader();
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            showHeader();
        }

        @Override
        public void onPageSelected(int i) {
            showHeader();
            EventStreamProperty resultsOrder = EventStreamProperty.results_order_popular;
            // Page 0, and any index other than 1 or 2, keeps the popular order; 1 reports A–Z and
            // 2 release year.
            switch (i) {
                case 1:
                    resultsOrder = EventStreamProperty.results_order_a_z;
                    break;
                case 2:
                    resultsOrder = EventStreamProperty.results_order_release_year;
                    break;
            }
            selectedTab = i;
            EventStream.getInstance().sendSwitchedResultsOrderEvent(resultsOrder);
        }
    };

    public static BrowseViewAllFragment newInstance(app.account.CachedModel group, String title) {
        BrowseViewAllFragment fragment = ListenedFragment.newInstance(BrowseViewAllFragment.class, ViewAllComponent.class);
        // Relies on newInstance having already set an arguments bundle. "GROUP" is read back in
        // onCreateView.
        Bundle bundle = fragment.getArguments();
        bundle.putParcelable("GROUP", group);
        bundle.putString("Title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_home_tablayout, container, false);
        // The group must already be in the arguments, so the fragment has to be built through
        // newInstance; the ScreenPagerAdapter builds its pages from it.
        group = getArguments().getParcelable("GROUP");
        // Without the saved key selectedTab keeps its current value, which is 1 for a new
        // instance.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("browse_all_tab")) {
                this.toString();
                String.valueOf(savedInstanceState.getInt("browse_all_tab"));
                selectedTab = savedInstanceState.getInt("browse_all_tab");
            }
        } else {
            this.toString();
        }
        viewPager = (ViewPager) view.findViewById(R.id.viewAllPager);
        ScreenPagerAdapter adapter = new ScreenPagerAdapter(group, this.getChildFragmentManager(), this.getActivity());
        viewPager.setAdapter(adapter);
        filterHeader = (LinearLayout) view.findViewById(R.id.filterHeader);


        // The header must be a direct child of a CoordinatorLayout for this cast to work; the
        // attached behavior is what drives hiding, showing and the page padding.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) filterHeader.getLayoutParams();
        layoutParams.setBehavior(new ViewAllScrollBehavior());
        filterHeader.setLayoutParams(layoutParams);

        // Resolved once per view; onNestedScroll fades the header background between these two
        // colours.
        transparentColor = getResources().getColor(android.R.color.transparent);
        headerColor = getResources().getColor(R.color.color02);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.gridTabs);
        // Must follow setAdapter so the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);


        gridButton = view.findViewById(R.id.view_all_grid_button);
        gridButton.setOnClickListener(this);
        listButton = view.findViewById(R.id.view_all_list_button);
        listButton.setOnClickListener(this);
        LinearLayout filterButton = view.findViewById(R.id.view_all_filter_button);
        filterButton.setOnClickListener(this);

        filterPipImage = view.findViewById(R.id.filter_pip_image);
        viewPager.addOnPageChangeListener(pageChangeListener);


        // Paired with removeListener in onDestroyView, so the activity keeps this fragment as a
        // listener only while its view exists.
        if (getActivity() != null)
            ((ContentCallback) getActivity()).addListener(this);

        // a stored selection of 1 means the list layout
        if (AbTestManager.getGridListSelection(getActivity()) == 1) {
            showListView();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        if (getActivity() instanceof ContentCallback) {
            ((ContentCallback) getActivity()).removeListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        DrawerToggleBase drawerToggle = null;
        if(getActivity() != null) {
            drawerToggle = ((ContentCallback) getActivity()).getController();
        }
        if (drawerToggle != null) {
            // On a DrawerLayout, mode 1 locks the drawer closed and 0 unlocks it, so the end-side
            // filter drawer can only be opened while this screen is resumed.
            drawerToggle.drawerLayout.setDrawerLockMode(1, Gravity.END);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FilterDrawer drawerController = null;
        if(getActivity() != null) {
            drawerController = ((ContentCallback) getActivity()).getController();
        }
        if (drawerController != null) {
            drawerController.drawerLayout.setDrawerLockMode(0, Gravity.END);
            // Re-read on every resume so the pip matches filters changed in the drawer while this
            // screen was covered.
            filterPipImage.setVisibility(drawerController.hasSelectedFilters() ? View.VISIBLE : View.GONE);

        }
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.view_all);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.view_all, false);

        this.toString();
        if (selectedTab != null) {
            viewPager.setCurrentItem(selectedTab);
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.toString();
        String.valueOf(viewPager.getCurrentItem());
        // Saves the pager's live position, which onCreateView restores into selectedTab.
        outState.putInt("browse_all_tab", viewPager.getCurrentItem());
    }

    public class ViewAllScrollBehavior extends CoordinatorLayout.Behavior {

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
            LinearLayout header = (LinearLayout) child;
            // Runs on each layout of the header: the height is written to the adapter's
            // basePadding and applied as top padding to every existing grid page; returning false
            // leaves the header's own layout to CoordinatorLayout.
            headerHeight = header.getHeight();
            ScreenPagerAdapter pagerAdapter = (ScreenPagerAdapter) viewPager.getAdapter();
            int padding = pagerAdapter.basePadding = headerHeight;
            List<SortedGridFragment> gridFragments = AppUtils.getFragments(pagerAdapter.fragmentManager, SortedGridFragment.class);
            for (SortedGridFragment fragment : gridFragments) {
                fragment.applyTopPadding(padding);
            }

            return false;
        }

        /**
         * True once the first visible position is above 0 or the first child's top, measured from
         * the list's top padding, lies more than headerHeight above it. Example: headerHeight 120,
         * paddingTop 120, first child top -10 gives offset -130, below -120, so true; top 50 gives
         * -70, so false. An empty list gives position -1 and offset 0, so false. GridLayoutManager
         * extends LinearLayoutManager, so grids take the first branch.
         */
        public final boolean isScrolledPastTop(RecyclerView target) {
            int linearFirstItem;
            if (target.getLayoutManager() instanceof LinearLayoutManager) {
                linearFirstItem = ((androidx.recyclerview.widget.LinearLayoutManager) target.getLayoutManager()).findFirstVisibleItemPosition();
            } else {
                linearFirstItem = ((GridLayoutManager) target.getLayoutManager()).findFirstVisibleItemPosition();
            }
            View firstChildView = target.getChildAt(0);
            int offset = firstChildView != null ? firstChildView.getTop() - target.getPaddingTop() : 0;

            return linearFirstItem > 0 || offset < -headerHeight;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout parent, View child, View target, int dx, int dy, int[] consumed, int type) {
            LinearLayout header = (LinearLayout) child;
            // Positive dy means the content is moving up; the header hides only once the list is
            // past its top region, while any scroll back shows it. Nothing is written to consumed,
            // so the list still scrolls the full distance.
            if (dy > 0 && isScrolledPastTop((RecyclerView) target)) {
                hideHeader();
            } else if (dy < 0) {
                showHeader();
            }
        }

        @Override
        public void onNestedScroll(CoordinatorLayout parent, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
           LinearLayout header = (LinearLayout) child;
            if (dyConsumed > 0 && isScrolledPastTop((RecyclerView) target)) {
                hideHeader();
            } else if (dyConsumed < 0) {
                showHeader();
            }
            // Zero consumed scroll means the list could not move, so the background fades to
            // transparent; any consumed scroll fades it to the header colour. headerColorShown
            // makes each fade run once per change instead of on every scroll event.
            if (dyConsumed == 0 && headerColorShown) {
                headerColorShown = false;
                animateHeaderBackground(headerColor, transparentColor);
            } else if (dyConsumed != 0 && !headerColorShown) {
                headerColorShown = true;
                animateHeaderBackground(transparentColor, headerColor);
            }
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
            LinearLayout header = (LinearLayout) child;
            // Only vertical nested scrolls are accepted; without true here the pre-scroll and
            // scroll callbacks never reach this behavior.
            return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
        }
    }

    public final void animateHeaderBackground(int originalColor, int finalColor) {
        // ArgbEvaluator blends each colour channel over 50 ms; each call starts a new animator on
        // the same header.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), originalColor, finalColor);
        valueAnimator.setDuration(50);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                filterHeader.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    // null until the header has been shown or hidden once
    public Boolean headerHidden = null;

    public void showHeader() {
        // Null counts as either state so the first call of either method always animates; after
        // that, repeated calls in the same direction do nothing, which matters because the page
        // listener calls this on every scroll frame.
        if (headerHidden == null || headerHidden) {
            headerHidden = false;
            // Both calls reach the view's single ViewPropertyAnimator, so the slide and the fade
            // run together over 200 ms.
            filterHeader.animate().translationY(0).setDuration(200);
            filterHeader.animate().alpha(1).setDuration(200);
        }
    }

    public void hideHeader() {
        if (headerHidden == null || !headerHidden) {
            headerHidden = true;
            // Moves up by the height measured in onLayoutChild; before the first layout
            // headerHeight is 0 and only the fade takes effect.
            filterHeader.animate().translationY(-headerHeight).setDuration(200);
            filterHeader.animate().alpha(0).setDuration(200);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_all_filter_button:
                FilterDrawer filterController = ((ContentCallback) getActivity()).getController();
                if (filterController != null)
                    filterController.drawerLayout.openDrawer(Gravity.END);
                break;
            case R.id.view_all_grid_button:
                EventStream.getInstance().sendSwitchedResultsViewEvent(EventStreamProperty.results_view_tile);
                gridButton.setImageResource(R.drawable.ic_grid_on);
                listButton.setImageResource(R.drawable.ic_list_off);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // commit() writes synchronously before the refresh is queued; showListView stores
                // 1 under the same key.
                sharedPreferences.edit().putInt("com.alroto.mobile.grid_list_selection", 0).commit();
                refreshFilterSettings(((ContentCallback) getActivity()).getController());

                break;
            case R.id.view_all_list_button:
                showListView();
                break;
        }
    }

    /**
     * Also called from onCreateView when the stored selection is 1, so recreating the view sends
     * the switched-view event and rewrites the preference again.
     */
    public final void showListView() {
        EventStream.getInstance().sendSwitchedResultsViewEvent(EventStreamProperty.results_view_list);
        listButton.setImageResource(R.drawable.ic_list_on);
        gridButton.setImageResource(R.drawable.ic_grid_off);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.edit().putInt("com.alroto.mobile.grid_list_selection", 1).commit();
        refreshFilterSettings(((ContentCallback) getActivity()).getController());
    }



    public final void refreshFilterSettings(app.filterdrawer.FilterDrawer controller) {
        // Gathers the grid pages from this fragment's child manager.
        List<SortedGridFragment> fragments = AppUtils.getFragments(getChildFragmentManager(), SortedGridFragment.class);
        fragments.toString();
        for (SortedGridFragment fragment : fragments) {
            // Only living grids are refreshed, each on AppUtils.backgroundExecutor with the same controller.
            if (AppUtils.isFragmentAlive(fragment))
                AppUtils.backgroundExecutor.execute(new WorkRunnable(fragment, controller, 5));
        }
        // A null controller still lets the pages be refreshed; only the pip update is skipped.
        if (controller != null)
            filterPipImage.setVisibility(controller.hasSelectedFilters() ? View.VISIBLE : View.GONE);
    }
}

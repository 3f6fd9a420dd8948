/*
 * Drives the series detail screen: a row list backed by a SortableGridFragment holder, section
 * tabs in the activity's TabLayout, and resume UI built around the video from
 * getMostImportantVideo. Tabs and rows are kept in step both ways through the shared selectedTab
 * field and the holder's selectedIndex. Picking a tab scrolls the list to that section, and
 * scrolling the list far enough selects the matching tab. A negative section index in the holder
 * means that section is absent.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.EpisodeCardView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.ui.view.SeasonSelectView;
import com.alroto.handheld.ui.view.SeriesInfoView;

import app.account.CatalogContent;
import app.account.EntityHelper;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.norvefen.catalog.ContentType;
import app.detail.SortableGridFragment;
import app.dialog.BaseViewModel;
import app.dialog.RowAdapter;
import app.filterdrawer.CardImageSizing;
import app.filterdrawer.MoreTextController;
import facebook.FacebookAnalytics;
import app.tune.TuneEventHelper;
import app.update.MetadataBuilder;
import app.update.PausableExecutor;

public class SeriesDetailFragment extends BaseDetailFragment<SortableGridFragment> implements OverlayMarker, SeasonSelectView.SeasonSelectListener, EpisodeCardView.EpisodeCardListener {
    public static final String TAG = SeriesDetailFragment.class.getSimpleName();
    /**
     * Holds one of the tags "episodes", "moreLike", "extras" or "series_info", or null;
     * updateVisibility sets it to the first tab it builds when it is still null.
     */
    public String selectedTab = null;
    public TextView titleView;
    /**
     * Stays at Integer.MIN_VALUE until onViewCreated stores the computed header offset.
     */
    public int _initialOffset = Integer.MIN_VALUE;
    /**
     * Acts only on a fresh selection: it records the tab's tag and scrolls with animation. The row
     * scroll listener detaches it while selecting tabs itself, so that its selection does not
     * scroll the list back.
     */
    public final TabLayout.OnTabSelectedListener tabChangeListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            selectedTab = (String) tab.getTag();
            scrollToSelectedTab(true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public int getInitialOffset() {
        return _initialOffset;
    }

    @Override
    public Class<SortableGridFragment> getContentClass() {
        return SortableGridFragment.class;
    }

    @Override
    public String getTitleImageUrl(int width, int height) {
        // With a most important video, the title image is that video's image at the MIV size;
        // otherwise it is the series item's detail image. Both use the requested width.
        CatalogContent miv = EntityHelper.getMostImportantVideo(contentHolder.item, true);
        if (miv == null) {
            return ImageHelper.getImageUrl(contentHolder.item, width, CardImageSizing.CardImageType.Detail, getResources());
        } else {
            return ImageHelper.getImageUrl(miv, width, CardImageSizing.CardImageType.Series_Detail_MIV, getResources());
        }
    }

    @Override
    public MetadataBuilder getMetadataFormatter() {
        MetadataBuilder mb = new MetadataBuilder(contentHolder.item, getResources());
        mb.addRating();
        mb.addSeasonCount();
        mb.addGenres(2);
        mb.addDuration();
        mb.addTagline();
        return mb;
    }

    @Override
    public RowAdapter createRowAdapter() {
        return new RowAdapter(getContext(), SeasonSelectView.class, //class-0
                EpisodeCardView.class, //class-1
                RowView.class, //class-2
                SeriesInfoView.class //class-3
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return (ViewGroup) inflater.inflate(R.layout.fragment_series_detail, null);
    }

    @Override
    public void onChanged(BaseViewModel.State state) {
        final BaseViewModel.StateMachine machine = state.machine;
        machine.logStateChange(TAG, "loadObserver-series");

        // A special refresh with the filtered flag set, as onSeasonSelected leaves it, is handled
        // here. The adapter takes the holder's items directly, the flag is cleared, and the
        // machine returns to idle without the base handling. Any other state goes to super.
        if (state == machine.specialRefreshNeeded) {
            boolean handled = false;
            SortableGridFragment content = contentHolder;
            RowAdapter adapter = (RowAdapter) rowList.getAdapter();
            if (content.isFiltered) {
                // Locks the items list while the adapter reads it, so the read is consistent with
                // other code that synchronizes on the same list.
                synchronized (content.items) {
                    adapter.setItems(content.items, null);
                }
                handled = true;
                content.isFiltered = false;
            }

            if (handled) {
                machine.resetIdle();
                return;
            }
        }

        super.onChanged(state);
    }

    @Override
    public void playFirstEpisode() {
        CatalogContent item = null;
        // Only a seasoned series looks up a video; for any other type, item stays null and
        // playback falls to the base behaviour.
        if (contentHolder.item.contentType == ContentType.SeriesSeasoned) {
            item = EntityHelper.getMostImportantVideo(contentHolder.item, true);
        }
        // Direct playback also needs a trailer_text TextView in the trailer button, the same check
        // updateResumeProgress makes before turning that button into a continue-watching button.
        if (trailerButton != null && item != null && trailerButton.findViewById(R.id.trailer_text) instanceof TextView) {
            OperationPlayback.playFromButton(getActivity(), item, "Content Details");
        } else {
            super.playFirstEpisode();
        }
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();

        TabLayout tabs = getActivity().findViewById(R.id.tabs);
        // With no items, the tabs are hidden and emptied, so a later call that has items rebuilds
        // them from scratch.
        if (contentHolder.hasNoItems()) {
            tabs.getTabCount();
            tabs.getVisibility();
            tabs.setVisibility(View.GONE);
            tabs.removeAllTabs();
        } else {
            // Tabs are built only while the bar is hidden and empty; later calls only reselect and
            // rescroll.
            if (tabs.getVisibility() == View.GONE && tabs.getTabCount() == 0) {
                tabs.setVisibility(View.VISIBLE);
                // The episodes tab appears only when isAtEnd() is false, others-watched only when
                // moreLikeIndex is not negative, extras only when isAtStart() is false, and series
                // info always. For example, with isAtEnd() false, moreLikeIndex -1 and isAtStart()
                // true, the bar holds Episodes and Series Info, and selectedTab defaults to
                // "episodes".
                if (!contentHolder.isAtEnd()) {
                    TabLayout.Tab episodesTab = tabs.newTab();
                    episodesTab.setText(R.string.episodes);
                    episodesTab.setTag("episodes");
                    // The second argument is true only for the first tab added, so that tab starts
                    // selected.
                    tabs.addTab(episodesTab, tabs.getTabCount() == 0);
                    if (selectedTab == null) {
                        selectedTab = "episodes";
                    }
                }
                if (contentHolder.moreLikeIndex >= 0) {
                    TabLayout.Tab moreLikeTab = tabs.newTab();
                    moreLikeTab.setText(R.string.others_watched);
                    moreLikeTab.setTag("moreLike");
                    tabs.addTab(moreLikeTab, tabs.getTabCount() == 0);
                    if (selectedTab == null) {
                        selectedTab = "moreLike";
                    }
                }
                if (!contentHolder.isAtStart()) {
                    TabLayout.Tab extrasTab = tabs.newTab();
                    extrasTab.setText(R.string.extras);
                    extrasTab.setTag("extras");
                    tabs.addTab(extrasTab, tabs.getTabCount() == 0);
                    if (selectedTab == null) {
                        selectedTab = "extras";
                    }
                }
                TabLayout.Tab seriesInfoTab = tabs.newTab();
                seriesInfoTab.setText(R.string.series_info);
                seriesInfoTab.setTag("series_info");
                tabs.addTab(seriesInfoTab, tabs.getTabCount() == 0);
                if (selectedTab == null) {
                    selectedTab = "series_info";
                }
                // The listener is added only after all tabs exist, so the selection made by addTab
                // never reaches it and never triggers a scroll.
                tabs.addOnTabSelectedListener(tabChangeListener);
            }

            // A tag that is not among the built tabs gives -1, for which getTabAt returns null and
            // no tab is selected.
            int tabIndex = findTabIndex(tabs, selectedTab);
            TabLayout.Tab tab = tabs.getTabAt(tabIndex);
            if (tab != null) {
                tab.select();
            }

            tabs.getTabCount();
            contentHolder.hasNoItems();
            scrollToSelectedTab(false);
        }
    }

    @Override
    public void updateResumeProgress() {
        super.updateResumeProgress();
        CatalogContent miv = null;
        ContentType contentType = contentHolder.item.contentType;
        if (contentType == ContentType.SeriesSeasoned) {
            miv = EntityHelper.getMostImportantVideo(contentHolder.item, true);
        }

        // The resume point, starring block, episode title and trailer button all follow one test:
        // whether a seasoned series has a video from getMostImportantVideo.
        View resumeView = getView().findViewById(R.id.resume_point);
        if (resumeView != null) {
            resumeView.setVisibility((miv != null) ? View.VISIBLE : View.GONE);
        }

        updateStarring(miv != null);

        titleView.setVisibility((miv != null) ? View.VISIBLE : View.GONE);
        titleView.setText((miv != null) ? miv.getName() : null);

        if (moreTextController != null) {
            // The description comes from the video when there is one, otherwise from the series.
            // Tapping it is enabled only when there is a video, which onMoreTextClicked then
            // opens.
            moreTextController.setOriginalText((miv != null) ? miv.getDescription() : contentHolder.item.getDescription(), false);
            moreTextController.setClickEnabled(miv != null);
        }

        // Turns the trailer button into a continue-watching button; for example, a video with
        // order 3 shows the continue_watching string followed by " EP 3", with the small play
        // icon.
        if (trailerButton != null && miv != null && trailerButton.findViewById(R.id.trailer_text) instanceof TextView) {
            trailerButton.setVisibility(View.VISIBLE);
            ((TextView) trailerButton.findViewById(R.id.trailer_text)).setText(getString(R.string.continue_watching) + " EP " + miv.order);
            ((ImageView) trailerButton.findViewById(R.id.trailer_image)).setImageResource(R.drawable.ic_play_icon_small);
        }
    }

    /**
     * Searches the current tabs in order and returns the first position whose tag matches, or -1
     * if none does; tag must not be null because equals is called on it.
     */
    public final int findTabIndex(TabLayout tabs, String tag) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null && tag.equals(tab.getTag())) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reports a series details view to each tracker, with the series item as the
        // content.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.series_details, contentHolder.item, null);
        com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker.getInstance().sendContentViewEvent(EventStreamScreen.series_details, contentHolder.item, "_LP");
        FacebookAnalytics.getInstance().sendContentViewedEvent(contentHolder.item);
        TuneEventHelper.getInstance().sendContentViewEvent(EventStreamScreen.series_details, contentHolder.item);
        AppsFlyerTracker.getInstance().sendContentViewEvent(EventStreamScreen.series_details, contentHolder.item);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.series_details, false, contentHolder.item);
    }

    public final void scrollToSelectedTab(boolean allowAnimation) {
        if (!TextUtils.isEmpty(selectedTab)) {
            // Only series info has its own screen-view events, and they are sent each time that
            // tab is scrolled to.
            switch (selectedTab) {
                case "series_info":
                    EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.series_info, contentHolder.item, null);
                    AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.series_info, false, contentHolder.item);
                    break;
            }
            if (allowAnimation) {
                if (headerAppBar != null) {
                    headerAppBar.setExpanded(false, true);
                }
            }

            SortableGridFragment content = contentHolder;
            RecyclerView view = rowList;
            // move the selected index to the first row of the chosen section
            if ("series_info".equals(selectedTab) && content.footerIndex >= 0) {
                // Each tab maps to its section's row only when that section exists; otherwise
                // selectedIndex keeps its old value and the list returns to that row. For example,
                // "extras" with firstRowIndex 12 sets selectedIndex to 12 and scrolls to row 12,
                // while "series_info" with footerIndex -1 leaves selectedIndex unchanged.
                content.selectedIndex = content.footerIndex;
            } else if ("episodes".equals(selectedTab) && content.item.episodeCount > 0) {
                content.selectedIndex = 0;
            } else if ("extras".equals(selectedTab) && content.firstRowIndex >= 0) {
                content.selectedIndex = content.firstRowIndex;
            } else if ("moreLike".equals(selectedTab) && content.moreLikeIndex >= 0) {
                content.selectedIndex = content.moreLikeIndex;
            }

            Fragment fragment = AppUtils.findFragmentForView(view);
            // Non-animated calls, as from updateVisibility, queue the scroll on the executor (a
            // post to the owner's view) instead of scrolling at once.
            if (!allowAnimation && fragment instanceof PausableExecutor.PausableExecutorOwner) {
                PausableExecutor executor = ((PausableExecutor.PausableExecutorOwner) fragment).getExecutor();
                // The lambda reads selectedIndex when it runs, not when it is queued.
                executor.dispatch(() -> view.scrollToPosition(content.selectedIndex), executor.owner, true, -1L);
            } else {
                // Animated calls, and lists whose fragment owns no executor, scroll immediately.
                view.scrollToPosition(content.selectedIndex);
            }
        }

        rowAdapter.hasRecyclerView();
        rowAdapter.items.isEmpty();
        contentHolder.isAtEnd();
        contentHolder.isAtStart();
        contentHolder.hasNoItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("selected_tab", selectedTab);

        AppUtils.bundleToMap(outState).toString();
        if (campaignData != null) {
            outState.putParcelable("IntegrationActivity.link", campaignData);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        moreTextController = new MoreTextController(loglineText, R.style.p1_a_left, R.string.more, R.style.h4_a_left, this, "Detail");

        AppUtils.bundleToMap(savedInstanceState).toString();
        // Saved state takes priority over the arguments, so a recreated screen keeps the tab the
        // user picked rather than the one it was opened with.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getString("selected_tab");
        } else {
            Bundle args = getArguments();
            if (args != null) {
                selectedTab = args.getString("selected_tab");
            }
        }

        // titleView is set here, so updateResumeProgress must not run before onViewCreated.
        titleView = view.findViewById(R.id.miv_title);
        _initialOffset = computeHeaderOffset();

        rowList.addOnScrollListener(scrollListener);
    }

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // ignore small scroll steps
            if (dy < 7 && dy > -7) {
                return;
            }

            // Only moves of 7 pixels or more in either direction get this far; a dy of 6 or -6
            // returns early.
            SortableGridFragment content = contentHolder;
            boolean isScrollingUp = dy < 0;
            LinearLayoutManager lm = (LinearLayoutManager) rowList.getLayoutManager();
            int firstVis = lm.findFirstVisibleItemPosition();
            int lastVis = lm.findLastVisibleItemPosition();
            String newSelectedTab = null;

            // Scrolling up checks sections from the top down, and scrolling down checks from the
            // bottom up. Each takes the first section whose boundary row is in view while
            // selectedIndex still lies on the far side of that row.
            if (isScrollingUp) {
                // Scrolling back up into episodes resets selectedIndex to 0, and scrolling up into
                // extras sets it to rowEndIndex.
                if (content.episodeEndIndex > 0 && firstVis <= content.episodeEndIndex && content.selectedIndex > content.episodeEndIndex) {
                    newSelectedTab = "episodes";
                    content.selectedIndex = 0;
                } else if (content.moreLikeIndex >= 0 && firstVis <= content.moreLikeIndex && content.selectedIndex > content.moreLikeIndex) {
                    newSelectedTab = "moreLike";
                    content.selectedIndex = content.moreLikeIndex;
                } else if (content.rowEndIndex >= 0 && firstVis <= content.rowEndIndex && content.selectedIndex > content.rowEndIndex) {
                    newSelectedTab = "extras";
                    content.selectedIndex = content.rowEndIndex;
                }
            } else {
                // For example, with footerIndex 20, lastVis reaching 20 and selectedIndex 12, the
                // tab switches to series info and selectedIndex becomes 20; further scrolling down
                // then matches nothing because selectedIndex is no longer below 20.
                if (content.footerIndex >= 0 && lastVis >= content.footerIndex && content.selectedIndex < content.footerIndex) {
                    newSelectedTab = "series_info";
                    content.selectedIndex = content.footerIndex;
                } else if (content.firstRowIndex >= 0 && lastVis >= content.firstRowIndex && content.selectedIndex < content.firstRowIndex) {
                    newSelectedTab = "extras";
                    content.selectedIndex = content.firstRowIndex;
                } else if (content.moreLikeIndex >= 0 && lastVis >= content.moreLikeIndex && content.selectedIndex < content.moreLikeIndex) {
                    newSelectedTab = "moreLike";
                    content.selectedIndex = content.moreLikeIndex;
                }
            }

            TabLayout tabs = getActivity().findViewById(R.id.tabs);
            if (tabs != null && !TextUtils.isEmpty(newSelectedTab)) {
                int tabIndex = findTabIndex(tabs, newSelectedTab);
                // select the tab without triggering the listener's scroll
                tabs.removeOnTabSelectedListener(tabChangeListener);
                TabLayout.Tab tab = tabs.getTabAt(tabIndex);
                tabs.selectTab(tab, true);
                // selectedTab is set here because the detached listener will not record this
                // selection.
                selectedTab = newSelectedTab;
                tabs.addOnTabSelectedListener(tabChangeListener);
            }
        }
    };

    @Override
    public void onSeasonSelected(CatalogContent season) {
        SortableGridFragment content = contentHolder;
        content.isFiltered = true;
        // Marks the holder as filtered before refreshing its presenters; onChanged checks this
        // flag on a specialRefreshNeeded state to push the holder's items straight to the adapter.
        content.refreshPresenters(false, true);
    }

    @Override
    public boolean onMoreTextClicked(MoreTextController controller, TextView tv, String tagClicked, int mode, int linkPos) {
        CatalogContent item = null;
        // A seasoned series with a video from getMostImportantVideo opens that video through the
        // activity and returns false; every other case returns true.
        if (contentHolder.item.contentType == ContentType.SeriesSeasoned) {
            item = EntityHelper.getMostImportantVideo(contentHolder.item, true);
        }
        if (item != null) {
            ((ContentDetailActivity) getActivity()).onContentClicked(item, this, null);
            return false;
        }

        return true;
    }

    @Override
    public void onEpisodeDownloadClick(CatalogContent episode) {
        requestDownload(episode);
    }
}

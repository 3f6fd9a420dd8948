/*
 * Searchable list of providers (affiliates) that the user can pick from to sign in. The adapter is
 * built once from the shared affiliate list, sorted and filtered for visibility, and each new
 * search text re-filters that full list by name. Scrolling the app bar cross-fades the large
 * title, the toolbar title and a background fade. Campaign data in the arguments can select an
 * affiliate as soon as the view is created.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.CustomSearchView;

import affiliate.DividerItemDecoration;
import affiliate.AffiliateListAdapter;
import app.account.Affiliate;
import app.account.EntityHelper;
import app.account.NamedItem;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AppConfig;
import app.config.ContentState;

import java.util.ArrayList;
import java.util.List;

public class ProviderSearchFragment extends BaseAffiliateFragment implements AffiliateListAdapter.OnAffiliateClickListener, AppBarLayout.OnOffsetChangedListener, CustomSearchView.TextChangeListener {

    public RecyclerView providersRecycler;
    /**
     * Built lazily, once, in handleAuthResult. In this file it is attached to the recycler only in
     * onLoginRetry.
     */
    public AffiliateListAdapter providersAdapter;

    public View emptyView;

    public View backgroundFade;

    public View titleContainer;
    public TextView titleView;

    /**
     * Makes the search event fire once per fragment instance, on the first text change.
     */
    public boolean searchEventSent = false;
    public CustomSearchView searchView;
    /**
     * The last query applied. It starts as null, so the first change is always filtered.
     */
    public String searchQuery;

    @Override
    public void handleAuthResult(ContentState res) {
        // Only null or the shared affiliate list is accepted, and any other content state throws.
        // Null stands for the shared list. Once the adapter exists, later calls leave it
        // unchanged.
        if (res != null && res != AppConfig.getInstance().affiliateList) {
            throw new RuntimeException("DEV ERROR - THis Screen CURRENTLY Doesn't support Cloud Pass");
        }

        if (res == null) {
            res = AppConfig.getInstance().affiliateList;
        }

        if (providersAdapter == null) {
            providersAdapter = new AffiliateListAdapter(EntityHelper.sortAndFilterVisible((List) res.getData(), false), this);
        }
    }

    @Override
    public void onLoginRetry() {
        providersRecycler.setAdapter(providersAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_all_affiliates, container, false);

        backgroundFade = view.findViewById(R.id.background_fade);

        // Background art is loaded only when the host is AuthenticationActivity.
        if (getActivity() instanceof AuthenticationActivity) {
            ((AuthenticationActivity) getActivity()).loadBackgroundArt(false);
        }

        providersRecycler = view.findViewById(R.id.affiliates_recycler);
        emptyView = view.findViewById(R.id.affiliates_recycler_empty);
        providersRecycler.setHasFixedSize(true);
        providersRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        providersRecycler.addItemDecoration(new DividerItemDecoration(getActivity()));

        titleContainer = view.findViewById(R.id.title_container);
        titleView = view.findViewById(R.id.toolbar_title);

        searchView = view.findViewById(R.id.search_view);
        searchView.setListener(this);
        searchView.setBackground(getResources().getDrawable(R.drawable.rounded_edittext_providers, null));

        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);

        // If the launch arguments carry a campaign that names an affiliate, that affiliate is
        // selected during view creation.
        IntegrationActivity.CampaignData campaignData = AuthFlowLauncher.getCampaign(getArguments());

        if (campaignData != null) {
            Affiliate affiliate = campaignData.getAffiliate();
            if (affiliate != null) {
                selectAffiliate(affiliate);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.search_providers);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.search_providers

                , false);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The collapse fraction runs from 0 when expanded to 1 when collapsed. With an offset of
        // -150 and a range of 300, it is 0.5: the big title is half faded, the toolbar title stays
        // hidden until the fraction is above 0.98, and the background fade is at 0.5.
        float percentage = Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange());
        titleContainer.setAlpha(1 - percentage);
        titleView.setAlpha(percentage > .98f ? 1 : 0);
        backgroundFade.setAlpha(percentage);
    }

    @Override
    public void onTextChanged(CharSequence text) {

        String query = text.toString();

        // The event is sent before the unchanged-query check, so even a repeated first value
        // counts.
        if (!searchEventSent) {
            EventStream.getInstance().sendSearchedProvidersEvent();
            searchEventSent = true;
        }

        if (query.equals(searchQuery)) {
            // no Change - do nothing and save cycles
            return;
        }

        searchQuery = query;

        // The full shared list is re-filtered for each query, not the adapter's current items, so
        // shortening a query brings back earlier matches. Null data gives an empty result.
        List<Affiliate> affiliates = AppConfig.getInstance().affiliateList.getData();
        if (affiliates != null) {
            affiliates = (List<Affiliate>) (List) EntityHelper.sortAndFilterVisible((List) affiliates, false);
        }
        ArrayList<NamedItem> result = new ArrayList<>();

        if (affiliates != null && !affiliates.isEmpty()) {
            for (Affiliate affiliate : affiliates) {
                // Case-insensitive substring match, so an empty query matches every affiliate.
                // Results keep the sorted, visibility-filtered order of the initial list.
                if (affiliate.displayName.toLowerCase().contains(query.toLowerCase())) {
                    result.add(affiliate);
                }
            }
        }

        // With matches, the adapter is created if needed and its list is swapped. With none, only
        // the empty view shows, and the adapter keeps its previous items.
        if (result.size() > 0) {
            providersRecycler.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (providersAdapter == null) {
                handleAuthResult(null);
            }
            providersAdapter.affiliates = result;
            providersAdapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            providersRecycler.setVisibility(View.GONE);

        }
    }

    @Override
    public int getMaxLength() {
        return 30;
    }
}

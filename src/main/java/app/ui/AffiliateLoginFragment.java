/*
 * Shows the list of TV-provider affiliates in a grid and reacts to picking one. handleAuthResult
 * turns the result data into a sorted, filtered adapter, and onLoginRetry later sizes the grid,
 * attaches that adapter and sets whether the all-providers button shows. onLoginRetry reads
 * affiliateAdapter and affiliateGrid without null checks, so it relies on handleAuthResult and
 * onCreateView having run first. Grid taps go to selectAffiliate, and the terms, privacy and
 * all-providers views share one click handler.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.account.BasicAffiliate;
import app.account.EntityHelper;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.ContentState;
import app.filterdrawer.UiHelpers;
import affiliate.AffiliateAdapter;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.lionsgate.norvefen.R;

import java.util.List;

public class AffiliateLoginFragment extends BaseAffiliateFragment
        implements View.OnClickListener {
    public GridView affiliateGrid;
    public AffiliateAdapter affiliateAdapter;

    @Override
    public void handleAuthResult (ContentState data) {
        // The new adapter is only stored here. The grid keeps its old adapter until onLoginRetry
        // attaches this one.
        affiliateAdapter = new AffiliateAdapter(getActivity(),
                EntityHelper.sortAndFilterVisible((List) data.getData(), true));
    }

    @Override
    public void onLoginRetry() {
        // Upper bound on grid columns from resources. Fewer affiliates than this shrink the column
        // count so the items are not left-packed in a wider grid.
        final int maxColumns = getActivity().getResources().getInteger(
                R.integer.authenticate_log_in_affiliate_columns);

        // Set the column count before the adapter is attached

        if (affiliateAdapter.getCount() <= maxColumns)
            affiliateGrid.setNumColumns(affiliateAdapter.getCount());

        // On tablets, a grid of at most two rows gets a height that fits its rows
        if (AppUtils.isTabletDevice(getContext())) {
            // The float factor avoids integer division: 7 affiliates with 4 columns gives
            // ceil(1.75) = 2 rows, where 7 / 4 would give 1.
            int currentRows = (int) Math.ceil(affiliateAdapter.getCount() * 1.0f / maxColumns);
            if (currentRows <= 2) {
                // The cast assumes the grid's parent is a LinearLayout.
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) affiliateGrid.getLayoutParams();
                // Height is item height times rows, so a grid of one or two rows takes no more
                // space than it needs.
                layoutParams.height = getResources().getDimensionPixelSize(
                        R.dimen.affiliate_griditem_height) * currentRows;
                affiliateGrid.setLayoutParams(layoutParams);
            }
        }

        // Attaching after setNumColumns keeps the grid from laying out with the old column count
        // first.
        affiliateGrid.setAdapter(affiliateAdapter);

        // The button is hidden only when the first item is a BasicAffiliate. An empty adapter
        // leaves it visible.
        getView().findViewById(R.id.all_providers_button).setVisibility(
                affiliateAdapter != null && !affiliateAdapter.isEmpty() &&
                        affiliateAdapter.getItem(0) instanceof BasicAffiliate ? View.GONE : View.VISIBLE);
    }

    public AffiliateLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_affiliate, container, false);
        ((AuthenticationActivity)getActivity()).loadBackgroundArt(true);

        affiliateGrid = view.findViewById(R.id.affiliate_grid);
        // On first creation the adapter may still be null. onLoginRetry attaches it again later.
        affiliateGrid.setAdapter(affiliateAdapter);
        affiliateGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
                // The grid position indexes straight into the adapter's filtered list.
                selectAffiliate(affiliateAdapter.getItem(position));
            }
        });

        // These three views all route to onClick, which tells them apart by id.
        view.findViewById(R.id.all_providers_button).setOnClickListener(this);
        view.findViewById(R.id.terms_text_tv).setOnClickListener(this);
        view.findViewById(R.id.privacy_text_tv).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // send view screen event
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.tv_providers);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.tv_providers, false);
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.terms_text_tv:
                UiHelpers.openAccountPage(getContext());
                break;

            case R.id.privacy_text_tv:
                UiHelpers.openSupportPage(getContext());
                break;

            case R.id.all_providers_button:
                ((AuthenticationActivity)getActivity()).showFragment(new ProviderSearchFragment(), false, false, null);
                break;
        }
    }
}

/*
 * Inflates the extras detail screen, choosing a movie layout on larger or landscape tablets, and
 * reports an extras screen view to two analytics helpers each time the fragment resumes.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.reporting.EventStream;

import app.account.CatalogContent;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.norvefen.catalog.ContentType;

public class ExtrasDetailFragment extends ContentDetailFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        CatalogContent item = args.getParcelable("com.lionsgate.starz.ContentDetails.Content");
        // The content type comes from the item's top content; with no top content it stays null,
        // which leads to the default layout.
        ContentType contentType = item.getTopContent() != null ? item.getTopContent().contentType : null;
        View rootView;
        // The movie layout needs a Movie on a tablet that is either in landscape or not a small
        // tablet; for example, a Movie on a small tablet in portrait gets fragment_extras_detail.
        if ((contentType == ContentType.Movie) && AppUtils.hasTabletFlag(getResources()) && (AppUtils.isLandscape(getResources()) || !AppUtils.hasSmallTabletFlag(getResources()))) {
            rootView = inflater.inflate(R.layout.fragment_extras_detail_movie, null);
        } else {
            rootView = inflater.inflate(R.layout.fragment_extras_detail, null);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        final CatalogContent content = args.getParcelable("com.lionsgate.starz.ContentDetails.Content");
        // Both events are skipped when the arguments hold no content.
        if (content != null) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.series_extras, content, null);
            AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.series_extras, false, content);
        }
    }
}

/*
 * Watches a detail screen's ScrollView and switches the fragment's toolbar between its scrolled
 * and reset states as the scroll position crosses the fragment's scrollOffset. The fragment's
 * wasScrolled and pendingLoad flags make each state apply only once per crossing.
 */
package app.ui;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ContentDetailActivity;

public class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final ContentDetailFragment fragment;
    public final ScrollView scrollView;

    public ScrollListener(ContentDetailFragment fragment, ScrollView scrollView) {
        this.fragment = fragment;
        this.scrollView = scrollView;
    }

    @Override
    public void onScrollChanged() {
        int scrollYPosition = scrollView.getScrollY();
        int yOffsetForLoadingWaterfall = fragment.scrollOffset;

        // At exactly scrollOffset neither branch runs, so the current toolbar state is kept.
        if (scrollYPosition > yOffsetForLoadingWaterfall && !fragment.wasScrolled) {
            fragment.wasScrolled = true;
            fragment.pendingLoad = false;
            // The flags are updated even when the fragment is no longer alive; only the resource
            // and activity calls are guarded.
            if (AppUtils.isFragmentAlive(fragment)) {
                fragment.toolbarColor = fragment.getResources().getColor(R.color.toolbar_color);
                fragment.headerTitle = fragment.series != null ? fragment.series.title : null;
                ((ContentDetailActivity) fragment.getActivity()).createDialogHelper().applyToolbar();
            }
        } else if (scrollYPosition < yOffsetForLoadingWaterfall && !fragment.pendingLoad) {
            fragment.pendingLoad = true;
            fragment.wasScrolled = false;
            ContentDetailFragment.resetToolbar(fragment);
        }
    }
}

/*
 * Switches a detail fragment's toolbar between transparent and opaque as the app bar scrolls, by
 * comparing the vertical offset with the fragment's threshold from getInitialOffset. Crossing
 * below the threshold while transparent marks the toolbar opaque with a color and the content name
 * as title. Crossing back above it while opaque clears the title and restores transparency. In
 * both cases the fragment fields are set first and the host activity's helper then applies them,
 * so the order matters.
 */
package app.ui;

import com.google.android.material.appbar.AppBarLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ContentDetailActivity;

public final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

    public final BaseDetailFragment fragment;

    public AppBarOffsetListener(BaseDetailFragment baseModalFragment) {
        this.fragment = baseModalFragment;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout,
                                      int verticalOffset) {
        // App bar offsets run from zero downward as the bar collapses, so a smaller value means
        // scrolled further. The toolbarTransparent check makes each switch fire once per crossing,
        // and an offset exactly equal to the threshold changes nothing. With a threshold of -300,
        // an offset of -310 turns the toolbar opaque and -290 turns it transparent again.
        if (verticalOffset < fragment.getInitialOffset() && fragment.toolbarTransparent) {
            // Scrolled past the threshold: make the toolbar opaque and show the title
            if (AppUtils.isFragmentAlive(fragment)) {

                fragment.animateToolbar = true;
                fragment.toolbarColor = fragment.getResources().getColor(R.color.toolbar_color);
                fragment.toolbarTitle = fragment.getContentName();
                fragment.toolbarTransparent = false;

                // The cast requires the fragment to be hosted by a ContentDetailActivity; any
                // other host throws ClassCastException.
                ContentDetailActivity activity = (ContentDetailActivity) fragment.getActivity();
                activity.createDialogHelper().applyToolbar();
            }
        } else if (verticalOffset > fragment.getInitialOffset() && !fragment.toolbarTransparent) {
            // Check if we need to make the AppBar transparent again
            if (AppUtils.isFragmentAlive(fragment)) {
                fragment.animateToolbar = true;
                fragment.toolbarColor = fragment.getResources().getColor(android.R.color.transparent);
                fragment.toolbarTitle = null;
                fragment.toolbarTransparent = true;

                ContentDetailActivity activity = (ContentDetailActivity) fragment.getActivity();
                activity.createDialogHelper().applyToolbar();
            }
        }
    }
}

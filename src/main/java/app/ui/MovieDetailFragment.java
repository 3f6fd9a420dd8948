/*
 * Movie detail screen built on BaseDetailFragment. It supplies the title image URL, metadata line,
 * content name and row adapter, and loads a full-screen background on phones. It reports views to
 * several trackers on resume and follows download progress for its movie. onViewCreated computes
 * the toolbar threshold that getInitialOffset returns to the app bar offset listener. It also
 * registers the download listener that onDestroyView removes, so the two calls bracket the view's
 * lifetime.
 */
package app.ui;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.CastNCrewView;
import com.alroto.handheld.ui.view.CopyrightView;
import com.alroto.handheld.ui.view.RowView;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.dialog.RowAdapter;
import app.download.BaseDownloadManager;
import app.filterdrawer.CardImageSizing;
import app.filterdrawer.MoreTextController;
import app.detail.BaseListFragment;
import app.account.DownloadItem;
import app.update.MetadataBuilder;
import facebook.FacebookAnalytics;
import app.tune.TuneEventHelper;

import java.util.List;

public class MovieDetailFragment extends BaseDetailFragment<BaseListFragment> implements SearchNavigator, BaseDownloadManager.ProgressListener, BaseDownloadManager.DownloadDeletedListener {

    /**
     * Stays Integer.MIN_VALUE until onViewCreated runs; no offset is smaller than that, so the
     * toolbar cannot turn opaque before the real threshold exists.
     */
    public int toolbarOffset = Integer.MIN_VALUE;

    @Override
    public int getInitialOffset() {
        return toolbarOffset;
    }

    @Override
    public Class<BaseListFragment> getContentClass() {
        return BaseListFragment.class;
    }

    @Override
    public String getTitleImageUrl(int width, int height) {
        // The URL is built from the item, the requested width and the Movie_Detail card type.
        return ImageHelper.getImageUrl(contentHolder.item, width, CardImageSizing.CardImageType.Movie_Detail, getResources());
    }

    @Override
    public MetadataBuilder getMetadataFormatter() {
        // Parts are added in this order: rating, episode range, genres with a count of 2,
        // duration, tagline.
        MetadataBuilder m = new MetadataBuilder(contentHolder.item, getResources());
        m.addRating();
        m.addEpisodeRange(false);
        m.addGenres(2);
        m.addDuration();
        m.addTagline();
        return m;
    }

    @Override
    public String getContentName() {
        return contentHolder.item.title;
    }

    @Override
    public RowAdapter createRowAdapter() {
        RowAdapter adapter = new RowAdapter(getContext(), RowView.class, CastNCrewView.class,
                CopyrightView.class);
        adapter.addTag("ListRows");
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's XML layout params are not resolved against
        // container; the framework still attaches the returned view.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_movie_detail, null);
        return v;
    }

    @Override
    public void loadImages(boolean firstLoad) {
        super.loadImages(firstLoad);
        // Only non-tablet layouts get the full-screen background; tablets keep just the images
        // from the base class.
        if (!AppUtils.hasTabletFlag(getResources())) {
            ImageView fullScreenImage = (ImageView) getView().findViewById(R.id.full_screen_image);
            Point size = AppUtils.getWindowSize(getActivity());
            int width = size.x;
            int resizeHeight = size.y;
            // Asks for a cropped, grayed image sized to the whole window, for example 1080 wide by
            // 1920 high on such a screen.
            String imageUrl = ImageHelper.resolveImageUrl(contentHolder.item, resizeHeight, CardImageSizing.CardImageType.Detail_Cropped_Grayed, getResources(), width);

            RequestBuilder request = ImageHelper.loadImage(Glide.with(this), imageUrl);
            // The first load cross-fades over 500 ms. Later reloads skip animation so an already
            // shown image does not fade again.
            if (firstLoad) {
                request = request.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(500));
            } else {
                request = (RequestBuilder) request.dontAnimate();
            }
            request.into(fullScreenImage);
        }
    }

    @Override
    public void onDestroyView() {
        // The download manager is a shared instance, so this listener must be removed before the
        // view goes, or callbacks would keep reaching this fragment.
        BaseDownloadManager.instance.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume sends the same movie item to each tracker, so returning from another screen
        // counts as another view.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.movie_detail, contentHolder.item,
                null);
        FirebaseTracker.getInstance().sendContentViewEvent(EventStreamScreen.movie_detail,
                contentHolder.item, "_LP");
        FacebookAnalytics.getInstance().sendContentViewedEvent(contentHolder.item);
        TuneEventHelper.getInstance().sendContentViewEvent(EventStreamScreen.movie_detail, contentHolder.item);
        AppsFlyerTracker.getInstance().sendContentViewEvent(EventStreamScreen.movie_detail, contentHolder.item);

        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.movie_detail, false, contentHolder.item);
    }

    @Override
    public void onViewCreated(View itemView, Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);
        // Needs loglineText from super.onViewCreated, so it must come after that call; this
        // fragment receives onMoreTextClicked.
        moreTextController = new MoreTextController(loglineText, R.style.p1_a_left, R.string.more, R.style.h4_a_left, this, "Detail");

        // Scroll offset past which the toolbar turns opaque
        if (AppUtils.hasTabletFlag(getResources())) {
            // Tablets reuse the header offset computed by the base class.
            toolbarOffset = super.computeHeaderOffset();
        } else {
            ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) getView().findViewById(R.id.main_image)
                    .getLayoutParams();
            ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) getView().findViewById(R.id.title_layout)
                    .getLayoutParams();

            // Negated because app bar offsets go negative as it collapses. For example, a 600 px
            // image and a 40 px title margin give -640, so the toolbar turns opaque past 640 px of
            // scroll.
            toolbarOffset = -1 * (imageParams.height + titleParams.topMargin);
        }

        // Registered only for this movie's content and removed again in onDestroyView.
        BaseDownloadManager.instance.addListener(this, contentHolder.item);
    }

    @Override
    public void onDownloadDeleted(List<DownloadItem> downloads) {
        super.onDownloadDeleted(downloads);
    }

    @Override
    public void onDownloadProgress(DownloadItem item) {
        // Progress events are passed to the base download-state update with false.
        super.updateDownloadState(item, false);
    }

    @Override
    public boolean onMoreTextClicked(MoreTextController moreText, TextView textView, String text, int lines, final int measuredWidth) {
        // Opens the dialog path when width exceeds three times the line count, when not in
        // portrait, or on tablets. For example, 4 lines give a limit of 12, and any wider text
        // takes this path and returns false. Otherwise the method returns true.
        if (measuredWidth > lines * 3 || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT || AppUtils.hasTabletFlag(getResources())) {
            // The dialog needs a non-empty title; without one nothing is shown, but false is still
            // returned.
            if (contentHolder.item != null && !TextUtils.isEmpty(contentHolder.item.title)) {
                moreText.showMoreDialog(contentHolder.item.title, contentHolder.item.getDescription());
            }
            return false;
        }
        return true;
    }
}

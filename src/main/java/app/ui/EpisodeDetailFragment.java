/*
 * Builds the episode detail screen by filling BaseDetailFragment's hooks with episode-specific
 * title, images, metadata and rows, and by listening for download progress and deletions.
 * onViewCreated sets up the logline's more-text controller, stores the header offset that
 * getInitialOffset hands back, and registers with the download manager; onDestroyView removes that
 * registration. updateVisibility sets the buttons and play label, and moves the first season row
 * and the first cast row into their own containers. Each onResume reports a screen view to several
 * trackers. Phones get a split, two-font title and a row adapter; tablet-flagged devices get the
 * plain title and a null adapter.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.account.CachedModel;
import app.account.DownloadItem;
import app.account.EntityHelper;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.cards.PresenterRow;
import app.detail.ExtendedDetailSections;
import app.dialog.CustomTypefaceSpan;
import app.dialog.DelayedClickListener;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.download.BaseDownloadManager;
import app.filterdrawer.CardImageSizing;
import app.filterdrawer.MoreTextController;
import app.filterdrawer.UiHelpers;
import app.tune.TuneEventHelper;
import app.ui.model.CastCrewRow;
import app.update.MetadataBuilder;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.CastNCrewView;
import com.alroto.handheld.ui.view.CopyrightView;
import com.alroto.handheld.ui.view.RowView;

import java.util.List;

import facebook.FacebookAnalytics;

public class EpisodeDetailFragment extends BaseDetailFragment<ExtendedDetailSections> implements BaseDownloadManager.ProgressListener, BaseDownloadManager.DownloadDeletedListener {
    /**
     * Holds Integer.MIN_VALUE until onViewCreated replaces it with computeHeaderOffset, so
     * getInitialOffset returns that value if asked before the view exists.
     */
    public int savedPosition = Integer.MIN_VALUE;

    @Override
    public int getInitialOffset() {
        return savedPosition;
    }


    /**
     * On phones a title with " - " is split into fonts: for "Pilot - S1", indexOf gives 5 and
     * "Pilot" gets weight 700 over [0,5), while " - S1" gets weight 300 over [5,10).
     */
    @Override
    public CharSequence getDisplayTitle() {
        String title = contentHolder.item.title;

        if (!AppUtils.hasTabletFlag(getResources()) && title.contains(" - ")) {

            // Bold font for the part before the separator, light font for the rest
            String first = title.substring(0, title.indexOf(" - ")).trim();
            SpannableString spannableString = new SpannableString(title);
            // Fonts come from titleText's context, so titleText must be set; loadTitleImage checks
            // it before calling here.
            spannableString.setSpan(new CustomTypefaceSpan(ResourcesCompat.getFont(titleText.getContext(), R.font.museosans_700)), 0, first.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new CustomTypefaceSpan(ResourcesCompat.getFont(titleText.getContext(), R.font.museosans_300)), first.length(), spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return spannableString;
        }
        return title;
    }

    @Override
    public Class<ExtendedDetailSections> getContentClass() {
        return ExtendedDetailSections.class;
    }

    @Override
    public String getMainImageUrl(int width, int height) {
        // The large image comes from the top content rather than the episode item, sized as
        // Detail_Big.
        return ImageHelper.resolveImageUrl(contentHolder.item.getTopContent(), width, CardImageSizing.CardImageType.Detail_Big, getResources(), height);
    }

    @Override
    public String getSecondaryImageUrl(int width, int height) {
        // The secondary and title images share the Episode_Detail type and are both taken from the
        // episode item itself.
        return ImageHelper.getImageUrl(contentHolder.item, width, CardImageSizing.CardImageType.Episode_Detail, getResources());
    }

    @Override
    public String getTitleImageUrl(int titleImageWidth, int titleImageHeight) {
        return ImageHelper.getImageUrl(contentHolder.item, titleImageWidth, CardImageSizing.CardImageType.Episode_Detail, getResources());
    }

    @Override
    public MetadataBuilder getMetadataFormatter() {
        // Rating, duration, episode range and tagline are added in this order, with false passed
        // to the episode-range step.
        MetadataBuilder mf = new MetadataBuilder(contentHolder.item, getResources());
        mf.addRating();
        mf.addDuration();
        mf.addEpisodeRange(false);
        mf.addTagline();
        return mf;
    }

    @Override
    public String getContentName() {
        // Reports the series name rather than the episode title.
        return contentHolder.item.seriesName;
    }

    @Override
    public RowAdapter createRowAdapter() {
        RowAdapter list = null;
        if (!AppUtils.hasTabletFlag(getResources())) {
            list = new RowAdapter(getContext(), RowView.class, CastNCrewView.class, CopyrightView.class);
            list.addTag("ListRows");
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the inflated view is not attached here and the container's layout
        // params are not applied to it.
        return (ViewGroup) inflater.inflate(R.layout.fragment_episode_detail, null);
    }

    @Override
    public void loadTitleImage() {
        if (titleText != null) {
            CharSequence title = getDisplayTitle();
            // The SPANNABLE buffer type is chosen only when getDisplayTitle returned spans.
            // Otherwise the plain title is set as NORMAL.
            titleText.setText(title, title instanceof SpannableString ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
        }

        // This local shadows the titleText field and looks up the separate series title view; the
        // field was filled just above.
        TextView titleText = getView().findViewById(R.id.series_title);
        ImageView titleImage = getView().findViewById(R.id.series_title_image);

        if (titleText != null) {
            // The series title image is capped at 40% of the computed image height, e.g. 500 px
            // gives a 200 px cap.
            if (titleImage != null)
                titleImage.setMaxHeight((int) (computeImageHeight() * 0.4f));

            ImageHelper.bindImage(
                    com.bumptech.glide.Glide.with(this),
                    titleText, titleImage, contentHolder.item.getTopContent(), this);
        }
    }

    @Override
    public void onDestroyView() {
        // Balances the addListener in onViewCreated so the manager stops calling back into a
        // fragment whose view is gone.
        BaseDownloadManager.instance.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void updateVisibility() {

        // Base visibility runs first, then this screen hides the playlist button and shows the
        // info button.
        super.updateVisibility();
        if(playlistButton!=null)
           playlistButton.setVisibility(View.GONE);
        if (infoButton != null) {
            infoButton.setVisibility(View.VISIBLE);

        // DelayedClickListener wraps the click; the host check comes before the cast, which needs
        // the activity to be a ContentDetailActivity.
        infoButton.setOnClickListener(new DelayedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isFragmentHostAlive(getActivity()))
                    ((ContentDetailActivity) getActivity()).handleParentInfoClick(EpisodeDetailFragment.this);

            }
        }));
        }


        TextView segmentedInfo = getView().findViewById(R.id.top_content_segmented_info);
        if (segmentedInfo != null) {
            UiHelpers.setDescriptionText(contentHolder.item.getTopContent(), segmentedInfo, R.id.top_content_segmented_info, getResources());
        }

        if (getView().findViewById(R.id.play_text) != null) {

            // Only the part of the title before the separator goes on the play button
            String playButtonTitle = contentHolder.item.title != null ? contentHolder.item.title : "";
            // For "Pilot - S1" the label text becomes "Pilot"; a null title becomes an empty
            // string.
            if (playButtonTitle.contains(" - ")) {
                playButtonTitle = playButtonTitle.substring(0, playButtonTitle.indexOf(" - ")).trim();
            }


            // Any saved progress above zero switches the label from the play string to the
            // continue-watching string.
            float progress = contentHolder.item == null ? 0.0F : EntityHelper.getProgress(contentHolder.item, false, false);
            if (progress > 0)
                ((TextView) getView().findViewById(R.id.play_text)).setText(getString(R.string.continue_watching_xxx, playButtonTitle));
            else
                ((TextView) getView().findViewById(R.id.play_text)).setText(getString(R.string.play_xxx, playButtonTitle));
        }

        // The first season row and cast row are shown in their own containers
        FrameLayout seasons = getView().findViewById(R.id.container_season);
        if (seasons != null) {
            PresenterRow v = null;
            // The shared item list is locked while scanning, and only the first PresenterRow is
            // taken.
            synchronized (contentHolder.items) {
                for (WidgetSpec ws : contentHolder.items) {
                    if (ws instanceof PresenterRow) {
                        v = (PresenterRow) ws;
                        break;
                    }
                }
            }

            if (v != null) {
                // Clearing first keeps repeated updateVisibility calls from stacking copies of the
                // row in the container.
                seasons.removeAllViews();
                seasons.addView(v.createView(getContext()));
            }
        }

        FrameLayout cast = getView().findViewById(R.id.container_cast);
        if (cast != null) {
            CastCrewRow v = null;
            // Same scan as for seasons: the first CastCrewRow found is the one shown.
            synchronized (contentHolder.items) {
                for (WidgetSpec ws : contentHolder.items) {
                    if (ws instanceof CastCrewRow) {
                        v = (CastCrewRow) ws;
                        break;
                    }
                }
            }

            if (v != null) {
                cast.removeAllViews();
                cast.addView(v.createView(getContext()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // All six trackers fire on every resume, so returning to this screen reports the view
        // again.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.episode_details, contentHolder.item, null);
        FirebaseTracker.getInstance().sendContentViewEvent(EventStreamScreen.episode_details, contentHolder.item, "_LP");
        FacebookAnalytics.getInstance().sendContentViewedEvent(contentHolder.item);
        TuneEventHelper.getInstance().sendContentViewEvent(EventStreamScreen.episode_details, contentHolder.item);
        AppsFlyerTracker.getInstance().sendContentViewEvent(EventStreamScreen.episode_details, contentHolder.item);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.episode_details, false, contentHolder.item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller uses this fragment as its callback, which routes "more" taps to
        // onMoreTextClicked.
        moreTextController = new MoreTextController(loglineText, R.style.p1_a_left, R.string.more, R.style.h4_a_left, this, "Detail");
      // Recomputed on every view creation, so a recreated view reports a fresh offset.
      savedPosition = super.computeHeaderOffset();
        // Registered here and removed in onDestroyView. Each created view adds one registration, which onDestroyView is
        // expected to balance.
        BaseDownloadManager.instance.addListener(this, contentHolder.item);
    }

    @Override
    public CachedModel getArtist() {
        // Returns the top content, or null when there is no item.
        return contentHolder.item == null ? null : contentHolder.item.getTopContent();
    }


    @Override
    public void onDownloadDeleted(List<DownloadItem> di) {
        // Only forwards to the base class; the override exists to satisfy DownloadDeletedListener.
        super.onDownloadDeleted(di);
    }

    @Override
    public void onDownloadProgress(DownloadItem di) {
        // Progress events update the download state with false as the second argument.
        super.updateDownloadState(di, false);
    }

    @Override
    public boolean onMoreTextClicked(MoreTextController controller, TextView textView, String origText, int lines, int hiddenLines) {
        // Portrait phones return true when hidden lines are at most three times the visible lines:
        // 3 visible and 9 hidden returns true, 10 hidden goes on to the dialog; what true means is
        // up to MoreTextController.
        if (hiddenLines <= lines * 3 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !AppUtils.hasTabletFlag(getResources()))
            return true;

        // The dialog shows the full description under the item's name and is skipped when there is
        // no item or the description is empty.
        if (contentHolder.item != null && !TextUtils.isEmpty(contentHolder.item.description))
            controller.showMoreDialog(contentHolder.item.description, contentHolder.item.getName());

        return false;
    }

    @Override
    public CharSequence getTitleText() {
        // Uses the top content's name, or null when either the item or its top content is missing.
        if (contentHolder.item != null && contentHolder.item.getTopContent() != null)
            return contentHolder.item.getTopContent().getName();
        else
            return null;
    }
}

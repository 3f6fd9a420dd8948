/*
 * Binds one BannerRow to the inflated feature_banner layout and keeps its download indicator in
 * step with BaseDownloadManager. init must run before update, which fills the text and metadata,
 * decides which buttons show, registers the card as a download listener and sets the first
 * download state. Progress and deletion callbacks then go through adjustDownloadProgress or
 * hideDownloadStatus, which switch between four exclusive looks: download icon, done icon,
 * percentage and spinner. Clicks are dispatched by view id to the BannerListener with analytics
 * events; attach and detach register with the download manager and notify the listener, and
 * auto-preview shows or hides the video surface and mute button.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;

import java.util.List;

import app.update.MetadataBuilder;

import app.dialog.WidgetSpec;

import app.download.BaseDownloadManager;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.DownloadItem;
import app.account.EntityHelper;
import model.PlaySession;

import app.filterdrawer.UiHelpers;

import app.config.AuthManager;

import app.ui.model.BannerRow;

import app.norvefen.catalog.ContentType;

import player.BasePlayer;

import androidx.core.content.ContextCompat;

/**
 * Feature banner card for a single content item. It tracks that item's download state through
 * BaseDownloadManager callbacks and passes clicks on to a BannerListener.
 */
public class BannerView extends WidgetCardView implements View.OnClickListener, BaseDownloadManager.ProgressListener, BaseDownloadManager.DownloadDeletedListener {

    private TextView featureDescription;
    private TextView featureHeadline;
    private ImageView featureImage;
    private View featureImageContainer;
    private TextView featureTitle;
    private View freeBadge;
    public View infoButton;
    /**
     * Set by update; most methods dereference model.block, so update must come first, while
     * onAttachedToWindow, getAutoPreviewContent, onDownloadDeleted and the preview methods check
     * for null.
     */
    private BannerRow model;
    private ImageView playMuter;
    private SurfaceView playRender;
    public View trailerButton;
    public ImageView vDownloadIcon;
    public TextView vDownloadPercentage;
    public ImageView vDownloadPercentageFrame;
    public TextView vDownloadTitle;
    public ProgressBar vQueueSpinner;
    public View vbtnDownload;
    public View vbtnPlayback;
    public View vbtnPlaylist;

    public BannerView(final Context context) {
        super(context);
    }

    public BannerView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BannerView(final Context context, final AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    private void adjustDownloadProgress(DownloadItem di, boolean fromView) {
        if (fromView) {
            // From update the item is looked up again; the null check below covers a lookup that
            // finds nothing, while progress callbacks pass their item through.
            di = BaseDownloadManager.instance.getDownloadIfAvailable(di);
        }
        if (!AuthManager.getInstance().isAuthenticated() || di == null) {
            hideDownloadStatus();
            return;
        }

        final CatalogContent topCi = model.block.findItemOfType(CatalogContent.class);

        // Compared by reference: for an item of other content, a lookup for the banner's own
        // content runs and the views stay unchanged.
        if (topCi != di.getContentMetadata()) {
            BaseDownloadManager.instance.getDownloadItem(topCi);
            return;
        }

        // Deferred or expired items show the spinner only while the manager still counts them
        // active, else the plain download icon.
        if (di.deferDownload || di.isExpired2()) {
            if (BaseDownloadManager.instance.isActiveDownload(di)) {
                showSpinner();
            } else {
                hideDownloadStatus();
            }
            return;
        }

        final int pp = di.progressPercent;
        // For example, a started item or 100 gives the done icon, 40 while not active gives the
        // percentage text, and 40 while active or a negative value gives the spinner.
        if (di.isDownloadStarted() || pp == 100) {
            showDownloaded();
        } else if (pp >= 0 && pp < 100 && !BaseDownloadManager.instance.isActiveDownload(di)) {
            showPercentage(pp);
        } else {
            showSpinner();
        }
    }

    private void adjustPlaylistButton() {
        final CatalogContent ci = model.block.findItemOfType(CatalogContent.class);
        if (ci == null)
            return;

        // onClick disables the button during a toggle; this re-enables it.
        vbtnPlaylist.setEnabled(true);
        View tView = vbtnPlaylist;
        // The playlist view is either the image itself or a group whose first child is the image.
        if (!(tView instanceof ImageView))
            tView = ((ViewGroup) tView).getChildAt(0);

        ((ImageView) tView).setImageDrawable((ci.getContentDetails() != null || (ci.getTopContent() != null && ci.getTopContent().getContentDetails() != null)) ?
                getResources().getDrawable(R.drawable.ic_remove_from_playlist) :
                getResources().getDrawable(R.drawable.ic_add_to_playlist));
        UiHelpers.tagPlaylistState(vbtnPlaylist, ci);
    }

    private void hideDownloadStatus() {
        // Each of the four status methods sets every status view, so the last one called fully
        // decides the look.
        vQueueSpinner.setVisibility(GONE);
        vDownloadPercentageFrame.setVisibility(GONE);
        vDownloadPercentage.setVisibility(GONE);
        vDownloadIcon.setVisibility(VISIBLE);
        vDownloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download));
    }

    private void showDownloaded() {
        vQueueSpinner.setVisibility(GONE);
        vDownloadPercentageFrame.setVisibility(GONE);
        vDownloadPercentage.setVisibility(GONE);
        vDownloadIcon.setVisibility(VISIBLE);
        vDownloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_done));
    }

    private void showPercentage(int pp) {
        // Zero percent shows the spinner rather than a percentage.
        if (pp < 1) {
            showSpinner();
            return;
        }
        vQueueSpinner.setVisibility(GONE);
        vDownloadIcon.setVisibility(GONE);
        vDownloadPercentageFrame.setVisibility(VISIBLE);
        vDownloadPercentage.setVisibility(VISIBLE);
        vDownloadPercentage.setText(getResources().getString(R.string.percentage, pp));
    }

    /**
     * Hides the percentage views.
     */
    private void showSpinner() {
        vQueueSpinner.setVisibility(VISIBLE);
        vDownloadIcon.setVisibility(GONE);
        vDownloadPercentageFrame.setVisibility(GONE);
        vDownloadPercentage.setVisibility(GONE);
    }

    public CatalogContent getAutoPreviewContent() {
        CatalogContent tci = null;
        if (model != null)
            tci = EntityHelper.toEntity(model.block);
        CatalogContent ci = tci;

        // Without own previews, fall back to the parent content's previews
        if (ci != null && ci.getPreviews().isEmpty() && (ci.topId != null))
            ci = ci.getTopContent();

        // The first preview is the one used for auto-preview and its play session.
        return (ci == null || ci.getPreviews().isEmpty()) ? null : (CatalogContent) ci.getPreviews().get(0);
    }

    public PlaySession getAutoPreviewPlaySession() {
        final CatalogContent ci = getAutoPreviewContent();
        return ci == null ? null : ci.getPlaySession();
    }

    @Override
    public WidgetSpec getModel() {
        return model;
    }

    public SurfaceView getViewForAutoPreview() {
        return playRender;
    }

    @Override
    public WidgetCardView init() {
        // Inflates into this card; playMuter and the buttons are dereferenced directly, so the
        // layout must contain them.
        inflate(getContext(), R.layout.feature_banner, this);

        featureHeadline = (TextView) findViewById(R.id.feature_headline);
        featureImageContainer = findViewById(R.id.feature_image_container);
        featureImage = (ImageView) findViewById(R.id.feature_image);
        featureTitle = (TextView) findViewById(R.id.feature_title);
        featureDescription = (TextView) findViewById(R.id.feature_description);

        vbtnPlayback = findViewById(R.id.play_button);
        vbtnPlaylist = findViewById(R.id.playlist);
        vbtnDownload = findViewById(R.id.download_button);
        vQueueSpinner = (ProgressBar) findViewById(R.id.queue_spinner);
        vDownloadIcon = (ImageView) findViewById(R.id.download_icon);
        vDownloadPercentage = (TextView) findViewById(R.id.download_percentage);
        vDownloadPercentageFrame = (ImageView) findViewById(R.id.download_percentage_frame);
        vDownloadTitle = (TextView) findViewById(R.id.download_title);
        infoButton = findViewById(R.id.info_button);
        trailerButton = findViewById(R.id.trailer_button);
        freeBadge = findViewById(R.id.free_badge);
        playRender = (SurfaceView) findViewById(R.id.play_video_render);
        playMuter = (ImageView) findViewById(R.id.play_muter);
        // Activated marks full volume, as onClick sets it.
        playMuter.setActivated(true);
        playMuter.setOnClickListener(this);

        vbtnPlayback.setOnClickListener(this);
        vbtnDownload.setOnClickListener(this);
        vbtnPlaylist.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        trailerButton.setOnClickListener(this);

        return this;
    }

    @Override
    public boolean isSafe() {
        return AppUtils.isViewAlive(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Resets to the plain download icon before re-registering for this content's progress.
        hideDownloadStatus();

        final CatalogContent ci = model != null ? model.block.findItemOfType(CatalogContent.class) : null;
        if (ci != null)
            BaseDownloadManager.instance.addListener(this, ci);

        // The listener is cast, so any listener set on this card must implement BannerListener.
        final BannerListener l = (BannerListener) getListener();
        if (l != null)
            l.onBannerAttached(this, model);
    }

    @Override
    public void onClick(final View view) {
        final BannerListener l = (BannerListener) getListener();
        if (l == null) {
            return;
        }
        // Clicks assume update has already set the model.
        final CatalogContent ci = model.block.findItemOfType(CatalogContent.class);

        // The image container takes the play path; update attaches it only off tablets and when
        // not coming soon.
        if (view.getId() == R.id.play_button || view.getId() == R.id.feature_image_container) {
            l.onCardPlay(ci, model);
            EventStream.getInstance().sendEngagedWithFeatureBannerEvent(ci, EventStreamProperty.featured_cta_watch);
            GoogleAnalytics.getInstance().sendFeaturedBannerClickEvent(ci, model.block.order, 1, model.block.subtitle);
        } else if (view.getId() == R.id.trailer_button) {
            // update shows the trailer button only when previews exist, so get(0) has an item.
            l.onCardPlay((CachedModel) ci.getPreviews().get(0), model);
            EventStream.getInstance().sendEngagedWithFeatureBannerEvent(ci, EventStreamProperty.featured_cta_trailer);
        } else if (view.getId() == R.id.download_button) {
            l.onDownloadRequest(ci);
            EventStream.getInstance().sendEngagedWithFeatureBannerEvent(ci, EventStreamProperty.featured_cta_download);
        } else if (view.getId() == R.id.info_button) {
            l.onCardClick(ci, model, -1);
            EventStream.getInstance().sendEngagedWithFeatureBannerEvent(ci, EventStreamProperty.featured_cta_info);
            GoogleAnalytics.getInstance().sendFeaturedBannerClickEvent(ci, model.block.order, 1, model.block.subtitle);
        } else if (view.getId() == R.id.playlist) {
            // Stays disabled until the next refresh runs adjustPlaylistButton.
            vbtnPlaylist.setEnabled(false);
            l.onPlaylistToggle(ci);
            EventStream.getInstance().sendEngagedWithFeatureBannerEvent(ci, EventStreamProperty.featured_cta_playlist);
            // The flag is true when no content details exist yet, the same test that shows the add
            // icon.
            GoogleAnalytics.getInstance().sendAddToPlaylistEvent(ci,
                    ci.getTopContent() == null ? ci.getContentDetails() == null : ci.getTopContent().getContentDetails() == null);
        } else if (view == playMuter && !BasePlayer.getInstance().fillScreen && playRender.getVisibility() == VISIBLE) {
            // Toggle the preview between muted and full volume
            BasePlayer.getInstance().setVolumeLevel(BasePlayer.getInstance().volume == 0 ? 1f : 0, false, true);
            // Activated is true only at full volume 1.
            playMuter.setActivated(BasePlayer.getInstance().volume == 1);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Order: unregister from download callbacks, run the superclass detach, stop the preview,
        // sending a stopped event if a play session exists, then notify the listener.
        BaseDownloadManager.instance.removeListener(this);

        super.onDetachedFromWindow();
        final BannerListener l = (BannerListener) getListener();
        stopAutoPreview(false);

        if (l != null)
            l.onBannerDetached(this, model);
    }

    @Override
    public void onDownloadDeleted(List<DownloadItem> ret) {
        if (model == null) {
            hideDownloadStatus();
            return;
        }

        DownloadItem di = BaseDownloadManager.instance.getDownloadItem(model.block.findItemOfType(CatalogContent.class));
        // For a null or empty list, the status is kept while this content's item is active by
        // either test or deferred; otherwise it falls through and resets.
        if (ret == null || ret.isEmpty()) {
            if (di != null && (BaseDownloadManager.instance.isActiveDownload(di) || di.deferDownload || di.isActive())) {
                return;
            }
        } else if (di == null || !ret.contains(di)) {
            // The list holds other items: an id-only item for this content is matched with
            // contains, which goes by DownloadItem.equals, and the status resets only on a match.
            DownloadItem tdi = DownloadItem.createWithId(model.block.findItemOfType(CatalogContent.class).id);
            tdi.toString();

            if (ret.contains(tdi)) {
                hideDownloadStatus();
            }
            return;
        }
        // Reached when the list contains this content's item, or when an empty list finds nothing
        // in progress.
        hideDownloadStatus();
    }

    @Override
    public void onDownloadProgress(final DownloadItem di) {
        // false keeps the callback's item as given instead of a fresh lookup.
        adjustDownloadProgress(di, false);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    public void prepareForAutoPreview() {
        // Shown before playback starts; the started event goes out only when a model is set.
        playRender.setVisibility(VISIBLE);
        playMuter.setVisibility(VISIBLE);
        if (model != null) {
            EventStream.getInstance().sendStartedAutoplayTrailerEvent(getAutoPreviewContent());
        }
    }

    @Override
    public void refresh() {
        adjustPlaylistButton();
    }

    @Override
    public void select(boolean selected) {

    }

    public void stopAutoPreview(boolean completed) {
        // Hides both preview views; the stop event carries the play session position and is sent
        // only when a model and a session exist.
        playRender.setVisibility(GONE);
        playMuter.setVisibility(GONE);
        if (model != null) {
            final PlaySession ps = getAutoPreviewPlaySession();
            if (ps != null)
                EventStream.getInstance().sendStoppedAutoplayTrailerEvent(getAutoPreviewContent(), ps.position);
        }
    }

    @Override
    public void unselect(boolean unselected) {

    }

    @Override
    public void update(WidgetSpec m) {
        // The cast requires a BannerRow, and ci is dereferenced throughout, so the block must
        // contain CatalogContent.
        model = (BannerRow) m;
        final CatalogContent ci = model.block.findItemOfType(CatalogContent.class);
        ViewGroup.LayoutParams llp = featureImage.getLayoutParams();
        // Layout params are reset only when the height differs, so a bind with the same height
        // requests no new layout.
        if (llp.height != model.imageHeight) {
            llp.height = model.imageHeight;
            featureImage.setLayoutParams(llp);
        }
        ImageHelper.loadImage(getGlide(), model.imageUrl)
                .into(featureImage);
        featureHeadline.setText(model.block.subtitle);
        featureTitle.setText(ci.title);
        if (featureDescription != null)
            featureDescription.setText(ci.getDescription());
        // Optional in the layout and looked up on each bind.
        TextView segmentedInfo = (TextView) findViewById(R.id.segmented_info);
        if (segmentedInfo != null) {
            MetadataBuilder builder = new MetadataBuilder(ci, getResources());
            // Only movies and seasoned series list genres, capped at two, every type but the
            // default lists the certificate, and every type except seasoned series lists the
            // episode range.
            if (ci.contentType == ContentType.Movie) {
                builder.addCertificate();
                builder.addEpisodeRange(true);
                builder.addGenres(2);
            } else if (ci.contentType == ContentType.SeriesSeasoned) {
                builder.addCertificate();
                builder.addSeasonCount();
                builder.addGenres(2);
            } else if (ci.contentType == ContentType.Episode) {
                builder.addCertificate();
                builder.addDuration();
                builder.addEpisodeRange(true);
            } else {
                builder.addDuration();
                builder.addEpisodeRange(true);
            }
            segmentedInfo.setText(builder.build());
        }

        if (vbtnPlayback != null) {
            vbtnPlayback.setVisibility(ci.isComingSoonInSeason() ? GONE : VISIBLE);
        }

        if (featureImageContainer != null)
            featureImageContainer.setOnClickListener(!ci.isComingSoonInSeason() && !AppUtils.hasTabletFlag(getResources()) ? this : null);

        if (trailerButton != null) {
            boolean hasTrailer = ci.getPreviews().size() > 0;
            boolean isNotEpisode = ci.contentType != ContentType.Episode;
            trailerButton.setVisibility(hasTrailer && isNotEpisode ? VISIBLE : GONE);
        }
        if (vbtnDownload != null) {
            // All four conditions must hold, e.g. a logged-out user or a coming-soon title hides
            // the button; registering here and on attach keeps progress flowing either way.
            if (ci.contentType.playable && ci.isDownloadable && !ci.isComingSoonInSeason() && AuthManager.getInstance().isAuthenticated()) {
                vbtnDownload.setVisibility(VISIBLE);
                BaseDownloadManager.instance.addListener(this, ci);
                // Tints the spinner before the first status is set.
                vQueueSpinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.color06), PorterDuff.Mode.SRC_IN);
                DownloadItem di = BaseDownloadManager.instance.getDownloadItem(ci);
                adjustDownloadProgress(di, true);
            } else {
                vbtnDownload.setVisibility(GONE);
            }
        }
        if (vbtnPlaylist != null) {
            vbtnPlaylist.setVisibility(ci.contentType.downloadable ? VISIBLE : GONE);
        }
        if (freeBadge != null) {
            freeBadge.setVisibility(model.paywallBlocked ? View.VISIBLE : View.GONE);
        }

        // Runs last so the playlist icon and tag reflect the newly bound content.
        refresh();
    }

    /**
     * Banner callbacks on top of the card listener: the attach and detach hooks come from the
     * window callbacks, the others from clicks.
     */
    public interface BannerListener extends BaseCardView.CardListener {
        void onPlaylistToggle(final CatalogContent ci);

        void onDownloadRequest(final CatalogContent ci);

        void onBannerDetached(final BannerView bannerView, final WidgetSpec model);

        void onBannerAttached(final BannerView bannerView, final WidgetSpec model);
    }
}

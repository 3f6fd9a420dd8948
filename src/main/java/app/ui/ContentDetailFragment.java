/*
 * Shows a catalog item's detail screen. onViewCreated reads the content and any integration link
 * from the arguments or saved state, picks one of three image layouts, loads the images and fills
 * the text. It also wires the play, info and auth buttons to one shared click listener and sets
 * the starting toolbar state. getToolbarBuilder turns toolbarColor and headerTitle into a new
 * toolbar, so code that changes those fields must have the toolbar reapplied, as resetToolbar
 * does. onResume sets the auth button and play visibility from billing and sign-in state, then
 * reports the screen view.
 */
package app.ui;

import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.norvefen.catalog.ContentType;
import app.config.AppConfig;
import app.config.AuthManager;
import app.dialog.BaseMessageDialog;
import app.dialog.DelayedClickListener;
import app.filterdrawer.CardImageSizing;
import app.filterdrawer.ToolbarHelper;
import app.filterdrawer.UiHelpers;
import app.login.BaseStarzActivity;
import app.login.ClickDispatcher;
import app.share.DetailShareListener;
import app.subscription.SubscriptionViewModel;
import app.update.PausableExecutor;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ShareUtil;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.reporting.EventStream;

public abstract class ContentDetailFragment extends Fragment implements BaseMessageDialog.ListenerProvider, ToolbarHelper.ToolbarProvider, ImageHelper.ImageSource {
    public static final int NO_FLAG = 0;
    /**
     * Set in onViewCreated from the arguments; onResume reads it without a null check, so the
     * content argument must be present.
     */
    public CatalogContent content;
    public CatalogContent series;    // top level content of the displayed content
    public boolean pendingLoad = false;
    public boolean wasScrolled = false;
    /**
     * Image height minus 350, set in onViewCreated; a 1000 px image gives 650, and images under
     * 350 px give a negative offset.
     */
    public int scrollOffset = 0;
    /**
     * Mirrors the enabled argument of the last setAuthButton call; only the pending-activation
     * branches of onResume set it true.
     */
    public boolean authEnabled = false;
    /**
     * Campaign data from the arguments on first creation, or from saved state on recreation;
     * cleared once auto-play has run.
     */
    public IntegrationActivity.CampaignData link = null;

    /**
     * Read by getToolbarBuilder together with toolbarColor; null means the toolbar has no title.
     */
    public String headerTitle = null;
    public int toolbarColor;
    /**
     * Does nothing once the fragment is no longer alive. Otherwise it makes the toolbar
     * transparent and untitled, and asks the host activity, which must be a ContentDetailActivity,
     * to reapply the toolbar.
     */
    public static void resetToolbar(ContentDetailFragment detailFragment) {
        if (AppUtils.isFragmentAlive(detailFragment)) {
            detailFragment.toolbarColor = detailFragment.getResources().getColor(android.R.color.transparent);
            detailFragment.headerTitle = null;
            ((ContentDetailActivity) detailFragment.getActivity()).createDialogHelper().applyToolbar();
      }
    }

    /**
     * Passed to each toolbar built by getToolbarBuilder as its share listener.
     */
    public ToolbarHelper.ShareListener sheetCallback = new DetailShareListener(this);

    @Override
    public ToolbarHelper getToolbarBuilder() {
        // A new helper is built on each call from the current fields; background and title both
        // animate over 400 ms, and back, share and login show while the logo is hidden.
        ToolbarHelper toolbar = new ToolbarHelper(this);
        toolbar.showToolbar = true;
        toolbar.setBackgroundColor(toolbarColor);
        toolbar.animateBackground = true;
        toolbar.backgroundDuration = 400;
        toolbar.showBack = true;
        toolbar.title = headerTitle;
        toolbar.titleAnimated = true;
        toolbar.titleDuration = 400;
        ToolbarHelper.ShareListener shareListener = this.sheetCallback;
        toolbar.showShare = true;
        toolbar.shareListener = shareListener;
        toolbar.showLogin = true;
        toolbar.showLogo = false;
        return toolbar;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Buttons change only when ensureAnyBilling returns true; otherwise they keep the state
        // from onViewCreated, where play is visible.
        if (SubscriptionViewModel.ensureAnyBilling(getActivity(), true)) {
            if (AuthManager.getInstance().isAuthenticated()) {
                // Pending activation: free content offers "reactivate" and keeps play; paid
                // content offers "renew" and hides play. Both leave the auth button enabled.
                if (AuthManager.getInstance().isPendingActivation(false)) {
                    if (content.getIsFree()) {
                        setAuthButton(true, getResources().getString(R.string.reactivate), true);
                        getView().findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.play_button_image).setVisibility(View.VISIBLE);
                    } else {
                        setAuthButton(true, getResources().getString(R.string.renew), true);
                        getView().findViewById(R.id.play_button).setVisibility(View.GONE);
                        getView().findViewById(R.id.play_button_image).setVisibility(View.GONE);
                    }
                } else {
                    // Signed in and active: the auth button is hidden, authEnabled becomes false
                    // and play is shown.
                    setAuthButton(false, "", false);
                    getView().findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.play_button_image).setVisibility(View.VISIBLE);
                }
            } else {
                // Signed out: the label is the configured contact phone upper-cased, or the
                // free-trial string when it is null or empty. Play shows only for free content.
                String buttonText = AppConfig.getInstance().getContactPhone();
                setAuthButton(true, TextUtils.isEmpty(buttonText) ? getString(R.string.start_free_trial) : buttonText.toUpperCase(), false);
                if (content.getIsFree()) {
                    getView().findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.play_button_image).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.play_button).setVisibility(View.GONE);
                    getView().findViewById(R.id.play_button_image).setVisibility(View.GONE);
                }
            }
        }

        // Both screen-view events are sent on every resume, whatever the billing check returned.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.extra_details, content, null);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.extra_details, false, content);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // On recreation the arguments are skipped and the link comes from the saved bundle;
        // without arguments or saved state the link stays null.
        link = savedInstanceState == null && getArguments() != null ? getArguments().getParcelable("IntegrationActivity.link") : null;
        if (link == null && savedInstanceState != null) {
            link = savedInstanceState.getParcelable("IntegrationActivity.link");
        }
        content = getArguments().getParcelable("com.lionsgate.starz.ContentDetails.Content");
        // The top-level content may be null; later steps check series before use.
        series = content.getTopContent();

        ImageView bgImageView = (ImageView) getView().findViewById(R.id.detail_background_image);
        ImageView fgImageView = (ImageView) getView().findViewById(R.id.detail_foreground_image);
        View landImageContainer = getView().findViewById(R.id.container_main_image_land);
        int displayWidth = AppUtils.getWindowSize(getActivity()).x;
        String extraUrl = null;
        int newImageHeight = 0;
        String seriesUrl;

        ViewGroup.LayoutParams params;
        // Three layouts are handled. If the layout has a foreground image, it is used; else a
        // landscape container; else a portrait layout with a gradient. Each sets newImageHeight
        // and the background URL.
        if (fgImageView != null) {
            newImageHeight = ImageHelper.AspectRatio.divideDimension(displayWidth, 3.6056337f);
            int fgMaxDimension = fgImageView.getMeasuredHeight();   // only the height of this ImageView is used
            extraUrl = ImageHelper.getImageUrl(content, fgMaxDimension, CardImageSizing.CardImageType.Extra, getResources());
            // Only this branch loads the background from the series; the other two use the content
            // itself.
            seriesUrl = ImageHelper.resolveImageUrl(series, newImageHeight, CardImageSizing.CardImageType.Extra_Background, this.getResources(), displayWidth);
            ImageHelper.loadImage(com.bumptech.glide.Glide.with(this), extraUrl).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(500)).into(fgImageView);
            params = bgImageView.getLayoutParams();
            params.height = newImageHeight;
        } else if (landImageContainer != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) landImageContainer.getLayoutParams();
            CardImageSizing.CardImageType imageType = CardImageSizing.CardImageType.Extra;
            // The landscape height is derived from the display width minus the container's start
            // and end margins.
            newImageHeight = ImageHelper.getInstance().computeAspectRatio(imageType, null, null).heightForWidth(displayWidth - lp.getMarginStart() - lp.getMarginEnd());
            seriesUrl = ImageHelper.getImageUrl(content, newImageHeight, imageType, getResources());
            params = bgImageView.getLayoutParams();
            params.height = newImageHeight;
        } else {
            newImageHeight = ImageHelper.AspectRatio.Portrait_3_4.heightForWidth(displayWidth);
            View gradientV = getView().findViewById(R.id.gradient);
            PaintDrawable p = new PaintDrawable();
            p.setShape(new RectShape());
            // The gradient factory rebuilds its shader whenever the drawable is resized.
            p.setShaderFactory(new ContentDetailGradientShaderFactory(this));
            gradientV.setBackground(p);

            seriesUrl = ImageHelper.resolveImageUrl(content, newImageHeight, CardImageSizing.CardImageType.Extra_Cropped, this.getResources(), displayWidth);
            params = bgImageView.getLayoutParams();
            params.height = newImageHeight;
        }
        params.toString();
        // All three branches set the background height to newImageHeight, and it is applied here.
        bgImageView.setLayoutParams(params);
        scrollOffset = newImageHeight - 350;

        ImageHelper.loadImage(com.bumptech.glide.Glide.with(this), seriesUrl).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(500)).into(bgImageView);

        // The lock icon shows only when the content is not in the user's plan.
        getView().findViewById(R.id.lock_image).setVisibility(EntityHelper.isNotInPlan(content) ? View.VISIBLE : View.GONE);


        ((TextView) getView().findViewById(R.id.detail_title_text)).setText(content.title);

        TextView segmentedInfo = (TextView) getView().findViewById(R.id.segmented_info);
        UiHelpers.setDescriptionText(content, segmentedInfo, R.id.segmented_info, getResources());

        ((TextView) getView().findViewById(R.id.detail_description_text)).setText(content.getDescription());

        View infoButton = getView().findViewById(R.id.info_button);
        infoButton.setTag(content);
        infoButton.setOnClickListener(clickListener);
        ((TextView) infoButton.findViewById(R.id.info_text)).setText(series != null && series.contentType == ContentType.Movie ? R.string.movie_info : R.string.series_info);
        TextView seriesTitle = getView().findViewById(R.id.series_title);
        ImageView seriesTitleImage = getView().findViewById(R.id.series_title_image);
        if (seriesTitle != null) {
            if (seriesTitleImage != null) {
                // Capped at a quarter of the image height, so a 1000 px image allows 250 px.
                seriesTitleImage.setMaxHeight(newImageHeight >> 2);
            }
            // Passes this fragment as the image source, so the title comes from getTitleText and
            // getArtist, both based on series.
            ImageHelper.bindImage(com.bumptech.glide.Glide.with(this), seriesTitle, seriesTitleImage, series, ContentDetailFragment.this);
        }

        TextView topContentSegmentedInfo = (TextView) getView().findViewById(R.id.top_content_segmented_info);
        if (topContentSegmentedInfo != null) {
            UiHelpers.setDescriptionText(series, topContentSegmentedInfo, R.id.top_content_segmented_info, getResources());
        }

        // The tag carries the content, so the shared click listener can tell what to play.
        getView().findViewById(R.id.play_button).setTag(content);
        getView().findViewById(R.id.play_button).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.play_button).setOnClickListener(clickListener);
        getView().findViewById(R.id.play_button_image).setTag(content);
        getView().findViewById(R.id.play_button_image).setOnClickListener(clickListener);


        // Tablets get a solid toolbar titled with the series name (untitled without a series).
        // Other devices start transparent and untitled, and the toolbar changes as the detail
        // container scrolls.
        if (AppUtils.hasTabletFlag(getResources())) {
            toolbarColor = getResources().getColor(R.color.toolbar_color);
            headerTitle = series != null ? series.title : null;
        } else {
            toolbarColor = getResources().getColor(android.R.color.transparent);
            headerTitle = null;
            ScrollView scrollContainer = (ScrollView) getView().findViewById(R.id.detail_scroll_container);
            if (scrollContainer != null) {
                scrollContainer.getViewTreeObserver().addOnScrollChangedListener(new ScrollListener(ContentDetailFragment.this, scrollContainer));
            }
            // The host activity must be a BaseStarzActivity. The scroll restore runs through its
            // executor after 225 ms.
            PausableExecutor executor = ((BaseStarzActivity) getActivity()).getExecutor();
            executor.dispatch(new ScrollRestoreRunnable(ContentDetailFragment.this), executor.owner, true, 225L);
        }

        // Auto-play fires once; clearing link, and removing it from the arguments, stops a later
        // onViewCreated in this instance from playing again.
        if (link != null && link.autoPlay) {
            // The link's own content is played, which need not be the displayed content.
            OperationPlayback.playFromButton(getActivity(), link.getContent(), "Extra Details");
            link = null;
            getArguments().remove("IntegrationActivity.link");
        }
    }

    /**
     * One dispatcher, created with 5 and wrapped in a delaying listener, serves the play, play
     * image, info and auth buttons. As a field initializer it exists before onViewCreated uses it.
     */
    public View.OnClickListener clickListener = new DelayedClickListener(new ClickDispatcher(this, 5));
    /**
     * setup the share dialog click listener
     */
    public SocialShareDialog.ShareCallback shareDialogCallback = new SocialShareDialog.ShareCallback() {
        @Override
        public void onDismissed(SocialShareDialog dialog) {
            SocialShareDialog dl = dialog;
        }

        @Override
        public void shareItem(ShareUtil.ShareApp target, CatalogContent content) {
            CardImageSizing.CardImageType shareType = CardImageSizing.CardImageType.Share;
            ShareUtil.share(content, target,
                    ContentDetailFragment.this.getActivity(),  UiHelpers.emptyCallback);
        }
    };
    /**
     * Returns the callback for the given dialog: the share callback for a SocialShareDialog, null otherwise.
     *
     * @param dialog the dialog
     * @return the callback for the dialog, or null
     */
    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        if (dialog instanceof SocialShareDialog) {
            return shareDialogCallback;
        } else {
            return null;
        }
    }

    @Override
    public CachedModel getArtist() {
        return series;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public CharSequence getTitleText() {
        // Null when the content has no top-level series.
        return series != null ? series.getName() : null;
    }

    public final void setAuthButton(boolean visible, String str, boolean enabled) {
        // authEnabled is recorded even when the layout has no auth button. When the button is
        // hidden, its text and listener are left as they were.
        authEnabled = enabled;

        Button authButton = getView().findViewById(R.id.auth_button);
        if (authButton == null) {
            return;
        }

        if (visible) {
            authButton.setText(str);

            authButton.setVisibility(View.VISIBLE);
            authButton.setOnClickListener(clickListener);
        } else {
            authButton.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a catalog entry as a card with an inline preview player: a render surface, mute and expand
 * buttons, a progress bar, title, subtitle, description and navigation buttons. update() fills the
 * texts from a PreviewDetailPresenter and ends by calling refresh(), which picks the visible
 * buttons from whether the presenter has catalog content and whether that content has a top entry.
 * select() shows the render surface and tells the PreviewDetailListener; prepareForAutoPreview,
 * updateProgress and renderingNow show the player, move the timeline and fade out the artwork.
 * unselect() and stopAutoPreview() hide the player and restore the artwork, and the mute flag
 * lives in the listener while the volume sits on the shared BasePlayer.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.ContentItem;
import app.account.CatalogContent;
import app.cards.CardPresenter;
import app.norvefen.catalog.ContentType;
import app.dialog.BaseViewModel;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.ui.model.PreviewDetailPresenter;
import player.BasePlayer;
import app.ui.AutoPreviewFragment;

public class PreviewDetailView extends BaseCardView
{
    public PreviewDetailView(Context context)
    {
        super(context);
    }

    public PreviewDetailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PreviewDetailView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Container whose visibility alone serves as the playing flag, read by isPlaying() and by the
     * mute branch of onClick().
     */
    private FrameLayout playFrame;
    /**
     * Surface handed out through getPlayRender(); stopAutoPreview hides it only when asked to
     * detach the renderer.
     */
    private SurfaceView playRender;
    /**
     * Activated means full volume; it starts activated in init() and is set again from the player
     * volume in reflectVolumeAttenuation.
     */
    private ImageView playMuter;
    private ImageView playExpander;
    /**
     * Preview timeline; update() resets it to 0 of 0, and prepareForAutoPreview and updateProgress
     * set its range.
     */
    private ProgressBar progress;
    private TextView title;
    private TextView subtitle;
    private TextView detail;
    private TextView segmentedInfo;
    private View btnPlaylist;
    private View btnDeeplink;
    private View btnParent;
    private View overlay;

    /**
     * Fades the overlay to the given alpha over 200 ms, so 0 hides it and 1 shows it fully.
     */
    public void applyOverlay(float alpha)
    {
        overlay.animate().alpha(alpha).setDuration(200).start();
    }

    /**
     * Returns null when the bound model is not a PreviewDetailPresenter, including when it is
     * null, since instanceof is false for null.
     */
    public CatalogContent getBeingPlayed()
    {
        return model instanceof PreviewDetailPresenter ? ((PreviewDetailPresenter) model).getContentKey() : null;
    }

    public SurfaceView getPlayRender()
    {
        return playRender;
    }

    /**
     * Children are looked up and every control is wired to this view's onClick before super.init()
     * runs.
     */
    @Override
    public WidgetCardView init()
    {
        inflate(getContext(), R.layout.preview_detail, this);
        playFrame = findViewById(R.id.play_video_frame);
        playRender = findViewById(R.id.play_video_render);
        playMuter = findViewById(R.id.play_muter);
        playExpander = findViewById(R.id.play_expander);
        progress = findViewById(R.id.timeline_progress);
        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        detail = findViewById(R.id.description);
        segmentedInfo = findViewById(R.id.segmented_info);
        btnPlaylist = findViewById(R.id.playlist_button);
        btnParent = findViewById(R.id.view_parent);
        btnDeeplink = findViewById(R.id.view_deeplink);
        overlay = findViewById(R.id.overlay);
        playMuter.setActivated(true);
        playMuter.setOnClickListener(this);
        playExpander.setOnClickListener(this);
        btnPlaylist.setOnClickListener(this);
        btnParent.setOnClickListener(this);
        btnDeeplink.setOnClickListener(this);

        WidgetCardView videoRow = super.init();
        // When the inherited root exists its width is forced to the window width, so the card
        // spans the whole screen; the context must be an Activity for the cast to succeed.
        if (root != null)
        {
            Point p = AppUtils.getWindowSize((Activity) getContext());
            ViewGroup.LayoutParams params = root.getLayoutParams();
            params.width = p.x;
            root.setLayoutParams(params);
        }
        return videoRow;
    }

    /**
     * Reflects only the frame's visibility, not the player's own state.
     */
    public boolean isPlaying()
    {
        return playFrame.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        // A tap on the mute button toggles volume only while the preview frame is showing and the
        // shared player is not filling the screen; passing true flips the listener's current mute
        // flag.
        if (v == playMuter && !BasePlayer.getInstance().fillScreen && playFrame.getVisibility() == View.VISIBLE)
        {
            reflectVolumeAttenuation(true);
        }
        CardListener listener = (CardListener) getListener();
        PreviewDetailPresenter model = (PreviewDetailPresenter) this.model;
        // Both casts above pass on null, so these checks decide whether any navigation callback
        // fires.
        if (listener instanceof PreviewDetailListener && model != null)
        {
            if (v == playExpander)
                ((PreviewDetailListener) listener).onExpandPlayer(this, model);
            if (v == btnPlaylist)
                ((PreviewDetailListener) listener).onPlaylistClick(this, model);
            // The deep-link button opens the presenter's own item, while the parent button opens
            // the content's top entry; both report this card's row position.
            if (v == btnDeeplink)
                ((PreviewDetailListener) listener).onCardClick(model.item, model, RowAdapter.getPosition(this));
            if (v == btnParent)
            {
                CatalogContent content = model.getContentKey();
                ((PreviewDetailListener) listener).onCardClick(content.getTopContent(), model, RowAdapter.getPosition(this));
            }
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Before the base detach, gives the session info to the hosting AutoPreviewFragment for
        // preloading, the same step stopAutoPreview takes when updateAuto is true.
        Fragment f = AppUtils.findFragmentForView(this);
        if (f instanceof AutoPreviewFragment)
        {
            CardPresenter model = this.model;
            if (model instanceof PreviewDetailPresenter)
                ((AutoPreviewFragment) f).preloadContent(((PreviewDetailPresenter) model).getSessionInfo());
        }

        super.onDetachedFromWindow();
        Log.v(BaseCardView.class.getSimpleName(), "onDetachedFromWindow() " + getContext() + " " + f + " " + model);
    }

    /**
     * Shows the render surface if it was hidden, then the frame and the progress bar, and applies
     * the listener's stored mute flag without toggling it.
     */
    public void prepareForAutoPreview(long duration)
    {
        if (playRender.getVisibility() == GONE)
            playRender.setVisibility(View.VISIBLE);
        playFrame.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        progress.setMax((int) duration);

        reflectVolumeAttenuation(false);
    }

    /**
     * With next false the listener's mute flag is pushed to the player; with next true it is
     * flipped first. Example: listener muted and next true gives mute false, volume 1, an
     * activated mute button and a listener told it is not muted. Button and listener are read back
     * from the player's volume, not from the local flag. Nothing happens without a listener.
     */
    public void reflectVolumeAttenuation(boolean next)
    {
        PreviewDetailListener listener = (PreviewDetailListener) getListener();
        if (listener != null)
        {
            boolean mute = listener.isMute();
            if (next)
                mute = !mute;
            BasePlayer.getInstance().setVolumeLevel(mute ? 0 : 1, false, next);
            playMuter.setActivated(BasePlayer.getInstance().volume == 1.0f);
            listener.setMute(BasePlayer.getInstance().volume == 0.f);
        }
    }

    @Override
    public void refresh()
    {
        super.refresh();
        final CatalogContent content = ((PreviewDetailPresenter) model).getContentKey();
        // Without content only the deep-link button shows; with content the play button shows plus
        // either the parent button, when topId is set, or the playlist button.
        if (content == null)
        {
            btnPlaylist.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            btnParent.setVisibility(View.GONE);
            btnDeeplink.setVisibility(View.VISIBLE);
        }
        else
        {
            playButton.setVisibility(View.VISIBLE);
            if (content.topId != null)
            {
                btnParent.setVisibility(View.VISIBLE);
                btnPlaylist.setVisibility(View.GONE);
                // The label reads as series only when the loaded top entry is a seasoned series; a
                // missing top entry gets the generic parent text.
                if (content.getTopContent() != null && content.getTopContent().contentType == ContentType.SeriesSeasoned)
                    ((TextView) btnParent.findViewById(R.id.view_parent_text)).setText(R.string.view_series);
                else
                    ((TextView) btnParent.findViewById(R.id.view_parent_text)).setText(R.string.view_parent);
            }
            else
            {
                btnParent.setVisibility(View.GONE);
                btnPlaylist.setVisibility(View.VISIBLE);
                // Activated only when the content's details are present.
                btnPlaylist.setActivated(content.getContentDetails() != null);
            }
            btnDeeplink.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the artwork out over 500 ms so the video surface behind it shows; stopAutoPreview
     * brings it back.
     */
    public void renderingNow()
    {
        imageView.animate().alpha(0).setDuration(500).start();
    }


    @Override
    public void select(boolean user)
    {
        // The render surface is made visible first; the listener is told only when it is a
        // PreviewDetailListener and a presenter is bound.
        playRender.setVisibility(View.VISIBLE);
        CardListener listener = (CardListener) getListener();
        PreviewDetailPresenter model = (PreviewDetailPresenter) this.model;
        Log.v(BaseCardView.class.getSimpleName(), "select() " + model + " " + listener);
        if (listener instanceof PreviewDetailListener && model != null)
            ((PreviewDetailListener) listener).onPreviewSelected(this, model);
    }

    /**
     * Hides the frame and the progress bar, hides the render surface only when detachRenderer is
     * true, and brings the artwork back within 1 ms.
     */
    public void stopAutoPreview(boolean detachRenderer, boolean updateAuto)
    {
        playFrame.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        if (detachRenderer)
            playRender.setVisibility(View.GONE);
        imageView.animate().alpha(1).setDuration(1L).start();
        // With updateAuto true the hosting AutoPreviewFragment gets this presenter's session info
        // for preloading.
        if (updateAuto)
        {
            Fragment f = AppUtils.findFragmentForView(this);
            if (f instanceof AutoPreviewFragment)
            {
                CardPresenter model = this.model;
                if (model instanceof PreviewDetailPresenter)
                    ((AutoPreviewFragment) f).preloadContent(((PreviewDetailPresenter) model).getSessionInfo());
            }
            Log.v(BaseCardView.class.getSimpleName(), "stopAutoPreview() " + f + " " + model);
        }
    }

    @Override
    public void unselect(boolean user)
    {
        CardListener listener = (CardListener) getListener();
        PreviewDetailPresenter model = (PreviewDetailPresenter) this.model;
        Log.v(BaseCardView.class.getSimpleName(), "unselect() " + model + " " + listener);
        // Stopping always detaches the renderer and triggers preloading before the listener hears
        // of the unselect.
        stopAutoPreview(true, true);
        if (listener instanceof PreviewDetailListener && model != null)
            ((PreviewDetailListener) listener).onPreviewUnselected(this, model);
    }

    @Override
    public void update(WidgetSpec spec)
    {
        super.update(spec);

        // The timeline is reset to 0 of 0 so a card bound to new data shows no old progress.
        progress.setProgress(0);
        progress.setMax(0);

        PreviewDetailPresenter presenter = (PreviewDetailPresenter) spec;
        CatalogContent key = presenter.getContentKey();
        title.setVisibility(View.VISIBLE);
        // Title falls back in order: the presenter's display title, the content name, the name of
        // the current model's item when that is a ContentItem, otherwise hidden.
        if (!TextUtils.isEmpty(presenter.getDisplayTitle()))
            title.setText(presenter.getDisplayTitle());
        else if (key != null)
            title.setText(key.getName());
        else if (((PreviewDetailPresenter) this.model).item instanceof ContentItem ? ((ContentItem) ((PreviewDetailPresenter) this.model).item) != null : false)
            title.setText(((PreviewDetailPresenter) this.model).item instanceof ContentItem ? ((ContentItem) ((PreviewDetailPresenter) this.model).item).getName() : null);
        else
            title.setVisibility(View.GONE);

        subtitle.setVisibility(View.VISIBLE);
        // The subtitle prefers the item's speciality label; without one it shows the content's
        // display info only when the layout has no segmented info view, so that info does not
        // appear twice.
        if (!TextUtils.isEmpty(presenter.item instanceof ContentItem ? ((ContentItem) presenter.item).specialityLabel : null))
            subtitle.setText(presenter.item instanceof ContentItem ? ((ContentItem) presenter.item).specialityLabel : null);
        else
        {
            if ((key != null) && (this.segmentedInfo == null))
            {
                subtitle.setText(BaseViewModel.createDisplayInfo(key, getResources()).build());
            }
            else
                subtitle.setVisibility(View.GONE);
        }

        if (segmentedInfo != null)
        {
            segmentedInfo.setVisibility(View.VISIBLE);
            if (key != null)
            {
                segmentedInfo.setText(BaseViewModel.createDisplayInfo(key, getResources()).build());
            }
            else
                segmentedInfo.setVisibility(View.GONE);
        }

        if (detail != null)
        {
            detail.setVisibility(View.VISIBLE);
            // Description shows the presenter's getDetailImageUrl text when it is not empty, else
            // the content description, else it is hidden.
            if (!TextUtils.isEmpty(presenter.getDetailImageUrl()))
                detail.setText(presenter.getDetailImageUrl());
            else if (key != null)
                detail.setText(key.getDescription());
            else
                detail.setVisibility(View.GONE);
        }

        // Buttons are chosen last, after the texts are set.
        refresh();
    }

    /**
     * Both values are cast to int, so a total above Integer.MAX_VALUE wraps around.
     */
    public void updateProgress(long pos, long total)
    {
        progress.setMax((int) total);
        progress.setProgress((int) pos);
    }

    /**
     * Callbacks the hosting screen implements: expand, playlist, preview selection and unselect,
     * plus ownership of the mute flag that reflectVolumeAttenuation reads and writes.
     */
    public interface PreviewDetailListener extends BaseCardView.CardListener
    {
        void onExpandPlayer(PreviewDetailView previewDetailView, PreviewDetailPresenter model);

        void onPreviewSelected(PreviewDetailView previewDetailView, PreviewDetailPresenter model);

        void onPlaylistClick(PreviewDetailView previewDetailView, PreviewDetailPresenter model);

        boolean isMute();

        void setMute(boolean mute);

        void onPreviewUnselected(PreviewDetailView previewDetailView, PreviewDetailPresenter model);

    }
}

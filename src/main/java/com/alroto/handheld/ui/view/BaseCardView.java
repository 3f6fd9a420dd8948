/*
 * Abstract base for card views that bind a CardPresenter into a card layout and turn taps into
 * navigation, playback or edit-mode changes. init must run first, since it looks up the child
 * views and registers this view for clicks and long clicks. update then stores the presenter, sets
 * margins, badges, titles and the image, and ends with refresh for progress and edit state. Clicks
 * go to the listener from getListener, while long presses look for a CardListener on the hosting
 * fragment or context. The static helperCard methods give such listeners shared select, click and
 * play behaviour chosen by the item's type.
 */
package com.alroto.handheld.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import app.config.SunsetPhase;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.ForegroundImageView;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ArtistDetailActivity;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.ContentDetailActivityLevel2;
import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.reporting.Firebase;
import com.alroto.handheld.util.FirebaseABTest;

import java.util.HashSet;
import java.util.Objects;

import app.update.AppPrefs;

import app.dialog.BaseMessageDialog;
import app.dialog.WidgetSpec;
import app.dialog.RowAdapter;

import app.config.UserCache;
import app.config.AuthManager;

import androidx.core.view.ViewCompat;

import app.account.CachedModel;
import app.account.Artist;
import app.account.RoleGroup;
import app.account.PageBlock;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.DownloadItem;
import app.account.EntityHelper;

import app.login.BaseStarzActivity;

import app.cards.CardPresenter;
import app.cards.GridCardPresenter;
import app.cards.PresenterRow;

import app.norvefen.catalog.ContentType;

import app.ui.MainBottomNavController;

import app.debugsettings.DebugSettingsManager;

public abstract class BaseCardView extends WidgetCardView
        implements View.OnClickListener, View.OnLongClickListener
{

    /**
     * Simple name of the runtime subclass, so each concrete card type has its own tag.
     */
    public String TAG = this.getClass().getSimpleName();

    public ViewGroup root;
    /**
     * Set by update and read by nearly every other method; it stays null until the first update,
     * and most handlers check for that before using it.
     */
    public CardPresenter<?> model;
    public View imageBoundaries;
    public ForegroundImageView imageView;
    public TextView titleTillImageLoad;
    private View titleContainer;
    private TextView titlePrimary;
    public TextView titleSecondary;
    public View playButton;
    private View resumePoint;
    private View newBadge;
    private View comingSoonBadge;
    private View lockBadge;
    private View freeBadge;
    private View selector;
    private View editMode;
    private View moreDots;
    private View moreMenuTooltip;

    /**
     * Listener that onClick notifies with the edit-mode checkbox's new activated state after each
     * toggle.
     */
    public interface EditModeListener extends WidgetCardView.CardListener {
        void onEditModeChanged(boolean active);
    }

    /**
     * onCardSelect returns whether it handled the item; onLongClick plays the item when it returns
     * false. onCardClick receives the item, its presenter and the adapter position of the card.
     */
    public interface CardListener extends WidgetCardView.CardListener {
        boolean onCardSelect(CachedModel ci, WidgetSpec spec);

        boolean onCardPlay(CachedModel ci, WidgetSpec spec);

        void onCardClick(CachedModel view, WidgetSpec model, int position);
    }

    public BaseCardView(Context context) {
        super(context);
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Handles select only for CatalogContent while the app is not ready, by showing the content
     * dialog. A false return lets callers fall back to playing, as onLongClick does.
     */
    public static boolean helperCardSelect(CachedModel ci, WidgetSpec spec, LifecycleOwner fm, String source) {
        // compact comes from the presenter and becomes the dialog's show-more-menu argument, so
        // only compact cards ask the dialog for its more menu.
        boolean compact = spec instanceof CardPresenter && ((CardPresenter<?>) spec).compact;

        // The dialog opens only for CatalogContent outside offline mode; offline mode and every
        // other item type fall through to false.
        if (ci instanceof CatalogContent) {
            if (!AppUtils.isOfflineMode()) {
                CatalogContent content = (CatalogContent) ci;
                ContentSelectDialog frag = BaseMessageDialog.createDialog(ContentSelectDialog.class,
                        ContentSelectDialog.ContentSelectHost.class, null, null, R.style.BASE_DIALOG);
                if (content != null) {
                    Bundle args = frag.getArguments();
                    args.putParcelable(ContentSelectDialog.CONTENT_KEY, content);
                    args.putBoolean(ContentSelectDialog.SHOW_MORE_MENU_KEY, compact);
                    frag.setArguments(args);
                }
                BaseMessageDialog.show(frag, ContentSelectDialog.TAG, fm, null);
                return true;
            }
        }
        return false;
    }

    public static boolean helperCardClick(CachedModel ci, WidgetSpec spec, int position, BaseStarzActivity activity, String source) {
        return helperCardClick(ci, spec, position, activity, source, false);
    }

    /**
     * saveAsPlayed only matters for CatalogContent. Recursive calls go through the five-argument
     * overload, so content reached through a ContentItem or PageBlock is always opened with
     * saveAsPlayed false.
     */
    public static boolean helperCardClick(CachedModel ci, WidgetSpec spec, int position, BaseStarzActivity activity, String source, boolean saveAsPlayed) {
        Objects.toString(ci);
        Objects.toString(spec);
        if (ci instanceof CatalogContent) {
            if (saveAsPlayed) {
                CatalogContent contentItem = (CatalogContent) ci;
                Bundle args = null;
                // The bottom-nav selection is saved into a Bundle only when the activity has a
                // navigator; otherwise the level-2 detail gets null args.
                if (activity.navigator != null) {
                    args = new Bundle();
                    activity.navigator.saveSelection(args);
                }
                ContentDetailActivityLevel2.launchContentDetail(contentItem, activity, null, source, args);
            } else {
                ContentDetailActivity.launchWithExtras((CatalogContent) ci, activity, source, activity.navigator);
            }
        } else if (ci instanceof Artist) {
            Artist artistItem = (Artist) ci;
            MainBottomNavController navigator = activity.navigator;
            Intent intent = new Intent(activity, ArtistDetailActivity.class);
            intent.putExtra("artist", artistItem);
            if (navigator != null) {
                intent.putExtra("selected_item_id", navigator.selectedItemId);
            }
            activity.startActivity(intent);
        } else if (ci instanceof RoleGroup) {
            RoleGroup roleGroup = (RoleGroup) ci;
            Artist artistItem = roleGroup.getPrimary();
            MainBottomNavController navigator = activity.navigator;
            Intent intent = new Intent(activity, ArtistDetailActivity.class);
            intent.putExtra("artist", artistItem);
            if (navigator != null) {
                intent.putExtra("selected_item_id", navigator.selectedItemId);
            }
            activity.startActivity(intent);
        } else if (ci instanceof ContentItem) {
            ContentItem md = (ContentItem) ci;
            // Referenced content takes priority over the deep links; they are only resolved when
            // no content object is attached.
            if (md.getContentObject() != null) {
                // there is referenced content, so link in
                return helperCardClick(md.getContentObject(), spec, position, activity, source);
            } else {
                IntegrationActivity.CampaignData cpd = IntegrationActivity.resolveLink(Uri.parse(md.deepLink), activity, md + "");
                // The universal link is tried only when it is non-empty and the primary link did
                // not resolve to a DETAIL target. It replaces the primary result only if it
                // resolves to DETAIL itself. For example, a primary link resolving to a non-DETAIL
                // campaign and a universal link resolving to DETAIL opens the universal one; if
                // both are non-DETAIL, the primary result is opened.
                if (!TextUtils.isEmpty(md.deepLinkUniversal) && (cpd == null || cpd.type != IntegrationActivity.LinkType.DETAIL)) {
                    md.toString();
                    IntegrationActivity.CampaignData cpu = IntegrationActivity.resolveLink(Uri.parse(md.deepLinkUniversal), activity, "univ-" + md);
                    cpd = (cpu == null || cpu.type != IntegrationActivity.LinkType.DETAIL) ? cpd : cpu;
                }
                IntegrationActivity.openCampaign(cpd, activity, md + "");
            }
        } else if (ci instanceof PageBlock) {
            PageBlock md = (PageBlock) ci;
            // A block that resolves to no content reports the click as unhandled. This is the only
            // branch returning false.
            if (md.resolveContent() != null) {
                return helperCardClick(md.resolveContent(), spec, position, activity, source);
            } else {
                return false;
            }
        } else if (ci instanceof DownloadItem) {
            // Downloaded items play directly without a PIN prompt, with a fixed source label.
            OperationPlayback.playWithoutPin(activity, ((DownloadItem) ci).getContentMetadata(), "Landing");
        }
        // Any other item type also ends here, so an unrecognised item still counts as handled.
        return true;
    }

    /**
     * Playback is refused before any type check when the user is neither authenticated nor
     * authorized. It returns true so the caller treats the tap as handled. Items other than
     * CatalogContent return false.
     */
    public static boolean helperCardPlay(CachedModel ci, WidgetSpec spec, BaseStarzActivity activity, String source) {
        {
            // Both conditions must hold: the phase check passes and the user is neither
            // authenticated nor authorized. Having either one lets playback go ahead.
            if ((SunsetPhase.current() >= 2) && (!AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isAuthorized())) {
                AuthFlowLauncher.startFlow(activity, 2);
                return true;
            }
        }

        if (ci instanceof CatalogContent) {
            OperationPlayback.playFromButton(activity, (CatalogContent) ci, source);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public WidgetSpec getModel() {
        // Returns null until update has been called.
        return model;
    }

    /**
     * Created lazily by initZoom and shared by select and unselect, so a new zoom can take over
     * from a running one.
     */
    private ValueAnimator zoomAnimator;
    /**
     * Elevation applied to the image container while selected; read from a dimension resource in
     * init.
     */
    private int zoomElevation;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The touch hook is installed only for layouts that have a tooltip view.
        if (moreMenuTooltip != null) {
            final BaseRowView parentRow = getParentRow();
            if (parentRow != null) {
                // Matches the 20dp elevation showMoreDotsTooltip gives the card and its root.
                parentRow.setElevation(AppUtils.dpToPx(20, getResources()));
                parentRow.setOnTouchListener((v, event) -> {
                    moreMenuTooltip.getVisibility();
                    Objects.toString(model);
                    Objects.toString(v);
                    Objects.toString(event);
                    // Any touch on a row that has a carousel and at least one child dismisses the
                    // tooltip. Returning false leaves the touch to the row's normal handling.
                    if (parentRow.carouselView != null && parentRow.getChildCount() > 0) {
                        dismissToolTip();
                    }
                    return false;
                });
            }
        }
    }

    /**
     * Zoom duration for select and unselect; an immediate change uses 1 ms instead.
     */
    public static final int DEFAULT_ZOOM_DURATION = 100; //ms

    @Override
    public WidgetCardView init() {
        // Clipping is turned off here and on root so the scaled image container can draw beyond
        // the card's bounds when zoomed.
        setClipChildren(false);
        setClipToPadding(false);

        // The layout must have a ViewGroup as its first child; update later casts its layout
        // params.
        root = (ViewGroup) getChildAt(0);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        imageView = findViewById(R.id.card_image);
        // The ripple goes on the image when there is one, otherwise on the whole card.
        if (imageView != null) {
            imageView.setForegroundResource(R.drawable.ripple_effect_rect);
        } else {
            setForeground(getContext().getResources().getDrawable(R.drawable.ripple_effect_rect));
        }
        titleTillImageLoad = findViewById(R.id.card_image_title);
        imageBoundaries = findViewById(R.id.card_zoomable);
        titleContainer = findViewById(R.id.card_title_container);
        titlePrimary = findViewById(R.id.card_title_primary);
        titleSecondary = findViewById(R.id.card_title_secondary);
        resumePoint = findViewById(R.id.card_progress);
        playButton = findViewById(R.id.play_button);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        editMode = findViewById(R.id.edit_mode);
        if (editMode != null) {
            editMode.setOnClickListener(this);
        }
        newBadge = findViewById(R.id.new_badge);
        comingSoonBadge = findViewById(R.id.coming_soon_badge);
        lockBadge = findViewById(R.id.lock_badge);
        freeBadge = findViewById(R.id.free_badge);
        selector = findViewById(R.id.edit_mode_selector);

        zoomElevation = getResources().getDimensionPixelSize(R.dimen.default_card_zoom_elevation);
        // imageBoundaries is used without a null check, so every card layout must contain
        // card_zoomable. The BOUNDS outline makes the elevation shadow follow the view's
        // rectangle.
        imageBoundaries.setElevation(getResources().getDimensionPixelSize(R.dimen.default_card_elevation));
        imageBoundaries.setOutlineProvider(ViewOutlineProvider.BOUNDS);

        moreDots = findViewById(R.id.more_menu_dots);
        moreMenuTooltip = findViewById(R.id.tooltip_text_container);
        if (moreDots != null) {
            moreDots.setOnClickListener(this);
        }
        // The card itself, play button, edit checkbox and more dots all use this view as listener,
        // and onClick tells them apart by the view passed in.
        setOnLongClickListener(this);
        setOnClickListener(this);

        return this;
    }

    /**
     * Built once, starting at 1 to 1, so getAnimatedValue returns a scale before any real zoom has
     * run.
     */
    private void initZoom() {
        if (zoomAnimator != null) return;
        zoomAnimator = ValueAnimator.ofFloat(1f, 1f);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addUpdateListener(
                animation -> {
                    imageBoundaries.setScaleX((Float) animation.getAnimatedValue());
                    imageBoundaries.setScaleY((Float) animation.getAnimatedValue());
                }
        );
        zoomAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void select(boolean immed) {
        // Presenters with a scale of 1 or less never zoom, and elevation is left unchanged as
        // well.
        if (model.scale <= 1.0f) {
            return;
        }
        ViewCompat.setElevation(imageBoundaries, zoomElevation);
        initZoom();
        // Cancel first, then read the current animated value, so an interrupted zoom continues
        // from the scale reached instead of jumping. With scale 1.1, a select from 1.0 that is
        // stopped at about 1.05 by unselect animates from 1.05 back to 1.0.
        zoomAnimator.cancel();
        float start = (Float) zoomAnimator.getAnimatedValue();
        // A non-positive value falls back to the unscaled 1.0.
        start = (start <= 0) ? 1.0f : start;
        zoomAnimator.setFloatValues(start, model.scale);
        zoomAnimator.setDuration(immed ? 1 : DEFAULT_ZOOM_DURATION);
        zoomAnimator.start();
    }

    @Override
    public void unselect(boolean immed) {
        if (model.scale <= 1.0f) {
            return;
        }
        initZoom();
        // Elevation drops to 0 at once, while the scale animates back down.
        ViewCompat.setElevation(imageBoundaries, 0);
        zoomAnimator.cancel();
        float start = (Float) zoomAnimator.getAnimatedValue();
        start = (start <= 0) ? 1.0f : start;
        zoomAnimator.setFloatValues(start, 1.0f);
        zoomAnimator.setDuration(immed ? 1 : DEFAULT_ZOOM_DURATION);
        zoomAnimator.start();
    }

    @Override
    public void onClick(View view) {
        WidgetCardView.CardListener l = getListener();
        if (view == this) {
            // Without a presenter, an item and a listener, a tap on the card does nothing.
            if (model != null && model.item != null && l != null) {
                // In edit mode (cachedFlag set and a checkbox present), a tap on the card is
                // redirected to the checkbox branch below instead of opening the item.
                if (!(model.cachedFlag == null || editMode == null)) {
                    view = editMode;
                } else {
                    if (l instanceof CardListener) {
                        CardListener cardListener = (CardListener) l;
                        cardListener.onCardClick(model.item, model, RowAdapter.getPosition(view));
                    }
                    BaseRowView presenter = getParentRow();
                    if (presenter == null) {
                        return;
                    }

                    // Carousel engagement is reported only for a Preview block whose order is 1.
                    // The reported position is 1-based from the card's index in row.presenters,
                    // except in the single-item variant, which always reports 1.
                    PresenterRow row = (PresenterRow) presenter.getModel();
                    if (row != null && model != null && row.content != null && row.content.type == PageBlock.BlockType.Preview && row.content.order == 1) {
                        CatalogContent content = EntityHelper.toEntity(model.item);
                        int p = row.presenters.indexOf(model);
                        // view is this card here, so the branch depends on whether the concrete
                        // class is a PreviewCardView.
                        if (view instanceof PreviewCardView) {
                            if (FirebaseABTest.getInstance().isCarouselSingleItem()) {
                                Firebase.getInstance().sendEngagedWithCarouselEvent(content, 1, false, FirebaseProperty.carousel_type_single_item);
                            } else {
                                Firebase.getInstance().sendEngagedWithCarouselEvent(content, p + 1, false, FirebaseProperty.carousel_type_full);
                            }
                        } else {
                            // If neither swimlane variant is active, no engagement event is sent
                            // for non-preview cards.
                            if (FirebaseABTest.getInstance().isCarouselSwimlaneOnly()) {
                                Firebase.getInstance().sendEngagedWithCarouselEvent(content, p + 1, false, FirebaseProperty.carousel_type_full_swimlane);
                            } else if (FirebaseABTest.getInstance().isCarouselTailSwimlane()) {
                                Firebase.getInstance().sendEngagedWithCarouselEvent(content, p + 1, false, FirebaseProperty.carousel_type_tail_swimlane);
                            }
                        }
                    }

                    return;
                }
            } else {
                Objects.toString(model);
                Objects.toString(model);
                Objects.toString(getContext());
                return;
            }
        }
        if (view == playButton) {
            playContent();
            return;
        }
        if (view == editMode) {
            editMode.setActivated(!editMode.isActivated());
            // The state is stored in the presenter so refresh and later updates restore it when
            // the card is rebound.
            model.cachedFlag = editMode.isActivated();
            // The background colour only reflects the state for measured presenters; update uses
            // the same rule.
            if (model.measured) {
                if (model.cachedFlag) {
                    editMode.setBackgroundResource(R.color.color01_80);
                } else {
                    editMode.setBackgroundResource(R.color.color00);
                }
            }
            if (l instanceof EditModeListener) {
                ((EditModeListener) l).onEditModeChanged(editMode.isActivated());
            }
        }
        // The more dots dismiss the tooltip and then reuse the long-press path, so they open the
        // same select-or-play action.
        if (view == moreDots) {
            dismissToolTip();
            onLongClick(this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        CardListener l = null;
        // Unlike onClick, the listener comes from the hosting fragment first and then the context,
        // not from getListener.
        Fragment f = AppUtils.findFragmentForView(this);
        if (f instanceof CardListener) {
            l = (CardListener) f;
        } else if (getContext() instanceof CardListener) {
            l = (CardListener) getContext();
        }
        if (model != null && l != null) {
            CatalogContent ci = EntityHelper.toEntity(model.item);
            if (ci != null) {
                // Bonus and preview items always play. Other types try select first and play only
                // if onCardSelect returns false.
                if (ci.contentType == ContentType.Bonus || ci.contentType == ContentType.Preview) {
                    l.onCardPlay(ci, model);
                } else {
                    if (!l.onCardSelect(ci, model)) {
                        l.onCardPlay(ci, model);
                    }
                }
                // Returns true only when the item converts to CatalogContent; otherwise the long
                // press is left unconsumed.
                return true;
            }
        }
        return false;
    }

    private boolean playContent() {
        CardListener l = (CardListener) getListener();
        if (model != null && model.item != null && l != null) {
            // Returns the listener's own answer on whether playback was handled.
            return l.onCardPlay(model.item, model);
        } else {
            Objects.toString(model);
            Objects.toString(model);
            Objects.toString(getContext());
            return false;
        }
    }

    @Override
    public void refresh() {
        // Progress is shown only for presenters with hasLeftMargin; in every other case the bar is
        // hidden.
        if (resumePoint != null && model != null && model.hasLeftMargin) {
            float percent = EntityHelper.getProgress(model.item, false, false);
            resumePoint.setVisibility((percent > 0) ? View.VISIBLE : View.GONE);
            // The drawable level runs from 0 to 10000, and the fraction is rounded up. 0.423 gives
            // level 4230, and 0.00001 gives level 1, so any started item shows a sliver.
            resumePoint.getBackground().setLevel((int) Math.ceil(10000 * percent));
        } else if (resumePoint != null) {
            resumePoint.setVisibility(View.GONE);
        }

        if (editMode != null) {
            // The checkbox is visible only when cachedFlag is non-null, meaning the card is in
            // edit mode; its activated state mirrors the flag.
            editMode.setVisibility((model.cachedFlag != null) ? View.VISIBLE : View.GONE);
            if (model.cachedFlag != null) {
                editMode.setActivated(model.cachedFlag);
            }
        }
    }

    @Override
    public void update(WidgetSpec baseModel) {
        CardPresenter amodel = (CardPresenter) baseModel;
        this.model = amodel;
        // The selector gets its transparent variant for measured presenters, and the checkbox
        // background is set from cachedFlag by the same rule onClick uses.
        if (selector != null && amodel != null) {
            if (amodel.measured) {
                selector.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.checkbox_white_selector_transparent_selector));
                if (model.cachedFlag != null && model.cachedFlag) {
                    editMode.setBackgroundResource(R.color.color01_80);
                } else {
                    editMode.setBackgroundResource(R.color.color00);
                }
            } else {
                selector.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.checkbox_white_selector));
            }
        }

        boolean layoutChanged = false;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        // Left and right margins follow the presenter's padding only for focusable presenters. Top
        // and bottom margins come from position and cachedPosition only for selectable ones.
        if (model.isFocusable() && (mlp.rightMargin != model.paddingRight || mlp.leftMargin != model.paddingLeft)) {
            mlp.leftMargin = model.paddingLeft;
            mlp.rightMargin = model.paddingRight;
            layoutChanged = true;
        }
        if (model.isSelectable() && (mlp.bottomMargin != model.cachedPosition || mlp.topMargin != model.position)) {
            mlp.bottomMargin = model.cachedPosition;
            mlp.topMargin = model.position;
            layoutChanged = true;
        }
        if (model instanceof GridCardPresenter) {
            // Grid presenters need root's parent to use FrameLayout params for the gravity;
            // setting gravity always counts as a layout change.
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mlp;
            flp.gravity = ((GridCardPresenter) model).gravity;

            layoutChanged = true;
        }
        // setLayoutParams runs only when something changed, so a card bound with the same values
        // does not request a new layout.
        if (layoutChanged) {
            root.setLayoutParams(mlp);
        }

        if (newBadge != null) {
            // debug settings may force the badge on
            DebugSettingsManager debugSettings = DebugSettingsManager.instance;
            boolean newVisible;
            // The NEW debug flag forces the badge on. Without it, the badge needs an unlocked
            // presenter with an asset marked new.
            if (debugSettings != null && debugSettings.getBadgeFlags().contains("NEW")) {
                newVisible = true;
            } else {
                newVisible = !model.isLocked && model.asset != null && model.asset.isNew;
            }
            newBadge.setVisibility(newVisible ? View.VISIBLE : View.GONE);
        }

        if (comingSoonBadge != null) {
            DebugSettingsManager debugSettings = DebugSettingsManager.instance;
            boolean forced = debugSettings != null && debugSettings.getBadgeFlags().contains("COMING SOON");
            boolean comingSoonVisible;
            // The COMING SOON debug flag forces this badge too, but a PageBlock owner that hides
            // badges still suppresses it in both paths.
            if (forced && !(model.owner instanceof PageBlock && ((PageBlock) model.owner).isBadgeHidden())) {
                comingSoonVisible = true;
            } else {
                comingSoonVisible = !model.isLocked && model.asset != null && model.asset.isComingSoon
                        && !(model.owner instanceof PageBlock && ((PageBlock) model.owner).isBadgeHidden());
            }
            comingSoonBadge.setVisibility(comingSoonVisible ? View.VISIBLE : View.GONE);
        }

        if (lockBadge != null) {
            lockBadge.setVisibility(model.isAvailable() ? View.VISIBLE : View.GONE);
        }

        if (freeBadge != null) {
            freeBadge.setVisibility(model.isLocked ? View.VISIBLE : View.GONE);
        }

        if (titleContainer != null) {
            titleContainer.setVisibility(model.primaryTitle != null ? VISIBLE : GONE);
        }

        if (model != null && titlePrimary != null) {
            titlePrimary.setText(model.primaryTitle, (model.primaryTitle instanceof SpannableString) ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
            titlePrimary.setLines(model.titleMode);
        }
        if (titleSecondary != null) {
            titleSecondary.setVisibility(model.secondaryTitle != null ? VISIBLE : GONE);
            titleSecondary.setText(model.secondaryTitle, (model.secondaryTitle instanceof SpannableString) ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
        }
        if (titleTillImageLoad != null) {
            // The placeholder title is hidden when a primary title exists. Otherwise it shows the
            // item name, or the item id when the name is empty.
            if (model.primaryTitle != null) {
                titleTillImageLoad.setVisibility(View.GONE);
            } else {
                String imageName = model.getItemName();
                if (!TextUtils.isEmpty(imageName)) {
                    titleTillImageLoad.setText(imageName);
                } else {
                    titleTillImageLoad.setText(model.item.getId());
                }
            }
        }
        if (playButton != null) {
            playButton.setVisibility(model.hasBadge ? View.VISIBLE : View.GONE);
        }
        // Must run after the titles are set, since it may change the title container's layout
        // rules.
        showMoreDotsTooltip();
        ImageView iv = imageView;
        if (iv != null) {
            ViewGroup.LayoutParams lps = iv.getLayoutParams();
            // When the card size changes, the image view is resized and the image is requested at
            // exactly that width and height. When the size is unchanged, the image loads without
            // an override.
            if (lps.height != model.baseHeight || lps.width != model.cardWidth) {
                lps.height = model.baseHeight;
                lps.width = model.cardWidth;
                iv.setLayoutParams(lps);
                ImageHelper.loadImage(getGlide(), model.imageUrl)
                        .apply(new com.bumptech.glide.request.RequestOptions().override(model.cardWidth, model.baseHeight))
                        .into(iv);
            } else {
                ImageHelper.loadImage(getGlide(), model.imageUrl)
                        .into(iv);
            }
        }
        // Runs last so progress and edit state reflect the presenter just stored.
        refresh();
    }

    public BaseRowView getParentRow() {
        ViewParent pr = getParent();
        // Walks up the parent chain to the nearest BaseRowView and returns null when the card is
        // not inside one.
        while (pr != null && !(pr instanceof BaseRowView)) {
            pr = pr.getParent();
        }
        return (BaseRowView) pr;
    }

    private void showMoreDotsTooltip() {
        if (model.compact) {
            if (moreDots != null) {
                moreDots.setVisibility(VISIBLE);

                if (titleContainer != null) {
                    if (titleContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
                        // On compact cards, the title is laid out before the dots so the two do
                        // not overlap; the non-compact branch removes this rule again.
                        params.addRule(RelativeLayout.START_OF, R.id.more_menu_dots);
                        titleContainer.setLayoutParams(params);
                    }
                }
            }
            if (moreMenuTooltip != null) {
                // the tooltip is only shown on the first card, until dismissed
                int visibility = (RowAdapter.getPosition(this) == 0 ? tooltipShown() : true) ? View.GONE : View.VISIBLE;
                moreMenuTooltip.setVisibility(visibility);

                // Card and root are raised to 20dp, the same value onAttachedToWindow gives the
                // parent row.
                root.setElevation(AppUtils.dpToPx(20, getResources()));
                setElevation(AppUtils.dpToPx(20, getResources()));
            }
        } else {
            if (moreDots != null) {
                moreDots.setVisibility(View.GONE);
                if (titleContainer != null) {
                    if (titleContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_END, R.id.card_zoomable);
                        params.removeRule(RelativeLayout.START_OF);
                        titleContainer.setLayoutParams(params);
                    }
                }
            }
            if (moreMenuTooltip != null) {
                moreMenuTooltip.setVisibility(View.GONE);
            }
        }
    }

    // Whether the more-menu tooltip was already dismissed for the current account.
    private boolean tooltipShown() {
        String accountId = UserCache.getInstance().getAccountId();

        // An empty account id always counts as not shown, so the first card keeps showing the
        // tooltip for a user with no account id.
        if (!TextUtils.isEmpty(accountId) && PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet("com.alroto.detailMoreActionToolTipBeenShown", new HashSet<>()).contains(accountId)) {
            return true;
        }

        return false;
    }

    private void dismissToolTip() {
        // The dismissal is stored for the current account first, so cards bound later hide the
        // tooltip through tooltipShown.
        AppPrefs.setToolTipShown(UserCache.getInstance().getAccountId(), true, getContext());
        BaseRowView row = getParentRow();
        if (row != null && row.carouselAdapter != null) {
            RowAdapter adapter = row.carouselAdapter;
            adapter.attachedHolders.size();
            adapter.boundHolders.size();
            if (adapter.recyclerView != null) {
                adapter.recyclerView.getChildCount();
            }

            // Hides the tooltip on every card already bound in this row's adapter, so those cards
            // drop it without waiting to be rebound.
            for (RecyclerView.ViewHolder holder : adapter.boundHolders) {
                if (holder.itemView instanceof BaseCardView) {
                    BaseCardView cardView = (BaseCardView) holder.itemView;
                    View tt = cardView.moreMenuTooltip;
                    if (tt != null) {
                        tt.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}

/*
 * Renders the status area of a download card and keeps it in step with BaseDownloadManager. update
 * binds a new model, subscribes for its metadata, sets the minutes or episode-count label, then
 * runs onDownloadProgress and adjustState; refresh and onAttachedToWindow rerun the same checks.
 * onDownloadProgress picks one of three status views (play icon, progress container, alert)
 * through showView, which hides the other two, and checkExpiration sets the warning line. Edit
 * mode, decided by cachedFlag, blanks the status area and resizes the edit icon with or without
 * animation, and the manager subscription is dropped on detach.
 */
package com.alroto.handheld.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import java.util.Objects;

import app.account.CatalogContent;
import app.account.DownloadItem;
import app.cards.CardPresenter;
import app.dialog.WidgetSpec;
import app.download.BaseDownloadManager;
import app.ui.model.DownloadPresenter;

/**
 * Card for one downloaded title or series. While attached it listens to BaseDownloadManager for
 * progress and play progress. A non-null cachedFlag on the model means edit mode: the status views
 * are hidden and the edit icon is shown.
 */
public class DownloadCardView extends BaseCardView implements BaseDownloadManager.ProgressListener, BaseDownloadManager.PlayProgressListener {
    /**
     * Receives series clicks: onClick calls it only when the listener implements this interface,
     * the item has sub-items and edit mode is off, otherwise the base click handling runs.
     */
    public interface DownloadClickListener extends WidgetCardView.CardListener {
        void onDownloadClick(DownloadPresenter model);
    }

    private View           downloadContainer;
    private TextView       downloadProgress;
    private View           play;
    private View           alertContainer;
    private TextView       alertText;
    private Button         view;
    private TextView       expiration;
    private TextView       memAlloc;
    private RelativeLayout editMode;
    private ImageView      warningImage;
    private TextView       duration;

    public DownloadCardView(Context context) {
        super(context);
    }

    public DownloadCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Checks in order: an expired item hides the warning, an item expiring soon shows its own
     * text, otherwise the sub-items are scanned. Example: sub-items A, B, C with only B expiring
     * soon shows B's text; with B and C expiring it shows the generic episodes_expiring string;
     * with none it hides the warning.
     */
    private void checkExpiration(DownloadPresenter model) {
        if (model.item.isExpired2()) {
            // already expired
            warningImage.setVisibility(View.GONE);
            expiration.setVisibility(View.GONE);
        } else if (model.isExpiringSoon(model.item)) {
            warningImage.setVisibility(View.VISIBLE);
            expiration.setVisibility(View.VISIBLE);
            expiration.setText(DownloadPresenter.expiryText(getResources(), model.item, false));
        } else {
            // is there a episode expiring???
            DownloadItem oneExpiring = null;
            // Set on the second expiring episode found; the loop keeps going but the result cannot
            // change after that.
            boolean multiple = false;
            for (DownloadItem episode : model.item.subItems) {
                if (model.isExpiringSoon(episode)) {
                    if (oneExpiring == null) {
                        oneExpiring = episode;
                    } else {
                        multiple = true;
                    }
                }
            }
            if (oneExpiring != null && !multiple) {
                // just show text from one episode
                warningImage.setVisibility(View.VISIBLE);
                expiration.setVisibility(View.VISIBLE);
                expiration.setText(DownloadPresenter.expiryText(getResources(), oneExpiring, false));
            } else if (multiple) {
                // show text we have more than one
                warningImage.setVisibility(View.VISIBLE);
                expiration.setVisibility(View.VISIBLE);
                expiration.setText(getResources().getString(R.string.episodes_expiring));
            } else {
                // hide
                warningImage.setVisibility(View.GONE);
                expiration.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Outside edit mode this subscribes again for the item's metadata and, for a deferred item,
     * shows the not-enough-space alert. onDownloadProgress returns early for deferred items, so
     * this is where they get their alert.
     */
    private void checkForOutOfSpaceStatus() {
        Objects.toString(model);
        if (model instanceof DownloadPresenter && model.cachedFlag == null) {
            CatalogContent item = ((DownloadPresenter) model).item.getContentMetadata();
            if (item != null) BaseDownloadManager.instance.addListener(this, item);
            if (((DownloadPresenter) model).item.deferDownload) {
                showAlertText(getContext().getString(R.string.not_enough_space));
            }
        }
    }

    private void showAlertText(String text) {
        alertText.setText(text);
        showView(alertContainer);
    }

    /**
     * Progress below 1, including negatives, shows the queue spinner instead of a number;
     * otherwise 42 becomes the text "42 %" next to the progress icon.
     */
    private void showDownloadProgress(int progress) {
        if (progress < 1) {
            toggleSpinner(true);
        } else {
            toggleSpinner(false);
            downloadProgress.setText(progress + " %");
        }
        showView(downloadContainer);
    }

    /**
     * Passing null leaves all three status views hidden, which edit mode and series cards rely on.
     */
    private void showView(View view) {
        play.setVisibility(GONE);
        downloadContainer.setVisibility(GONE);
        alertContainer.setVisibility(GONE);

        if (view != null) view.setVisibility(VISIBLE);
    }

    /**
     * The spinner and the percentage text with its icon are always shown opposite to each other.
     */
    private void toggleSpinner(boolean visible) {
        findViewById(R.id.queue_spinner).setVisibility(visible ? VISIBLE : GONE);
        downloadProgress.setVisibility(visible ? GONE : VISIBLE);
        findViewById(R.id.download_progress_icon).setVisibility(visible ? GONE : VISIBLE);
    }

    public void adjustState() {
        adjustState(true);
    }

    /**
     * The edit icon is set first, then the series button and status views that also depend on
     * cachedFlag, then the base refresh. animate is false when binding or attaching so the icon
     * snaps to its final size.
     */
    private void adjustState(boolean animate) {
        toggleEditAnimation(animate);
        adjustViewButton();
        adjustStatusEditMode();
        super.refresh();
    }

    private void adjustStatusEditMode() {
        if (model.cachedFlag != null) {
            // show nothing - in edit mode
            showView(null);
        } else {
            onDownloadProgress(((DownloadPresenter) model).item);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so card content does not
     * shift when it hides.
     */
    private void adjustViewButton() {
        // is this an episode then hide
        if (((DownloadItem) ((DownloadPresenter) model).item).subItems.size() > 0 && ((DownloadPresenter) model).cachedFlag == null) {
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(INVISIBLE);
        }
    }

    public int layoutId() {
        return R.layout.card_view_download;
    }

    /**
     * Inflates whatever layoutId returns, so subclasses change only the layout, then caches child
     * views; only the series button is given this card as click listener before the base init
     * runs.
     */
    @Override
    public WidgetCardView init() {
        inflate(getContext(), layoutId(), this);

        downloadContainer = findViewById(R.id.download_progress_container);
        downloadProgress = findViewById(R.id.download_progress);
        play = findViewById(R.id.play_icon);
        alertContainer = findViewById(R.id.alert_container);
        alertText = findViewById(R.id.alert_text);
        memAlloc = findViewById(R.id.memory_allocation);
        duration = findViewById(R.id.duration);

        editMode = findViewById(R.id.edit_mode);

        view = findViewById(R.id.view_series);
        view.setOnClickListener(this);

        warningImage = findViewById(R.id.warning_image);
        expiration = findViewById(R.id.expiration);

        return super.init();
    }

    @Override
    public boolean isSafe() {
        return AppUtils.isViewAlive(this);
    }

    /**
     * Reapplies state without animation and resubscribes, since onDetachedFromWindow removed the
     * listener; in edit mode no subscription is made.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (model != null) adjustState(false); // no edit animation

        DownloadItem item = model != null ? ((DownloadPresenter) model).item : null;
        Objects.toString(item);
        if (item != null && model.cachedFlag == null)
            BaseDownloadManager.instance.addListener(this, item.getContentMetadata());
    }

    @Override
    public void onClick(View v) {
        WidgetCardView.CardListener listener = getListener();

        if (listener instanceof DownloadClickListener && ((DownloadItem) ((DownloadPresenter) model).item).subItems.size() > 0 && model.cachedFlag == null) {
            ((DownloadClickListener) listener).onDownloadClick((DownloadPresenter) model);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unsubscribing before the base detach stops manager callbacks from reaching a detached
        // card.
        BaseDownloadManager.instance.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDownloadPlayProgress(DownloadItem item) {
        Objects.toString(item);
        Objects.toString(model);
        // Items are compared by reference, so only callbacks for the exact bound instance trigger
        // a refresh.
        if (model instanceof DownloadPresenter && ((DownloadPresenter) model).item == item) {
            refresh();
        }
    }

    @Override
    public void onDownloadProgress(DownloadItem item) {
        // ignore out of space
        if (item != null && item.deferDownload) return;

        // In edit mode the status views are left alone, but expiry and size still update below. A
        // series (non-empty sub-items) shows no status at all.
        if (model instanceof DownloadPresenter && ((DownloadPresenter) model).item == item && item != null) {
            if (model.cachedFlag == null) {
                item.toString();
                Objects.toString(model);
                if (((DownloadItem) ((DownloadPresenter) model).item).subItems.isEmpty()) {
                    // For a queued item: started or at 100 shows play; otherwise a percentage
                    // outside 0..99 or an active download shows the spinner, else the stored
                    // percentage. Example: not started, 37, not active gives "37 %".
                    if (item.queued && !item.isExpired2() && !item.deferDownload) {
                        int progress = item.progressPercent;
                        if (item.isDownloadStarted() || progress == 100) {
                            showView(play);
                        } else {
                            if (progress < 0 || progress >= 100 || BaseDownloadManager.instance.isActiveDownload(item)) {
                                showDownloadProgress(0);
                            } else {
                                showDownloadProgress(progress);
                            }

                        }
                    } else if (item.isExpired2()) {
                        showAlertText(getContext().getString(R.string.expired));
                    } else if (item.deferDownload) {
                        showAlertText(getContext().getString(R.string.out_of_space));
                    } else {
                        // unqueued item
                        if (BaseDownloadManager.instance.isActiveDownload(item)) {
                            showDownloadProgress(0);
                        } else {
                            showView(play);
                        }
                    }
                } else {
                    showView(null); // nothing
                }
            }
            checkExpiration((DownloadPresenter) model);
            // The size label is the total in whole megabytes, e.g. 512 gives "512MB".
            memAlloc.setText(String.format("%dMB", item.getTotalSizeMb()));
        }
    }

    @Override
    public void refresh() {
        // Unlike adjustState, refresh leaves the edit icon untouched and ends with the
        // out-of-space check, so that alert is shown after the normal status.
        super.refresh();

        adjustStatusEditMode();
        adjustViewButton();
        checkForOutOfSpaceStatus();
    }

    /**
     * Called to animate in and out the edit mode icon
     */
    public void toggleEditAnimation(boolean animate) {
        // The visible edit icon is 50dp wide with a -16dp end margin; both are converted to pixels
        // once and reused as the animation endpoints.
        int width = 50, margin = -16;
        int widthPixels = AppUtils.dpToPx(width, getResources()), marginPixels = AppUtils.dpToPx(margin, getResources());
        // Without animation the shown size and margin are always applied and only visibility
        // follows cachedFlag, so a hidden icon keeps its full width while GONE.
        if (!animate) {
            Boolean removeMode = model.cachedFlag;
            // just change
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editMode.getLayoutParams();
            lp.setMarginEnd(marginPixels);
            lp.width = widthPixels;
            editMode.setLayoutParams(lp);

            editMode.setVisibility(model.cachedFlag == null ? View.GONE : View.VISIBLE);
            return;
        }
        // animate out or in: width and margin
        final int finalWidth;
        final int finalMargin;
        int initialWidth, initialMargin;
        Boolean adding = model.cachedFlag != null;
        // Entering edit mode grows from zero width and margin; width is forced to 0 before the
        // icon turns visible so it never appears at full size first.
        if (adding) {
            // animate in
            initialWidth = 0;
            initialMargin = 0;
            finalWidth = widthPixels;
            finalMargin = marginPixels;
            // hide the view
            editMode.getLayoutParams().width = 0;
            editMode.requestLayout();
            editMode.setVisibility(View.VISIBLE);
        } else {
            // animate out
            finalWidth = 0;
            finalMargin = 0;
            initialWidth = widthPixels;
            initialMargin = marginPixels;
        }

        // Each animator's duration in milliseconds equals its pixel distance, so width and margin
        // finish at different times.
        ValueAnimator widthAnimation = ValueAnimator.ofInt(initialWidth, finalWidth);
        widthAnimation.setDuration(widthPixels);
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                editMode.getLayoutParams().width = value;
                editMode.requestLayout();
            }
        });
        widthAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the shrinking direction hides the icon at the end, leaving it GONE once its
                // width reaches 0.
                if (finalWidth == 0) {
                    editMode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        ValueAnimator marginAnimation = ValueAnimator.ofInt(initialMargin, finalMargin);
        marginAnimation.setDuration(Math.abs(marginPixels));
        marginAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editMode.getLayoutParams();
                lp.setMarginEnd(value);
                editMode.setLayoutParams(lp);
                editMode.requestLayout();
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(widthAnimation, marginAnimation);
        // The interpolator returns its input unchanged, making both changes linear in time.
        animatorSet.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
        animatorSet.start();
    }

    @Override
    public void update(WidgetSpec model) {
        super.update(model);
        CardPresenter presenter = (DownloadPresenter) model;
        BaseDownloadManager.instance.addListener(this, ((DownloadPresenter) this.model).item.getContentMetadata());
        if (((DownloadItem) ((DownloadPresenter) this.model).item).subItems.size() == 0) {
            // show duration
            int duration = (int) (((DownloadPresenter) this.model).item.getContentMetadata().duration / 60);
            this.duration.setText(getResources().getQuantityString(R.plurals.count_min, duration, duration));
        } else {
            // show episodes
            int duration = ((DownloadItem) ((DownloadPresenter) this.model).item).subItems.size();
            this.duration.setText(getResources().getQuantityString(R.plurals.count_episodes, duration, duration));
        }
        // Status is drawn from the new item, then adjustState without animation sets the edit icon
        // and runs the status logic and base refresh again.
        onDownloadProgress((DownloadItem) presenter.item);
        adjustState(false);
    }
}

/*
 * Card with a cancel button, a timer bar and a gradient overlay, each shown only when the model's
 * hasBadge flag is set. init looks the three views up after inflating its layout. After the base
 * update, update toggles them, gives the overlay the image's layout params and sets the bar's
 * range from partner config. Getters expose these views, plus the base class's play button.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.config.AppConfig;
import app.dialog.WidgetSpec;

public class SpoolUpCardView extends BaseCardView {

    public SpoolUpCardView(Context context) {
        super(context);
    }

    public SpoolUpCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpoolUpCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // == UI ==
    private View cancelButton;
    private ProgressBar progressBar;
    private View gradientOverlay;

    public View getCancelButton() {
        return cancelButton;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public View getGradientOverlay() {
        return gradientOverlay;
    }

    public View getPlayButton() {
        return playButton;
    }

    @Override
    public WidgetCardView init() {
        FrameLayout.inflate(getContext(), R.layout.card_view_spoolup, this);

        cancelButton = findViewById(R.id.cancel_button);
        progressBar = (ProgressBar) findViewById(R.id.timer_bar);
        gradientOverlay  = findViewById(R.id.card_overlay);
        return super.init();
    }
    // == === ==

    // == UI Sink ==
    @Override
    public void update(WidgetSpec spec){
        // The base update runs first, since model and imageView used below are base-class fields.
        super.update(spec);

        // Each view is null-checked, so a layout without it is tolerated.
        if (cancelButton != null) {
            cancelButton.setVisibility(model.hasBadge ? View.VISIBLE : View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(model.hasBadge ? View.VISIBLE : View.GONE);
        }
        if (gradientOverlay != null) {
            gradientOverlay.setVisibility(model.hasBadge ? View.VISIBLE : View.GONE);
            if (imageView != null && imageView.getLayoutParams() != null) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                // The overlay shares the image's own LayoutParams object and so takes the same
                // size.
                gradientOverlay.setLayoutParams(layoutParams);
            }
        }
        if(progressBar != null & model.hasBadge) {
            // Max is the configured countdown in seconds times 1000, defaulting to 15, so 15 gives
            // 15000; progress starts at 300 of that range.
            progressBar.setMax(AppConfig.getInstance().partnerProperties.getData().
                    getIntAttribute("autoroll_countdown_start", 15) * 1000);
            progressBar.setProgress(300);
        }
    }
    // == === ==
}

/*
 * Call-to-action made of a text view and an arrow view found among its inflated children.
 * onFinishInflate builds the arrow animator, so startAnimation needs inflation to have finished.
 * Detaching records whether the animator was running and cancels it; the next attach restarts it
 * only if it was.
 */
package com.alroto.handheld.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lionsgate.norvefen.R;

import animation.CtaAnimationView;

/**
 * Call-to-action whose arrow slides back and forth once started, while the view is attached.
 */
public final class AnimatableCtaVariation1 extends LinearLayout implements CtaAnimationView {

    public ObjectAnimator arrowAnimator;
    public String text;
    /**
     * Set on detach and cleared on the next attach.
     */
    private boolean resumeOnAttach;

    public AnimatableCtaVariation1(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void startAnimation() {
        arrowAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            resumeOnAttach = false;
            arrowAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        resumeOnAttach = arrowAnimator.isStarted();
        arrowAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        final View arrowView = findViewById(R.id.cta_animation_variation_1_arrow);
        // With a single target value, translationX animates from its current value to 50 pixels.
        // REVERSE with INFINITE repeat sends the arrow out and back, 500 ms each way.
        arrowAnimator = ObjectAnimator.ofFloat(arrowView, "translationX", 50);
        arrowAnimator.setDuration(500);
        arrowAnimator.setRepeatMode(ValueAnimator.REVERSE);
        arrowAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    public void setText(final String text) {
        final TextView textView = findViewById(R.id.cta_animation_variation_1_text);
        textView.setText(text);
        this.text = text;
    }
}

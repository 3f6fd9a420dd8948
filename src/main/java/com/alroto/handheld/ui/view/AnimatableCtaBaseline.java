/*
 * Plain text call-to-action with no animation: startAnimation does nothing. setText(String)
 * records the string, so getText returns exactly what was last set through it, or null before the
 * first such call.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import animation.CtaAnimationView;

public final class AnimatableCtaBaseline extends AppCompatTextView implements CtaAnimationView {

    public String text;

    public AnimatableCtaBaseline(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(final String text) {
        super.setText(text);
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void startAnimation() {
        // Nothing to do here.
    }
}

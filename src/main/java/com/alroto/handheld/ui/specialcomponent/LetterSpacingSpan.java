/*
 * Applies a fixed letter spacing, in the em units TextPaint.setLetterSpacing takes, to spanned
 * text for both measuring and drawing, so the measured width matches what is drawn.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class LetterSpacingSpan extends MetricAffectingSpan {
    public float letterSpacing;

    public LetterSpacingSpan(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setLetterSpacing(letterSpacing);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setLetterSpacing(letterSpacing);
    }
}

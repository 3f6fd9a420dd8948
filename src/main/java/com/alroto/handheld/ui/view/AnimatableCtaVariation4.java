/*
 * Draws a call-to-action label as a filled rounded rectangle, the label's glyphs as a filled path,
 * and a border outline that an ObjectAnimator traces in and out in a loop. onSizeChanged builds
 * all three paths from the view size and the LinkText style and measures the border length. onDraw
 * turns percent, which the animator drives from 1 to 0 through setPercent, into a dash offset. The
 * listener flips reverse on each start and restarts the animator on each end unless a cancel came
 * first, and window detach and attach stop and resume that loop.
 */
package com.alroto.handheld.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Interpolator;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatTextView;

import com.lionsgate.norvefen.R;

import animation.CtaAnimationView;

import androidx.core.content.res.ResourcesCompat;

import androidx.core.content.ContextCompat;


public final class AnimatableCtaVariation4 extends AppCompatTextView implements CtaAnimationView {

    /**
     * Shared by every draw step, so onDraw sets color and style before each one; its stroke width
     * also sizes the insets in onSizeChanged.
     */
    public final Paint paint;
    public final ObjectAnimator animator;
    public final Interpolator interpolator;
    public final float cornerRadius;
    public final Rect textBounds;
    public final Animator.AnimatorListener animatorListener;

    public final Path textPath;
    public Path roundRectPath, strokePath;

    public int fillColor, strokeColor;
    /**
     * percent runs from 1 to 0 during a run; pathLength is the measured border length and also the
     * dash and gap length.
     */
    public float percent, pathLength;
    /**
     * Starts true so that the first onAnimationStart flips it to false.
     */
    public boolean reverse;
    public String text;

    /**
     * Read by onAnimationEnd, because a cancel also ends the animation and must not restart it.
     */
    private boolean cancelled;
    private boolean resumeOnAttach;

    public AnimatableCtaVariation4(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        percent = 0F;
        pathLength = 0f;
        textPath = new Path();
        roundRectPath = new android.graphics.Path();
        strokePath = new android.graphics.Path();

        reverse = true;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.paintRadius);
        textBounds = new Rect();

        fillColor = ContextCompat.getColor(context, R.color.color07);
        strokeColor = ContextCompat.getColor(context, R.color.btn_text_color);

        interpolator = new EaseInOutInterpolator(5);

        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.paintStrokeWidth));

        // Drives the "percent" property by reflection through setPercent, from 1 down to 0, after
        // a 100 ms delay over 5000 ms.
        animator = ObjectAnimator.ofFloat(this, "percent", PERCENT_RANGE);
        animator.setStartDelay(100);
        animator.setDuration(5000);
        animator.setInterpolator(interpolator);
        animator.addListener(animatorListener = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Restarting from the end callback makes the animation loop until it is cancelled.
                if (!cancelled) {
                    animator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                cancelled = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                cancelled = false;

                // Every run, including restarts from onAnimationEnd, alternates between drawing
                // the border in and erasing it.
                reverse = !reverse;
            }
        });
    }

    @Override
    public void startAnimation() {
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            resumeOnAttach = false;
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // isStarted is also true during the start delay, so a detach then still resumes on attach;
        // cancel runs onAnimationCancel before onAnimationEnd, so the loop does not restart
        // itself.
        resumeOnAttach = animator.isStarted();
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        paint.setColor(fillColor);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawPath(roundRectPath, paint);

        paint.setColor(strokeColor);
        // Style is still FILL from the step above, so the glyph path is filled in strokeColor.
        canvas.drawPath(textPath, paint);

        // Moves the dash along the border, alternating direction on every run
        final float dashOffset;
        if (reverse) {
            // With dash and gap both L, a phase p from 0 to L leaves the first L minus p of the
            // border drawn, so it grows in from the left-middle start; e.g. L 400, percent 0.5
            // gives phase 200 and the first 200 px drawn.
            dashOffset = percent * pathLength;
        } else {
            // Phase runs 2L down to L: 2L wraps to a full dash, L is a full gap, so the border
            // erases from its start; e.g. L 400, percent 0.5 gives phase 600, the first 200 px
            // blank and the rest drawn.
            dashOffset = pathLength + (percent * pathLength);
        }

        paint.setPathEffect(new DashPathEffect(new float[]{pathLength, pathLength}, dashOffset));

        paint.setColor(strokeColor);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        canvas.drawPath(strokePath, paint);
    }

    @Override
    public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("View " + this + " not attached to a context.");
        }

        // Indices: 0 text size, 2 all caps, 3 font, 4 letter spacing
        final TypedArray typedArray = context.obtainStyledAttributes(R.style.LinkText, new int[] {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.textAllCaps, android.R.attr.fontFamily, android.R.attr.letterSpacing});

        // The default of true upper-cases the label unless the style turns it off. If setText has
        // not run, the text set on the view is used.
        if (text == null) {
            text = super.getText().toString();
        }
        if (typedArray.getBoolean(2, true)) {
            // Overwrites the field itself, so the stored text stays upper-case afterwards.
            text = text.toUpperCase();
        }

        final String textSizeString = typedArray.getString(0);
        if (textSizeString != null) {
            // Drops the two unit characters, so a value such as "16.0sp" parses as 16.0, which is
            // then converted from sp to pixels.
            final String size = textSizeString.substring(0, textSizeString.length() - 2);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size), getResources().getDisplayMetrics()));
        }

        String letterSpacingString = typedArray.getString(4);
        if (letterSpacingString != null) {
            paint.setLetterSpacing(Float.parseFloat(letterSpacingString));
        }

        final int FontId = typedArray.getResourceId(3, 0);
        typedArray.recycle();

        final TypedValue typedValue = new TypedValue();
        final Typeface tf;

        // A zero id means the style names no font; a null typeface puts the paint back on the
        // default.
        if (FontId != 0 && !context.isRestricted()) {
            tf = ResourcesCompat.getFont(context, FontId);
        } else {
            tf = null;
        }

        paint.setTypeface(tf);

        paint.getTextBounds(text, 0, text.length(), textBounds);
        final int textHeight = textBounds.height();

        // Center alignment makes w/2 the horizontal middle, and the baseline (h + textHeight)/2
        // centers the glyph bounds, e.g. h 48 and textHeight 14 give baseline 31. The path changes
        // only here, on a size change.
        paint.getTextPath(text, 0, text.length(), w / 2, (h + textHeight) / 2, textPath);

        roundRectPath = new android.graphics.Path();
        final RectF rect = new RectF(0, 0, w, h);
        rect.inset(paint.getStrokeWidth(), paint.getStrokeWidth());
        roundRectPath.addRoundRect(rect, cornerRadius, cornerRadius, android.graphics.Path.Direction.CW);

        // Each corner arc sits in a square of side d; e.g. radius 8 and stroke 2 give arcOffset 10
        // and d 20, so the top-left oval spans 1 to 20.
        final float arcOffset = cornerRadius + paint.getStrokeWidth();
        final float d = arcOffset * 2f;

        strokePath = new android.graphics.Path();
        // Starts and ends at the left edge's middle and runs clockwise over the four corners;
        // arcTo with forceMoveTo false joins each arc by a straight line, forming the edges.
        strokePath.moveTo((paint.getStrokeWidth()) / 2f, (h / 2f));
        strokePath.lineTo((paint.getStrokeWidth()) / 2f, arcOffset);
        strokePath.arcTo((paint.getStrokeWidth()) / 2f, (paint.getStrokeWidth()) / 2f, d, d, 180, 90, false);
        strokePath.arcTo(w - d, (paint.getStrokeWidth()) / 2f, w - (paint.getStrokeWidth()) / 2f, d, -90, 90, false);
        strokePath.arcTo(w - d, h - d, w - (paint.getStrokeWidth()) / 2f, h - (paint.getStrokeWidth()) / 2f, 0, 90, false);
        strokePath.arcTo((paint.getStrokeWidth()) / 2f, h - d, d, h - (paint.getStrokeWidth()) / 2f, 90, 90, false);
        strokePath.lineTo((paint.getStrokeWidth()) / 2f, (h / 2f));

        final PathMeasure pathMeasure = new PathMeasure(strokePath, false);
        // One dash of this length covers the whole open outline.
        pathLength = pathMeasure.getLength();
    }

    /**
     * Called by the animator on each frame; invalidating redraws with the new dash offset.
     */
    @Keep
    public void setPercent(final float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    public void setText(final String text) {
        setText((CharSequence) text);

        // onSizeChanged upper-cases and draws this stored field rather than the TextView text.
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    public static class EaseInOutInterpolator implements Interpolator {

        public EaseInOutInterpolator(final int ease) {
            // The ease factor is not used
        }

        @Override
        public float getInterpolation(final float input) {
            // Quintic ease in and out: 0.5 maps to 0.5 and 1 to 1, and 0.25 gives 0.5 times 0.5 to
            // the fifth, about 0.016.
            if (input < 0.5)
                return (float) (0.5 * Math.pow(input * 2, 5));
            else
                return (float) (0.5 * (Math.pow((input - 0.5f) * 2 - 1, 5) + 2));
        }
    }

    public static final float[] PERCENT_RANGE = new float[]{1F, 0F};

}

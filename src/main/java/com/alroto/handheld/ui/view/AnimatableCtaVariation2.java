/*
 * Call-to-action painted by hand: a rounded background, a full-width colour band whose lower edge
 * rises to the top on each pass, and the label knocked out of that band so it contrasts with
 * whatever lies beneath. onSizeChanged loads the label style and builds the text and background
 * paths. The animator drives setPercent, which rebuilds the band-dependent paths in updatePaths
 * for onDraw to paint. The animator restarts itself when it ends and swaps the two colours when it
 * starts, so the loop runs until the view is detached.
 */
package com.alroto.handheld.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Interpolator;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.lionsgate.norvefen.R;

import androidx.core.content.res.ResourcesCompat;

import animation.CtaAnimationView;

public final class AnimatableCtaVariation2 extends AppCompatTextView implements CtaAnimationView {

    public static final float[] PERCENT_VALUES = {1F, 0F};

    public final Rect textBounds = new Rect();
    public final float cornerRadius;
    public final Paint paint;
    public Path backgroundPath = new Path();
    public final Path borderPath = new Path();
    public final Path textPath = new Path();
    public final Path fillPath = new Path();
    public final Path remainderPath = new Path();
    public final Path progressPath = new Path();
    public final ObjectAnimator animator;
    public final Animator.AnimatorListener animatorListener;
    public final Interpolator interpolator = new QuintEaseInOutInterpolator(5);

    public int width = 0;
    public int height = 0;
    public float percent = 0f;
    public int colorFrom;
    public int colorTo;
    public String text;
    private boolean resumeOnAttach;

    public AnimatableCtaVariation2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        colorFrom = ContextCompat.getColor(context, R.color.color07);
        colorTo = ContextCompat.getColor(context, R.color.btn_text_color);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.paintRadius);

        animator = ObjectAnimator.ofFloat(this, "percent", PERCENT_VALUES);

        // Swapping at each start makes a pass open exactly as the last one closed. At percent 0
        // the view shows colorFrom behind colorTo text. After the swap, percent 1 fills the band
        // in the old colorFrom, and the text shows the old colorTo background.
        animatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                // Restarting here loops forever, with each pass beginning after the 100 ms start
                // delay.
                animator.start();
            }

            @Override
            public void onAnimationStart(final Animator animation) {
                super.onAnimationStart(animation);
                final int temp = colorFrom;
                colorFrom = colorTo;
                colorTo = temp;
            }
        };

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        animator.setStartDelay(100L);
        animator.setDuration(5000L);
        animator.setInterpolator(interpolator);
        animator.addListener(animatorListener);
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
        super.onDetachedFromWindow();
        // isStarted is also true during the start delay, so a pass that has not yet begun is still
        // resumed on reattach.
        resumeOnAttach = animator.isStarted();
        // cancel also calls onAnimationEnd, which would restart the loop. Removing the listener
        // around it and then re-adding it keeps the loop working for the next start.
        animator.removeListener(animatorListener);
        animator.cancel();
        animator.addListener(animatorListener);
    }

    public final void updatePaths() {
        progressPath.rewind();
        // The band covers the full width and the top height * percent pixels; for example, percent
        // 0.5 on a 48 px tall view covers rows 0 to 24.
        progressPath.addRect(new RectF(0, 0, width, height * percent), Path.Direction.CW);

        final float rectWidth = width;
        final float rectHeight = height;
        final float inset = 0.5f;

        borderPath.rewind();
        // Each corner arc lies on a square of side 2 * (cornerRadius + 0.5), and each moveTo lands
        // on the next arc's start point. The path therefore holds only the four corner arcs, and
        // the intersect below keeps the part inside the band.
        final float cornerDiameter = (cornerRadius + inset) * 2f;
        float right = cornerDiameter;
        float top = cornerDiameter;
        borderPath.arcTo(0, 0, right, top, 180f, 90f, false);
        borderPath.moveTo(rectWidth - (cornerRadius + inset), 0);
        borderPath.arcTo(rectWidth - cornerDiameter, 0, rectWidth, cornerDiameter, -90f, 90f, false);
        borderPath.moveTo(rectWidth, rectHeight - (cornerRadius + inset));
        borderPath.arcTo(rectWidth - cornerDiameter, rectHeight - cornerDiameter, rectWidth, rectHeight, 0, 90f, false);
        borderPath.moveTo((cornerRadius + inset), rectHeight);
        borderPath.arcTo(0, rectHeight - cornerDiameter, cornerDiameter, rectHeight, 90f, 90f, false);

        borderPath.op(borderPath, progressPath, Path.Op.INTERSECT);

        // The band minus the glyphs, clipped to the rounded background, is later filled in
        // colorTo. This leaves the label as holes through which the background shows.
        fillPath.op(progressPath, textPath, Path.Op.DIFFERENCE); // Get the filled progress without text
        fillPath.op(backgroundPath, Path.Op.INTERSECT);

        // Glyph parts outside the band are also filled in colorTo, which completes the label
        // there.
        remainderPath.op(textPath, progressPath, Path.Op.DIFFERENCE);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        paint.setColor(colorFrom);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(backgroundPath, paint);

        paint.setColor(colorTo);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(fillPath, paint);

        canvas.drawPath(remainderPath, paint);

        paint.setColor(colorTo);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(borderPath, paint);
    }

    @Override
    public void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.width = width;
        this.height = height;


        final Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("View " + this + " not attached to a context.");
        }
        final int[] attr = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.textAllCaps, android.R.attr.fontFamily, android.R.attr.letterSpacing};
        final TypedArray typedArray = context.obtainStyledAttributes(R.style.LinkText, attr);

        // Defaults to caps when the attribute is absent. If setText has not run, the text set on
        // the view is used. After this, getText returns the uppercased value.
        if (text == null) {
            text = super.getText().toString();
        }
        final boolean isShowAllCaps = typedArray.getBoolean(2, true);
        if (isShowAllCaps) {
            text = text.toUpperCase();
        }

        final String fontSize = typedArray.getString(0);
        if (fontSize != null) {
            // The size string is assumed to end in a two-character unit; for example, "14.0sp"
            // gives 14.0, which is then scaled as sp for the display.
            float size = Float.parseFloat(fontSize.substring(0, fontSize.length() - 2));
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        }

        final String letterSpacing = typedArray.getString(4);
        if (letterSpacing != null) {
            paint.setLetterSpacing(Float.parseFloat(letterSpacing));
        }

        final int fontId = typedArray.getResourceId(3, 0);
        typedArray.recycle();
        Typeface typeface = null;
        // A style with no font, or a restricted context, leaves typeface null, which gives the
        // default typeface.
        if (fontId != 0) {
            final TypedValue value = new TypedValue();
            if (!context.isRestricted()) {
                typeface = ResourcesCompat.getFont(context, fontId);
            }
        }
        paint.setTypeface(typeface);

        // CENTER alignment makes x the horizontal middle. y puts the baseline half the text height
        // below the centre; for example, height 48 and text height 14 give y = 31.
        final int x = width / 2;
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int textHeight = textBounds.height();
        final int y = (height + textHeight) / 2;
        paint.getTextPath(text, 0, text.length(), x, y, textPath);
        final float cornerRadius = this.cornerRadius;
        final Path backgroundPath = new Path();
        backgroundPath.addRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, Path.Direction.CW);
        this.backgroundPath = backgroundPath;
        updatePaths();
    }

    @Keep
    public void setPercent(final float percent) {
        this.percent = percent;
        updatePaths();
        invalidate();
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

    /**
     * Quintic ease-in-out, flat at both ends and steep around the middle; for example, 0.25 maps
     * to about 0.016, 0.5 to 0.5 and 0.75 to about 0.984.
     */
    public static class QuintEaseInOutInterpolator implements Interpolator {
        public QuintEaseInOutInterpolator(final int power) {
        }

        @Override
        public float getInterpolation(final float value) {
            return (float) (value < 0.5f
                    ? 0.5 * Math.pow(value * 2f, 5)
                    : (0.5 * Math.pow((value - 0.5f) * 2f - 1f, 5) + 1.0));
        }
    }
}

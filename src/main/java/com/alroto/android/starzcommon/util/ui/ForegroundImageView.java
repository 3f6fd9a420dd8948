/*
 * Draws an optional foreground drawable on top of the image and keeps that drawable in step with
 * the view. setForegroundResource and setForegroundDrawable install it. onSizeChanged keeps its
 * bounds equal to the view's size. The state, hotspot and jump overrides pass the view's touch and
 * focus changes on to it. verifyDrawable lets its own invalidations and scheduled frames reach
 * this view.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * Card image that draws a foreground drawable (the card's ripple) over the picture. It draws the
 * foreground itself, since View's own foreground needs API 23.
 */
public class ForegroundImageView extends AppCompatImageView {
    /**
     * Assign it only through setForegroundDrawable, which sets the callback, state and bounds; the
     * draw and state overrides just check it for null.
     */
    public Drawable foregroundDrawable;

    public ForegroundImageView(Context context) {
        super(context);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForegroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setForegroundResource(int drawableId) {
        // A resource id of 0 clears the foreground instead of loading a drawable.
        setForegroundDrawable(drawableId == 0 ? null : ContextCompat.getDrawable(getContext(), drawableId));
    }

    public void setForegroundDrawable(Drawable drawable) {
        // Setting the same instance again returns at once, so it causes no relayout or redraw.
        if (foregroundDrawable == drawable) {
            return;
        }
        if (foregroundDrawable != null) {
            // The old drawable's callback and pending frames are removed so it can no longer
            // invalidate or animate this view.
            foregroundDrawable.setCallback(null);
            unscheduleDrawable(foregroundDrawable);
        }
        foregroundDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                // The state is copied now, so a drawable set while the view is pressed or focused
                // shows that at once.
                drawable.setState(getDrawableState());
            }
            // Before the first layout the width and height are 0, and onSizeChanged supplies the
            // real bounds later.
            drawable.setBounds(0, 0, getWidth(), getHeight());
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foregroundDrawable != null) {
            foregroundDrawable.setBounds(0, 0, w, h);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super.draw puts the foreground over the picture.
        super.draw(canvas);
        if (foregroundDrawable != null) {
            foregroundDrawable.draw(canvas);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, the foreground's invalidations and animation frames would be ignored.
        return super.verifyDrawable(who) || who == foregroundDrawable;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundDrawable != null) {
            foregroundDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foregroundDrawable != null && foregroundDrawable.isStateful()) {
            foregroundDrawable.setState(getDrawableState());
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (foregroundDrawable != null) {
            foregroundDrawable.setHotspot(x, y);
        }
    }
}

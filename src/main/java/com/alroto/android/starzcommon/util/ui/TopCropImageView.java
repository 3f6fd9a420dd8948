/*
 * Image view that scales its drawable to cover the padded content area and keeps the drawable's
 * top-left corner pinned, so any overflow is cut at the bottom or right. setFrame recomputes the
 * matrix before the new frame is applied, and onLayout recomputes it again once the size is final.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class TopCropImageView extends AppCompatImageView
{
    public TopCropImageView(Context context, AttributeSet set) {
        super(context, set);
        setScaleType(ImageView.ScaleType.MATRIX); // REQUIRED
    }

    public final void applyTopCrop() {
        Drawable d = getDrawable();
        if (d != null) {
            int pt, pb, pl, pr;
            pr = this.getPaddingRight();
            pl = this.getPaddingLeft();
            pb = this.getPaddingBottom();
            pt = this.getPaddingTop();
            Matrix m = getImageMatrix();
            int viewWidth = (getWidth() - pl) - pr;
            int viewHeight = (getHeight() - pt) - pb;

            float scale;
            int dwidth = d.getIntrinsicWidth();
            int dheight = d.getIntrinsicHeight();
            // This cross-multiplied aspect test picks the larger ratio, so the drawable always
            // covers the view: a 200x100 drawable in a 100x100 view scales by height to 1 and
            // shows its left half.
            if (dwidth * viewHeight > viewWidth * dheight) {
                scale = (float) viewHeight / (float) dheight; // scale by height
            } else {
                scale = (float) viewWidth / (float) dwidth; // scale by width
            }

            // crop from top always
            m.setScale(scale, scale);
            // setScale resets the matrix with no translation, so the drawable's origin stays at
            // the top-left.
            setImageMatrix(m);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyTopCrop();
    }

    @Override
    public boolean setFrame(int l, int t, int r, int b) {
        applyTopCrop();
        return super.setFrame(l, t, r, b);
    }
}

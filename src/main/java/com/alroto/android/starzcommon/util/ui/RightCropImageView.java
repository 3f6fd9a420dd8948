package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class RightCropImageView extends AppCompatImageView
{
    public RightCropImageView(Context context, AttributeSet set) {
        super(context, set);
        // The image matrix is only used in MATRIX mode; any other scale type would ignore the
        // scale set in applyRightCrop.
        setScaleType(ImageView.ScaleType.MATRIX); // REQUIRED
    }

    public final void applyRightCrop() {
        Drawable d = getDrawable();
        if (d != null) {
            Matrix m = getImageMatrix();
            int viewWidth = (getWidth() - this.getPaddingLeft()) - this.getPaddingRight();
            int viewHeight = (getHeight() - this.getPaddingTop()) - this.getPaddingBottom();
            float ratioX = viewWidth / (float) d.getIntrinsicWidth();
            float ratioY = viewHeight / (float) d.getIntrinsicHeight();
            float minRatio;
            // Uses the larger ratio, so the drawable covers the view and is shifted to keep its
            // right edge at the view's right edge. A 200x100 drawable in a 100x100 view scales by
            // 1 and shows its right half.
            if (d.getIntrinsicWidth() * viewHeight > d.getIntrinsicHeight() * viewWidth) {
                minRatio = ratioY;
            } else {
                minRatio = ratioX;
            }
            m.setScale(minRatio, minRatio);
            m.postTranslate(viewWidth - d.getIntrinsicWidth() * minRatio, 0);
            setImageMatrix(m);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyRightCrop();
    }

    @Override
    public boolean setFrame(int l, int t, int r, int b) {
        // This runs before super.setFrame and still sees the previous size; onLayout repeats it
        // with the new bounds.
        applyRightCrop();
        return super.setFrame(l, t, r, b);
    }
}

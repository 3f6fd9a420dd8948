/*
 * Hosts a ProgressSurfaceView and copies its own alpha and visibility onto it, so showing, hiding
 * or fading the container also drives the surface. While visible it also swallows touches.
 */
package com.alroto.android.starzcommon.util.ui.special;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ProgressSurfaceContainer extends FrameLayout
{
    /*.............................
    ............ Instances .........
    .............................*/

    public ProgressSurfaceView progressView;

    public ProgressSurfaceContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);
        // Keeps the most recently added ProgressSurfaceView and matches it at once to the
        // container's current alpha and visibility.
        if (child instanceof ProgressSurfaceView) {
            progressView = (ProgressSurfaceView) child;
            progressView.setAlpha(getAlpha());
            progressView.setVisibility(getVisibility());
        }
    }

    /**
     * Returning true consumes the event so views behind the container get nothing; when it is not
     * visible, the FrameLayout default decides.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // always intercept touch when visible
        return (getVisibility() == View.VISIBLE) || super.onTouchEvent(event);
    }

    /*.............................
       ....... SurfaceView Surrogate ..
       .............................*/

    @Override
    public void setAlpha(float alpha)
    {
        super.setAlpha(alpha);
        // Passes the value on only when it differs, which avoids needless updates of the surface's
        // paint alpha.
        if (progressView != null && progressView.getAlpha() != alpha) {
            progressView.setAlpha(alpha);
        }
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Same guard for visibility; until a ProgressSurfaceView has been added, only the
        // container changes.
        if (progressView != null && progressView.getVisibility() != visibility) {
            progressView.setVisibility(visibility);
        }
    }

}

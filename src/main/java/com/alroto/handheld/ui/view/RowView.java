/*
 * BaseRowView whose carousel scroll listener is registered only while the row is attached to a
 * window: added after the base attach and removed after the base detach, so a detached row gets no
 * scroll callbacks.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class RowView extends BaseRowView
{
    public RowView(Context context)
    {
        super(context);
    }

    public RowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RowView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        carouselView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        carouselView.removeOnScrollListener(scrollListener);
    }
}

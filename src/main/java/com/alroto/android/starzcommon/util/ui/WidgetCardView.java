package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.alroto.android.starzcommon.util.AppUtils;

import app.dialog.WidgetSpec;

/**
 * Base card bound to a WidgetSpec. The listener and the Glide request manager are looked up from
 * the view hierarchy on each call.
 */
public abstract class WidgetCardView extends FrameLayout
{
    public final String TAG = this.getClass().getSimpleName();
    private RequestManager glide;

    public WidgetCardView(Context context) {
        super(context);
    }

    public WidgetCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // DONT CALL init here
    }

    public WidgetCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public abstract WidgetCardView init();

    public abstract void update(WidgetSpec item);

    public abstract void refresh();

    public abstract void select(boolean selectBY);

    public abstract void unselect(boolean selectBY);

    public abstract WidgetSpec getModel();

    /**
     * Lookup order is the nearest WidgetCardView ancestor, then the fragment holding this view,
     * then the Context. The first that implements CardListener wins, and the result is null when
     * none does.
     */
    public CardListener getListener()
    {
        CardListener listener = null;
        Fragment f = AppUtils.findFragmentForView(this);
        WidgetCardView p = getFirstParent(this);
        if (p instanceof CardListener) {
            listener = (CardListener) p;
        } else if (f instanceof CardListener) {
            listener = (CardListener) f;
        } else if (getContext() instanceof CardListener) {
            listener = (CardListener) getContext();
        }
        return listener;
    }

    /**
     * Gets glide from the fragment holding this card, or else from its activity.
     *
     * @return Glide to be used
     */
    public RequestManager getGlide() {
        if (glide != null) {
            return glide;
        }

        Fragment f = AppUtils.findFragmentForView(this);

        if (f != null) {
            return Glide.with(f);
        } else {
            // With no fragment found, the Context must be a FragmentActivity, or this cast throws
            // ClassCastException.
            return Glide.with((FragmentActivity)getContext());
        }
    }

    /**
     * Same order as getListener(), but it matches the requested type. An ancestor implementing a
     * different CardListener is passed over for the fragment or the Context.
     */
    public <T extends CardListener> T getListener(Class<T> clazz)
    {
        T listener = null;
        Fragment f = AppUtils.findFragmentForView(this);

        WidgetCardView p = getFirstParent(this);
        if (p != null && clazz.isAssignableFrom(p.getClass())) {
            listener = (T) p;
        } else if (f != null && clazz.isAssignableFrom(f.getClass())) {
            listener = (T) f;
        } else if (getContext() != null && clazz.isAssignableFrom(getContext().getClass())) {
            listener = (T) getContext();
        }
        return listener;
    }

    /**
     * Starts from the parent, so the given view is never returned itself. Returns null for a null
     * view or when no ancestor is a WidgetCardView.
     */
    public static WidgetCardView getFirstParent(View view)
    {
        if(view == null){
            return null;
        }

        ViewParent parentView = view.getParent();
        while (!(parentView instanceof WidgetCardView) && parentView != null) {
            parentView = parentView.getParent();
        }
        return (WidgetCardView) parentView;
    }

    /**
     * Marker type; listeners are found by instanceof checks in getListener.
     */
    public interface CardListener {
    }

}

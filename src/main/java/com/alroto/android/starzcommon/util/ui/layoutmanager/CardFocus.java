package com.alroto.android.starzcommon.util.ui.layoutmanager;

import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;

/**
 * Focus helpers of the layout managers: the card that holds a focused view, and the next focus
 * searched from the window's root.
 */
public final class CardFocus {
    private CardFocus() {
    }

    /**
     * The card, a direct child of recyclerView, that holds the focused view; null when the view
     * is not inside one.
     */
    public static WidgetCardView findCard(View focused, RecyclerView recyclerView) {
        View view = focused;
        while (view != null) {
            final ViewParent parent = view.getParent();
            if (parent == recyclerView) {
                return view instanceof WidgetCardView ? (WidgetCardView) view : null;
            }
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Next focus in the given direction searched from the window's root, or null to let the
     * default search go on.
     */
    public static View findNextFocus(String tag, Object layoutManager, int direction, View focused, View host, int hostPosition) {
        if (focused == null) {
            return null;
        }
        final View root = focused.getRootView();
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        return FocusFinder.getInstance().findNextFocus((ViewGroup) root, focused, direction);
    }
}

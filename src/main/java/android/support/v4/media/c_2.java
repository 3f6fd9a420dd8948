package android.support.v4.media;

import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.util.ui.BaseCardView2;
import com.lionsgate.norvefen.R;

/**
 * Shrinker outline helpers shared by the focus managers, the player error report and the
 * affiliate list request.
 */
public final class c_2 {
    private c_2() {
    }

    /**
     * The card, a direct child of recyclerView, that holds the focused view; null when the view
     * is not inside one.
     */
    public static BaseCardView2 a(View focused, RecyclerView recyclerView) {
        View view = focused;
        while (view != null) {
            final ViewParent parent = view.getParent();
            if (parent == recyclerView) {
                return view instanceof BaseCardView2 ? (BaseCardView2) view : null;
            }
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Next focus in the given direction searched from the window's root, or null to let the
     * default search go on.
     */
    public static View d(String tag, Object layoutManager, int direction, View focused, View host, int hostPosition) {
        if (focused == null) {
            return null;
        }
        final View root = focused.getRootView();
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        return FocusFinder.getInstance().findNextFocus((ViewGroup) root, focused, direction);
    }

    public static String j(String a, String b, String c) {
        return a + b + c;
    }

    /** URL resource of an affiliate list request type (1 = all, 2 = one affiliate). */
    public static int e(int type) {
        return R.string.urlCloudPassAffiliates;
    }
}

package app.ui;

import android.content.Context;

import app.account.CachedModel;

/**
 * Holds the item model and context next to the manager given to the superclass; position starts at
 * 0.
 */
public class ScreenPagerAdapter extends androidx.fragment.app.d0_2 {
    public androidx.fragment.app.y_2 fragmentManager;
    public Context context;
    public final CachedModel items;
    public int position;

    public ScreenPagerAdapter(
            CachedModel items,
            androidx.fragment.app.y_2 fm,
            Context context) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.items = items;
    }
}

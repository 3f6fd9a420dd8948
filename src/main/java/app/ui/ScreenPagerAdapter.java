package app.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.account.CachedModel;
import app.dialog.ListenedFragment;

import com.lionsgate.norvefen.R;

/**
 * Holds the item model and context next to the manager given to the superclass; position starts at
 * 0. The view-all pager: one sorted grid of the group per tab, in the order the view-all screen
 * reports them (0 popular, 1 A-Z, 2 release year). basePadding is the header height handed to
 * grids created later as their top padding.
 */
public class ScreenPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    public static final int[] SORT_MODES = {110, 100, 120};
    public static final int[] TAB_TITLES = {R.string.view_all_sort_popular, R.string.view_all_sort_a_z, R.string.view_all_sort_release_year};

    public androidx.fragment.app.FragmentManager fragmentManager;
    public Context context;
    public final CachedModel items;
    public int position;
    public int basePadding;

    public ScreenPagerAdapter(
            CachedModel items,
            androidx.fragment.app.FragmentManager fm,
            Context context) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return SORT_MODES.length;
    }

    @Override
    public Fragment getItem(int position) {
        SortedGridFragment fragment = ListenedFragment.newInstance(SortedGridFragment.class, SortedGridFragment.SortedGridCallbacks.class);
        Bundle b = fragment.getArguments();
        b.putParcelable("GROUP", items);
        b.putInt("SortByMode", SORT_MODES[position]);
        b.putInt("TopPadding", basePadding);
        // SpanCount and CardVertSpan hold resource ids, which the grid resolves.
        b.putInt("SpanCount", R.integer.grid_view_all_col_span);
        b.putInt("CardVertSpan", R.dimen.grid_view_all_vertical_spacing);
        b.putParcelable("ListItemView", new app.update.ClassHolder(com.alroto.handheld.ui.view.ListCardView.class));
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TAB_TITLES[position]);
    }
}

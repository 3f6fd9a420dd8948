package app.ui;

import androidx.fragment.app.Fragment;

/**
 * A list screen with a filter panel that its toolbar can show or hide
 * (SubscriptionClickListener's default action hides it).
 */
public abstract class FilterListFragment extends Fragment {
    public abstract void showFilters(boolean show);
}

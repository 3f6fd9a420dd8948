/*
 * Shows a grid of catalog content ordered by a mode read from the "SortByMode" argument, with the
 * grid itself built through BaseGridFragment. onCreate reads the mode before the parent's
 * onCreate, and onCreateView inflates the grid layout and calls initGrid, which relies on the span
 * count and card view classes that the parent's onCreate has already read.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.account.CatalogContent;
import app.dialog.ListenedFragment;

import com.lionsgate.norvefen.R;

import java.util.Collections;
import java.util.List;

public class SortedGridFragment extends BaseGridFragment<SortedGridFragment, SortedGridFragment.SortedGridCallbacks> {

    public interface SortedGridCallbacks extends ListenedFragment.FragmentListener<SortedGridFragment> {

    }

    /**
     * Holds 100, 110 or 120 to sort, or DEFAULT_SORT (0) to leave the order as given.
     */
    public int sortMode;
    public static final int DEFAULT_SORT = 0;

    @SuppressWarnings("unchecked")
    @Override
    public List<CatalogContent> sortContent(List<CatalogContent> grid) {
        // Sort modes come from the "SortByMode" argument
        switch (this.sortMode) {
            // The list is sorted in place and the same list is returned: 100 by name, 110 by
            // popularity, 120 by count from highest to lowest; any other mode leaves it unchanged.
            case 100:
                Collections.sort(grid, CatalogContent.nameComparator);
                break;
            case 110:
                Collections.sort(grid, CatalogContent.popularityComparator);
                break;
            case 120:
                Collections.sort(grid, Collections.reverseOrder(CatalogContent.countComparator));
                break;
        }
        return grid;
    }

    @Override
    public String getScreenName() {
        // Uses contentGroup's string form, so it depends on the "GROUP" argument read in onCreate.
        return "SortableContent-" + contentGroup;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. logTag gets the mode appended, for example
        // "SortedGridFragment110".
        this.sortMode = getArguments().getInt("SortByMode", DEFAULT_SORT);
        logTag += this.sortMode;
        // The parent's onCreate runs only after the mode is stored.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
        // Inflated with attachToRoot false, so the fragment framework adds the view.
        View rootView = inflater.inflate(R.layout.grid_fragment, parent, false);
        // Safe to call here because onCreate has already run, as initGrid needs.
        initGrid(rootView, saveInstanceState);
        return rootView;
    }
}

/*
 * Model for the season selector. It collects the order numbers of the content's children of type
 * Season that are not coming soon and have children of their own, sorted by index, and it picks an
 * initial selection. selectedNumber is the only field that can change after construction.
 */
package app.ui.model;

import app.account.CatalogContent;
import app.account.EntityHelper;
import app.dialog.WidgetSpec;
import app.norvefen.catalog.ContentType;
import com.alroto.handheld.ui.view.SeasonSelectView;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SeasonRow extends WidgetSpec {
    public final CatalogContent season;
    public final List<Integer> episodeNumbers;
    public int selectedNumber;

    public SeasonRow(CatalogContent season) {
        this.season = season;
        episodeNumbers = new ArrayList<>();
        List<CatalogContent> episodes = season.getChildrenOfType(ContentType.Season);
        // Sorting by indexComparator sets the order of episodeNumbers, and the positions shown by
        // describe depend on that order.
        Collections.sort(episodes, CatalogContent.indexComparator);
        for (CatalogContent e : episodes) {
            if (!e.isComingSoonInSeason() && e.getChildCount() > 0) {
                episodeNumbers.add(e.order);
            }
        }
        // The selection prefers the most important video's season number and falls back to the
        // first collected number; with neither, selectedNumber stays 0. The chosen number need not
        // be in episodeNumbers.
        CatalogContent mostImportant = EntityHelper.getMostImportantVideo(season, true);
        if (mostImportant != null) {
            selectedNumber = mostImportant.getSeasonNumber();
        } else if (!episodeNumbers.isEmpty()) {
            selectedNumber = episodeNumbers.get(0);
        }
    }

    @Override public Class<? extends WidgetCardView> getViewClass() {
        return SeasonSelectView.class;
    }

    public int getCount() {
        return episodeNumbers.size();
    }

    public String describe() {
        // Shows the selection and its position in the list: numbers [1, 2, 4] with 4 selected give
        // [4=>2], and a number not in the list shows -1.
        return "[" + selectedNumber + "=>" + episodeNumbers.indexOf(selectedNumber) + "]";
    }
}

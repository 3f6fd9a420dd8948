/*
 * Widget spec that carries one recent search query string to the recent search view, stored
 * unchanged.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.RecentSearchView;

import app.dialog.WidgetSpec;

public class RecentSearchItem extends WidgetSpec {
    public final String query;

    public RecentSearchItem(String query) {
        this.query = query;
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return RecentSearchView.class;
    }
}

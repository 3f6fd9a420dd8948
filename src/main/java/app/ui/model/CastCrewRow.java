/*
 * Model for the cast-and-crew widget, which CastNCrewView renders. At construction it copies the
 * item's credits for the codes W, D and C into its own writers, directors and cast lists.
 */
package app.ui.model;

import app.account.CatalogContent;
import app.account.RoleGroup;
import app.dialog.WidgetSpec;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.CastNCrewView;

import java.util.ArrayList;
import java.util.List;

public class CastCrewRow extends WidgetSpec {
    public final CatalogContent item;
    public final List<RoleGroup> directors;
    public final List<RoleGroup> writers;
    public final List<RoleGroup> cast;

    public CastCrewRow(CatalogContent item) {
        this.directors = new ArrayList<>();
        this.writers = new ArrayList<>();
        this.cast = new ArrayList<>();
        this.item = item;
        // Each list is a new ArrayList, so later additions to or removals from the item's credit
        // lists do not reach this row.
        writers.addAll(item.getCreditsFor("W"));
        directors.addAll(item.getCreditsFor("D"));
        cast.addAll(item.getCreditsFor("C"));
    }

    @Override public Class<? extends WidgetCardView> getViewClass() {
        return CastNCrewView.class;
    }
}

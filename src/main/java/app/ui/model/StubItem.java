/*
 * Widget spec holding an index for the stub view; the index is stored as given, with no range
 * check.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.StubView;

import app.dialog.WidgetSpec;

public class StubItem extends WidgetSpec {
    public final int stubIndex;

    public StubItem(int index) {
        this.stubIndex = index;
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return StubView.class;
    }
}

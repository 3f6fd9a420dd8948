/*
 * Widget spec with no data of its own, drawn by the find-more button view.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.FindMoreButtonView;

import app.dialog.WidgetSpec;

public class FindMoreButtonItem extends WidgetSpec {

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return FindMoreButtonView.class;
    }
}

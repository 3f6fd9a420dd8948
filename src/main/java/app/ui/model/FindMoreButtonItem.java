package app.ui.model;

import com.alroto.android.starzcommon.util.ui.BaseCardView2;
import com.alroto.handheld.ui.view.FindMoreButtonView;

import app.dialog.WidgetSpec;

/**
 * Stateless widget spec that only selects FindMoreButtonView.
 */
public class FindMoreButtonItem extends WidgetSpec {

    @Override
    public Class<? extends BaseCardView2> getViewClass() {
        return FindMoreButtonView.class;
    }
}

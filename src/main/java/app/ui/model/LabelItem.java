/*
 * Widget spec holding a string resource id for the label view to display; the id is stored as
 * given and never checked.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.LabelView;

import app.dialog.WidgetSpec;

public class LabelItem extends WidgetSpec {
    public final int textResId;

    public LabelItem(int textResId)
    {
        this.textResId = textResId;
    }


    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return LabelView.class;
    }
}

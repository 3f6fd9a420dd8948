/*
 * Widget spec with literal label text, a style value and an optional badge, drawn by the same
 * label view as LabelItem. The two-argument constructor leaves the badge null.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.LabelView;

import app.dialog.WidgetSpec;

public class TextLabelItem extends WidgetSpec {
    public final String text;
    public final int style;
    public final Integer badge;

    public TextLabelItem(String text, int style)
    {
        this.text = text;
        this.style = style;
        this.badge = null;
    }

    public TextLabelItem(String text, int style, Integer badge)
    {
        this.text = text;
        this.style = style;
        this.badge = badge;
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return LabelView.class;
    }
}

/*
 * A ClickableSpan that forwards clicks to a replaceable listener. It draws its text in normalColor
 * without an underline and paints pressedColor as the text background.
 */
package app.dialog;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ColoredClickableSpan extends ClickableSpan {
    public final int normalColor;
    public final int pressedColor;
    /**
     * May stay null, in which case clicks do nothing.
     */
    public View.OnClickListener clickListener;

    public ColoredClickableSpan(int normalColor, int pressedColor) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
    }

    @Override
    public void onClick(View widget) {
        if (clickListener != null)
            clickListener.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(normalColor);
        ds.bgColor = pressedColor;
        ds.setUnderlineText(false);
    }
}

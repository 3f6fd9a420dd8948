/*
 * Clickable span over the label at the end of the shortened text; it passes taps to its
 * MoreTextController to expand.
 */
package app.filterdrawer;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class MoreTextSpan extends ClickableSpan {
    final public MoreTextController owner;


    public MoreTextSpan(@NonNull final MoreTextController owner) {
        super();
        this.owner = owner;
    }


    @Override
    public void onClick(View widget) {
        // When view-level clicking is enabled, that listener already calls tryExpand, so the span
        // does nothing.
        if (owner.clickEnabled) {
            return;
        }

        owner.tryExpand("ClickableSpan.onMoreTextClicked");
    }


    @Override
    public void updateDrawState(final TextPaint ds) {
        super.updateDrawState(ds);

        ds.setUnderlineText(false);
    }
}

/*
 * A shared touch listener that gives the touched view focus if it lacks it, then returns false so
 * the view's own touch handling still runs.
 */
package app.config2;

import android.view.MotionEvent;
import android.view.View;

public final class FocusOnTouchListener implements View.OnTouchListener {
    public static final FocusOnTouchListener INSTANCE = new FocusOnTouchListener();

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View v, MotionEvent motionEvent) {
        if (!v.hasFocus()) {
            v.requestFocus();
        }
        return false;
    }
}

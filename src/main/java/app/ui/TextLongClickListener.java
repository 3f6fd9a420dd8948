/*
 * Long-press handler for the video player's log views. It always shows the player controls first.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.alroto.handheld.ui.VideoPlayerFragment;

public final class TextLongClickListener implements View.OnLongClickListener {
    public final VideoPlayerFragment fragment;

    public TextLongClickListener(VideoPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        final VideoPlayerFragment fragment = this.fragment;
        fragment.showControls();
        TextView textView = fragment.logView;
        boolean consumed = false;

        // Long-pressing a visible log view updates that view with true and returns false, so the
        // event is not consumed.
        if (view == textView && textView.getVisibility() == View.VISIBLE) {
            fragment.updateLogVisibility(true);
        } else {
            TextView textView2 = fragment.svaLogView;
            if (view == textView2 && textView2.getVisibility() == View.VISIBLE) {
                fragment.updateSvaLogVisibility(true);
            } else {
                TextView textView3 = fragment.logView;
                // Otherwise, if either log view is gone, both are updated with false. The sva
                // update runs only when the first update returns true, and the press is consumed
                // only when both return true.
                if ((textView3 != null && textView3.getVisibility() == View.GONE) || ((textView2 = fragment.svaLogView) != null && textView2.getVisibility() == View.GONE)) {
                    if (!fragment.updateLogVisibility(false) || !fragment.updateSvaLogVisibility(false)) {
                    } else {
                        consumed = true;
                    }
                }
            }
        }

        return consumed;

    }
}

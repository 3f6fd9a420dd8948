package player;

import android.view.View;

/**
 * A deferred view task, selected by kind. Kind 1: sets the given visibility on the view (the
 * player toolbar shows itself again after its hide delay).
 */
public final class PlayerTaskRunnable implements Runnable {
    public final View view;
    public final int value;
    public final int kind;

    public PlayerTaskRunnable(View view, int value, int kind) {
        this.view = view;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            view.setVisibility(value);
        }
    }
}

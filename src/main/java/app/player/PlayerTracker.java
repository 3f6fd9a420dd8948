package app.player;

import com.alroto.android.starzcommon.util.L;

/**
 * Records the player's own actions. Only the toolbar action is tracked: it is written to the
 * debug log, since no analytics event is defined for it.
 */
public class PlayerTracker {
    public static final String TAG = "PlayerTracker";
    public static final PlayerTracker INSTANCE = new PlayerTracker();

    public int toolbarActions;

    public static PlayerTracker getInstance() {
        return INSTANCE;
    }

    /** A tap on an action of the player toolbar. */
    public void trackToolbarAction() {
        toolbarActions++;
        L.d(TAG, "toolbar action #" + toolbarActions);
    }
}

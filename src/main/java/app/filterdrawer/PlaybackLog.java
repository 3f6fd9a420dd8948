package app.filterdrawer;

import com.alroto.android.starzcommon.util.LogHelper;

/**
 * Log tag of the playback flow.
 */
public final class PlaybackLog {
    public static final LogHelper.Tag tag = new LogHelper.Tag("Playback");
}

// Stand-in for androidx.tvprovider.media.tv.TvContractCompat (androidx.tvprovider, not served): the content URIs used.
package androidx.tvprovider.media.tv;

import android.net.Uri;

/**
 * This stub holds only these three content URIs under the android.media.tv authority.
 */
public final class TvContractCompat {
    public static final String AUTHORITY = "android.media.tv";

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channel");
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/preview_program");
    }

    public static final class WatchNextPrograms {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/watch_next_program");
    }

    private TvContractCompat() {
    }
}

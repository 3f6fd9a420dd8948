// Stand-in for androidx.tvprovider.media.tv.WatchNextProgram (androidx.tvprovider, not served): the members the app calls.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;

public final class WatchNextProgram extends BaseProgram {
    WatchNextProgram(ContentValues values) {
        super(values);
    }

    public static WatchNextProgram fromCursor(Cursor cursor) {
        // Copies every cursor column as typed; the library reads only the program columns it
        // knows.
        return new WatchNextProgram(ValuesCursor.read(cursor));
    }

    public static final class Builder extends BaseProgram.Builder<Builder> {
        public Builder setWatchNextType(int type) {
            values.put("watch_next_type", type);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long time) {
            values.put("last_engagement_time_utc_millis", time);
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(values));
        }
    }
}

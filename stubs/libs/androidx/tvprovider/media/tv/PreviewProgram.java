// Stand-in for androidx.tvprovider.media.tv.PreviewProgram (androidx.tvprovider, not served): the members the app calls.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;

public final class PreviewProgram extends BaseProgram {
    PreviewProgram(ContentValues values) {
        super(values);
    }

    public static PreviewProgram fromCursor(Cursor cursor) {
        // Copies every cursor column as typed; the library reads only the program columns it
        // knows.
        return new PreviewProgram(ValuesCursor.read(cursor));
    }

    public long getChannelId() {
        Long id = values.getAsLong("channel_id");
        return id == null ? -1L : id;
    }

    public static final class Builder extends BaseProgram.Builder<Builder> {
        public Builder setChannelId(long channelId) {
            values.put("channel_id", channelId);
            return this;
        }

        public Builder setWeight(int weight) {
            values.put("weight", weight);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}

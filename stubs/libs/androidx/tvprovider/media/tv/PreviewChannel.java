// Stand-in for androidx.tvprovider.media.tv.PreviewChannel (androidx.tvprovider, not served): the members the app calls.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class PreviewChannel {
    private final ContentValues values;

    PreviewChannel(ContentValues values) {
        this.values = values;
    }

    public static PreviewChannel fromCursor(Cursor cursor) {
        // Copies every column of the row as the cursor types it; the library's fromCursor reads
        // only the channel columns it knows.
        return new PreviewChannel(ValuesCursor.read(cursor));
    }

    public long getId() {
        Long id = values.getAsLong("_id");
        return id == null ? -1L : id;
    }

    public CharSequence getDisplayName() {
        return values.getAsString("display_name");
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setDisplayName(CharSequence displayName) {
            values.put("display_name", displayName == null ? null : displayName.toString());
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            values.put("app_link_intent_uri", uri == null ? null : uri.toString());
            return this;
        }

        public PreviewChannel build() {
            return new PreviewChannel(new ContentValues(values));
        }
    }
}

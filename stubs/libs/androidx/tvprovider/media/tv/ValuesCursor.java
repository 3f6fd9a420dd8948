// Helper of the androidx.tvprovider stand-in (androidx.tvprovider, not served): copies a cursor row into ContentValues.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Copies the cursor's current row; integers, floats, blobs and nulls keep their type, others
 * become strings.
 */
final class ValuesCursor {
    static ContentValues read(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            if (cursor.isNull(i)) {
                values.putNull(column);
                continue;
            }
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(i));
                    break;
                default:
                    values.put(column, cursor.getString(i));
                    break;
            }
        }
        return values;
    }

    private ValuesCursor() {
    }
}

// Stand-in for the device's TV provider (authority android.media.tv, part of a TV's system image, not of any library): keeps the rows apps write.
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen's tables (channel, preview_program, watch_next_program), in memory: insert gives each row an _id,
 * query returns a table's rows (or one row by id), delete removes a row by id.
 */
public class TvProvider extends ContentProvider {
    /** Rows by table, then by _id. */
    public final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new LinkedHashMap<>());
    }

    /** The rows of one table, in insertion order. */
    public synchronized List<ContentValues> rows(String table) {
        Map<Long, ContentValues> rows = tables.get(table);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        table(uri).put(id, row);
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + uri.getPathSegments().get(0)), id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>();
        if (uri.getPathSegments().size() > 1) {
            ContentValues row = table(uri).get(ContentUris.parseId(uri));
            if (row != null) {
                rows.add(row);
            }
        } else {
            rows.addAll(table(uri).values());
        }
        String[] columns = projection;
        if (columns == null) {
            List<String> all = new ArrayList<>();
            for (ContentValues row : rows) {
                for (String key : row.keySet()) {
                    if (!all.contains(key)) {
                        all.add(key);
                    }
                }
            }
            columns = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() > 1) {
            return table(uri).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }
        int count = table(uri).size();
        table(uri).clear();
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = uri.getPathSegments().size() > 1 ? table(uri).get(ContentUris.parseId(uri)) : null;
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

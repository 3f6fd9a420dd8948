/*
 * Carries one ad media file as a row of the assets table. It is built either from a media URL plus
 * the ad's info, or from a database cursor. populateFromCursor copies the named columns into the
 * inherited fields, and toContentValues writes most of them back. The two paths round-trip the
 * same columns, except the row key and the fields that are reset on every load.
 */
package com.briridor.virtuososdk.ads.vast;

import android.content.ContentValues;
import android.database.Cursor;

import com.briridor.virtuososdk.ads.vast.model.Ads;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFile;

public class VirtuosoAdMediaFile extends VirtuosoFile {

    /**
     * The file id and metadata come from the ad info. The cursor constructor below passes the same
     * -1.0 and then overwrites its fields from the row.
     */
    public VirtuosoAdMediaFile(String mediaUrl, Ads.Ad.Info info, String clientAuthority) {
        super(info.id,mediaUrl,-1.0, info.metadata,clientAuthority);
        // ad file type
        this.fileType = 9;
    }

    @Override
    public void populateFromCursor(Cursor c) {
        // The cursor must include every column read here, because getColumnIndex returns -1 for a
        // missing column and that index cannot be read.
        int col = c.getColumnIndex("assetUrl");
        this.setUrl(c.getString(col));
        col = c.getColumnIndex("_id");
        this.setFileId(c.getString(col));
        col = c.getColumnIndex("metadata");
        this.metadata = c.getString(col);
        col = c.getColumnIndex("mimeType");
        this.mimeType = c.getString(col);
        col = c.getColumnIndex("currentSize");
        this.setCurrentSize(c.getLong(col));
        col = c.getColumnIndex("expectedSize");
        this.setExpectedSize(c.getLong(col));
        col = c.getColumnIndex("contentLength");
        this.contentLength = c.getLong(col);
        col = c.getColumnIndex("errorType");
        // The stored value is read as a long and narrowed to int.
        this.setErrorType((int)c.getLong(col));
        col = c.getColumnIndex("filePath");
        this.filePath = c.getString(col);
        this.fileId = c.getString(c.getColumnIndex("_id"));
        col = c.getColumnIndex("errorCount");
        this.setErrorCount(c.getLong(col));
        col = c.getColumnIndex("pending");
        // Pending is true only when the stored value is exactly 1; any other value reads as false.
        this.pending = c.getShort(col)==1;
        this.fileType = 9;
        col = c.getColumnIndex("_id");
        // The same _id column feeds both fileId, as text, and databaseId, as an int.
        this.databaseId = c.getInt(col);
        col = c.getColumnIndex("completeTime");
        this.completeTime = c.getLong(col);
        col = c.getColumnIndex("clientAuthority");
        this.clientAuthority = c.getString(col);
        col = c.getColumnIndex("contentState");
        this.contentState = c.getInt(col);
        col = c.getColumnIndex("httpStatusCode");
        this.httpStatusCode = c.getInt(col);
        // The resume offset and temp path are not kept in the table, so each load resets them.
        this.resumeOffset = 0;
        this.tempPath = null;
    }

    @Override
    public ContentValues toContentValues() {
        // _id, fileType, resumeOffset and tempPath are left out, so an update built from these
        // values never changes the row key.
        ContentValues assetValues = new ContentValues();

        assetValues.put("assetUrl", this.url);
        assetValues.put("metadata", this.metadata);
        assetValues.put("errorType", this.errorType);
        assetValues.put("expectedSize", this.expectedSize);
        assetValues.put("contentLength", this.contentLength);
        assetValues.put("currentSize", this.getCurrentSize());
        assetValues.put("filePath", this.filePath);
        assetValues.put("mimeType", this.mimeType);
        assetValues.put("errorCount", this.errorCount);
        // The boolean is read back by populateFromCursor as a short and compared with 1.
        assetValues.put("pending", this.pending);
        assetValues.put("completeTime", this.completeTime);
        assetValues.put("clientAuthority", this.clientAuthority);
        assetValues.put("contentState", this.contentState);
        assetValues.put("httpStatusCode", this.httpStatusCode);

        return assetValues;
    }

    public VirtuosoAdMediaFile(Cursor c)
    {
        // The superclass gets the URL and id straight from the row, with null metadata and
        // authority; populateFromCursor then fills every field, including those two again.
        super(c.getString(c.getColumnIndex("assetUrl")),c.getString(c.getColumnIndex("_id")),-1.0, null,null);
        populateFromCursor(c);
    }

}

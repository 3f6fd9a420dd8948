package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.data.content.uri.ContentUris2;
import sdk.engine.core.model.query.PlaybackInfo;
import sdk.engine.core.model.query.PlaybackInfoQuery;
import sdk.engine.core.model.query.SegmentQuery;

import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    public String filePath;

    public long bitrate = 0L;
    public long durationSeconds = -1L;
    public long targetDuration = 0L;

    public static final class ExistingSegmentState {
        public String filePath;
        public int httpStatusCode;
        public int errorType;
        public String mimeType;
        public double contentLength;
        public double currentSize;
        public double expectedSize;
    }

    public static class FragDescriptor {

                   public String url;
                   public String rawData;
                   public String rawAttribs;
                   public String rawTag;
                   public String encData;
                   public String encMethod;

                   public String fileSubtype;

                   public long duration;
                   public int fileType;

                   public int rawId;
                   public int rawParent;
                   public boolean encrypted;
                   public boolean isRaw = false;

                   public boolean containsAd = false;
                   public int fastplay = 0;

                   public int fpBitRate = 0;
                   public long expectedSize = -1L;
                   public int retryCount = 0;

        public FragDescriptor() {}
    }

    public static final class IntWrapper
    {
        public int count = 0;
    }

    /**
     * Only the encryption flag, URL and parent uuid come from the descriptor. Every other getter
     * returns a fixed value, and the segment type is always 1.
     */
    public static class FDWrapper implements ISegment {

                 public FragDescriptor descriptor;

                 public String parentUuid;

        @Override
        public boolean isEncrypted() {
                   // This throws if descriptor has not been assigned; the same holds for
                   // getAssetUrl.
                   return descriptor.encrypted ;
        }


        @Override
        public String getAssetUrl() {
                   return descriptor.url;
        }

        @Override
        public String getParentUuid() {
            return parentUuid;
        }


        @Override
        public int getSegmentType() {
            return 1;
        }


        @Override
        public String getFilePath() {
            return null;
        }

        @Override
        public boolean isDownloaded() {
            return false;
        }

        @Override
        public double getCurrentSize() {
            return 0;
        }

        @Override
        public int getErrorType() {
            return 0;
        }


        @Override
        public Bundle getExtras() {
            return null;
        }



        @Override
        public double getExpectedSize() {
            return 0;
        }


        @Override
        public int getId() {
            return 0;
        }


        @Override
        public double getContentLength() {
            return 0;
        }



    }

    public static class PlaybackInfoQueryResult implements PlaybackInfoQuery {
        public Cursor cursor;
        public VirtuosoSegmentedFile parent;
              public String assetId;
              public String selection;
              public String[] selectionArgs;
              public ContentResolver resolver;

        public int offset = 0;
        public int limit = -1;

        public boolean hasRows = false;
        public int[] columnIndexes = new int[10];
        /**
         * The order of these names sets the index order used in columnIndexes and nextInfo. It is
         * shared by every instance.
         */
        public static String[] columnNames = new String[]{ "filePath", "assetUrl", "_id", "errorType",
                "contentLength", "mimeType", "fileSubtype", "enc_fragment", "fastplay"
                , "containsAd" };

        public PlaybackInfoQueryResult(VirtuosoSegmentedFile parent, Context context, String assetId, String selection, String[] selectionArgs)
        {
            this.parent = parent;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.assetId = assetId;
            this.resolver = context.getContentResolver();
            // If the first page fails, the error is logged and hasRows stays false, so the caller
            // sees no results instead of an exception.
            try {
                loadBatch();
            } catch (Exception e) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem retrieving fragments for [" + parent.uuid + "]", new Object[]{ e });
                hasRows = false;
            }
        }

        @Override
        public void setLimit(int max) {
            this.limit = max;
        }

        public void close() {
            if ( cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        @Override
        public boolean hasResults() {
            return hasRows;
        }

        @Override
        public PlaybackInfo nextInfo() {
            PlaybackInfo info = null;
            if ( cursor != null && cursor.getCount() > 0 )
            {
                boolean advanced;
                // A freshly loaded cursor sits before its first row, so it needs moveToFirst
                // rather than moveToNext.
                if ( cursor.isBeforeFirst()) {
                    advanced = cursor.moveToFirst();
                }
                else {
                    advanced = cursor.moveToNext();
                }
                // The current page is used up, so this fetches the next page and tries again. The
                // retry ends when a page comes back empty or no query is made; the else branch
                // then clears hasRows and null is returned.
                if ( !advanced )
                {
                    loadBatch();
                    return nextInfo();
                }
                // The argument order must match columnNames and columnIndexes position by
                // position. The enc_fragment value counts as encrypted only when it equals 1.
                info = new PlaybackInfo(
                        cursor.getString(columnIndexes[0]),
                        cursor.getString(columnIndexes[1]),
                        cursor.getInt(columnIndexes[2]),
                        cursor.getInt(columnIndexes[3]),
                        cursor.getDouble(columnIndexes[4]),
                        cursor.getString(columnIndexes[5]),
                        cursor.getString(columnIndexes[6]),
                        cursor.getShort(columnIndexes[7]) == 1,
                        cursor.getInt(columnIndexes[8]),
                        cursor.getInt(columnIndexes[9])

                );
            }
            else
            {
                hasRows = false;
            }
            return info;
        }

        // Loads the next page of at most 1000 rows, never going past the optional overall limit.
        public final void loadBatch()
        {
            // The previous page is closed before it is replaced. The caller still has to call
            // close() for the last cursor.
            if ( cursor != null && !cursor.isClosed() )
            {
                cursor.close();
                cursor = null;
            }

            String sortOrder;
            // The page size is 1000 when no overall limit is set (limit of zero or less).
            // Otherwise it is the smaller of 1000 and the rows left under the limit. For example,
            // limit 2500 at offset 2000 gives 500, and at offset 2500 it gives 0, so no query is
            // made.
            int limit = this.limit <= 0 ? 1000 :this.limit - this.offset < 1000 ? this.limit - this.offset : 1000 ;
            if ( limit > 0 )
            {
                Uri uri = Uri.parse(ContentUris2.getContentUri(assetId) + "/parent/" + parent.uuid);
                // The LIMIT clause is carried inside the sort-order string. Sorting by segIndx and
                // then _id keeps the row order the same from page to page, so stepping the offset
                // neither skips nor repeats rows.
                sortOrder = String.format("segIndx ASC, _id ASC LIMIT %1d, %2d", offset, limit);
                cursor = resolver.query(uri, columnNames, selection, selectionArgs, sortOrder);
                offset += limit;
            }
            else
            {
                cursor = null;
            }
            hasRows = ( cursor != null && cursor.getCount() > 0 );
            // Column indexes are only refreshed when the page has rows. After an empty page they
            // keep their previous values.
            if ( hasRows )
            {
                for ( int i = 0; i < columnIndexes.length; ++i )
                {
                    columnIndexes[i] = cursor.getColumnIndex(columnNames[i]);
                }
            }
        }
    }

    public static class SegmentQueryResult implements SegmentQuery {
        public Cursor cursor;
        public VirtuosoSegmentedFile parent;
               public String assetId;
               public String selection;
               public String[] selectionArgs;
               public ContentResolver resolver;

        public int offset = 0;
        public boolean hasRows = false;


        public SegmentQueryResult(VirtuosoSegmentedFile parent, Context context, String assetId, String selection, String[] selectionArgs)
        {
            this.parent = parent;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.assetId = assetId;
            this.resolver = context.getContentResolver();
            try {
                loadBatch();
            } catch (Exception e) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem retrieving fragments for [" + parent.uuid + "]", new Object[]{ e });
                hasRows = false;
            }
        }

        public void close() {
            if ( cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        @Override
        public boolean hasRows() {
            return hasRows;
        }

        @Override
        public ISegment nextSegment() {
            VirtuosoFileSegment segment = null;
            if ( cursor != null && cursor.getCount() > 0 )
            {
                boolean advanced;
                if ( cursor.isBeforeFirst()) {
                    advanced = cursor.moveToFirst();
                }
                else {
                    advanced = cursor.moveToNext();
                }
                if ( !advanced )
                {
                    // This works like nextInfo: once a page is used up, the next page is loaded
                    // and the call repeats until an empty page ends it with null.
                    loadBatch();
                    return nextSegment();
                }
                segment = new VirtuosoFileSegment( cursor, parent );
            }
            else
            {
                hasRows = false;
            }
            return segment;
        }

        // Loads the next page of 1000 segment rows.
        public final void loadBatch()
        {
            if ( cursor != null && !cursor.isClosed() )
            {
                cursor.close();
                cursor = null;
            }

            Uri uri = Uri.parse( ContentUris2.getContentUri(assetId) + "/parent/" + parent.uuid );
            // Pages here are always 1000 rows with no overall limit. The null projection asks for
            // every column, unlike the fixed column list in PlaybackInfoQueryResult.
            String sortOrder = String.format("segIndx ASC, _id ASC LIMIT %1d, %2d", offset, 1000 );
            cursor = resolver.query(uri, null, selection, selectionArgs, sortOrder);
            offset += 1000;
            hasRows = ( cursor != null && cursor.getCount() > 0 );
        }
    }

    /**
     * segmentCount and videoSegmentCount are plain ints. The other fields are atomics, so they can
     * be updated without a lock.
     */
    public static final class SegmentedFileState {
        public int segmentCount = 0;
        public int videoSegmentCount = 0;
        public AtomicInteger completedCount = new AtomicInteger(0);
        public AtomicInteger failedCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble progress = new CommonUtil.AtomicDouble(0.0);
        public AtomicInteger activeCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble downloadRate = new CommonUtil.AtomicDouble(0.0);
        public CommonUtil.AtomicDouble averageSize = new CommonUtil.AtomicDouble( 0.0 );
    }
    public SegmentedFileState state2;
}

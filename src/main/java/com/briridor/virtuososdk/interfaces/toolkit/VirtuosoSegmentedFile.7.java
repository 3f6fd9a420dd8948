package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import virtuoso.common.content.util.ContentUrisHelper;
import virtuoso.engine.core.model.segment.FileSegment;
import virtuoso.engine.core.model.segment.PlaybackInfoQuery;
import virtuoso.engine.core.parser.hss.HssFragmentInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A segmented (HLS) asset together with its download state.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{
    // page size of a single segment query; assigned in the static initializer
    public static final int MAX_FRAGMENTS = 100;

    public boolean active = true;
    public boolean hasAllLicenses;
    public long bitrate = 0L;
    public long audioBitrate = 0L;
    public long targetDuration = 0L;
    public long durationSeconds = -1L;
    public int width = -1;
    public int height = -1;
    public String hlsVersion;
    public String keyUrl;
    public List<FileSegment> segments = null;
    public HashMap<String, ExistingSegmentState> existingSegments = null;
    public SegmentedFileState state2;
    public String hlsCodecs;
    public boolean isProtected;
    public boolean unsupportedProtection;
    public String protectionUuid;

    /**
     *  Helper method to refresh the cursor for playback of the HLS Stream.
     * @param context the {@link Context}
     * @param deactivatedSegments set of IDs of Segments to be deactivated
     */
    public final void refreshCursor(Context context, Set<Integer> deactivatedSegments)
    {
        // The check runs before any query, so a null context never reaches the content resolver.
        if (context == null) throw new IllegalArgumentException("Invalid Context");

        ContentResolver cr = context.getContentResolver();

        // segments must already be non-null. This line sits outside the try, so a null list throws
        // to the caller instead of being logged.
        if(segments.size() > 0 && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "ERROR ERROR ERROR Download Cache should be empty!!!!!!!!!! ");
        }

        Cursor result = null;
        int mult = 1;
        try {

            boolean exitRequest = false;
            do
            {
                // Each pass starts again from the first row, so the list is emptied to avoid
                // adding the same segments twice.
                segments.clear();

                String idUri = ContentUrisHelper.segmentContentUri(label) + "/parent/" + uuid;
                // The row limit rides in the sort clause, so each pass reads from offset 0. For
                // example, mult 3 gives "LIMIT 0, 300". The fixed ordering keeps earlier rows in
                // the same place on every pass, and rows already seen are skipped again as
                // deactivated.
                String sortOrder = "errorType ASC, segIndx ASC, _id ASC LIMIT 0, " + MAX_FRAGMENTS*mult;
                Uri u = Uri.parse(idUri);
                result = cr.query(u,
                        null,
                        "isRaw=0 AND fastplay!=2 AND errorType<>10 AND pending=1",
                        null,
                        sortOrder);

                if (result != null && result.moveToFirst())
                {
                    int index = result.getColumnIndex("_id");
                    int rejectedCount = 0;

                    do
                    {
                        int id = result.getInt(index);
                        // A null deactivatedSegments throws here. The exception is caught below
                        // and logged, and the method returns with segments possibly empty.
                        if(deactivatedSegments.contains(id))
                        {
                            // its already there and loaded
                            rejectedCount++;
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "segment : " + id + " for [" + uuid + "] already loaded!! discarding...");
                            }
                            // Inside a do-while, continue still evaluates the loop condition, so a
                            // rejected row advances the cursor and does not count towards
                            // MAX_FRAGMENTS.
                            continue;
                        }

                        FileSegment frag = new VirtuosoFileSegment(result,this);
                        segments.add(frag);
                    }
                    while (result.moveToNext() && segments.size() < MAX_FRAGMENTS);

                    // everything was rejected: retry with a larger limit, up to 8 times
                    if(rejectedCount == result.getCount() && mult < 8)
                    {
                        mult++;
                        // The cursor is closed before the next pass reassigns result. Otherwise
                        // only the last cursor would reach the finally block.
                        result.close();
                    }
                    else
                    {
                        exitRequest = true;
                    }

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Reject count / returned on download cursor: "  + rejectedCount + " / " + segments.size());
                    }
                }
                else
                {
                    // A null cursor or an empty result ends the loop with segments empty.
                    exitRequest = true;
                }

            } while(!exitRequest);
        }
        catch(Exception e)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem refreshCursor for [" + uuid + "]", e);
            }
        }
        finally {

            // The isClosed check avoids closing twice when the query after a retry throws while
            // result still holds the cursor closed above.
            if(result != null && !result.isClosed()) {
                result.close();
            }
        }
    }

    /**
     * Returns the download progress as a ratio.
     * @return 1.0 when complete, 0.0 on error, 0.01 when unknown, otherwise current size divided by expected size
     */
    @Override
    public double getDownloadRatio() {
        if(10 == state) return 1.0;
        else if(-2 == state) return 0.0;
        else if(-1 == state) return 0.01;
        else
            return (getExpectedSize() != 0) ? (getCurrentSize() / getExpectedSize()) : 0.0;

    }

    /**
     * Expected size of the download. Once complete this is the current size; while downloading
     * it is never less than slightly above the current size.
     */
    @Override
    public double getExpectedSize() {
        if(10 == state) return sizeTracker.currentSize();
        // Until completion the expected size is kept above the current size, so the ratio stays
        // below 1. For example, with 900 expected and 1000 current, this returns 1020, and
        // 1000/1020 is about 0.98.
        if(expectedBytes < sizeTracker.currentSize()) return sizeTracker.currentSize() * 1.02;
        return expectedBytes;
    }

    @Override
    public String getKeyUrl()
    {
        return hlsVersion;
    }

    /**
     * Whether or not the file is encrypted.
     */
    @Override
    public boolean isEncrypted()
    {
        return active;
    }

    /**
     * Whether or not the segmented file has DRM protection
     */
    @Override
    public boolean isProtected()
    {
        return isProtected;
    }

    /**
     * Accessor method used to delete segments associated with the HLS Stream
     * @param context the {@link Context}
     * @param where optional database where statement. null will delete all downloads for a parent
     * @param whereArgs optional whereArgs for the database. null will delete all downloads for a parent
     */
    @Override
    public void deleteMatching(Context context, String where, String[] whereArgs)
    {
        if (context == null) throw new IllegalArgumentException("Invalid Context");

        ContentResolver cr = context.getContentResolver();

        try
        {
            // The two counts are reassigned from deleteSegments only when at least one row was
            // removed. scheduleRefresh runs whether or not anything matched.
            if(cr.delete(Uri.parse(ContentUrisHelper.segmentContentUri(label) + "/parent/" + uuid), where, whereArgs) > 0)
            {
                state2.segmentCount = deleteSegments(context, "isRaw=0", null);
                state2.videoSegmentCount = deleteSegments(context, "isRaw=0 AND fileType=2", null);
            }
            scheduleRefresh();

        }
        catch(Exception e)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "failed removing segments", e);
            }
        }
    }

    /**
     * Queries the playback information of the HLS Stream.
     * @param context the {@link Context}
     * @param where optional database where statement.
     * @param whereArgs optional whereArgs for the database.
     * @return {@link PlaybackInfoQuery} the associated {@link PlaybackInfoQuery} for the HLS Stream
     */
    @Override
    public PlaybackInfoQuery queryFirst(Context context,
                                        String where, String[] whereArgs)
    {
        // The check runs before the query result object is built, so it never receives a null
        // context.
        if (context == null) throw new IllegalArgumentException("Invalid Context");

        return new PlaybackInfoQueryResult(this, context, label, where, whereArgs);
    }

    /**
     * Describes a single fragment to download.
     */
    public static class FragDescriptor
    {
        public String url;
        public long duration;
        public long expectedSize = -1;
        public String encData;
        public String encMethod;
        public boolean encrypted;
        public boolean containsAd = false;
        public int rawId;
        public int rawParent;
        public String rawTag;
        public String rawData;
        public String rawAttribs;

        public boolean isRaw = false;
        public int fileType;
        public String fileSubtype;
        public int fastplay = 0;
        public int fpBitRate = 0;
        public int retryCount = 0;

        public FragDescriptor() {}
    }

    @Override
    public int getSegmentErrorCount() {
        return state2.activeCount.get();
    }

    @Override
    public int getSegmentTotal() {
        return state2.videoSegmentCount;
    }

    /**
     *  Helper method to return all values associated with the HLS Stream in ContentValues
     *  format to store in SQLite
     *
     * @return a ContentValue object with all the values associated with the HLS Stream
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("assetId", assetId);
        cv.put("currentSize", getCurrentSize());
        cv.put("assetUrl", assetUrl);
        cv.put("description", contentType);
        cv.put("firstPlayTime", expiryTime);
        cv.put("endWindow", maxSize);
        cv.put("startWindow", bytesDownloaded);
        cv.put("eap", timeRemaining);
        cv.put("ead", retryAfter);
        cv.put("customHeaders", headersJson);
        cv.put("adSupport", progress);
        cv.put("subscribed", cancelled);
        cv.put("autoCreated", paused);
        cv.put("hlsdownloadEncryptionKeys", active);

        cv.put("hlsVersion", hlsVersion);
        cv.put("playlistType", keyUrl);
        cv.put("hlsCodecs", hlsCodecs);


        cv.put("errorType", state);
        cv.put("expectedSize", getExpectedSize());
        cv.put("contentLength", sizeEstimate);
        cv.put("filePath", getBaseUrl2());
        cv.put("uuid", uuid);
        cv.put("pending", enabled);
        cv.put("contentType", type);
        cv.put("subContentType", flags);
        cv.put("completeTime", bytesTotal);
        cv.put("feedUuid", title);
        cv.put("clientAuthority", label);

        cv.put("hlsFragmentCompletedCount", state2.completedCount.get());
        // setVersion writes this same counter, so its value is what gets stored as
        // hlsVideoFragmentCompletedCount.
        cv.put("hlsVideoFragmentCompletedCount", state2.failedCount.get());
        cv.put("hlsFragmentCount", state2.segmentCount);
        cv.put("hlsVideoFragmentCount", state2.videoSegmentCount);

        cv.put("bitrate", bitrate);
        cv.put("audio_bitrate", audioBitrate);

        try {
            byte[] b = compress(getBaseUrl());
            cv.put("manifest_string", b);

        } catch (IOException e) {
            cv.put("manifest_string", getBaseUrl());
        }
        cv.put("targetDuration", targetDuration);
        cv.put("durationSeconds", durationSeconds);
        cv.put("errorCount", errorCount);
        cv.put("hlsRetryCount", pendingCount);
        cv.put("httpStatusCode", weight);
        cv.put("width", width);
        cv.put("height", height);
        cv.put("protected", isProtected);

        cv.put("unsupportedProtection", unsupportedProtection);
        cv.put("protectionUuid", protectionUuid);
        cv.put("hasAllLicenses", hasAllLicenses);
        cv.put("segmentErrorCount", state2.activeCount.get());
        cv.put("downloadPermissionCode", priorityLevel);
        cv.put("downloadPermissionResponse", ContentUrisHelper.serializePermissionResponse(permission));
        // The ratio is stored as the raw IEEE bits of the double, so readers must use
        // Double.longBitsToDouble. For example, 1.0 is stored as 0x3FF0000000000000.
        cv.put("activePercentOfDownloads", Double.doubleToRawLongBits(getDownloadRatio()));
        cv.put("assetDownloadLimit", errorCode);
        cv.put("fastplay", playable);
        cv.put("fastPlayReady", hiddenFlag);
        cv.put("addedToQueue", flagged);
        return cv;
    }

    /**
     * Helper method to set the number of completed video fragments
     * @param count  the number of completed video fragments
     */
    @Override
    public void setVersion(int count)
    {
        state2.failedCount.set(count);
    }

    /**
     * Getter method for the HLS Stream width
     * @return  the width of the HLS Stream
     */
    @Override
    public int getWidth()
    {
        return width;
    }

    /**
     * Getter method for the HLS Stream height
      * @return  the height of the HLS Stream
     */
    @Override
    public int getHeight()
    {
        return height;
    }
    /**
     * Getter method for the HLS Stream duration
     * @return  the duration of the HLS Stream
     */

    @Override
    public long getDuration() {
        return durationSeconds;
    }

    /**
     * Method used internally to create a HLS Stream fragment
     * @param info  details for the manifest fragment coming from the manifest parser, which includes necessary location information
     * @param bitrate  the bit rate is the number of bits that are conveyed or processed per unit of time
     * @return the HLS Stream fragment that was created
     */
    public final FragDescriptor createHssFragment(HssFragmentInfo info, long bitrate)
    {
        FragDescriptor desc = new FragDescriptor();

        // get the template
        String temp = info.urlTemplate;

        // do substitutions
        temp = temp.replace("{bitrate}", Long.toString(bitrate));
        // String.replace swaps every occurrence literally. For example, "{bitrate}/{start time}"
        // with bitrate 500000 and startTime 40 becomes "500000/40". Any other placeholder is left
        // as is.
        temp = temp.replace("{start time}", Long.toString(info.startTime));

        desc.url = temp;
        // Seconds are converted to milliseconds, so 6 becomes 6000.
        desc.duration = info.durationSeconds * 1000L;
        desc.fileType = info.fileType;

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Created HSS Fragment : " + desc.url);
        }

        return desc;
    }

}

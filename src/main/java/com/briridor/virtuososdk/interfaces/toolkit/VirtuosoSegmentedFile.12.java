package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.data.content.uri.ContentUris2;
import sdk.engine.core.files.FileExistence;
import sdk.engine.core.media.segment.FileSegment;
import sdk.engine.core.media.segment.PlaybackInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    public static int MAX_SEGMENTS;
    public boolean enabled = true;
    public String manifestText = "";
    public byte[] manifestBytes = null;
    public long downloadedSize = 0L;
    public long expectedTotalSize = 0L;
    public long completedTime = 0L;
    public long lastUpdated = -1L;
    public int bitrateLimit = -1;
    public int resolutionLimit = -1;
    public String playlistUrl;
    public String localPath;
    public SegmentedFileState state2;
    public String baseUrl;

    /**
     * One playlist entry as parsed, before it has a row; the segment constructor copies from it.
     */
    public static class FragDescriptor
    {
        public String url;
        public long duration;
        public boolean encrypted;
        public String encData;
        public String encMethod;


        public boolean isRaw=false;
        public String rawTag;
        public String rawData;
        public String rawAttribs;
        public int rawParent;
        public int rawId;
        public String fileSubtype;
        public int fileType;
        public boolean containsAd=false;
        public int fastplay=0;
        public int fpBitRate=0;

        public long expectedSize=-1;
        public int retryCount=0;

        public FragDescriptor() {}
    }

    // progress state shared by all segments of one file
    public static final class SegmentedFileState
    {
        public int segmentCount = 0;
        public int downloadedCount = 0;
        public AtomicInteger completedCount = new AtomicInteger(0);
        public AtomicInteger failedCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble progress = new CommonUtil.AtomicDouble(0.0);
        public AtomicInteger pendingCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble totalSize = new CommonUtil.AtomicDouble(0.0);
        public CommonUtil.AtomicDouble averageSize = new CommonUtil.AtomicDouble(0.0);
    }

    /**
     * One downloadable or raw playlist entry of a segmented file, backed by one row under
     * contentUri.
     */
    public static class VirtuosoFileSegment implements FileSegment
    {
        public VirtuosoFileSegment(FragDescriptor d, VirtuosoSegmentedFile parent) {
            assetId = parent.assetId;
            assetFolder = parent.getBaseUrl2();
            contentUri = parent.contentUri;
            // Shared with every segment of the file; counts and progress are kept there, not per
            // segment.
            state = parent.state2;
            // Same AtomicDouble object as the parent's currentSize, so every segment of the file
            // adds into one running byte total.
            parentProgress = parent.currentSize;

            assetUrl = d.url;
            filePath = null;
            rowId = -1;
            expectedSize = -1;
            contentLength = 0;
            currentSize = 0;
            duration = d.duration;
            // Raw playlist entries start as not pending; every other entry starts pending.
            pending = !d.isRaw;
            errorType = 1;
            fileType = d.fileType;
            active = false;
            encFragment = d.encrypted;
            encData = d.encData;
            encMethod = d.encMethod;
            customHeaders = null;
            isRaw = d.isRaw;
            fileSubtype = d.fileSubtype;
            mimeType = null;
            rawId = d.rawId;
            rawTag = d.rawTag;
            rawData = d.rawData;
            rawAttribs = d.rawAttribs;
            rawParent = d.rawParent;
            lastPercentContribution = new Double(0);
            containsAd = 0;
            fastplay = d.fastplay;
            fpBitRate = 0;
            segmentIndex = d.retryCount;
        }

        public VirtuosoFileSegment( Cursor c, VirtuosoSegmentedFile parent)
        {
            assetId = parent.assetId;
            assetFolder = parent.getBaseUrl2();
            contentUri = parent.contentUri;
            state = parent.state2;
            parentProgress = parent.currentSize;


            // Every column read here must be in the cursor; getColumnIndex returns -1 for a
            // missing one.
            assetUrl =  c.getString(c.getColumnIndex("assetUrl"));

            filePath =  c.getString(c.getColumnIndex("filePath"));
            rowId = c.getInt(c.getColumnIndex("_id"));
            expectedSize = c.getLong(c.getColumnIndex("expectedSize"));
            contentLength = c.getLong(c.getColumnIndex("contentLength"));
            currentSize = c.getLong(c.getColumnIndex("currentSize"));
            errorType = (int)c.getLong(c.getColumnIndex("errorType"));
            pending = c.getShort(c.getColumnIndex("pending")) == 1;
            duration = c.getLong(c.getColumnIndex("duration"));

            active = false;
            // Stays -1 until start(), so getContentValues leaves the stored completion time alone.
            completeTime = -1;

            encFragment = c.getShort(c.getColumnIndex("enc_fragment")) == 1;
            encData = c.getString(c.getColumnIndex("enc_data"));
            encMethod = c.getString(c.getColumnIndex("enc_method"));

            customHeaders = c.getString(c.getColumnIndex("customHeaders"));
            httpStatusCode=c.getInt(c.getColumnIndex("httpStatusCode"));

            isRaw = c.getShort(c.getColumnIndex("isRaw")) == 1;
            rawTag = c.getString(c.getColumnIndex("rawTag"));
            rawData= c.getString(c.getColumnIndex("rawData"));
            fileType = c.getInt(c.getColumnIndex("fileType"));
            fileSubtype = c.getString(c.getColumnIndex("fileSubtype"));
            mimeType = c.getString(c.getColumnIndex("mimeType"));
            rawAttribs = c.getString(c.getColumnIndex("rawAttribs"));
            rawId = c.getInt(c.getColumnIndex("rawId"));
            rawParent = c.getInt(c.getColumnIndex("rawParent"));
            // Stored as the raw bit pattern of the double; it must match the doubleToRawLongBits
            // write in getContentValues, or reloaded progress deltas would start from a wrong
            // base.
            lastPercentContribution = Double.longBitsToDouble(c.getLong(c.getColumnIndex("lastPercentContribution")));
            containsAd = c.getInt(c.getColumnIndex("containsAd"));
            fastplay = c.getInt(c.getColumnIndex("fastplay"));
            fpBitRate = c.getInt(c.getColumnIndex("fpBitRate"));
            segmentIndex = c.getInt(c.getColumnIndex("segIndx"));
        }
        @Override
        public int getRawId() {
            return rawId;
        }
        @Override
        public int getRawParent() {
            return rawParent;
        }
        @Override
        public int getErrorType() {
            return errorType;
        }
        /**
         * For #EXT-X-MAP entries, "(rowId + 1)-" is put into rawData after the first '/', else
         * after the fifth character, else at the start when rawData is 5 characters or fewer.
         * "init/a.mp4" with rowId 3 gives "init/4-a.mp4"; "abcdefg.mp4" gives "abcde4-fg.mp4".
         */
        @Override
        public String getPlaybackPath() {
            String path = rawData;
            if ((rawTag != null) && rawTag.equals("#EXT-X-MAP"))
            {
                int prefix=5;
                if (rawData.contains("/")) {
                    prefix = rawData.indexOf("/")+1;
                }else if (rawData.length()<=prefix){
                    prefix=0;
                }
                path = rawData.substring(0,prefix) + (rowId + 1) + "-" + rawData.substring(prefix);
            }
            return path;
        }
        @Override
        public double getContentLength() {
            return contentLength;
        }
        @Override
        public String getAssetId() {
            return assetId;
        }
        @Override
        public int getId() {
            return rowId;
        }
        @Override
        public int getType() {
            return fileType;
        }
        /**
         * Reading the size also re-reads the file length on disk when a path is set, which moves
         * the parent total as well.
         */
        @Override
        public double getCurrentSize() {
            if (!TextUtils.isEmpty(filePath))
                updateCurrentSize(new File(filePath).length());
            return currentSize;
        }
        @Override
        public double getExpectedSize() {
            return expectedSize;
        }
        @Override
        public String getAssetUrl() {
            return assetUrl;
        }
        @Override
        public String getExistingFilePath() {
            String ret = null;
            FileExistence f = new FileExistence();
            // the path is only reported when the asset's storage check returns 1
            if (f.check(assetId) == 1)
                ret = filePath;
            return ret;
        }
        @Override
        public String getFilePath() {
            return filePath;
        }
        @Override
        public long getDuration() {
            return duration;
        }
        @Override
        public boolean isActive() {
            return active;
        }
        @Override
        public boolean isPending() {
            return pending;
        }
        @Override
        public boolean isEncrypted() {
            return encFragment;
        }
        @Override
        public String getEncData() {
            return encData;
        }
        @Override
        public String getEncMethod() {
            return encMethod;
        }

        @Override
        public boolean isRaw() {
            return isRaw;
        }
        @Override
        public String getRawTag() {
            return rawTag;
        }
        @Override
        public String getRawAttribs() {
            return rawAttribs;
        }
        /**
         * Returns the text before the first "TEMPLATED_CNC_SUBFOLDER" marker; a null or empty
         * fileSubtype is returned as it is.
         */
        @Override
        public String getSubfolder() {
            String pattern = "TEMPLATED_CNC_SUBFOLDER";

            String []parts =  (!TextUtils.isEmpty(fileSubtype) ? fileSubtype.split(pattern) : new String[0]);
            if (parts.length > 0)
                return parts[0];
            return fileSubtype;
        }

        /**
         * Headers are read from the JSON in customHeaders under the "headers" key.
         */
        @Override
        public Bundle getHeaders() {
            return CommonUtil.parseBundleFromJson(customHeaders,  "headers");
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        @Override
        public void clearFilePath(String path) {
            filePath = null;
        }
        @Override
        public void setAssetUrl(String url) {
            assetUrl = url;
        }
        @Override
        public void setExpectedSize(double sz) {
            expectedSize = sz;
        }
        @Override
        public void setContentLength(double sz) {
            contentLength = sz;
        }
        @Override
        public void setAssetId(String id) {
            assetId = id;
        }
        @Override
        public void setPending(boolean b) {
            pending = b;
        }
        @Override
        public void setActive(boolean b) {
            active = b;
        }
        @Override
        public void setHttpStatusCode(int code){httpStatusCode=code;}
        @Override
        public void setErrorType(int error) {
            errorType = error;
        }
        @Override
        public void setMimeType(String type) {
            mimeType = type;
        }
        @Override
        public void updateFilePath() {
            filePath = buildSegmentPath(assetUrl,rowId,assetFolder,fileSubtype, encFragment,fastplay,containsAd == 1);
        }
        /**
         * The size must be updated before the fraction, since the fraction reads currentSize.
         */
        @Override
        public void updateProgress(double p) {
            updateCurrentSize(p);
            updateFractionComplete();

        }
        /**
         * Marks the segment as finished: completion time in seconds, errorType 10, not pending,
         * active. The size is set to expectedSize when known before the fraction is computed, so
         * the full weight is counted.
         */
        @Override
        public void start() {
            completeTime = System.currentTimeMillis() / 1000;
            errorType = 10;
            pending = false;
            active = true;
            if (expectedSize > -1) {
                updateCurrentSize(expectedSize);
            }
            // Each call adds one to the shared completed count, so it must run only once per
            // segment.
            state.completedCount.incrementAndGet();
            updateFractionComplete();
        }

        /**
         * Fastplay is ready only once fastplay is set and a positive expected size is known; 2
         * means fastplay only.
         */
        @Override
        public boolean isFastplayReady() {
            return (fastplay > 0 && expectedSize>0);
        }
        @Override
        public boolean hasFastplay() {
            return (fastplay > 0);
        }
        @Override
        public boolean isFastplayOnly() {
            return (fastplay == 2);
        }

        /**
         * requestOnly writes just the request fields (url and headers); otherwise the download
         * state is written. Duration and encryption columns are written only by copyFrom.
         */
        @Override
        public ContentValues getContentValues(boolean requestOnly) {
            ContentValues values = new ContentValues();
            if (requestOnly) {
                values.put("assetUrl", assetUrl);
                values.put("customHeaders", customHeaders);
            } else {
                values.put("currentSize", currentSize);
                values.put("expectedSize", expectedSize);
                values.put("contentLength", contentLength);
                values.put("errorType", errorType);
                values.put("httpStatusCode", httpStatusCode);
                values.put("filePath", filePath);
                values.put("pending", pending ? 1 : 0);
                values.put("fileType", fileType);
                values.put("fileSubtype", fileSubtype);
                values.put("mimeType", mimeType);
                values.put("lastPercentContribution", Double.doubleToRawLongBits(lastPercentContribution.doubleValue()));
                // An unset completion time (-1) is skipped so it never overwrites a stored one.
                if (completeTime > 1) {
                    values.put("completeTime", completeTime);
                }
                values.put("containsAd", containsAd);
                values.put("fastplay", fastplay);
                values.put("fpBitRate", fpBitRate);
            }
            return values;
        }

        /**
         * Writes to this segment's own row by rowId. Returns true only when at least one row
         * changed; update errors are logged and give false. A null context throws
         * IllegalArgumentException.
         */
        @Override
        public boolean save(Context context, boolean requestOnly) {
            if (context == null) {
                throw new IllegalArgumentException("Invalid Context");
            }
            ContentResolver resolver = context.getContentResolver();
            int count = 0;
            try
            {
                count = resolver.update(ContentUris.withAppendedId(ContentUris2.toUri(contentUri), rowId), getContentValues(requestOnly), null, null);
            } catch (Exception e) {
                if (CnCLogger.Log.isEnabled(CnCLogLevel.ERROR))
                    CnCLogger.Log.log(CnCLogLevel.ERROR, "failed updating fragment", e);
            }
            return count > 0;
        }

        /**
         * Takes the other segment's state into this object and writes it at once to this segment's
         * row; rowId, assetId and the raw fields are kept.
         */
        @Override
        public void copyFrom(Context context, FileSegment seg) {

            // Null when the other segment's storage check fails, and that null is also written to
            // the row.
            filePath = seg.getExistingFilePath();
            assetUrl = seg.getAssetUrl();
            expectedSize = seg.getExpectedSize();
            contentLength = seg.getContentLength();
            currentSize = seg.getCurrentSize();
            pending = seg.isPending();
            duration = seg.getDuration();
            encFragment = seg.isEncrypted();
            encData = seg.getEncData();
            encMethod = seg.getEncMethod();
            httpStatusCode=seg.getHttpStatusCode();
            errorType = seg.getErrorType();
            fileType = seg.getType();
            // The subfolder value is stored, so any marker suffix from the other segment is not
            // copied.
            fileSubtype = seg.getSubfolder();
            active=seg.isActive();
            mimeType = seg.getMimeType();
            segmentIndex = seg.getSegmentIndex();

            ContentValues values = new ContentValues();
            values.put("filePath", filePath);
            values.put("assetUrl", assetUrl);
            values.put("currentSize", currentSize);
            values.put("expectedSize", expectedSize);
            values.put("contentLength", contentLength);
            values.put("errorType", errorType);
            values.put("httpStatusCode",  httpStatusCode);
            values.put("pending", pending ? 1 : 0);
            values.put("fileType", fileType);
            values.put("fileSubtype", fileSubtype);
            values.put("mimeType", mimeType);
            values.put("duration", duration);
            values.put("enc_fragment", encFragment);
            values.put("enc_data", encData);
            values.put("enc_method", encMethod);
            values.put("segIndx", segmentIndex);


            ContentResolver resolver = context.getContentResolver();
            try
            {
                int result = resolver.update(ContentUris.withAppendedId(ContentUris2.toUri(contentUri), rowId), values, null, null);
                // Any count other than one row is only logged; the in-memory copy above is kept
                // either way.
                if (result != 1) {
                    if (CnCLogger.Log.isEnabled(CnCLogLevel.WARN))
                        CnCLogger.Log.log(CnCLogLevel.WARN, "Failed to save fragment update on copy");
                }
            } catch (Exception e) {
                if (CnCLogger.Log.isEnabled(CnCLogLevel.ERROR))
                    CnCLogger.Log.log(CnCLogLevel.ERROR, "failed copy fragment", e);
            }


        }

        @Override
        public PlaybackInfo toPlaybackInfo() {


            return new PlaybackInfo(filePath,
                    assetUrl,
                    rowId,
                    errorType,
                    contentLength,
                    mimeType,
                    fileSubtype,
                    encFragment,
                    fastplay,
                    containsAd);

        }

        @Override
        public boolean isFastplayAd() {

            return containsAd == 2;
        }
        @Override
        public boolean isAdFragment() {

            return containsAd == 1;
        }
        @Override
        public void markFastplayAd(boolean isAd) {
            containsAd=2;
        }
        @Override
        public void markAd(boolean isAd) {
            containsAd=1;
        }

        @Override
        public int getSegmentIndex() {
            return segmentIndex;
        }

        /**
         * Folds this segment's progress into the file-wide total in state.progress. Only the
         * change since the last call is added, so calling it again without new bytes adds nothing.
         */
        public final void updateFractionComplete()
        {
            //Fraction of this segment downloaded so far
            double fractionOfSegment = expectedSize <= 0 ? 0 : currentSize / expectedSize ;

            //Check Weight of Segment compared with parent
            double segmentWeight = computeProgress(state);

            //1 % of a segment, computed once and kept in the shared state
            double averageSize = 0;
            // Once a positive value is cached, every segment of the file reuses it; with
            // segmentCount 0 nothing is cached and 0 is logged.
            if (state.averageSize.get() > 0) {
                averageSize = state.averageSize.get();
            } else if (state.segmentCount != 0) {
                averageSize = computeProgress(state) / 100;
                state.averageSize.getAndSet(averageSize);
            }

            //Overall % of Total
            double fractionOfParent = fractionOfSegment * segmentWeight;

            if (CnCLogger.Log.isEnabled(CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: segmentWeight = " + segmentWeight);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: mCurrentSize = " + currentSize);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: mExpectedSize = " + expectedSize);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: 1 % of segment = " + averageSize);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: fraction of segment = " + fractionOfSegment);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Segment " + rowId + " Calculating fraction complete for Parent: fraction of parent = " + fractionOfParent);
            }
            // Delta against what this segment already added. With segmentWeight 0.02 and half the
            // bytes in, fractionOfParent is 0.01; if lastPercentContribution was 0.004, then 0.006
            // is added and the stored contribution becomes 0.01.
            double newPercentForSegment = fractionOfParent - lastPercentContribution;

            if (CnCLogger.Log.isEnabled(CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Current Percentage contributed by segment " + rowId + " is " + lastPercentContribution);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Current Fraction of Parent upd by segment " + rowId + " is " + fractionOfParent);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "new contribution %  to Parent  by segment " + rowId + " is " + newPercentForSegment);
            }
            // Must move in step with the shared add below, or later deltas would count the same
            // bytes twice or drop them.
            lastPercentContribution += newPercentForSegment;

            if (CnCLogger.Log.isEnabled(CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "CNew Calc Percentage contributed by segment " + rowId + " is " + lastPercentContribution);
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "applying new contribution to ongoing");
            }
            double ongoingFraction = state.progress.addAndGet(newPercentForSegment);
            if (CnCLogger.Log.isEnabled(CnCLogLevel.VERBOSE))
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Current Ongoing Fraction = " + ongoingFraction);

        }

        /**
         * Moves the shared parent total by the difference from this segment's last size. If
         * currentSize is 1000 and sz is 1500, the parent gains 500 and currentSize becomes 1500.
         */
        public final synchronized void updateCurrentSize(double sz)
        {
            // Only positive changes under 0.00001 are dropped; zero and shrinking sizes are always
            // applied, so a reset to 0 takes this segment's bytes back out of the parent.
            double size = sz - currentSize;
            // segment size update, don't care about small differences in size
            if (size >= 0.00001 || size <= 0.0)
            {
                double total  = parentProgress.addAndGet(size);

                //keep the parent total from going negative
                if (total<0) {
                    total=0;
                    parentProgress.set(total);
                }
                currentSize = sz;
            }
        }

        public String assetId;
        //base folder of the parent, used to build the segment's file path
        public String assetFolder;
        public String filePath = null;
        public String assetUrl = null;
        public int rowId = -1;
        public double expectedSize = -1.0;
        public double contentLength = -1.0;
        public double currentSize = 0.0;
        public long duration = 0L;
        public boolean pending = false;
        public int errorType = 0;
        public int fileType;
        public boolean active = false;
        public int httpStatusCode = 0;
        public SegmentedFileState state;

        public long completeTime = -1L;
        public String encData = null;
        public String encMethod = null;
        public boolean encFragment = false;
        public CommonUtil.AtomicDouble parentProgress;
        public String customHeaders;
        public boolean isRaw;
        public String rawTag;
        public String rawData;
        public String rawAttribs;
        public int rawParent;
        public String contentUri;
        public String mimeType;
        public String fileSubtype;
        public int rawId;
        public  Double lastPercentContribution = new Double(0.0);
        //1 = ad content
        //2 = fast-play ad content
        public int containsAd;
        public int fastplay;
        //fastplay bitrate
        public int fpBitRate;
        public int segmentIndex;


    }
}

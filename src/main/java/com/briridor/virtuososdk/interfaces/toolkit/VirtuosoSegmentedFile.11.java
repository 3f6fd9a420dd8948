package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import engine.shared.content.util.ContentUris2;
import engine.core.internal.model.segment.FileSegment;
import engine.core.internal.model.segment.SegmentQuery;
import engine.core.internal.manifest.ManifestRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p> Represents an asset that is made up of multiple smaller segment files.</p>
 *
 * <p> This type of asset is used for segmented streaming content such as HLS and DASH.</p>
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    /**
     * Initial capacity of the segment list, not a limit on its size.
     */
    public static final int MAX_FRAGMENTS = 10;

    public boolean active = true;
    public String manifest = "";
    public byte[] cachedData = null;
    public long bitrate = 0L;
    public long audioBitrate = 0L;
    public long targetDuration = 0L;
    /**
     * -1 here, and in width and height, means the value has not been set.
     */
    public long durationSeconds = -1L;
    public int width = -1;
    public int height = -1;
    public List<FileSegment> segments = null;
    public HashMap<String, ExistingSegmentState> existingSegments = null;
    public String playlistType;
    public String hlsVersion;
    public SegmentedFileState state2;
    public String filePath;
    public String hlsCodecs;
    public boolean isProtected;
    public boolean unsupportedProtection;
    public String protectionUuid;
    public boolean hasAllLicenses;

    /**
     * Internal helper class that stores state information for a segmented file
     */
    public static final class SegmentedFileState {
        public int segmentCount = 0;
        public int videoSegmentCount = 0;
        public AtomicInteger completedCount = new AtomicInteger(0);
        public AtomicInteger failedCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble progress = new CommonUtil.AtomicDouble(0.0);
        public AtomicInteger activeCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble downloadRate = new CommonUtil.AtomicDouble(0.0);
        public CommonUtil.AtomicDouble averageSize = new CommonUtil.AtomicDouble(0.0);
    }

    public final void insertSubmanifest(ManifestRequest aManifest, String filePath) {
        Context context = CommonUtil.getConfig().context;
        ContentValues values = new ContentValues();
        values.put("assetUrl", aManifest.url.toString());
        values.put("completeTime", -1);
        values.put("currentSize", 0);
        values.put("expectedSize", -1);
        values.put("errorType", 0);
        values.put("filePath", filePath);
        values.put("pending", 0);
        values.put("parentUuid", uuid);
        values.put("duration", 0);
        values.put("enc_fragment", 0);
        values.put("isRaw", 1);
        values.put("fileType", 10);
        values.put("rawParent", -1);
        values.put("containsAd", 0);
        values.put("creationTime", System.currentTimeMillis()/1000);
        // This second put replaces the earlier -1, so the row stores the current time in seconds.
        values.put("completeTime", System.currentTimeMillis()/1000);

        ContentResolver cr = context.getContentResolver();
        Uri baseUri = ContentUris2.segmentsUri(label);
        Uri rowUri = cr.insert(baseUri, values);
        // A failed insert is only logged, and the caller is not told.
        if(rowUri == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Failed to add submanifest for fastplay");
            }
        }
    }

    /**
     * Constructor for a new asset
     *
     * @param aAssetId
     * @param aTitle
     */
    public VirtuosoSegmentedFile(String aAssetId, String aTitle, int subContentType)
    {
        this(subContentType);
        // Checked after the delegated constructor has run, so a bad id still fails before the
        // object is returned.
        if (TextUtils.isEmpty(aAssetId))
            throw new IllegalArgumentException("aAssetId must be provided");
        assetId = aAssetId;
        contentType = aTitle;
        // A newly created asset starts inactive.
        active = false;

        // Overrides the "3" set by the delegated constructor.
        hlsVersion = "2";

        state2 = new SegmentedFileState();
    }


    public VirtuosoSegmentedFile(int subContentType)
    {
        super(4, subContentType);
        // A new asset starts with no expected size and an unknown estimate of -1.
        this.expectedSize = 0.0;
        this.sizeEstimate = -1.0;
        this.currentSize.set(0.0);
        this.playlistType = "VOD";
        this.hlsVersion = "3";
        state2 = new SegmentedFileState();
    }

    public VirtuosoSegmentedFile(Parcel in)
    {
        // Must exist before readFromParcel, which restores the counters that writeToParcel writes
        // from it.
        state2 = new SegmentedFileState();
        readFromParcel(in);

    }

    public VirtuosoSegmentedFile(Cursor cursor)
    {
        this(cursor.getInt(cursor.getColumnIndex("subContentType")));
        // Replaces the state made by the delegated constructor, so the counters start from the
        // cursor values.
        state2 = new SegmentedFileState();
        setAssetId(cursor.getString(cursor.getColumnIndex("assetId")));
        setCurrentSize(cursor.getLong(cursor.getColumnIndex("currentSize")));
        setExpectedSize(cursor.getLong(cursor.getColumnIndex("expectedSize")));
        sizeEstimate = cursor.getLong(cursor.getColumnIndex("contentLength"));
        contentType = cursor.getString(cursor.getColumnIndex("description"));
        assetUrl = cursor.getString(cursor.getColumnIndex("assetUrl"));
        // The wait in queryByIds depends on this value being -1.
        priorityLevel = (int) cursor.getLong(cursor.getColumnIndex("errorType"));
        filePath = cursor.getString(cursor.getColumnIndex("filePath"));
        uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        short pending = cursor.getShort(cursor.getColumnIndex("pending"));
        setPending(pending == 1);
        rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        completeTime = cursor.getLong(cursor.getColumnIndex("completeTime"));
        label = cursor.getString(cursor.getColumnIndex("clientAuthority"));
        hlsVersion = cursor.getString(cursor.getColumnIndex("hlsVersion"));
        playlistType = cursor.getString(cursor.getColumnIndex("playlistType"));
        state2.segmentCount = cursor.getInt(cursor.getColumnIndex("hlsFragmentCount"));
        state2.videoSegmentCount = cursor.getInt(cursor.getColumnIndex("hlsVideoFragmentCount"));
        retryCount = cursor.getInt(cursor.getColumnIndex("hlsRetryCount"));
        state2.completedCount.set(cursor.getInt(cursor.getColumnIndex("hlsFragmentCompletedCount")));
        // failedCount is filled from the hlsVideoFragmentCompletedCount column, and writers of
        // that column must keep this pairing.
        state2.failedCount.set(cursor.getInt(cursor.getColumnIndex("hlsVideoFragmentCompletedCount")));
        bitrate = cursor.getLong(cursor.getColumnIndex("bitrate"));
        audioBitrate = cursor.getLong(cursor.getColumnIndex("audio_bitrate"));
        targetDuration = cursor.getLong(cursor.getColumnIndex("targetDuration"));
        durationSeconds = cursor.getLong(cursor.getColumnIndex("durationSeconds"));
        try
        {
            // The column may hold gzip bytes or plain text. A null or one-byte blob throws here,
            // and the handler leaves manifest as "" and cachedData as null.
            byte[] blob = cursor.getBlob(cursor.getColumnIndex("manifest_string"));
            // gzip magic bytes mark an already compressed manifest
            if (blob[0] == 31 && blob[1] == -117)
            {
                cachedData = blob;
            }
            else
            {
                manifest = cursor.getString(cursor.getColumnIndex("manifest_string"));
            }
        }
        catch (Exception e)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Could not recover manifest in asset refresh");
            }
        }
        // active is filled from the hlsdownloadEncryptionKeys column.
        active = cursor.getInt(cursor.getColumnIndex("hlsdownloadEncryptionKeys")) == 1;
        contentState = cursor.getInt(cursor.getColumnIndex("contentState"));
        setErrorCount(cursor.getLong(cursor.getColumnIndex("errorCount")));
        startWindow = cursor.getLong(cursor.getColumnIndex("startWindow"));
        endWindow = cursor.getLong(cursor.getColumnIndex("endWindow"));
        setEap(cursor.getLong(cursor.getColumnIndex("eap")));
        setEad(cursor.getLong(cursor.getColumnIndex("ead")));
        firstPlayTime = cursor.getLong(cursor.getColumnIndex("firstPlayTime"));
        customHeaders = cursor.getString(cursor.getColumnIndex("customHeaders"));
        setHttpStatusCode(cursor.getInt(cursor.getColumnIndex("httpStatusCode")));
        feedUuid = cursor.getString(cursor.getColumnIndex("feedUuid"));
        autoCreated = cursor.getInt(cursor.getColumnIndex("autoCreated")) == 1;
        subscribed = cursor.getInt(cursor.getColumnIndex("subscribed")) == 1;
        retryCount = cursor.getInt(cursor.getColumnIndex("hlsRetryCount"));
        hlsCodecs = cursor.getString(cursor.getColumnIndex("hlsCodecs"));
        width = cursor.getInt(cursor.getColumnIndex("width"));
        height = cursor.getInt(cursor.getColumnIndex("height"));
        // activeCount is filled from the segmentErrorCount column.
        state2.activeCount.set(cursor.getInt(cursor.getColumnIndex("segmentErrorCount")));
        downloadPermissionCode = cursor.getInt(cursor.getColumnIndex("downloadPermissionCode"));
        assetDownloadLimit = cursor.getInt(cursor.getColumnIndex("assetDownloadLimit"));
        setAdSupport(cursor.getInt(cursor.getColumnIndex("adSupport")));
        isProtected = cursor.getInt(cursor.getColumnIndex("protected")) == 1;
        unsupportedProtection = cursor.getInt(cursor.getColumnIndex("unsupportedProtection")) == 1;
        protectionUuid = cursor.getString(cursor.getColumnIndex("protectionUuid"));
        hasAllLicenses = cursor.getInt(cursor.getColumnIndex("hasAllLicenses")) == 1;
        assetPermission = (IAssetPermission) ContentUris2.deserialize(cursor.getString(cursor.getColumnIndex("downloadPermissionResponse")));
        CommonUtil.AtomicDouble progress = state2.progress;
        long percent = cursor.getLong(cursor.getColumnIndex("activePercentOfDownloads"));
        progress.value.set(percent);
        playable = cursor.getInt(cursor.getColumnIndex("fastplay")) == 1;
        hiddenFlag = cursor.getInt(cursor.getColumnIndex("fastPlayReady")) == 1;
        addedToQueue = cursor.getInt(cursor.getColumnIndex("addedToQueue")) == 1;
    }

    @Override
    public boolean hasValidLicenses(Context ctx)
    {
        if (unsupportedProtection)
            return false;

        // Unprotected assets, and assets already known to hold every license, skip the per-segment
        // check.
        if (isProtected && !hasAllLicenses)
        {
            try
            {
                List<ISegment> segments = loadSegments(ctx);
                // Relies on loadSegments returning an ArrayList of FileSegment. Any other type
                // throws, and the handler falls back to the stored flag.
                ArrayList<ISegment> arrayedSegments = (ArrayList<ISegment>) segments;
                int segmentCount = arrayedSegments.size();
                int goodLicenses = 0;
                for (ISegment segment : arrayedSegments)
                {
                    FileSegment fileSegment = (FileSegment) segment;
                    int drmVerifyRetVal = fileSegment.getDrmStatus();
                    if (drmVerifyRetVal == 10)
                        ++goodLicenses;
                }

                // An empty segment list counts as fully licensed, because 0 equals 0.
                hasAllLicenses = (goodLicenses == segmentCount);
                return hasAllLicenses;
            }
            catch (Exception e)
            {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Problem checking Licenses.", e);
                }

            }
            // Reached only after an exception. Since the branch is entered only when
            // hasAllLicenses is false, this returns false.
            return hasAllLicenses;
        }
        return true;
    }

    @Override
    public SegmentQuery queryByIndex(Context ctx, int fileType, boolean isRaw)
    {
        if (ctx == null)
            throw new IllegalArgumentException("Invalid Context");
        StringBuilder sb = new StringBuilder();
        // Only fileType is bound, to the rawParent placeholder; isRaw goes in as a literal.
        sb.append("rawParent=? AND isRaw").append(isRaw ? " =1" : "=0");
        return new SegmentQueryResult(this, ctx, label, sb.toString(), new String[] { "" + fileType });
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        writeOptionalString(out, filePath);
        out.writeInt(state2.segmentCount);
        out.writeInt(state2.videoSegmentCount);
        out.writeInt(state2.completedCount.get());
        out.writeInt(state2.failedCount.get());
        out.writeLong(bitrate);
        out.writeLong(audioBitrate);
        if (cachedData == null)
        {
            try {
                // When no compressed manifest is held yet, the compressed form of getBaseUrl() is
                // computed once and kept in cachedData, so later parcel writes reuse it.
                cachedData = compress(getBaseUrl());
            }
            catch (IOException e)
            {
                cachedData = null;
            }
        }
        // The count and array below go out in the same field order that readFromParcel consumes,
        // so add, remove or move fields here and there together.
        out.writeInt(cachedData.length);
        out.writeByteArray(cachedData);
        out.writeLong(targetDuration);
        out.writeInt(active ? 1 : 0);
        writeOptionalString(out, hlsVersion);
        writeOptionalString(out, playlistType);
        writeOptionalString(out, hlsCodecs);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(isProtected ? 1 : 0);
        out.writeInt(unsupportedProtection ? 1 : 0);
        out.writeInt(hasAllLicenses ? 1 : 0);
        writeOptionalString(out, protectionUuid);
        out.writeLong(durationSeconds);
        out.writeInt(state2.activeCount.get());
        out.writeLong(state2.progress.value.get());
    }

    @Override
    public boolean isReady(Context ctx)
    {
        // Clears the cached flag and sets every segment to DRM status 1, saving each one, so the
        // next license check re-examines them all. A failure here is logged and isComplete still
        // decides the result.
        hasAllLicenses = false;
        try
        {
            List<ISegment> segments = loadSegments(ctx);
            ArrayList<ISegment> arrayedSegments = (ArrayList<ISegment>) segments;
            for (ISegment segment : arrayedSegments)
            {
                FileSegment fileSegment = (FileSegment) segment;
                fileSegment.setDrmStatus(1);
                fileSegment.save(ctx, false);
            }
        }
        catch (Exception e)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Could not refresh DRM licenses - failed on reseting state for asset " + assetId);
            }
        }
        boolean val = isComplete(ctx);
        if (!val) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Could not fetch new licenses ");
            }
        }
        return val;
    }

    /**
     * For a fastplay asset, once no regular segment is waiting to download, marks the
     * fastplay segments as pending again, resets the progress counters and notifies the engine.
     */
    @Override
    public void clearSegments()
    {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, " INITIALIZING SEGMENT PROVIDER");
        }

        if (segments == null)
        {
            segments = new ArrayList<>(MAX_FRAGMENTS);
        }

        // The segment list is created even when this early return is taken.
        if (!enabled || !playable || !hiddenFlag) {
            return;
        }

        if (flags == 8) {
            Context ctx = CommonUtil.appContext;
            if (ctx != null) {
                Cursor c = null;
                try {
                    ContentResolver cr = ctx.getContentResolver();
                    Uri uri = Uri.parse(ContentUris2.segmentsUri(label) +
                            "/parent/" + uuid);
                    String selection = "isRaw=0 AND fastplay=0";
                    c = cr.query(uri, new String[]{"_id"},
                            selection + " AND errorType=10 AND pending=0", null, null);
                    // Acts only when the query succeeded and no non-raw, non-fastplay segment
                    // matched errorType 10 with pending 0. A null cursor changes nothing.
                    if (c != null && c.getCount() == 0) {
                        ContentValues values = new ContentValues();
                        values.put("pending", 1);
                        values.put("errorType", 1);
                        values.put("expectedSize", -1);
                        values.put("contentLength", -1);
                        // Only fastplay segments are reset. Pending plus sizes of -1 make them
                        // download again from scratch.
                        cr.update(uri, values, "isRaw=0 AND fastplay!=0", null);
                        state2.failedCount.set(0);
                        state2.completedCount.set(0);
                        state2.progress.set(0.0);
                        state2.averageSize.set(0.0);
                        state2.downloadRate.set(0.0);
                        // Counters are zeroed before the notification, so listeners see the reset
                        // progress.
                        CommonUtil.getConfig().services.getContentManager().notifyAssetChanged(this, true);
                    }
                } catch (Exception e) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Issue with checking segments on fastplay DASH asset prior to download" + e.getMessage());
                    }
                } finally {
                    if (c != null) c.close();
                }
            }
        }
    }

    @Override
    public synchronized FileSegment queryByIds(Context ctx, Set<Integer> ids)
    {
        if (segments == null || segments.isEmpty())
        {
            if (segments == null)
            {
                segments = new ArrayList<>(MAX_FRAGMENTS);
            }
            refreshCursor(ctx, ids);

            // wait until parsing has produced segments to hand out
            while (segments.isEmpty() && priorityLevel==-1)
            {
                try {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Waiting on parsing complete to check next download segment");
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Failed to delay on waiting for parsing to complete during request for next segment");
                }


                refreshCursor(ctx, ids);
                updateDownloadStatus(ctx);

            }
        }
        // Removes the head, so each call hands out a different segment; returns null once the list
        // is empty.
        return segments.isEmpty() ? null : segments.remove(0);
    }

    public static class SegmentSizeStats {
        public HashMap<Integer, SizeData> sizeData;
        public double averageRatio;
        public long totalSize = 0L;
        public long expectedTotal = -1L;
        /**
         * One fair permit gives mutual exclusion with waiters served in arrival order.
         */
        public final Semaphore lock = new Semaphore(1, true);
        public boolean complete = false;
        public int sampleCount = 0;

        public boolean isEstimateReliable(VirtuosoSegmentedFile file) {
            int fragmentCount = file.state2.segmentCount;
            // A double division, so an expectedSize of 0 yields Infinity or NaN rather than an
            // exception. NaN fails every progress test below.
            double progress = file.currentSize.get() / file.expectedSize;
            int typeCount = 0;
            boolean reliable = true;
            // Only entries with a ratio of at most 1.0 count. Type 9 maps to class 4, which is
            // always unreliable. Types 2 and 3 map to class 2, and types 4 and 5 map to class 1.
            // Any other type maps to class 0 and is skipped.
            for (SizeData data : sizeData.values()) {
                if (data.ratio <= 1.0) {
                    int fileType = data.fileType;
                    int typeClass = 4;
                    if (fileType != 9) {
                        if (fileType == 2 || fileType == 3) {
                            typeClass = 2;
                        } else if (fileType == 4 || fileType == 5) {
                            typeClass = 1;
                        } else {
                            typeClass = 0;
                        }
                    }
                    if (typeClass > 0) {
                        if (typeClass < 3 && (typeClass <= 2 || data.total != 1)) {
                            // Share of all segments that belong to this type, e.g. 5 of 100 gives
                            // 0.05, which is reliable at any progress, and 20 of 100 is reliable
                            // only past 75% progress. With segmentCount 0 the share is infinite,
                            // so only progress above 0.98 counts as reliable.
                            double share = (float) data.total / fragmentCount;
                            reliable = share < 0.1 || progress > 0.75 && share < 0.25 || progress > 0.98;
                        } else {
                            reliable = false;
                        }
                        typeCount++;
                    }
                }
            }
            // Each counted type overwrites reliable, so with one type that type decides. More than
            // one counted type is never reliable, and none at all is reliable.
            return typeCount <= 1 ? reliable : false;
        }

        public class SizeData {
            public int completed;
            public int pending;
            public double average;
            public double current;
            public double averageExcluding;
            public double ratio;
            public int fileType;
            public int total;

            public SizeData(int fileType, int total) {
                this.fileType = fileType;
                this.total = total;
            }

            @Override
            public String toString() {
                return new String(new StringBuilder("FT: ").append(fileType).append(" tot: ").append(total).append(" comp: ").append(completed)
                        .append(" avg: ").append(average).append(" avgEx: ").append(averageExcluding).append(" cur: ").append(current).toString());
            }
        }
    }

    public static class FragDescriptor {
        public String uri;
        public long duration;
        public boolean discontinuity;
        public String keyUri;
        public String keyIv;
        public String mimeType;
        public String codecs;
        public int bandwidth;
        public String language;
        public String groupId;
        public int trackWidth;
        public int trackHeight;
        public boolean isAd = false;
        public boolean isInitSegment = false;
        public int fileType = 0;
        public int index = 0;
        public long byteOffset = -1L;
        public int retryCount = 0;

        public FragDescriptor() {}
    }
}

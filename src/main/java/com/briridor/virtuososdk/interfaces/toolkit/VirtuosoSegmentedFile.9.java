package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.AtomicDouble;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.common.content.provider.ContentUris2;
import sdk.internal.impl.hls.ManifestRequest;
import sdk.internal.impl.hls.ManifestTree;
import sdk.internal.impl.model.asset.DeviceInfo;
import sdk.internal.impl.model.asset.FileSegment;
import sdk.internal.impl.model.asset.FileSpec;
import sdk.internal.impl.model.asset.manifest.SegmentFilter;
import sdk.internal.impl.util.files.FileSinks;

import i.r;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Segmented asset whose segment rows are stored through the content provider for "label" and keyed
 * by asset uuid.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{
    /**
     * One parsed manifest entry. Raw entries are inserted but never matched against stored
     * segments and never counted in the segment totals.
     */
    public static class FragDescriptor
    {
        public String url;
        public long duration;
        public int fileType;
        public String fileSubtype;
        public boolean encrypted;
        public String encMethod;
        public String encData;
        public String rawData;
        public String rawTag;
        public int rawId;
        public int rawParent;
        public String rawAttribs;
        public boolean isRaw = false;
        public boolean containsAd = false;
        public int fastplay = 0;
        public int fpBitRate = 0;
        public long expectedSize = -1;
        public int retryCount = 0;
    }

    public String manifest = "";
    public long targetDuration = 0;

    public List<FileSegment> segments = null;
    /**
     * Stored non-raw segments keyed by assetUrl. Null means not loaded yet, or the last load
     * failed.
     */
    public HashMap<String, ExistingSegmentState> existingSegments = null;

    /**
     * Running totals for the asset. The per-call counters are atomics; segmentCount and
     * videoSegmentCount are plain ints.
     */
    public static final class SegmentedFileState
    {
        public int segmentCount = 0;
        public int videoSegmentCount = 0;
        public AtomicInteger completedCount = new AtomicInteger(0);
        public AtomicInteger failedCount = new AtomicInteger(0);
        public AtomicDouble progress = new AtomicDouble(0);
        public AtomicInteger activeCount = new AtomicInteger(0);
        public AtomicDouble downloadRate = new AtomicDouble(0);
        public AtomicDouble averageSize = new AtomicDouble(0);
    }

    public SegmentedFileState state2;
    public String filePath;
    public String protectionUuid;
    public String hlsVersion;

    public static final class ExistingSegmentState
    {
        public double expectedSize;
        public double currentSize;
        public String filePath;
        public int errorType;
        public int httpStatusCode;
        public double contentLength;
        public String mimeType;
    }

    /**
     * Parses the manifest, matches each descriptor by URL against segments already stored,
     * bulk-inserts the rows in batches and adds the batch counts to state2.
     */
    @Override
    public void removeSegment(Context context, SegmentFilter filter)
    {
        ManifestRequest request = (ManifestRequest)filter;
        targetDuration = request.getTargetDuration();

        String baseUrl = "";
        URL uri = request.url;
        if (uri != null)
        {
            String uriString = uri.toString();
            // The base URL is everything before the last slash, so "a/b/index.m3u8" gives "a/b".
            int idx = uriString.lastIndexOf("/");
            baseUrl = uriString.substring(0, idx);
        }
        manifest = request.getManifestText();

        List<FragDescriptor> toAdd = parseManifest(request, baseUrl, -1);

        ContentResolver contentResolver = context.getContentResolver();

        // The stored segments are queried only once. Later calls reuse the cached map.
        if (existingSegments == null)
        {
            String[] projection = new String[]{"assetUrl",
                    "expectedSize",
                    "currentSize",
                    "filePath",
                    "errorType",
                    "httpStatusCode",
                    "contentLength",
                    "mimeType"};
            Cursor segmentsCursor = null;
            try
            {
                existingSegments = new HashMap<String, ExistingSegmentState>();

                Uri urlGetSegments = Uri.parse(ContentUris2.assetSegmentsPrefix(label) + uuid);
                // Only non-raw rows are loaded, which matches the raw check in the matching loop
                // below.
                segmentsCursor = contentResolver.query(urlGetSegments, projection, "isRaw=0", null, null);
                if (segmentsCursor != null & segmentsCursor.moveToFirst())
                {
                    int colUrl = segmentsCursor.getColumnIndex("assetUrl");
                    int colExpectedSize = segmentsCursor.getColumnIndex("expectedSize");
                    int colCurrentSize = segmentsCursor.getColumnIndex("currentSize");
                    int colFilePath = segmentsCursor.getColumnIndex("filePath");
                    int colErrorType = segmentsCursor.getColumnIndex("errorType");
                    int colStatusCode = segmentsCursor.getColumnIndex("httpStatusCode");
                    int colContentLength = segmentsCursor.getColumnIndex("contentLength");
                    int colMimeType = segmentsCursor.getColumnIndex("mimeType");
                    boolean finished = false;
                    while (!finished)
                    {
                        ExistingSegmentState state = new ExistingSegmentState();
                        state.expectedSize = segmentsCursor.getDouble(colExpectedSize);
                        state.currentSize = segmentsCursor.getDouble(colCurrentSize);
                        state.filePath = segmentsCursor.getString(colFilePath);
                        state.errorType = segmentsCursor.getInt(colErrorType);
                        state.httpStatusCode = segmentsCursor.getInt(colStatusCode);
                        state.contentLength = segmentsCursor.getDouble(colContentLength);
                        state.mimeType = segmentsCursor.getString(colMimeType);

                        String url = segmentsCursor.getString(colUrl);
                        existingSegments.put(url, state);
                        finished = !segmentsCursor.moveToNext();
                    }
                }
            }
            catch (Exception ex)
            {
                // Dropping the map lets a later call retry the query. This call then continues
                // with an empty map, so nothing counts as completed.
                existingSegments = null;
            }
            finally
            {
                if (segmentsCursor != null && !segmentsCursor.isClosed())
                {
                    segmentsCursor.close();
                }
            }
        }

        HashMap<String, ExistingSegmentState> currentSegments = (existingSegments == null) ? new HashMap<String, ExistingSegmentState>() : existingSegments;

        int totalSegments = 0;
        int totalVideo = 0;
        int newCompleted = 0;
        int newCompletedVideo = 0;
        boolean queueWorker = false;
        int count = toAdd.size();
        ContentProviderClient icp = null;
        int cursorPos = 0;
        // This is the end of the first batch, exclusive. For 600 descriptors the batches are
        // 0-250, 250-500 and 500-600.
        int nextAmount = Math.min(250, count);
        ContentValues[] cv;
        try
        {
            icp = contentResolver.acquireContentProviderClient(label);

            // insert the descriptors in batches of 250
            while (cursorPos < count)
            {
                List<FragDescriptor> subList = toAdd.subList(cursorPos, nextAmount);
                cv = new ContentValues[subList.size()];
                int segmentCount = 0;
                int videoCount = 0;
                int completed = 0;
                int completedVideo = 0;
                for (int i = 0; i < subList.size(); i++)
                {
                    FragDescriptor desc = subList.get(i);
                    ExistingSegmentState existingState = null;
                    // Raw descriptors get no existing state and are left out of every count.
                    if (!desc.isRaw)
                    {
                        existingState = currentSegments.get(desc.url);
                    }
                    cv[i] = buildValues(desc, existingState);
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "AssetUuid" + uuid.toString() + " addSegmentDescriptors: Adding Segment Values: "
                                        + cv[i].toString()
                        );
                    }
                    if (!subList.get(i).isRaw)
                    {
                        ++segmentCount;
                        // A descriptor whose URL already has a stored row counts as completed.
                        if (existingState != null)
                        {
                            ++completed;
                        }
                        // fileType 2 is counted as video.
                        if (subList.get(i).fileType == 2)
                        {
                            ++videoCount;
                            if (existingState != null)
                            {
                                ++completedVideo;
                            }
                        }
                    }
                    // A type 7 descriptor queues a DRM refresh after the inserts, whether or not
                    // it is raw.
                    if (desc.fileType == 7)
                    {
                        queueWorker = true;
                    }
                }
                // cursorPos moves by the row count the provider reports, not by the batch size,
                // and the next batch starts there.
                cursorPos += icp.bulkInsert(ContentUris2.segmentsUri(label), cv);
                totalSegments += segmentCount;
                totalVideo += videoCount;
                newCompleted += completed;
                newCompletedVideo += completedVideo;
                nextAmount = Math.min(cursorPos + 250, count);
            }
        }
        catch (Exception e)
        {
            // Totals are added only after a batch's bulkInsert returns. Batches inserted before
            // the failure keep their counts, and the failing batch adds none.
            if (CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CnCLogLevel.ERROR, "failure bulk insert on fragment list", e);
            }

        }
        finally
        {
            if (icp != null)
            {
                // The client is released on every path, including after a failure.
                icp.release();
            }
        }
        // The counters are incremented, not replaced, so repeated calls accumulate. state2 must be
        // set before this runs.
        state2.segmentCount += totalSegments;
        state2.videoSegmentCount += totalVideo;
        state2.completedCount.addAndGet(newCompleted);
        state2.failedCount.addAndGet(newCompletedVideo);
        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CnCLogLevel.DEBUG,
                            "AssetUuid" + uuid.toString() + " addUpdateSegmentDescriptors: Added total frags " + totalSegments + " of which video are " + totalVideo
            );
        }
        // The refresh is scheduled even when the insert failed.
        scheduleRefresh();

        // Schedule a DRM refresh for this asset when a segment of type 7 was added
        if (queueWorker)
        {
            DrmRefreshWorker.setAssetUuid(CommonUtil.appContext, uuid);
        }
    }

    /**
     * Returns the directory part of ref once the path elements that equal base's at the same
     * position are removed. Null or empty inputs count as empty, and equal inputs give "".
     * Example: base "a/b/c" and ref "a/b/d/x.ts" share "a/b/", which leaves "d/x.ts" and returns
     * "d".
     */
    public String relativeSubfolder(String baseIn, String refIn)
    {
        String subfolders = "";
        String base = TextUtils.isEmpty(baseIn) ? "" : baseIn;
        String ref = TextUtils.isEmpty(refIn) ? "" : refIn;
        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
        {
            CnCLogger.Log.log(CnCLogLevel.VERBOSE, "base: " + base);
            CnCLogger.Log.log(CnCLogLevel.VERBOSE, "ref: " + ref);
        }

        if (!base.equals(ref))
        {
            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
            {
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "base and ref differ");
            }

            if (!TextUtils.isEmpty(base))
            {
                String baseSegs[] = base.split("/");
                String refSegs[] = ref.split("/");
                StringBuilder commonBase = new StringBuilder();
                for (int i = 0; i < baseSegs.length && i < refSegs.length; ++i)
                {
                    if (baseSegs[i].equals(refSegs[i]))
                    {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.log(CnCLogLevel.VERBOSE, "COMMON ELEMENTS [" + i + "]: b= " + baseSegs[i] + ", r= " + refSegs[i]);
                        }

                        commonBase.append(baseSegs[i]);
                        commonBase.append("/");
                    }
                }
                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                {
                    CnCLogger.Log.log(CnCLogLevel.VERBOSE, "COMMON BASE: " + commonBase);
                }

                base = commonBase.toString();
            }
            // String.replace removes every occurrence of base in ref, not only a leading one.
            String with_base = ref.replace(base, "");
            int idx = with_base.lastIndexOf("/");
            // With no slash left, ref sits directly in the base folder and the result stays empty.
            if (idx > -1)
            {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                {
                    CnCLogger.Log.log(CnCLogLevel.VERBOSE, "without_base [" + with_base + "] has subfolder in path");
                }

                subfolders = with_base.substring(0, idx);
                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                {
                    CnCLogger.Log.log(CnCLogLevel.VERBOSE, "subfolders: " + subfolders);
                }

            }
        }
        return subfolders;
    }

    /**
     * Drops the cached segment list. Anything that reads segments afterwards must handle null.
     */
    @Override
    public void resetProgress()
    {
        if (segments != null)
        {
            segments.clear();
            segments = null;
        }
    }

    /**
     * Saves the manifest text to a local file, records it as a submanifest, then either flags
     * existing segments as fastplay or adds new fastplay segments.
     */
    @Override
    public void updateSegment(SegmentFilter filter, int fastplay_bitrate, boolean fastplay, SegmentCallback callback) throws AssetCreationFailedException
    {
        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CnCLogLevel.DEBUG, "AssetUuid: " + uuid.toString() + " populate HLS fastplay");
        }
        ManifestRequest req = (ManifestRequest) filter;
        String baseUrl = "";
        URL uri = req.url;

        if (uri != null)
        {
            String uriString = uri.toString();
            int idx = uriString.lastIndexOf("/");
            baseUrl = uriString.substring(0, idx);
            String manifest = req.getManifestText();
            if (!TextUtils.isEmpty(manifest))
            {
                // The URL path becomes a flat file name. "/v/low.m3u8" becomes "fp/v/low.m3u8" and
                // then "fp_v_low.m3u8".
                String fastPlayPath = "fp" + req.url.getPath();
                fastPlayPath = fastPlayPath.replaceAll("/", "_");
                // The name is appended to getBaseUrl() with no separator added.
                File fp = new File(getBaseUrl() + fastPlayPath);
                try
                {
                    if (!fp.exists())
                    {
                        fp.createNewFile();
                    }
                    r fps = (r) FileSinks.buffer(FileSinks.sink(fp));
                    fps.u1(manifest);
                    fps.flush();

                    fps.close();
                    // The submanifest is recorded only after the file is written. On an
                    // IOException it is skipped, but the segments are still parsed and added.
                    insertSubmanifest(req, fastPlayPath);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // baseUrl stays empty when the request has no URL.
        List<FragDescriptor> toAdd = parseManifest(req, baseUrl, fastplay_bitrate);

        Object content = req.content;
        int bps = 0;
        if (content instanceof ManifestTree)
        {
            bps = ((ManifestTree)content).bitrate;
        }

        // Fastplay descriptors are marked 1, others 2, and all carry the bitrate of the manifest
        // tree, or 0 when the content is not a tree.
        int fpType = fastplay ? 1 : 2;

        boolean drmRefresh = false;
        for(FragDescriptor desc : toAdd)
        {
            desc.fastplay = fpType;
            desc.fpBitRate = bps;
            if (desc.fileType == 7)
            {
                drmRefresh = true;
            }
        }
        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CnCLogLevel.DEBUG, "AssetUuid" + uuid.toString() + " FastPlay: ");
        }
        if (fastplay)
        {
            // Every descriptor must be updated or added. Otherwise the call throws, and no DRM
            // refresh is queued.
            if (updateFastplayFlags(toAdd) != toAdd.size())
            {
                throw new AssetCreationFailedException(uuid, "Could not update fastplay assets on asset");
            }
        }
        else if (addSegmentDescriptors(toAdd, false, callback) != toAdd.size())
        {
            throw new AssetCreationFailedException(uuid, "Could not add fastplay fragments to asset");
        }

        // Let the worker know there is something for it to do
        if (drmRefresh)
        {
            DrmRefreshWorker.setAssetUuid(CommonUtil.appContext, uuid);
        }
    }

    @Override
    public ISegment getSegmentAt(Context context, int index)
    {
        // index is matched against the _id row id, not a list position.
        ISegment segment = querySegment(context, "_id=?", new String[]{Integer.toString(index)});
        return segment;
    }

    @Override
    public void loadFromSpec(DeviceInfo deviceInfo, FileSpec spec, Context context)
    {
        // get its file path
        filePath = FileSinks.filePathFor(this, deviceInfo, spec, context);
    }

}

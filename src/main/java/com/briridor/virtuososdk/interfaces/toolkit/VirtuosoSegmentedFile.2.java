package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import virtuoso.data.content.uris.ContentUris2;
import virtuoso.engine.core.manifest.hls.ElementKey;
import virtuoso.engine.core.manifest.hls.HlsKeys;
import virtuoso.engine.core.manifest.hls.ManifestElement;
import virtuoso.engine.core.manifest.hls.ManifestPlaylist;
import virtuoso.engine.core.parser.ManifestRequest;
import virtuoso.engine.core.segment.query.FileSegment;
import virtuoso.engine.core.segment.query.SegmentQuery;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

	public String manifest = "";
	public long downloadedBytes = 0L;
	public long durationSeconds = -1L;
	public List<FileSegment> segments = null;
	public SegmentSizeStats sizeStats = new SegmentSizeStats();
	public SegmentedFileState state2;
	public String filePath;
	public boolean isProtected;
	public boolean unsupportedProtection;
	public String protectionUuid;

	/**
	 * Builds descriptors for one playlist. With limit > 0 it stops after that many main elements,
	 * emits no raw children and leaves durationSeconds untouched.
	 */
	public final List<FragDescriptor> parseManifest(ManifestRequest request, String aBaseUrl, int limit)
	{
		ManifestPlaylist lPlaylist = request.playlist;
		// A missing playlist yields an empty list.
		List<ManifestElement> elements = (lPlaylist == null) ? new ArrayList<>() : lPlaylist.elements;
		ArrayList<FragDescriptor> files = new ArrayList<FragDescriptor>();
		float duration = 0.0f;

		int rawIdBase = 0;
		ElementKey previousKey = null;
		// 0 = not checked yet, 1 = supported, -1 = not supported
		int drmSupported = 0;
        List<ISegment> allSegments = null;
		for (ManifestElement element : elements)
		{
			String fileToDownload = "";
			String decryptionMethod = "";
			if (element.hasChildren() && limit <= 0)
			{
				for (ManifestElement child : element.getChildren())
				{
					FragDescriptor desc = new FragDescriptor();
					desc.isRaw = true;
					desc.rawTag = child.getTag();
					if (child.getTag().startsWith("#EXT-X-MAP") && !TextUtils.isEmpty(request.pathPrefix))
					{
						// The path prefix goes after the first five characters of the value, so
						// URI="init.mp4" with prefix audio becomes URI="audio/init.mp4". The value
						// must be at least five characters long.
						desc.rawData = child.getValue().substring(0, 5) + request.pathPrefix + "/" + child.getValue().substring(5);
					}
					else
					{					
						desc.rawData = child.getValue();
					}
					desc.fileType = request.elementType;
					desc.fileSubtype = request.pathPrefix;
					// Raw entries point at the index of the main element that follows them, which
					// rawIdBase counts.
					desc.rawParent = rawIdBase;
					files.add(desc);
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					{
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "AssetUuid" + this.uuid.toString() + " Raw Manifest Element : t[" + desc.rawTag + "] d[" + desc.rawData + "]");
					}
				}
			}
			
			if (element.hasKey() )
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "AssetUuid" + this.uuid.toString() + " Manifest Element is encrypted");
				}
				
				// Any element with a key marks the asset protected, even when the key object is
				// null.
				this.isProtected = true;
				ElementKey key = element.getKey();
				if (key != null)
				{
					HlsKeys.KeyTag tag = (HlsKeys.KeyTag) key;
					boolean skip = false;
					
					// A key is skipped when its id, URI and method all match the previous key, two
					// nulls counting as equal. This way a repeated key tag adds nothing.
					if (previousKey != null)
					{
						skip = (tag.keyId != null && ((HlsKeys.KeyTag) previousKey).keyId != null && tag.keyId.equals(((HlsKeys.KeyTag) previousKey).keyId)) 
								|| (tag.keyId == null && ((HlsKeys.KeyTag) previousKey).keyId == null);
						
						skip = skip && ((tag.keyUri != null && ((HlsKeys.KeyTag) previousKey).keyUri != null && tag.keyUri.toString().equals(((HlsKeys.KeyTag) previousKey).keyUri.toString())) 
									|| (tag.keyUri == null && ((HlsKeys.KeyTag) previousKey).keyUri == null));
						
						skip = skip && ((tag.method != null && ((HlsKeys.KeyTag) previousKey).method != null && tag.method.equals(((HlsKeys.KeyTag) previousKey).method))
									|| (tag.method == null && ((HlsKeys.KeyTag) previousKey).method == null));
					}
					
					if (! skip)
					{
						// A key format means DRM signalling; without one the key is a plain file
						// to fetch.
						if (tag.keyFormat != null)
                        {
                            Context context = CommonUtil.appContext;
                            // Stored segments load lazily, once per call, and only when a key
                            // format appears.
                            if (allSegments == null) {
                                allSegments = loadSegments(context);
                            }
                            // This is the Widevine system id. Any other key format only sets
                            // unsupportedProtection, and parsing goes on.
                            if (tag.keyFormat.toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {

                                // the license is only checked once per manifest
                                if (drmSupported == 0) {

                                    // Bit 0 of the license manager version decides support; the
                                    // tri-state keeps this to one check per call.
                                    if ((LicenseManager.getLicenseManagerForAsset(context, this).getVersion() & 1) > 0) {
                                        drmSupported = 1;
                                    } else {
                                        drmSupported = -1;
                                    }
                                }

                                if (drmSupported == 1) {

                                    protectionUuid = UUIDS.WIDEVINE.toString();
                                    // Stripping the data URI prefix leaves the base64 pssh. For
                                    // example, data:text/plain;base64,AAAA gives AAAA.
                                    String pssh = tag.keyUri.toString().replace("data:text/plain;base64,", "");
                                    if (TextUtils.isEmpty(pssh) == false) {
                                        boolean found = false;
                                        // A pssh already stored as a segment remote path is not
                                        // added again.
                                        for (ISegment segment : allSegments) {
                                            if (segment.getRemotePath().equals(pssh)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (found == false) {
                                            // The descriptor carries the pssh in url and the
                                            // system id in rawData.
                                            FragDescriptor desc = new FragDescriptor();
                                            desc.isRaw = true;
                                            desc.fileType = 7;
                                            desc.url = pssh;
                                            desc.containsAd = false;
                                            desc.rawId = -1;
                                            desc.rawData = UUIDS.WIDEVINE.toString();
                                            desc.rawParent = rawIdBase;
                                            files.add(desc);
                                        }
                                    } else {
                                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Missing pssh for widevine declaration in HLS manifest: " + tag.keyUri + " " + tag.keyId);
                                        }
                                    }
                                }
                            } else {
                                this.unsupportedProtection = true;
                            }
                            // previousKey advances even when DRM support is off, so later
                            // identical keys are still skipped.
                            previousKey = key;
                        }
                        else
                        {
                            decryptionMethod = tag.method;
                            fileToDownload = tag.keyUri.toString();
                            String keyId = tag.keyId;
                            if (fileToDownload != null && fileToDownload.startsWith("http") == false) {
                                // fix relative URL for the key
                                String keyBase = aBaseUrl;
                                if (fileToDownload.startsWith("/") == false && keyBase.endsWith("/") == false) {
                                    keyBase += "/";
                                }
                                keyBase += fileToDownload;
                                fileToDownload = keyBase;
                            }
                            FragDescriptor desc = new FragDescriptor();
                            desc.url = fileToDownload;
                            desc.encMethod = decryptionMethod;
                            desc.encData = keyId;
                            desc.encrypted = true;
                            desc.fileType = request.elementType;
                            desc.fileSubtype = request.pathPrefix;
                            desc.rawParent = rawIdBase;
                            files.add(desc);
                            previousKey = key;
                        }
					}
				}
			}
			
			// Now grab info on the main element.
			String fileUrl = "";
			
			URI uri = element.getUri();
			float dur = element.getDuration();
			String customData = element.getTitle();

			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "AssetUuid" + this.uuid.toString() + " Manifest Element : u[" + uri + "] d[" + dur + "] ei:{u[" + fileToDownload + "] m[" + decryptionMethod + "]} t[" + request.elementType + "] s[" + request.pathPrefix + "]");
			}
			
			// Every element must have a URI; relative ones are joined to aBaseUrl by the same rule
			// as keys.
			fileUrl = uri.toString();
			if (! fileUrl.startsWith("http"))
			{
				// fix relative URL for the segment
				String baseUrl = aBaseUrl;
				if (!fileUrl.startsWith("/") && !baseUrl.endsWith("/"))
				{
					baseUrl = baseUrl + "/";
				}
				fileUrl = baseUrl + fileUrl;
			}
			
			FragDescriptor desc = new FragDescriptor();
			desc.url = fileUrl;
			// Seconds become whole milliseconds, so 4.5 gives 4500.
			desc.duration = (long) (dur * 1000);
			desc.fileType = request.elementType;
			desc.fileSubtype = request.pathPrefix;
			desc.rawParent = rawIdBase;
			// Only file type 2 adds to the playlist duration.
			if (desc.fileType == 2)
			{
				duration += dur;
			}
			if (!TextUtils.isEmpty(customData))
			{
				desc.rawData = customData;
			}
			files.add(desc);
			rawIdBase++;
			// With limit > 0, parsing stops once that many main elements are emitted.
			if (limit > 0 && rawIdBase >= limit)
			{
				break;
			}
		}

		// durationSeconds only grows, only on full parses, and keeps whole seconds, so 95.8 stores
		// 95.
		if (duration > durationSeconds && limit <= 0)
		{
			durationSeconds = (long) duration;
		}
		
		return files;
	}

    public static class FragDescriptor
    {
        public boolean isRaw = false;
        public int fileType;
        public String fileSubtype;
        public long duration;
        public String url;
        public String encMethod;
        public String encData;
        public boolean encrypted;
        public String rawTag;
        public String rawData;
        public String rawAttribs;
        public boolean containsAd = false;
        public int rawParent = 0;
        public int rawId;
        public int fastplay = 0;
        public int fpBitRate = 0;
        public long expectedSize = -1;
        public int retryCount;

        public FragDescriptor() {}
    }


    @Override
    public void resetSegments()
    {
        if (this.sizeStats.lastFetchTime < 0)
        {
            // A negative interval is replaced by the configured size check interval before the
            // staleness test.
            this.sizeStats.lastFetchTime = CommonUtil.getConfig().settings.getSizeCheckInterval();
        }

        if (this.sizeStats.averageDuration <= 0.0)
        {
            // The average is seeded with the current expected size so the discrepancy check has a
            // base.
            this.sizeStats.averageDuration = this.expectedSize;
        }

        double retentionPercentage = clock.getCurrentSize() / (double) this.expectedSize;
        double completed = (double) getCompletedFragmentCount() / (double) getFragmentCount();

        double newEstimatedDuration;

        update:
        {
            // A refresh runs when stats were never taken, when the last one is older than the
            // interval (10000 ms if none is set), when current size is past expected, or when size
            // is over 95% but under 60% of fragments are done. That last case must repeat more
            // than 10 times, because pendingCount only increments when both ratio checks pass.
            if (this.sizeStats.timestamp == 0 || this.sizeStats.timestamp < (System.currentTimeMillis() - (this.sizeStats.lastFetchTime > 0 ? this.sizeStats.lastFetchTime : 10000L)) || ((retentionPercentage > 0.95 && completed < 0.60 && ++this.sizeStats.pendingCount > 10) || retentionPercentage > 1.0))
            {

                // This is non-blocking, so a concurrent refresh leaves expectedSize unchanged
                // rather than waiting.
                if (!this.sizeStats.updateLock.tryAcquire())
                {
                    // in general we do not want to lock and wait on another thread doing this job, we would rather just keep the current estimate
                    newEstimatedDuration = this.expectedSize;
                    // Leaving here skips the discrepancy adjustment below.
                    break update;
                }

                // once we have the lock
                // reset the need resinc counter
                this.sizeStats.pendingCount = 0;

                // get/refresh the info for this file from the content provider
                Context appContext = CommonUtil.appContext;
                ContentResolver resolver = appContext.getContentResolver();
                Cursor cursor = null;
                try
                {
                    // first query the totals per file type from the database
                    String url = ContentUris2.getFileTypeTotalsUri(CommonUtil.getClientPackage(appContext)) + this.uuid;
                    cursor = resolver.query(Uri.parse(url), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        if (this.sizeStats.sizeDataByType == null)
                        {
                            this.sizeStats.sizeDataByType = new HashMap<>();
                        }

                        do
                        {
                            int type = cursor.getInt(0);
                            SegmentSizeStats.SizeData sizeData = this.sizeStats.sizeDataByType.get(type);
                            if (sizeData == null)
                            {
                                // A type seen for the first time takes its total from column 1. A
                                // known type has its counts and durations zeroed so nothing
                                // carries over from the last refresh.
                                sizeData = this.sizeStats.new SizeData(type, cursor.getInt(1));
                            } else
                            {
                                sizeData.avgDuration = 0;
                                sizeData.completedCount = 0;
                                sizeData.failedCount = 0;
                                sizeData.currentDuration = sizeData.excludedAverage = 0.0;
                                sizeData.totalCount = cursor.getInt(1);
                            }
                            this.sizeStats.sizeDataByType.put(type, sizeData);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem refreshCursor for [" + this.uuid + "]", e);
                    }
                } finally
                {
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                    }
                }

                if (this.sizeStats.sizeDataByType == null)
                {
                    newEstimatedDuration = this.expectedSize;
                    break update;
                }

                // now aggregate the segment stats from the database
                cursor = null;
                try
                {
                    String url2 = ContentUris2.getSegmentStatsUri(CommonUtil.getClientPackage(appContext)) + this.uuid;
                    cursor = resolver.query(Uri.parse(url2), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        do
                        {
                            // column 0 = filetype
                            int type = cursor.getInt(0);
                            // column 1 = status
                            int state = cursor.getInt(1);
                            SegmentSizeStats.SizeData sizeData = this.sizeStats.sizeDataByType.get(type);
                            // Only rows with status 10 fill the completed fields and status 2 the
                            // failed ones; rows with any other status leave the entry unchanged.
                            if (state == 10)
                            {
                                // column 2 = count
                                sizeData.completedCount = cursor.getInt(2);
                                // column 3 = avg dur
                                sizeData.avgDuration = cursor.getDouble(3);
                                // column 5 = total dur
                                sizeData.currentDuration = cursor.getDouble(5);
                            } else if (state == 2)
                            {
                                // column 4 = excluded avg dur
                                sizeData.excludedAverage = cursor.getDouble(4);
                                // column 2 = count
                                sizeData.failedCount = cursor.getInt(2);
                            }
                            this.sizeStats.sizeDataByType.put(type, sizeData);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "problem refreshCursor for [" + this.uuid + "]", e);
                    }
                } finally
                {
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                    }
                }

                // at this point, counts should be filled out (or defaults if none), so now we can calculate
                if (this.sizeStats.sizeDataByType != null && !this.sizeStats.sizeDataByType.isEmpty())
                {
                    boolean allZero = false;
                    double calculatedTotal = 0.0;
                    for (SegmentSizeStats.SizeData sizeData : this.sizeStats.sizeDataByType.values())
                    {
                        double calculatedDur = sizeData.currentDuration;
                        // Remaining fragments are total minus completed minus failed. With total
                        // 100, completed 60, failed 2, average 1.5, excluded average 2.0 and
                        // current 90, the 38 remaining give 90 + 57 = 147, and the failed add 2 *
                        // 2.0 for 151.
                        int ct = sizeData.totalCount - sizeData.completedCount - sizeData.failedCount;
                        if (ct > 0)
                        {
                            // With exactly one fragment left the excluded average is used even
                            // when a real average exists.
                            if (ct == 1)
                            {
                                // if only one left, just add the excluded average
                                calculatedDur += sizeData.excludedAverage;
                            } else if (sizeData.avgDuration > 0.0)
                            {
                                // if we've actually calculated a legit average, use it..
                                calculatedDur += ct * sizeData.avgDuration;
                            } else if (sizeData.excludedAverage > 0.0)
                            {
                                // if we don't have a default, use the excluded
                                calculatedDur += ct * sizeData.excludedAverage;
                            }
                        }
                        if (sizeData.failedCount > 0 && sizeData.excludedAverage > 0.0)
                        {
                            // if failed - add an obvious expansion factor..
                            calculatedDur += sizeData.failedCount * sizeData.excludedAverage;
                        }
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, " calculated size: " + Math.max(calculatedDur, 0.0) + " for filetype: " + sizeData.fragmentType);
                        }
                        sizeData.completionRatio = Math.max(calculatedDur, 0.0);
                        // Any single type totalling 1.0 or less sets the flag, not only when every
                        // type does.
                        if (sizeData.completionRatio <= 1.0)
                        {
                            allZero = true;
                        }
                        calculatedTotal += sizeData.completionRatio;
                    }

                    // if any file type came out empty, check the segment sizes before trusting the new total
                    if (allZero)
                    {
                        // When stats are already dirty, a new total is dropped only if
                        // checkSegmentSizes fails and the total is below the current average.
                        // Otherwise dirty takes the check result, and a failed check drops the
                        // total.
                        if (this.sizeStats.dirty)
                        {
                            if (!this.sizeStats.checkSegmentSizes(this) && calculatedTotal < this.sizeStats.averageDuration)
                            {
                                calculatedTotal = 0;
                            }
                        } else
                        {
                            this.sizeStats.dirty = this.sizeStats.checkSegmentSizes(this);
                            if (!this.sizeStats.dirty)
                            {
                                calculatedTotal = 0.0;
                            }
                        }
                    }

                    // Only a positive total replaces the average; it also stamps the refresh time
                    // and marks the stats dirty.
                    if (calculatedTotal > 0.0)
                    {
                        this.sizeStats.averageDuration = calculatedTotal;
                        this.sizeStats.timestamp = System.currentTimeMillis();
                        this.sizeStats.dirty = true;
                    }
                }
                // release the lock and update the segment size
                this.sizeStats.updateLock.release();
            }

            // pull the estimate halfway back when it strays too far from the current expected size
            double currentDiscrepency = this.sizeStats.averageDuration / this.expectedSize;
            // This runs on every call, refreshed or not. Expected 100 with average 200 gives ratio
            // 2.0, and the average becomes 150; average 50 gives 0.5 and becomes 75.
            if (currentDiscrepency > 1.5 || currentDiscrepency < 0.6)
            {
                this.sizeStats.averageDuration = this.sizeStats.averageDuration - (this.sizeStats.averageDuration - this.expectedSize) / 2.0;
            }
            newEstimatedDuration = this.sizeStats.averageDuration;
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "update expected size setting cur: " + this.expectedSize + " to new: " + newEstimatedDuration);
        }

        // The estimate never falls below what is already on disk; it is lifted 2% above it, so
        // 1000 becomes 1020.
        if (newEstimatedDuration < clock.getCurrentSize())
        {
            newEstimatedDuration = (clock.getCurrentSize() * 1.02d);
        }

        this.expectedSize = newEstimatedDuration;
    }

    @Override
    public String getBaseUrl2() {

        // This appends the slash to filePath itself, so later reads see it too; null or empty is
        // returned unchanged.
        if (TextUtils.isEmpty(filePath) == false && filePath.endsWith("/") == false) {
            filePath += "/";
        }
        return filePath;
    }

    @Override
    public SegmentQuery queryOne(Context context, String where, String[] selectionArgs)
    {
        if(context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }

        SegmentQueryResult result = new SegmentQueryResult(this, context, label, where, null);
        return result;
    }

    @Override
    public void markComplete()
    {
        // Clearing the incomplete count is all that marks completion here.
        this.state2.incompleteCount.set(0);
    }

    @Override
    public int getStatusCode()
    {
        int status = flags;
        // status 4 reports as 7 once bytes were downloaded, else as 6
        if (status == 4)
        {
            if (downloadedBytes > 0) {
                return 7;
            }
            status = 6;
        }
        return status;
    }

    @Override
    public void setSegmentCount(int count)
    {
        this.state2.segmentCount.set(count);
    }

    @Override
    public SegmentQuery queryAll(Context context) {

        // Raw rows and fastplay 2 rows are excluded.
        return queryOne(context, "isRaw=0 AND fastplay!=2", null);
    }

    @Override
    public int countSegments(Context context) {

        if (context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }
        // This returns the downloaded count from the content resolver, not the full segment count.
        return getDownloadedCount(context.getContentResolver());
    }

    /**
     * Build a query for the segments matching the given key and value.
     *
     * @param context the context
     * @param key the column to query
     * @param value the value to bind to the column
     * @return A query data object
     */
    @Override
    public SegmentQuery queryByKey(Context context, String key, String value)
    {
        if(context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }

        SegmentQueryResult result = new SegmentQueryResult(this, context, label, buildSelection(key, value), buildPathParts(key, value));
        return result;
    }

}

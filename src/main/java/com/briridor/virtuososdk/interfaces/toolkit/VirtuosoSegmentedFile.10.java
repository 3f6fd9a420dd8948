package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.data.content.uris.ContentUris2;
import sdk.engine.core.manifest.ManifestParserHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{
    
    /**
     * segmentCount and videoSegmentCount are plain ints that addSegmentDescriptors adds to. The
     * completed, active, progress, rate and size values are atomics.
     */
    public static final class SegmentedFileState
    {
        public int segmentCount = 0;
        public int videoSegmentCount = 0;
        public AtomicInteger completedCount = new AtomicInteger(0);
        public AtomicInteger completedVideoCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble progress = new CommonUtil.AtomicDouble(0.0D);
        public AtomicInteger activeCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble downloadRate = new CommonUtil.AtomicDouble(0.0D);
        public CommonUtil.AtomicDouble averageSize = new CommonUtil.AtomicDouble(0.0D);
    }
    
    public SegmentedFileState state2;
    public long bytesWritten = 0;
    public long totalBytes = 0;
    public String extraData;


    

    /**
     * Reads the current download status code of this asset from the content provider.
     * The status is reset to 0 if the asset could not be found.
     * @param context an Android Context.
     */
    public final void updateDownloadStatus(Context context)
    {
        Cursor aCursor = null;
        try
        {
            // find the asset in question by asking the content provider
            aCursor = context.getContentResolver().query(Uri.parse(ContentUris2.getAssetsUri(label)+"/cid/"+uuid), new String[] {"_id", "errorType"},null,null,null);
            // A missing asset row resets the status to 0. A thrown exception leaves the old
            // fileStatus unchanged.
            if(aCursor!=null && aCursor.moveToFirst())
            {
                // get the download status code
                int cn = aCursor.getColumnIndex("errorType");
                this.fileStatus = (int)aCursor.getLong(cn);
            }
            else
            {
                this.fileStatus = 0;
            }
        }
        catch(Exception e)
        {
            if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CnCLogLevel.ERROR, "Could not update download status", e);
            }
        }
        finally
        {
            if(aCursor!=null && aCursor.isClosed()==false)
                aCursor.close();
        }
    }




    @Override
    public long getBytesWritten()
    {
        return bytesWritten;
    }



    @Override
    public int getCompletedFragmentCount()
    {
        return state2.completedCount.get();
    }


    
    @Override
    public void setTotalDuration(double period)
    {
        currentSize.value.set(Double.doubleToRawLongBits(period));
    }



    /**
     * Query for segment data for a given {@link VirtuosoSegmentedFile}.  Segment information
     * is retrieved in pages, based on the supplied selection and args (if any).
     * 
     * @return the {@link List} of segment data read from the database
     */
    @Override
    public List<ISegment> querySegments(Context context, String selection, String[] args)
    {
        if(context==null)
            throw new IllegalArgumentException("Invalid Context");

        Cursor aCursor = null;
        List<ISegment> frags = new ArrayList<>();

        ContentResolver resolver = context.getContentResolver();
        int skip = 0;
        int NO_FRAGMENT_QUERY_LIMIT = 1000;
        String limit = skip + ", " + NO_FRAGMENT_QUERY_LIMIT;
        try {
            // Pages are read with "LIMIT skip, count" tacked onto the sort order, so the sort on
            // segIndx then _id must stay total and stable or rows could repeat or be skipped
            // between pages.
            aCursor = resolver.query(Uri.parse(ContentUris2.getSegmentsUri(label)+"/parent/"+uuid), null, selection, args, "segIndx ASC, _id ASC LIMIT " + limit);
            // The loop ends only on the first empty page. For example, 2500 matching rows give
            // pages of 1000, 1000 and 500, then an empty query at offset 3000 stops it.
            while(aCursor != null && aCursor.getCount()>0)
            {
                if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
                {
                    CnCLogger.Log.log(CnCLogLevel.INFO, "retrieving paged fragment results: ["+aCursor.getCount()+", "+ limit +"]");
                }
                if(aCursor.moveToFirst())
                {
                    do
                    {
                        frags.add(new VirtuosoSegmentedFile.VirtuosoFileSegment(aCursor, this));
                    }
                    while(aCursor.moveToNext());
                }
                skip += NO_FRAGMENT_QUERY_LIMIT;
                limit = skip + ", " + NO_FRAGMENT_QUERY_LIMIT;
                // Each page's cursor is closed before the next query, so at most one cursor is
                // open at a time; the finally block closes the last, empty one.
                aCursor.close();
                aCursor = resolver.query(Uri.parse(ContentUris2.getSegmentsUri(label)+"/parent/"+uuid), null, selection, args, "segIndx ASC, _id ASC LIMIT " + limit);
            }
        } catch (Exception e) {
            if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            {
                CnCLogger.Log.log(CnCLogLevel.ERROR, "problem retrieving fragments for [" + uuid + "]", e);
            }
        } finally {
            if(aCursor!=null && aCursor.isClosed()==false)
            {
                aCursor.close();
            }
        }

        return frags;
    }
    
    /**
     * Only the URL, the encrypted flag and the parent UUID come from the descriptor. Every other
     * getter returns a fixed value.
     */
    public static class FDWrapper implements ISegment
    {
        public FragDescriptor descriptor;
        public String parentUuid;
        @Override
        public String getManifestSourceUUID()
        {
            return parentUuid;
        }

        @Override
        public String getUrl()
        {
            return descriptor.url;
        }

        @Override
        public double getDuration() {
            return 0;
        }

        @Override
        public Bundle getAttributes() {
            return null;
        }

        @Override
        public boolean isEncrypted()
        {
            return descriptor.encrypted;
        }

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public int getFileType() {
            return 1;
        }

        @Override
        public String getFileSubtype() {
            return null;
        }

        @Override
        public boolean getFastplay() {
            return false;
        }

        @Override
        public double getFastplayBitRate() {
            return 0;
        }

        @Override
        public int getSegmentIndex() {
            return 0;
        }

        @Override
        public double getExpectedSize() {
            return 0;
        }
    }

    /**
     * Saves the segment descriptors parsed from a manifest file for this asset
     * to the persistent store (database), in batches.
     * @param fragments the segment descriptors to add
     * @param updateState whether the segment counts are updated and a refresh is scheduled
     * @param cb - callback
     * @return the number of segments added
     */
    public final int addSegmentDescriptors(List<FragDescriptor> fragments, boolean updateState, IEngVSegmentedFile.SegmentCallback cb)
    {   
        // make sure we have legit data
    	if(fragments==null)
			throw new IllegalArgumentException("aFragments cannot be null");
    	Context context = null;
    	if((context = CommonUtil.getConfig().context)==null)
            throw new IllegalArgumentException("Invalid Context");
    	ContentResolver resolver = context.getContentResolver();
    	boolean verified = false;
    	Cursor aCursor = null;
        try
        {
            aCursor = resolver.query(Uri.parse(ContentUris2.getAssetsUri(label)+"/cid/"+uuid), new String[] {"_id", "errorType"},null,null,null);
            if(aCursor!=null && aCursor.moveToFirst())
            {
                int cn = aCursor.getColumnIndex("errorType");
                int dlStatus = (int)aCursor.getLong(cn);
                if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Current asset status is: " + dlStatus);
                }
                // statuses which still permit segments to be added
                if(dlStatus == 19 ||
                        dlStatus == -3 ||
                        dlStatus == -2 ||
                        dlStatus == -1 ||
                        dlStatus == 0 ||
                        (dlStatus >= 13 && dlStatus <= 17))
                {
                    verified = true;
                }

            }
            else
            {
                if(aCursor==null)
                {
                    if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
                    {
                        CnCLogger.Log.log(CnCLogLevel.ERROR, "Error in verifyCanAdd: returned cursor was null");
                    }
                }
                else
                {
                    if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
                    {
                        CnCLogger.Log.log(CnCLogLevel.ERROR, "Error in verifyCanAdd: returned cursor was empty.");
                    }
                }
            }
        }
        catch (Exception e) 
        {
        	if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            	CnCLogger.Log.log(CnCLogLevel.ERROR, "error verifying HLS file instance", e);
        	verified = false;
        }
        finally 
        {
            if(aCursor!=null && aCursor.isClosed()==false)
            {
                aCursor.close();
            }
        }
    	
    	int added = 0;
        int frags = 0;
        int videoFrags = 0;
        if(verified) {

            // add the fragments for this asset in batches
            int totalFrags = fragments.size();
            final int FRAGS_PER_BATCH = 250;
            // Batches are subList ranges of up to 250. For example, 600 descriptors give [0,250),
            // [250,500) and [500,600). An empty list skips the loop and adds 0.
            int n = Math.min(FRAGS_PER_BATCH, totalFrags);
            ContentProviderClient client = null;
            int m = 0;
            // Requires cb to be null or a ManifestParserHost.SegmentListener; any other
            // SegmentCallback throws ClassCastException here, outside the try. The observer is
            // checked once per call.
            boolean hasObserver = cb != null && ((ManifestParserHost.SegmentListener) cb).host.observer != null;
            // One wrapper serves every segment. Its descriptor is swapped before each observer
            // call, so it shows only the current segment during that call.
            FDWrapper wrapper = new FDWrapper();
            wrapper.parentUuid = this.uuid;
            try {
                client = resolver.acquireContentProviderClient(label);
                while (m < totalFrags) {
                    // create fragment value array
                    List<FragDescriptor> batch = fragments.subList(m, n);
                    ContentValues values[] = new ContentValues[batch.size()];
                    int batchFrags = 0;
                    int batchVideoFrags = 0;
                    for (int j = 0; j < batch.size(); ++j) {
                        FragDescriptor f = batch.get(j);
                        // let the manifest parser observer rewrite the segment url
                        if (!f.isRaw && hasObserver) {
                            wrapper.descriptor = f;
                            ManifestParserHost host = ((ManifestParserHost.SegmentListener) cb).host;
                            IManifestParserObserver observer = host.observer;
                            String containedUrl = observer != null ? observer.didParseSegment(host.asset, wrapper) : null;
                            // An empty or unchanged URL from the observer keeps the parsed one. A
                            // new URL is written into the caller's descriptor, so the caller's
                            // list holds it after this call.
                            if (!(TextUtils.isEmpty(containedUrl)) && !containedUrl.equals(f.url)) {
                                f.url = containedUrl;
                            }
                        }

                        // create new values for add
                        values[j] = toContentValues(f, context);
                        
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.log(CnCLogLevel.VERBOSE, "AssetUuid" + this.uuid.toString() + " addSegmentDescriptors: Adding Segment Values: "+values[j].toString());

                        }
                        // Only non-raw descriptors count as segments, and only those with fileType
                        // 2 count as video.
                        if (!batch.get(j).isRaw) {
                            ++batchFrags;
                        	if (batch.get(j).fileType==2)
                                ++batchVideoFrags;
                        }
                    }

                    int push = client.bulkInsert(ContentUris2.getSegmentsUri(label), values);
                    // accumulate the total number of added records
                    m += push;
                    added += push;
                    frags += batchFrags;
                    videoFrags += batchVideoFrags;
                    // A short insert ends all later batches. Rows already inserted stay, and added
                    // counts only those.
                    if (push != batch.size()) {
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
                        {
                            CnCLogger.Log.log(CnCLogLevel.INFO, "Could not add fragments for asset");
                        }

                        // stop adding further batches
                        m = totalFrags;
                    }
                    n = Math.min((m + FRAGS_PER_BATCH), totalFrags);
                }
            } catch (Exception e) {
            	
            	if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR))
            		CnCLogger.Log.log(CnCLogLevel.ERROR, "failure bulk insert on fragment list", e);

            } finally {
                if(client!=null)
                {
                    client.release();
                }
                
            }
        }
        else {
        	if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.log(CnCLogLevel.DEBUG, "Failed to pass verifyCanAdd() check!");
            }
        }
        // This runs even when the status check failed or nothing was inserted. Then it adds zero
        // to the counts but still schedules a refresh.
        if(updateState)
        {
            state2.segmentCount += frags;
            state2.videoSegmentCount += videoFrags;
        	if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        		CnCLogger.Log.log(CnCLogLevel.DEBUG, "AssetUuid" + this.uuid.toString() + " addSegmentDescriptors: Added total frags " + frags + " of which video are " + videoFrags);
    		this.scheduleRefresh();
        }
        
        return added;
    }  

    /**
     * Called by the Manifest Parser to set fastplay flags based on the decision
     * processing.
     * 
     * @return the number of segments updated
     */
    public final int updateFastplayFlags(List<FragDescriptor> fragments)
    {
        Uri uri;
        String selectionStmt = null;
        String[] selectionArgs = null;
    	Context context;
    	context = CommonUtil.getConfig().context;
        ContentResolver resolver = context.getContentResolver();
        uri = ContentUris2.getSegmentsUri(label);
        int total = 0;
		for(FragDescriptor fd : fragments)
        {
            if(fd.isRaw==false)
            {
            	// Encrypted segments are matched on their key data as well as the URL, so segments
            	// that share a URL but use different keys are told apart.
            	if(fd.encrypted==true)
            	{
	                selectionStmt = "parentUuid=? AND enc_fragment=1 AND assetUrl=? AND enc_data=?";
	                selectionArgs = new String[] { this.uuid, fd.url, fd.encData };
            	}
            	else
            	{
	                selectionStmt = "parentUuid=? AND isRaw=0 AND assetUrl=?";
	                selectionArgs = new String[] { this.uuid, fd.url };
            	}
            }
            else
            {
                // only support fastplay on raw assets of type 7
                if(fd.fileType == 7)
                {
                	selectionStmt = "parentUuid=? AND isRaw=1 AND assetUrl=?";
	                selectionArgs = new String[] { this.uuid, fd.url };
                }
                else
                {
                    continue;
                }
            }
            ContentValues values = new ContentValues();
            values.put("fastplay", fd.fastplay);
            values.put("fpBitRate", fd.fpBitRate);
            // expectedSize is written only when positive. The default -1 leaves the stored value
            // unchanged.
            if( fd.expectedSize > 0)
            {
                values.put("expectedSize", fd.expectedSize);
            }
            
            int match = resolver.update(uri, values, selectionStmt, selectionArgs);
            // total counts every matched row, so it can be larger than the number of descriptors.
            total += match;
            // This also fires when no segment matched (match 0), not only when several did.
            if(match!=1 && CnCLogger.Log.shouldLog(CnCLogLevel.WARN))
            {
                CnCLogger.Log.log(CnCLogLevel.WARN, "Fastplay segment update matched more than one segment!");
            }
        }
        
        // notify any observers that the fastplay flags have changed
        if(total>0)
        {
        	resolver.notifyChange(Uri.parse(new StringBuilder("content://").append(label).append("/assets/fastplay").toString()), null);
        }
        return total;
    }
    
    
    public static class FragDescriptor
    {
        public String url;
        public int fileType;
        public String fileSubtype;
        public long duration;
        public boolean encrypted;
        public String encMethod;
        public String encData;
        public String rawTag;
        public String rawData;
        /**
         * Raw descriptors are stored like segments but never counted in segmentCount.
         */
        public boolean isRaw = false;
        public String rawAttribs;
        public boolean containsAd = false;
        public int fastplay = 0;
        public int fpBitRate = 0;
        public int rawParent;
        public int rawId;
        /**
         * -1 marks an unknown size and is never written by updateFastplayFlags.
         */
        public long expectedSize = -1;
        public int retryCount = 0;
        
        public FragDescriptor(){}

}

    @Override
    public String toString()
    {
        return new StringBuilder("VirtuosoSegmentedFile:[ asset: ").append(assetId).append(", curr_size: ").append(currentSize.longValue())
                .append(", expected_size: ").append((long) expectedSize).append(", frags: [ total: ").append(state2.segmentCount)
                .append(", complete: ").append(state2.completedCount.get()).append("], videofrags: [ total: ").append(state2.videoSegmentCount)
                .append(", complete: ").append(state2.completedVideoCount.get()).append("]]").toString();
    }
    
}

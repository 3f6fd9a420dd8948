package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import engine.core.impl.manifest.model.ManifestSource;
import engine.core.impl.manifest.model.StreamInfo;
import engine.core.impl.request.ManifestRequest;
import engine.core.impl.request.SegmentRequest;
import engine.core.impl.segment.base.FileSegment;
import engine.core.impl.segment.base.query.SegmentFilter;
import engine.data.content.util.ContentUris2;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{
	public String manifest = "";
	public byte[] dataBytes = null;
	public long bitRate = 0L;
	public long mAudioBitRate = 0L;
	public long targetDurationSeconds = 0L;
	public long lastValue = -1L;
	public SegmentedFileState state2;
	public String hlsCodecs;
	public boolean unsupportedProtection;

	public static class FragDescriptor
	{
		public String url;
		public long duration;
		public boolean encrypted;
		public String encMethod;
		public String encData;
		public String rawTag;
		public String rawData;
		public int fileType;
		public String fileSubtype;
		public String rawAttribs;
		public int rawParent;
		public int rawId;
		public boolean isRaw = false;
		public boolean containsAd = false;
		public int fastplay = 0;
		public int fpBitRate = 0;
		public long expectedSize = -1L;
		public int segmentIndex = 0;

		public FragDescriptor() {}
	}

	public static final class SegmentedFileState
	{
		public int segmentCount = 0;
		public int videoSegmentCount = 0;
		public AtomicInteger completedCount = new AtomicInteger(0);
		public AtomicInteger failedCount = new AtomicInteger(0);
		public CommonUtil.AtomicDouble completedDuration = new CommonUtil.AtomicDouble(0.0);
		public AtomicInteger completedVideoCount = new AtomicInteger(0);
		public CommonUtil.AtomicDouble currentSize = new CommonUtil.AtomicDouble(0.0);
		public CommonUtil.AtomicDouble expectedSize = new CommonUtil.AtomicDouble(0.0);
	}

	@Override
	public List<ISegment> listSegments(SegmentFilter filter, int bitrate, String audioCodecs) 
	{
		bitRate = bitrate;
		hlsCodecs = audioCodecs;

		// Add the fragments in the current stream to the database.
		ManifestRequest fragReq = (ManifestRequest)filter;
		
		targetDurationSeconds = fragReq.getTargetDuration();
		String baseUrl = "";
		
		URL requestUrl = fragReq.url;
		if(requestUrl != null)
		{
			baseUrl = requestUrl.toString();
			baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
		}
		
		manifest = fragReq.getManifest();
		List<FragDescriptor> l = parseManifest(fragReq, baseUrl,-1);
		List<ISegment> segments = new ArrayList<ISegment>();
		int added = 0;
		int addedVideo = 0;
		
		for(int j=0; j < l.size(); j++)
		{
			FragDescriptor fd = l.get(j);
			// Raw descriptors are not returned as segments
			if(!fd.isRaw)
			{
				segments.add(new VirtuosoFileSegment(fd, this));
				added++;
				// Type 2 descriptors are counted toward videoSegmentCount.
				if(fd.fileType == 2)
					addedVideo++;
			}			
		}
		
		// state2 must be set before this call. The counts accumulate, so listing the same manifest
		// twice counts its segments twice.
		state2.segmentCount += added;
		state2.videoSegmentCount += addedVideo;

		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "AssetUuid" + uuid.toString() + " addSegmentDescriptors: Added total frags " + added + " of which video are " + addedVideo, new Object[0]);
		
		return segments;
	}
	
	@Override
	public boolean isReady()
	{
		return !unsupportedProtection;
	}

	@Override
	public void appendSegments(SegmentRequest request, int level, int maxLevel, int noOfSegments, boolean autoMerge, SegmentCallback callback) throws AssetCreationFailedException
	{
		// Any exception in this block, including the two AssetCreationFailedExceptions thrown
		// below, is logged at INFO and swallowed, so callers never see a failure from here.
		List<ManifestSource> sources = request.manifest.sources;
		List<ManifestSource> videoManifestSources = new LinkedList<ManifestSource>();
		List<List<StreamInfo>> videoStreams = new LinkedList<List<StreamInfo>>();
		List<ManifestSource> audioManifestSources = new LinkedList<ManifestSource>();
		List<List<StreamInfo>> audioStreams = new LinkedList<List<StreamInfo>>();
		List<ManifestSource> subManifestSources = new LinkedList<ManifestSource>();
		List<List<StreamInfo>> subStreams = new LinkedList<List<StreamInfo>>();
		try
		{
			for(ManifestSource m: sources)
			{
				
				// A null contentType throws and lands in the catch. Sources with any other content
				// type are skipped.
				if(m.contentType.equals("text"))
				{
					subManifestSources.add(m);
					subStreams.add(pickBitrateExtremes(m.streams));
				}
				else if(m.contentType.equals("video"))
				{
					videoManifestSources.add(m);
					videoStreams.add(pickBitrateExtremes(m.streams));
				}
				else if(m.contentType.equals("audio"))
				{
					audioManifestSources.add(m);
					audioStreams.add(pickBitrateExtremes(m.streams));
				}
			}
			
			List<FragDescriptor> updates = new ArrayList<FragDescriptor>();
			List<FragDescriptor> inserts = new ArrayList<FragDescriptor>();
			collectFragments(videoManifestSources,videoStreams,bitRate,updates,inserts,noOfSegments);
			collectFragments(audioManifestSources,audioStreams,mAudioBitRate,updates,inserts,noOfSegments);
			// Subtitle streams are matched against the video bitRate; only audio uses
			// mAudioBitRate.
			collectFragments(subManifestSources,subStreams,bitRate,updates,inserts,noOfSegments);
			// Updates are applied before inserts. Each step must affect exactly as many rows as it
			// was given, or the asset fails.
			if(updateFastplayFlags(updates) != updates.size())
			{
				throw new AssetCreationFailedException(uuid, "Could not update fastplay assets on asset");
			}
			if(addSegmentDescriptors(inserts,false, callback) != inserts.size())
			{
				throw new AssetCreationFailedException(uuid, "Could not add fastplay fragments to asset");
			}			
		}
		catch(Exception e)
		{
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Caught exception populating manifest.  Most likely this manifest is invalid.", new Object[]{e});
			}			
		}
	}
	
	// Returns the highest and the lowest bitrate stream, in that order
	public final List<StreamInfo> pickBitrateExtremes(List<StreamInfo>s)
	{
		// Strict comparisons keep the first stream among equal bitrates. A single stream is
		// returned twice. An empty list yields [null, null].
		StreamInfo maxStr = null;
		StreamInfo minStr = null;
		for(StreamInfo str: s)
		{
			if(maxStr == null || str.bitrate> maxStr.bitrate)
			{
				maxStr = str;			}
			if(minStr == null || str.bitrate < minStr.bitrate)
			{
				minStr = str;
			}
		}

		List<StreamInfo> selectedStreams = new LinkedList<StreamInfo>();
		selectedStreams.add(maxStr);
		selectedStreams.add(minStr);
		return selectedStreams;
	}
	
	
	@Override
	public int getSegmentIndex() {
		// Reports the number of failed type 2 segments released so far.
		return state2.failedCount.get();
	}
	
	@Override
	public boolean releaseSegment(Context context, FileSegment segment) 
	{
		// Clears the failure flag before persisting. Only type 2 failures are counted.
		if(segment.hasFailed())
		{
			segment.setFailed(false);
			if( segment.getType() == 2)
			{
				state2.failedCount.getAndIncrement();
			}
		}
				
		return segment.update(context, false);
	}
	
	
	public final ContentValues toContentValues(FragDescriptor fragDescriptor, Context context)
	{
		ContentValues cv = buildAssetValues(fragDescriptor.url);
		cv.put("duration", fragDescriptor.duration);
	
		cv.put("enc_fragment", (fragDescriptor.encrypted?1:0));
		cv.put("enc_data", fragDescriptor.encData);
		cv.put("enc_method", fragDescriptor.encMethod);
		cv.put("isRaw", ((fragDescriptor.isRaw)?1:0));
		cv.put("rawTag", fragDescriptor.rawTag);
		cv.put("rawData", fragDescriptor.rawData);
		cv.put("fileType", fragDescriptor.fileType);
		cv.put("fileSubtype", fragDescriptor.fileSubtype);
		cv.put("rawAttribs", fragDescriptor.rawAttribs);
		// Type 7 rows are stored with no parent. Their descriptor's rawParent goes into errorType
		// instead, unless containsAd is set.
		if(fragDescriptor.fileType == 7)
			cv.put("rawParent", -1);
		else
			cv.put("rawParent", fragDescriptor.rawParent);
		cv.put("rawId", fragDescriptor.rawId);
		// Always stored as 0, whatever the descriptor's containsAd says.
		cv.put("containsAd", 0);
		if(fragDescriptor.isRaw)
			cv.put("pending", 0);
		if(fragDescriptor.fileType == 7)
		{
			if(fragDescriptor.containsAd)
			{		
				// The two timestamps come from separate clock reads in seconds, so they can differ
				// by one.
				cv.put("errorType", 10);
				cv.put("creationTime", System.currentTimeMillis()/1000);
				cv.put("completeTime", System.currentTimeMillis()/1000);
				
			}	
			else
			{
				cv.put("errorType", fragDescriptor.rawParent);	
			}
		}
		
		cv.put("fastplay", fragDescriptor.fastplay);
		cv.put("fpBitRate", fragDescriptor.fpBitRate);
		// Otherwise the default expectedSize of -1 from buildAssetValues is kept.
		if((fragDescriptor.fastplay != 0) && ( fragDescriptor.expectedSize > 0))
		{
			cv.put("expectedSize", fragDescriptor.expectedSize);
		}
		cv.put("segIndx", fragDescriptor.segmentIndex);		
		
		return cv;
	}	

	@Override
	public int getFragmentCount(Context context, String where, String[] args)
	{
		// A query failure, including a null cursor, is logged and reported as a count of 0.
		if(context == null)
			throw new IllegalArgumentException("Invalid Context");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		int count = 0;
		try
		{
			cursor = resolver.query(Uri.parse(ContentUris2.getBaseUri(label) + "/parent/" + uuid), null, where, args, null);
			count = cursor.getCount();
		}
		catch(Exception e)
		{
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "problem retrieving fragments for [" + uuid + "]", new Object[]{e});
			}
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return count;
	}

	// Default values for a new fragment row of this asset
	public final ContentValues buildAssetValues(String url)
	{
		ContentValues cv = new ContentValues();
		cv.put("assetUrl", url);
		Integer unset = -1;
		cv.put("completeTime", unset);
		cv.put("currentSize", 0);
		cv.put("expectedSize", unset);
		Integer one = 1;
		cv.put("errorType", one);
		cv.put("pending", one);
		cv.put("parentUuid", uuid);
		return cv;
	}

	@Override
	public List<ISegment> getSegmentList(Context context)
	{
		// Excludes raw rows and rows with a fastplay value of 2.
		return querySegments(context, "isRaw=0 AND fastplay!=2", null);
	}

}

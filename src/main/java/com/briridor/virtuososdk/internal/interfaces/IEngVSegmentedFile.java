package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;

import sdk.core.engine.data.store.DeviceInfo;
import sdk.core.engine.data.store.FileSegment;
import sdk.core.engine.data.store.FileSpec;
import sdk.core.engine.data.store.PlaybackInfoQuery;
import sdk.core.engine.data.store.SegmentQuery;
import sdk.core.engine.data.store.segment.StreamType;
import sdk.core.engine.download.SegmentObserver;
import sdk.core.engine.download.SegmentRequest;
import sdk.core.media.format.TrackFormat;

import java.util.List;
import java.util.Set;

/**
 * 
 * Extension of ISegmentedAsset with additional methods used internally by the SDK.
 */
public interface IEngVSegmentedFile extends ISegmentedAsset, IEngVAsset
{
	/**
	 * Retrieve the base url
	 */
	public String getBaseUrl();

	/**
	 * Set the manifest URL.
	 */
	public void setManifestUrl(String url);

	/**
	 * Retrieve the location of the manifest for the asset.
	 */
	public String getManifestUrl();

	/**
	 * Retrieve the width of the media asset.
	 */
	int getWidth(); 

	/**
	 * Retrieve the height of the media asset.
	 */
	int getHeight();

	/** 
	 * Method to determine if asset is ready
	 */
    boolean isReady(Context context);

	/**
	 * Method to determine if asset is encrypted
	 */
	boolean isEncrypted();
	
	/**
	 * Get the URL for retrieving the decode key. 
	 */
    String getKeyUrl();
	
	/**
	 * Set the available content duration
	 */
	void setTotalDuration(double totalDuration);

	/**
	 * Set the number of segments that make up this file
	 */
	void setSegmentCount(int segmentCount);
	
	/**
	 * Set the min/max bitrate range
	 */
	void setBitrateRange(int minBitrate, int maxBitrate);

	/**
	 * Flag as complete
	 */
	void markComplete();

	/**
	 * Reset the progress of the file
	 */
	public void resetProgress();
    
    public void resetSegments();
    
    /**
     * Insert a segment
     */
    public void insertSegment(SegmentRequest request, int segIndex, int audioBitrate, String URI, SegmentCallback callback) throws AssetCreationFailedException;
    
    /**
     * Add a segment
     */
	void addSegment(TrackFormat streamType, int segIndex, int audioBitrate, String URI, SegmentCallback callback) throws AssetCreationFailedException;

    /**
     * Append segments
     */
	public void appendSegments(SegmentRequest request, int segIndex, int streamIndex, int audioBitrate, boolean encrypted, SegmentCallback callback) throws AssetCreationFailedException;
    
    /**
     * Replace segments
     */
	public void replaceSegments(TrackFormat streamType, TrackFormat exlusiveVariant, int segIndex, int streamIndex, int audioBitrate, boolean encrypted, SegmentCallback callback) throws AssetCreationFailedException;
    
    /**
     * Retrieve the segments list
     */
    List<ISegment> listSegments(StreamType streamType, int segIndex, String URI);
    
    /**
     * Set the resolution of the media asset.
     */
    public void setResolution(int width, int height);

    /**
     * Segment lookups take a Context because segments are queried per call rather than held by
     * this interface.
     */
    public boolean matchesSegment(FileSegment seg, Context context);

    public void clearSegments();

    public SegmentQuery queryAll(Context context);

    /**
     * where and whereArgs are passed through as a selection string and its arguments.
     */
    public ISegment querySegment(Context context, String where, String[] whereArgs);

    public List<ISegment> querySegments(Context context, String where, String[] whereArgs);

    public int countSegments(Context context);

    /**
     * Download and update report through SegmentCallback and may throw
     * AssetCreationFailedException.
     */
    public void downloadSegment(final StreamType streamType, int segIndex, final String URI, final SegmentCallback callback, SegmentObserver.Listener listener) throws AssetCreationFailedException;

    public void updateSegment(final StreamType streamType, int segIndex, boolean success, final SegmentCallback callback) throws AssetCreationFailedException;

    public FileSegment getFirstSegment(Context context);

    public SegmentQuery queryOne(Context context, String where, String[] whereArgs);

    public void deleteMatching(Context context, String where, String[] whereArgs);

    public void setHeader(String key, String value);

    public void removeSegment(Context context, StreamType streamType);

    public SegmentQuery queryByKey(Context context, String key, String idKey);

    public boolean hasSegment(Context context, FileSegment newSegment);

    public int deleteSegments(Context context, String where, String[] whereArgs);

    public FileSegment queryByIds(Context context, Set<Integer> ids);

    public PlaybackInfoQuery queryFirst(Context context, String where, String[] whereArgs);

    public int getDownloadedCount();

    public int getSegmentTotal();

    /**
     * setSegmentIndex and getSegmentIndex form a pair, separate from the index arguments of the
     * segment methods.
     */
    public void setSegmentIndex(int segmentIndex);

    public int getSegmentIndex();

    public boolean isComplete(Context context);

    public ISegment getSegmentAt(Context context, int segmentIndex);

    public SegmentQuery queryByIndex(Context context, int segmentIndex, boolean isLargest);

    public String getContentType();

    /**
     * IEngVFile declares the same signature, so one implementation satisfies both interfaces.
     */
    public void loadFromSpec(DeviceInfo d, FileSpec spec, Context context);
    
    /**
     * This interface declares no methods, so any implementation can be passed where a callback is
     * taken.
     */
    public interface SegmentCallback {}

}

package com.briridor.virtuososdk.client;

import android.content.Context;

import java.util.List;

/**
 * Represents an asset that is manifest-based 
 */

public interface ISegmentedAsset extends IAsset {
	
    /**
     * @return the manifest URL of the segmented asset
     */
	String getManifestUrl();
	/**
	 * @return the prefix used for downloading of segments for this asset.
	 */
	String getSegmentPrefix();
	
	/**
	 * Number of segments in the asset; getSegments(Context) returns the segments themselves.
	 */
	int getSegmentCount();
	/**
	 * @return the total number of bytes of the asset.
	 */
	long getTotalBytes();
	
	/**
	 * @return the size of this segmented asset.
	 */
	long getSegmentSize();
	
	/**
	 * @return the maximum number of retries.
	 */
	int getMaxRetries();
	
	/**
	 * @return the index of this segmented asset
	 */
	int getSegmentIndex();
	/**
	 * @return <code>true</code> if this manifest is audio-only
	 */
	 boolean isAudioOnly();
	 
	/**
	 * @return the bitrate of the manifest
	 */	 
	 @Override
	 double getBitrate();
	 
	/**
	 * @return the total duration of the asset
	 */
	 long getTotalDuration();

	 /**
	  * Duration of the asset, kept apart from getTotalDuration() and getContentDuration().
	  */
	 long getDuration();
	 
	 /**
	  * @return <code>true</code> if the asset is encrypted
	  */
	 boolean isEncrypted();
	 
	 /**
	  * @return <code>true</code> if this asset is ready.
	  */
	 boolean isReady(Context context);
	 	
	 /**
	  * @return the list of segments in the manifest
	  */
	 List<ISegment> getSegments(Context context);
	 
	 /**
	  * @return the first segment
	  */
	 int getFirstSegment();

}

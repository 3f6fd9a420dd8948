package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * Read-only interface for a media segment.
 */
public interface ISegment {

	/**
	 * Get the index of the segment
	 */
	int getIndex();
	
	/**
	 * Get the URL of the segment
	 */
	String getUrl();
	
	/**
	 * Get the content type of the segment
	 */
	String getContentType();
	
	/**
	 * @return the segment type
	 */
	int getSegmentType();
	/**
	 * @return <code>true</code> if this segment is encrypted.
	 */
	boolean isEncrypted();
	
	/**
	 * @return the duration of this segment
	 */
	double getSegmentDuration();
	
	/**
	 * @return the start time for this segment
	 */
	double getStartTime();
	
	/**
	 * @return the end time for this segment
	 */
	double getEndTime();
	
	/**
	 * @return the database id for this segment
	 */
	int getId();

	/**
	 * @return the key of the segment
	 */
	String getKey();
	
	/**
	 * @return <code>true</code> if this segment belongs to a live manifest. 
	 */
	boolean isLive();
	 
	/** 
	 * Read-only Bundle
	 */
	Bundle getExtras();

 }

package com.briridor.virtuososdk.client;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents an asset managed by the SDK.
 */
public interface IAsset extends IIdentifier {
	
	/**
	 * Gets the URL for an asset.
	 * 
	 * @return The URL.
	 * @throws MalformedURLException
	 */
    URL getUrl() throws MalformedURLException;	

	/**
	 * @return The download state of the asset.
	 */		
	int getDownloadState();
	
	/**
	 * @return The error code associated with the asset.
	 */	
	int getErrorCode();	
	
	/**
	 * @return the local file path of the asset
	 */
	String getLocalPath();

	/**
	 * @return the number of bytes downloaded
	 */
	long getDownloadedBytes();
	
	/**
	 * @return The download progress of the asset.
	 */
	double getDownloadProgress();

	/**
	 * @return the permission information of the asset
	 */
	IAssetPermission getPermission();

	/**
	 * @return the expiry time for the asset
	 */   
	long getExpiryTime();

	/**
	 * Sets the start time for an asset.
	 * @param time the time the asset started
	 */
    void setStartTime(long time);

	/**
	 * Sets the last updated time on the asset.
	 * @param time the last updated time
	 */
    void setLastUpdated(long time);
    
    /**
     * @return true if the asset is playable, false otherwise.
     */
    boolean isPlayable();
    
    /**
     * @return the size of the asset
     */
    long getSize();
    
    /**
     * @return the last updated time for the asset
     */
    long getLastUpdated();

	/**
	 * @return the start time for an asset
	 */    
    long getStartTime();

	/**
	 * @return the duration of the asset
	 */    
    long getContentDuration();

	/**
	 * @return the title of the asset
	 */    
    String getTitle();

	/**
	 * @return a bundle of extras
	 */    
    Bundle getExtras();

	/**
	 * @return the download rate of the asset
	 */    
    double getRate();

    /**
     * @return the number of attempts the engine made to download the asset
     */    
    int getRetryCount();

    /**
     * @return current download progress
     */        
    double getProgress();

    /**
     * Return a description field associated with the asset
     */
    String getDescription();

	/**
	 * Bitrate of the asset. ISegmentedAsset narrows this to the bitrate of the manifest.
	 */
	double getBitrate();

	/**
	 * Sets the asset size; the matching read on this interface is getSize().
	 */
	void setSize(long s);

	/**
	 * Sets the asset duration. Durations on this interface are read through getContentDuration().
	 */
	void setDuration(long duration);

	/**
	 * Time the asset was created, kept apart from getStartTime() and getLastUpdated().
	 */
	long getCreatedTime();
}

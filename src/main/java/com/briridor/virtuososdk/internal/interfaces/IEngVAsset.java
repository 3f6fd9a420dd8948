package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;

/**
 * 
 * Extension of {@link IAsset} with additional properties that the SDK can set.
 */
public interface IEngVAsset extends IAsset, IEngVIdentifier
{
	/**
	 * Set the status of the asset.
	 * @param status The new status.
	 */
	public void setStatus(int status);
	/**
	 * Set the asset progress. 
	 * @param progress The new progress value.
	 */
	public void setProgress(int progress);
	/**
	 * Set the retry count for the asset.
	 * @param retryCount The new retry count.
	 */
	public void setRetryCount(int retryCount);
	/**
	 * Set the total size of the asset.
	 * @param size The total size of the asset
	 */
	public void setSize(double size);
	/**
	 * Set the requested download priority for the asset.
	 * @param priority The new download priority. 
	 */
	public void setPriority(int priority);
	/**
	 * Get the requested download priority for the asset.
	 * @return The download priority.
	 */
	public int getPriority();
	/**
	 * Maximum number of retries for this asset.
	 * @param max The new maximum number of retries.
	 */
	public void setMaxRetries(int max);
	/**
	 * Get the maximum number of retries for this asset.
	 * @return The maximum number of retries.
	 */
	public int getMaxRetries();
	/**
	 * Duration of the asset.
	 * @param duration The new duration of the asset.
	 */
	public void setDuration(double duration);
	/**
	 * The bitrate of the asset.
	 * @param bitrate The new bitrate of the asset.
	 */
	public void setBitrate(double bitrate);
	/** 
	 * Hide or show the asset.
	 * @param hidden Hide (true) or show (false) the asset.
	 */
	public void setHidden(boolean hidden);
	/** 
	 * Set flag to indicate if the asset has been marked as watched. 
	 * @param watched true if the asset has been marked as watched, false otherwise.
	 */
	public void setWatched(boolean watched);
	/** Get the retry count for the asset. */
	public int getRetryCount();
	/**
	 * Get the path of the downloaded asset file. 
	 */
	public String getFilePath();

	/**
	 * Get the mime type of the asset.
	 */
	public String getMimeType();
	
	/**
	 * Set the last updated timestamp for this asset
	 */
	public void setLastUpdated(long timestamp);
	
	/**
	 * Set expiry timestamp for this asset
	 * @param timestamp time at which the asset expires
	 */
	public void setExpiryTime(long timestamp);
	
	/**
	 * Set the number of download attempts
	 * @param attempts number of download attempts
	 */
	public void setAttempts(int attempts);
	
	/**
	 * Set the current downloaded data size in bytes. 
	 * @param bytes total number of bytes downloaded for the asset
	 */
	public void setDownloadedBytes(long bytes);
	
	/**
	 * The error code if the asset's download failed.
	 * @return The error code.
	 */
	public int getErrorCode();
	
	/**
	 * Set the error code if the asset's download failed.
	 * @param errorCode The new error code.
	 */
	public void setErrorCode(int errorCode);
	
	/**
	 * Check to see if the asset is paused
	 */
	public boolean isPaused();

	/**
	 * Check to see if the asset has been downloaded.
	 * @return true if downloaded, false otherwise
	 */
	public boolean isDownloaded();
	
	/**
	 * Set the permissions object for the asset
	 * @param entitlement permissions object instance
	 */
	public void setPermission(IAssetPermission entitlement);
	
	/**
	 * Get a ContentValues representation of the asset
	 * @return The ContentValues representation of the asset.
	 */
	public ContentValues toContentValues();

}

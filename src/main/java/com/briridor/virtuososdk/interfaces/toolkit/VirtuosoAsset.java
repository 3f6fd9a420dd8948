/*
 * Abstract asset record whose setters check or clamp their input before storing it in public
 * fields, whose getters read those fields back, and whose readFromParcel and writeToParcel move
 * every field through an Android Parcel. Several interface methods share one field, so a value set
 * through one method is read through another: setErrorCode, getErrorCode and getRetryCount all use
 * priorityLevel, setPriority and setMaxRetries both write pendingCount, and setHidden feeds
 * isDownloaded. State changes go through AssetStateMachine, which can refuse a requested state or
 * replace it with another. The parcel layout puts the base identifier fields first, then this
 * class's fields in one fixed order that both parcel methods must keep.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import shared.support.common.util.ContentUris2;
import shared.virtuoso.engine.model.asset.AssetStateMachine;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Abstract base class for a downloadable asset.  This class inherits from {@link VirtuosoIdentifier}
 * and implements the getters and setters of the IEngVAsset interface together with parcelling.
 */
public abstract class VirtuosoAsset extends VirtuosoIdentifier implements IEngVAsset {
	
	/*===============
	 * Constructors
	 *===============*/
	
	/**
	 * Default constructor for asset.
	 */
	public VirtuosoAsset() {
		// Type and local id of zero go to VirtuosoIdentifier; title is then set to null, replacing
		// the empty string from its field initializer, which runs before this body.
		super(0, 0);
		title = null;
	}
	
	/**
	 * Constructor for asset.
	 * 
	 * @param type
	 * @param localId
	 */
	public VirtuosoAsset(int type, int localId) {
		super(type, localId);
		this.title = null;
	}

	
	/*================
	 *@see IEngVAsset Implementations
	 *================*/
	
	/**
	 * Sets the asset URL.
	 * 
	 * @param assetUrl a valid URL
	 */
	public void setAssetUrl(String assetUrl) {
		// Null or empty input is rejected before the URL check; new URL throws for a string with
		// no scheme or an unknown one, such as a bare host name, and the parsed object is
		// discarded.
		if (TextUtils.isEmpty(assetUrl))
			throw new IllegalArgumentException("aAssetUrl must be provided");	//$NON-NLS-1$
		try {
			new URL(assetUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("aAssetUrl must be a valid URL");	//$NON-NLS-1$
		}
		// The field is assigned only after both checks pass, so a rejected value leaves the
		// previous URL in place.
		this.assetUrl = assetUrl;
	}
	
	@Override
	public String getAssetUrl() {
		return assetUrl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPermission(IAssetPermission permission) {
		this .permission = permission;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IAssetPermission getPermission() {
		return permission;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFilePath() {
		return ContentUris2.serialize(permission);
	}
	
	/**
	 * Sets the asset id.
	 * 
	 * @param assetId a non-empty id
	 */
	public void setAssetId(String assetId) {
		if (TextUtils.isEmpty(assetId))
			throw new IllegalArgumentException("aAssetId must be provided");	//$NON-NLS-1$
		this.assetId = assetId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setExpiryTime(long aExpiry) {
		// Negative values throw; zero and above are kept in errorCount, the field that
		// getErrorCount returns.
		if(aExpiry<0)
			throw new IllegalArgumentException("aErrorCount must be greater than or equal 0");	//$NON-NLS-1$
		this.errorCount = aExpiry;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDuration(double duration) {
		// Any negative duration collapses to -1, for example -5.0 stores -1; the value goes to
		// expectedSize, which getExpectedSize and getDownloadRatio read.
		if (duration < 0) {
			this.expectedSize = -1;
		} else {
			this.expectedSize = duration;
		}
	}
	
	/**
	 * Sets the raw value of the currentSize field.
	 * 
	 * @param bitrate    the value to store
	 */
	@Override
	public void setBitrate(double bitrate) {
		// The double's raw bit pattern is written into currentSize's bits, not a rounded or
		// converted number.
		currentSize.bits.set(Double.doubleToRawLongBits(bitrate));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getDownloadRatio() {
		// Uses expectedSize when it is positive and otherwise falls back to sizeEstimate; for
		// example expected 0, estimate 200 and current 50 give 0.25, and when both are zero or
		// negative (the estimate starts at -1) the result is 0 rather than a division by zero.
		double expected = (getExpectedSize() > 0) ? getExpectedSize() : sizeEstimate;
		double filesize = currentSize.get();
		if (expected <= 0) {
			return 0.0;
		} else {
			return filesize/expected;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAssetId() {
		return assetId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSize(double size) {
		sizeEstimate = size;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getSizeEstimate() {
		return sizeEstimate;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getCurrentSize() {
		double current = currentSize.get();
		// A negative stored size is reported as 0.
		if (current<0) {
			return 0.0;
		} else {
			return current;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getExpectedSize() {
		return expectedSize;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getBytesTotal() {
		return bytesTotal;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDownloadedBytes(long downloadedBytes) {
		// Kept in bytesTotal, which getBytesTotal returns.
		this.bytesTotal = downloadedBytes;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLastUpdated(long lastUpdated) {
		// Kept in expiryTime, which getExpiryTime returns.
		this.expiryTime = lastUpdated;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getBytesDownloaded() {
		return bytesDownloaded;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getErrorCount() {
		return errorCount;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getExpiryTime() {
		return expiryTime;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBytesDownloaded(long bytesDownloaded) {
		this.bytesDownloaded = bytesDownloaded;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMaxSize() {
		return maxSize;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPriority() {
		return pendingCount;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPriority(int priority) {
		this.pendingCount = priority;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTimeRemaining(long aTimeRemaining) {
        // Any negative value is normalised to -1, the field's initial value; for example -30
        // stores -1.
        this.timeRemaining = (aTimeRemaining < 0 ) ? -1 : aTimeRemaining;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getTimeRemaining() {
		return timeRemaining;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRetryAfter(long retryAfter) {
        // Same rule as setTimeRemaining: negatives become -1, zero and above are kept.
        this.retryAfter = (retryAfter < 0 ) ? -1 : retryAfter;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getRetryAfter() {
		return retryAfter;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setErrorCode(int errorCode) {
		this.priorityLevel = errorCode;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRetryCount() {
		return priorityLevel;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setQuality(int quality) {
		this.weight = quality;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#getTitle()
	 */
	@Override
	public String getTitle() {
		return title;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#getContentType()
	 */
	@Override
	public String getContentType() {
		return contentType;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#setWatched(boolean)
	 */
	@Override
	public void setWatched(boolean aWatched) {
		this.playable = aWatched;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#isPlayable()
	 */
	@Override
    public boolean isPlayable() {
		return playable;
	}
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#setHidden(boolean)
	 */
	@Override
	public void setHidden(boolean isHidden) {
		this.enabled = isHidden;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#isDownloaded()
	 */
	@Override
	public boolean isDownloaded() {
		return enabled;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#isPaused()
	 */
	@Override
	public boolean isPaused() {
		return paused;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#getErrorCode()
	 */
	@Override
	public int getErrorCode() {
		return priorityLevel;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#getStatus()
	 */
	@Override
	public int getStatus() {
		return progress;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#getErrorCode2()
	 */
	@Override
	public int getErrorCode2() {
		return errorCode;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#setRetryCount(int)
	 */
	@Override
	public void setRetryCount(int retryCount) {
		// The value is stored only when the manifest configuration has remoteAccessEnabled, and
		// the call has no effect otherwise; it lands in progress, which getStatus returns.
		if (CommonUtil.getManifestConfig().remoteAccessEnabled)
			this.progress = retryCount;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#setMaxRetries(int)
	 */
	@Override
	public void setMaxRetries(int aMaxRetries) {
		this.pendingCount = aMaxRetries;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#setAttempts(int)
	 */
	@Override
	public void setAttempts(int aAttempt) {
        // transition returns Integer.MIN_VALUE to refuse the move, another state to substitute, or
        // the requested state to accept it.
        int val = AssetStateMachine.transition(this.state, aAttempt);
        // Refused: state stays as it was and only a warning is logged.
        if (val==Integer.MIN_VALUE)
        {
            // we have an illegal transition so we will log and do nothing
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Prevented attempt to transition asset from " + ContentUris2.stateToString(this.state) + " to " + ContentUris2.stateToString(aAttempt)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            // Substituted: a warning names the requested state and the replacement, and the
            // replacement is what gets stored.
            if (val!=aAttempt)
            {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Altering attempt to transition asset from " + ContentUris2.stateToString(this.state) + " to " + ContentUris2.stateToString(aAttempt) + " replacing" +
                        " with " + val );
            }
            this.state = val;
        }
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#getHeaders()
	 */
	@Override
	public Bundle getHeaders()
	{
		// The Bundle is rebuilt from the stored JSON text on each call under the key headers, so
		// changing the returned Bundle does not change headersJson.
		return CommonUtil.parseBundleFromJson(headersJson, "headers"); //$NON-NLS-1$
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#setProgress(int)
	 */
	@Override
	public void setProgress(int aProgress) {
		this.retries = aProgress;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IEngVAsset#getState()
	 */
	@Override
	public int getState() {
		return state;
	}
	
	/*=============
	 * Overrides
	 *=============*/
    
    @Override
    public String toString() {
		// The cast drops the fraction of expectedSize, so 1536.7 prints as 1536.
		return "VirtuosoAsset:[ asset: " + assetId + ", curr_size: " + currentSize.longValue() + ", expected_size: " + (long)expectedSize +"]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

	/**
	 * Override of {@link VirtuosoIdentifier#readFromParcel(Parcel)}
	 * 
	 * @see VirtuosoIdentifier#readFromParcel(Parcel)
	 * @param source   Parcel containing the data
	 */
	@Override
	public void readFromParcel(Parcel source) {
		// The superclass call has to consume exactly the five identifier values that writeToParcel
		// writes first, or every later read would be shifted.
		super.readFromParcel(source);
		// 1) read member variables in the same order as they were written in writeToParcel
		title = readOptionalString(source);
		state = source.readInt();
		bytesTotal = source.readLong();
		retries = source.readInt();
		// Only 1 counts as true, matching the 1 or 0 written out.
		enabled = source.readInt()==1 ? true:false;
		expiryTime = source.readLong();
		weight = source.readInt();
		pendingCount = source.readInt();
		assetUrl = readOptionalString(source);
		assetId = readOptionalString(source);
		contentType = readOptionalString(source);
		expectedSize = source.readDouble();
		sizeEstimate = source.readDouble();
		// The existing currentSize holder is updated in place rather than replaced by a new
		// object.
		currentSize.set(source.readDouble());
		errorCount = source.readLong();
		bytesDownloaded = source.readLong();
		maxSize = source.readLong();
		timeRemaining = source.readLong();
		retryAfter = source.readLong();

		paused = source.readInt()==1 ? true: false;

		cancelled = source.readInt()==1 ? true: false;

		headersJson = readOptionalString(source);
		priorityLevel = source.readInt();
	    // The permission travels as a serialized string and is cast back after deserializing; a
	    // result that is not an IAssetPermission throws ClassCastException here.
	    permission = (IAssetPermission) ContentUris2.deserialize(readOptionalString(source));
	    errorCode = source.readInt();
	    progress = source.readInt();
	    playable = source.readInt()==1 ? true : false;
	    hiddenFlag = source.readInt()==1 ? true : false;
	    // flagged is read last because it is written last; a new field must be appended at the
	    // same position here and in writeToParcel.
	    flagged = source.readInt()==1 ? true : false;
	}
	
	/**
	 * Writes the base class fields followed by the fields of this class.
	 * 
	 * @param dest to which the data is to be written
	 * @param flags not used in this implementation
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 1) first write the base class member variables		
		dest.writeInt(type);
		dest.writeInt(localId);
		writeOptionalString(dest, uuid);
		dest.writeInt(status);
		writeOptionalString(dest, name);
		// 2) write the member variables of this class
		writeOptionalString(dest, title);
		dest.writeInt(state);
		dest.writeLong(bytesTotal);
		dest.writeInt(retries);
		dest.writeInt(enabled ? 1:0);
		dest.writeLong(expiryTime);
		dest.writeInt(weight);
		dest.writeInt(pendingCount);
		writeOptionalString(dest, assetUrl);
		writeOptionalString(dest, assetId);
		writeOptionalString(dest, contentType);
		dest.writeDouble(expectedSize);
		dest.writeDouble(sizeEstimate);
		// Written as a plain double and restored through currentSize.set on read.
		dest.writeDouble(currentSize.get());
		dest.writeLong(errorCount);
		dest.writeLong(bytesDownloaded);
		dest.writeLong(maxSize);
		dest.writeLong(timeRemaining);
		dest.writeLong(retryAfter);
		dest.writeInt(paused ? 1: 0);
		dest.writeInt(cancelled ? 1: 0);
		writeOptionalString(dest, headersJson);
		dest.writeInt(priorityLevel);
		writeOptionalString(dest, ContentUris2.serialize(permission));
		dest.writeInt(errorCode);
		dest.writeInt(progress);
		dest.writeInt(playable ? 1 : 0);
		dest.writeInt(hiddenFlag ? 1 : 0);
		dest.writeInt(flagged ? 1 : 0);
	}
		
	/*=============
	 * Data Members
	 *=============*/
	public String title = ""; //$NON-NLS-1$
	/**
	 * Within this class, changed only through the state-machine check in setAttempts or by
	 * readFromParcel.
	 */
	public int state = 0;
	public int retries = 0;
	public boolean enabled = true;
	public int weight = 0;
	public int pendingCount = 0;
	public double expectedSize = 0.0;
	/**
	 * -1 means no estimate yet; getDownloadRatio treats any value at or below zero as unusable.
	 */
	public double sizeEstimate = -1.0;
	/**
	 * Atomic holder for the downloaded size; setBitrate writes its raw bits and getCurrentSize
	 * clamps negatives to 0.
	 */
	public CommonUtil.AtomicDouble currentSize = new CommonUtil.AtomicDouble(0.0);
	public long bytesDownloaded = 0;
	public long maxSize = Long.MAX_VALUE;
	public long retryAfter = -1;
	public long timeRemaining = -1;
	public boolean paused = false;
	public boolean cancelled = false;
	public int progress = 0;
	public int errorCode = -1;
	public boolean playable = false;
	public boolean hiddenFlag = false;
	public boolean flagged = true;
	

	// InternalAssetWrapper attributes
    public int priorityLevel = -1;
    public IAssetPermission permission;
    public long expiryTime;
    public long errorCount;
    public String contentType;
    public String assetUrl;
    public String assetId;
    public String headersJson;
    public long bytesTotal;
}

package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * Configuration options of the SDK.
 */
public interface ISettings {
    /**
     * Get an array of the Content Types Settings currently set
     */
    String[] getAllowedContentTypes();

    /**
     * Setters on this interface return an ISettings, so calls can be chained.
     */
    ISettings setDownloadRate(float value);

    LanguageSettings getLanguageSettings();

    int getRetryLimit();

    int getMaxConcurrent();

    int getTimeout();

    String getUserAgent();

    boolean isCellularAllowed();

	ISettings resetCellQuota();

	float getDownloadRate();

    /**
     * Return the desired log level for the app
     */
    int getLogLevel();

    int getMinBattery();

 	ISettings setCellQuota(long quota);

    boolean isDeleteOnExpire();

    long getExpiry();

    boolean isSecure();

    boolean isDebug();

    boolean isBackplaneEnabled();

    boolean isAuthorizationRequired();

    int getPriority();	
	
    long getCellQuota();

    ISettings withDefaults();

	int getMaxRetries();

    /**
     * Set the storage limit to use on this device.
     * @param limit
     * @return this settings object
     */
    ISettings setStorageLimit(long limit);

    /**
     * @return the limit of the storage allocation to use on the current storage device.
     */
    long getStorageLimit();

    /**
     * Allowed mime types per manifest and segment type, as parsed by MimeTypeSettings.
     */
    MimeTypeSettings getMimeTypeSettings();

    /**
     * @return the port used for the proxy
     */
    int getProxyPort();

    boolean isWifiOnly();

    long getSyncInterval();

    Bundle getBundle();

    int getSegmentRetryLimit();

    long getHeadroom();

}

package com.briridor.virtuososdk.client;

import android.os.Parcelable;

import java.util.Date;

/**
 * A Backplane Device interface available to retrieve information on a device.
 */
public interface IBackplaneDevice extends Parcelable {
    /**
     * @return the nickname associated with this device
     */
    String getNickname();

    /**
     * @return the identification of the device
     */
    String getDeviceId();

    /**
     * @return the date on which the device was registered
     */
    Date getRegisteredDate();

    /**
     * @return the device type
     */
    String getDeviceType();

    /**
     * @return the platform version of the device
     */
    String getOsVersion();

    /**
     * @return true if the device is enabled for downloads, false if disabled
     */
    boolean isDownloadEnabled();

    /**
     * @return the device model
     */
    String getModel();

    /**
     * @return the device's app version
     */
    String getAppVersion();

    /**
     * @return true if registered, false otherwise
     */
    boolean isRegistered();
}

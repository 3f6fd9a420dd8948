/*
 * Supplies default header values through toString. The protocol version and the constant are
 * fixed, while the device model and OS version are read from Build on each call.
 */
package com.briridor.virtuososdk.backplane;

import android.os.Build;

/**
 * Provides default values for the header fields
 */
public enum Request$BackplaneHeader$RequestHeader$Defaults {
    PROTOCOL_VERSION,
    DEVICE_VERSION,
    DEVICE_MODEL,
    MAGIC_NUMBER;

    @Override
    public
    String toString() {
        switch (this) {
            case PROTOCOL_VERSION:
                return "0.5";
            case DEVICE_MODEL:
                return Build.MODEL;
            case DEVICE_VERSION:
                // Release and SDK level combine, so release 13 on SDK 33 gives "13 (33)".
                return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
            case MAGIC_NUMBER:
                return "70b3ee562e77dee7";
            default:
                return "Defaults";
        }
    }

}

package com.briridor.virtuososdk.client;

/**
 * Devices in the Backplane
 */
public interface IBackplane$IBackplaneDevicesObserver {
}

/*
 * Sends a removal request for the given device's id, or for a null id when no device is given.
 */
package com.briridor.virtuososdk.service;

import android.os.Bundle;
import android.os.Parcelable;

import internal.sdk.engine.requests.DeviceRemoveRequest;

/**
 * Sends a request to remove the given device.
 */
public class VirtuosoService$DeviceRemoveTask implements Runnable {

	public final VirtuosoService service;
	public final Parcelable device;

	public VirtuosoService$DeviceRemoveTask(VirtuosoService service, Parcelable device) {
		this.service = service;
		this.device = device;
	}

    @Override
    public void run() {
        String deviceId = null;
        if (device != null) {
            deviceId = ((com.briridor.virtuososdk.client.IBackplaneDevice) device).getDeviceId();
        }
        // The request gets its id through the constructor, so the bundle passed to execute carries
        // nothing.
        DeviceRemoveRequest task = new DeviceRemoveRequest(deviceId);
        task.execute(service.getApplicationContext(), new Bundle());
    }
}

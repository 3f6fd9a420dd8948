/*
 * Builds and sends a device registration request. Fields come from the supplied device when
 * present, otherwise only the registered device id is sent. In both cases an empty nickname is
 * replaced by the device id.
 */
package com.briridor.virtuososdk.service;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import internal.sdk.engine.requests.BackplaneDeviceRequest;
import internal.sdk.engine.requests.BackplaneRequest;

/**
 * Sends a device registration request.
 *
 */
public class VirtuosoService$DeviceRegisterTask implements Runnable {

	public final VirtuosoService service;
	public final Parcelable device;
	public final String nickName;

	public VirtuosoService$DeviceRegisterTask(VirtuosoService service, Parcelable device, String nickName) {
		this.service = service;
		this.device = device;
		this.nickName = nickName;
	}

    @Override
    public void run() {
        // If device information was provided then we use that, otherwise we fall back to the
        // device id held by the registration state
        BackplaneRequest request = new BackplaneDeviceRequest(0);
        Bundle b = new Bundle();

        String nick = nickName;
        if (device != null) {
            // The parcelable must implement IBackplaneDevice, or this cast throws
            // ClassCastException.
            com.briridor.virtuososdk.client.IBackplaneDevice deviceToWrite = (com.briridor.virtuososdk.client.IBackplaneDevice) device;
            b.putString("device_id", deviceToWrite.getDeviceId());
            b.putString("device_model", deviceToWrite.getDeviceModel());
            b.putString("device_version", deviceToWrite.getDeviceVersion());
            b.putString("client_version", deviceToWrite.getClientVersion());
            b.putString("protocol_version", deviceToWrite.getProtocolVersion());
            b.putString("external_device_id", deviceToWrite.getExternalDeviceId());
            // With nickName null or "" and device id "d1", nick_name becomes "d1"; a non-empty
            // nickname is kept unchanged.
            nick = TextUtils.isEmpty(nick) ? deviceToWrite.getDeviceId() : nick;
            b.putString("nick_name", nick);
        } else {
            // Without a device, only device_id and nick_name are put, both from the registration
            // state; model, version and external id keys stay absent.
            b.putString("device_id", service.mRegistrationState.getDeviceId());
            nick = TextUtils.isEmpty(nick) ? service.mRegistrationState.getDeviceId() : nick;
            b.putString("nick_name", nick);
        }

        request.execute(service.getApplicationContext(), b);
    }
}

/*
 * Sends one device-state request marking a single device as enabled or disabled, using the device
 * in the extras or, failing that, the registered device.
 */
package com.briridor.virtuososdk.service;

import android.os.Bundle;
import android.text.TextUtils;

import internal.sdk.engine.requests.BackplaneDeviceRequest;
import internal.sdk.engine.requests.BackplaneRequest;

import java.util.ArrayList;

/**
 * Sends a request to enable or disable a device.
 */
public class VirtuosoService$DeviceEnableTask implements Runnable {
    public final VirtuosoService service;
    public final Bundle extras;
    public final boolean enabled;

    public VirtuosoService$DeviceEnableTask(VirtuosoService service, Bundle extras, boolean enabled) {
        this.service = service;
        this.extras = extras;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        String deviceId = null;
        // A missing extras bundle, a missing device entry or an empty id all fall back to the
        // registration state's device id.
        if (extras != null && extras.containsKey("backplane_device")) {
            com.briridor.virtuososdk.client.IBackplaneDevice bd = this.extras.getParcelable("backplane_device");
            deviceId = bd.getDeviceId();
        }
        deviceId = TextUtils.isEmpty(deviceId) ? service.mRegistrationState.getDeviceId() : deviceId;

        BackplaneRequest request = new BackplaneDeviceRequest(1);
        ArrayList<String> enabledList = new ArrayList<String>();
        ArrayList<String> disabledList = new ArrayList<String>();
        // Exactly one list gets the id; for example, enabled false with id "d1" sends
        // devices_enabled as [] and devices_disabled as ["d1"].
        if (enabled) {
            enabledList.add(deviceId);
        } else {
            disabledList.add(deviceId);
        }
        Bundle b = new Bundle();
        // Both keys are always written, so the request sees an empty list rather than an absent
        // one.
        b.putStringArrayList("devices_enabled", enabledList);
        b.putStringArrayList("devices_disabled", disabledList);
        request.execute(service.getApplicationContext(), b);
    }

}

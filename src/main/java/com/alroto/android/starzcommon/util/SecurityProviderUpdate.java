package com.alroto.android.starzcommon.util;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Task of AppUtils start-up, run on the background executor, picked by kind.
 * Kind 1 (the only one): brings the security provider up to date through Play services so that
 * the app's TLS connections use current protocols.
 */
public final class SecurityProviderUpdate implements Runnable {

    private final Object target;
    private final int kind;

    public SecurityProviderUpdate(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                try {
                    ProviderInstaller.installIfNeeded((Context) target);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.getMessage();
                }
                break;
            default:
                break;
        }
    }
}

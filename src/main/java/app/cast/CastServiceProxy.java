/*
 * Client-side binder wrapper for the ICastService interface, with no calls of its own.
 */
package app.cast;

import android.os.IBinder;

import app.analytics2.ProxyBase;

public final class CastServiceProxy extends ProxyBase {

    public CastServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.cast.internal.ICastService");
    }
}

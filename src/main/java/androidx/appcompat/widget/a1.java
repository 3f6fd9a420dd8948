package androidx.appcompat.widget;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Shrinker-made Runnable group: one class for several small tasks, picked by kind.
 * Kind 1 (AppUtils start-up, on the background executor): brings the security provider up to
 * date through Play services so that the app's TLS connections use current protocols.
 */
public final class a1 implements Runnable {

    private final Object target;
    private final int kind;

    public a1(Object target, int kind) {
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

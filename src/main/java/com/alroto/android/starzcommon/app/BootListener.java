package com.alroto.android.starzcommon.app;

/**
 * An Application that wants to hear that the device finished booting (PeriodicCheckJob's
 * BootReceiver calls it).
 */
public interface BootListener {
    void onBootCompleted();
}

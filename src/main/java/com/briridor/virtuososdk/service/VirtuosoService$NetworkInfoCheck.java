/*
 * Pushes the current active network info into NetworkState.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;
import android.net.ConnectivityManager;

import internal.sdk.engine.monitor.NetworkState;

/**
 * Passes the currently active NetworkInfo to NetworkState.
 */
public class VirtuosoService$NetworkInfoCheck implements Runnable {

    public final VirtuosoService service;
    public VirtuosoService$NetworkInfoCheck(VirtuosoService service) {
        this.service = service;
    }


    @Override
    public void run() {
        ConnectivityManager cm = (ConnectivityManager)
                service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, nothing is updated.
        if (cm == null) {
            return;
        }
        // getActiveNetworkInfo returns null when there is no default network, so NetworkState may
        // receive null.
        NetworkState.update(cm.getActiveNetworkInfo());
    }
}

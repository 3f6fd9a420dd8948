// Stand-in for Play Billing 5.0's BillingClientImpl (state, feature flags, executor); billing 5.0 is not served; the bound store service is the stand-in client.PlayStore.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import client.BillingServiceConnection;
import client.PurchasesListener;
import client.ReceiverHolder;
import client.ResponseCode;
import client.ResultInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class b_2 extends a_2 {
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public volatile int a;
    public final String b = "5.0.0";
    public final Handler c = new Handler(Looper.getMainLooper());
    public final ReceiverHolder d;
    public final Context e;
    /** The bound billing service (the store stand-in). */
    public volatile Object f;
    public BillingServiceConnection g;
    public boolean h;
    public boolean j;
    public boolean k;
    public boolean m;
    public boolean n;
    public boolean o;
    public boolean p;
    public final boolean q;
    public boolean r;
    public ExecutorService s;

    public b_2(boolean enablePendingPurchases, Context context, PurchasesListener listener) {
        this.q = enablePendingPurchases;
        this.e = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.d = new ReceiverHolder(this.e, listener);
    }

    /** isReady. */
    public boolean a() {
        return a == 2 && f != null && g != null;
    }

    /** The handler of the calling thread, or the main one. */
    public Handler b() {
        return Looper.myLooper() == null ? c : new Handler(Looper.myLooper());
    }

    /** Reports a failed launch to the purchases listener on the main thread. */
    public void c(ResultInfo result) {
        if (Thread.interrupted()) {
            return;
        }
        c.post(() -> d.listener.onPurchasesUpdated(result, null));
    }

    /** The result for a call made while not connected. */
    public ResultInfo d() {
        return (a == 0 || a == 3) ? ResponseCode.SERVICE_DISCONNECTED : ResponseCode.INTERNAL_ERROR;
    }

    /** Runs the call on the client's executor; onTimeout runs if it is not done within the timeout. */
    public <T> Future<T> f(Callable<T> call, long timeoutMillis, Runnable onTimeout, Handler handler) {
        try {
            if (s == null) {
                s = Executors.newFixedThreadPool(4);
            }
            final Future<T> future = s.submit(call);
            handler.postDelayed(() -> {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }, (long) (timeoutMillis * 0.95d));
            return future;
        } catch (Exception e) {
            return null;
        }
    }
}

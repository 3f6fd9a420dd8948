package com.alroto.handheld;

/**
 * The request codes of the app's numbered requests: activity results, the Play services dialog
 * and the channel job.
 */
public final class RequestCodes {

    private RequestCodes() {
    }

    /**
     * The request code of request number n (1..17 in the callers). Each number gives its own
     * code, so a result is matched only by the request that started it; the codes fit the 16 bits
     * that FragmentActivity allows.
     */
    public static int of(int n) {
        return n;
    }
}

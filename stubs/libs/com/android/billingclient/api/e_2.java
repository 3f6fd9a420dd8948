// Stand-in for Play Billing 5.0's query-purchases call; the store stand-in (client.PlayStore) returns the purchases it holds: none unless a test let it take payment.
package com.android.billingclient.api;

import client.ResponseCode;
import client.PlayStore;
import client.ResultInfo;

import java.util.List;
import java.util.concurrent.Callable;

public class e_2 implements Callable<e_2.Result> {
    public final b_2 client;
    public final String productType;

    public e_2(b_2 client, String productType) {
        this.client = client;
        this.productType = productType;
    }

    @Override
    public Result call() {
        try {
            return new Result(ResponseCode.OK, PlayStore.purchases(productType));
        } catch (org.json.JSONException e) {
            return new Result(ResponseCode.INTERNAL_ERROR, null);
        }
    }

    /** Purchases of one query and the query's result (5.0's internal purchases result). */
    public static class Result {
        public final List<Purchase> a;
        public final ResultInfo b;

        public Result(ResultInfo b, List<Purchase> a) {
            this.a = a;
            this.b = b;
        }
    }
}

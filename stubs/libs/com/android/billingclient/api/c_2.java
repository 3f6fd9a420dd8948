// Stand-in for Play Billing 5.0's BillingFlowParams.ProductDetailsParams; billing 5.0 is not served.
package com.android.billingclient.api;

public class c_2 {
}

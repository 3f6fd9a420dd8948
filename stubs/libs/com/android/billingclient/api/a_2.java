// Stand-in for Play Billing 5.0's BillingClient (abstract client type); billing 5.0 is not served.
package com.android.billingclient.api;

public abstract class a_2 {
}

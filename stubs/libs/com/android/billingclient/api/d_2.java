// Stand-in for Play Billing 5.0's BillingFlowParams (its fields as the inlined launch code reads them); billing 5.0 is not served.
package com.android.billingclient.api;

import java.util.ArrayList;

import util.ProductList;

public class d_2 {
    /** Whether the primary product carries a package name. */
    public boolean a;
    /** Obfuscated account id. */
    public String b;
    /** Old purchase token of the subscription being replaced. */
    public String c;
    /** Obfuscated profile id. */
    public String d;
    /** Proration mode. */
    public int e;
    /** Product details params. */
    public ProductList f;
    /** SKU details of the products to buy. */
    public ArrayList<SkuDetails> g;
    /** Whether this is a VR purchase. */
    public boolean h;
}

// Stand-in for the Amazon Appstore SDK (IAP) 3.0.4+ API, modify-subscription included; the SDK at that version is not served. No Appstore is present, so nothing is ever purchased.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final String termSku;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, String termSku, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.termSku = termSku;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public String getTermSku() {
        return termSku;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "Receipt{" + receiptId + ", " + sku + ", " + termSku + (canceled ? ", canceled" : "") + "}";
    }
}

// Stand-in for Play Billing 5.0's ConsumeResponseListener (the consume result); the library internals are not served.
package client;

public interface ErrorListener {
    void notifyPurchaseFailure(ResultInfo result);
}

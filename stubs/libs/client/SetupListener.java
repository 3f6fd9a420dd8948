// Stand-in for Play Billing 5.0's BillingClientStateListener (setup finished); the library internals are not served.
package client;

public interface SetupListener {
    void notifyStartResult(ResultInfo result);
}

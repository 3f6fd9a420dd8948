// Stand-in for Play Billing 5.0's ConsumeParams; the library internals are not served.
package client;

public class ConsumeParams {
    public String purchaseToken;
}

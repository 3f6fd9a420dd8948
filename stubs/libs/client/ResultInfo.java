// Stand-in for Play Billing 5.0's internal BillingResult (response code + debug message); the library internals are not served.
package client;

public class ResultInfo {
    public int responseCode;
    public String debugMessage;

    public static ResultInfo of(int responseCode, String debugMessage) {
        ResultInfo result = new ResultInfo();
        result.responseCode = responseCode;
        result.debugMessage = debugMessage;
        return result;
    }

    @Override
    public String toString() {
        return debugMessage + "[" + responseCode + "]";
    }
}

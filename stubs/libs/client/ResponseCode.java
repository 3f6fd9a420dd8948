// Stand-in for Play Billing 5.0's internal table of canned BillingResults; the library internals are not served.
package client;

public final class ResponseCode {
    private ResponseCode() {
    }

    public static final ResultInfo OK = ResultInfo.of(0, "");
    public static final ResultInfo SERVICE_DISCONNECTED = ResultInfo.of(-1, "Service connection is disconnected.");
    public static final ResultInfo TIMEOUT = ResultInfo.of(-3, "Timeout communicating with service.");
    public static final ResultInfo SERVICE_UNAVAILABLE = ResultInfo.of(3, "Billing service unavailable on device.");
    public static final ResultInfo CONNECTING = ResultInfo.of(5, "Client is already in the process of connecting to billing service.");
    public static final ResultInfo EMPTY_PURCHASE_TOKEN = ResultInfo.of(5, "Invalid purchase token.");
    public static final ResultInfo ITEM_UNAVAILABLE = ResultInfo.of(5, "Please provide a valid product type.");
    public static final ResultInfo ITEM_NOT_OWNED = ResultInfo.of(8, "Item not owned.");
    public static final ResultInfo INTERNAL_ERROR = ResultInfo.of(6, "An internal error occurred.");
    public static final ResultInfo CONSUME_UNSUPPORTED = ResultInfo.of(-2, "Client does not support consuming.");
    public static final ResultInfo SUBSCRIPTIONS_UNSUPPORTED = ResultInfo.of(-2, "Client does not support subscriptions.");
    public static final ResultInfo SUBSCRIPTION_UPDATE_UNSUPPORTED = ResultInfo.of(-2, "Client does not support subscriptions update.");
    public static final ResultInfo MULTI_ITEM_UNSUPPORTED = ResultInfo.of(-2, "Client does not support multi-item purchases.");
    public static final ResultInfo PRODUCT_DETAILS_UNSUPPORTED = ResultInfo.of(-2, "Client does not support ProductDetails.");
    public static final ResultInfo ALTERNATIVE_BILLING_UNSUPPORTED = ResultInfo.of(-2, "Play Store version installed does not support alternative billing.");
    public static final ResultInfo OFFER_TOKEN_UNSUPPORTED = ResultInfo.of(-2, "Current client doesn't support offer id token.");
}

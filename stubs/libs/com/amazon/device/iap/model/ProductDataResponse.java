// Stand-in for the Amazon Appstore SDK (IAP) 3.0.4+ API, modify-subscription included; the SDK at that version is not served. No Appstore is present, so nothing is ever purchased.
package com.amazon.device.iap.model;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}

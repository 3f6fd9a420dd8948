/*
 * Sends the parental PIN held in PinParam as a ParentalPinRequest and reports the server's answer
 * through the shared state machine. createRequest runs when setParam publishes makeRequest.
 * callback clears request and then moves the state either to success, or to errorPrompt with the
 * VolleyError attached for the UI to show.
 */
package com.alroto.android.starzcommon.operationhelper;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;

import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.api.ParentalPinRequest;

public class PinOperation extends OperationViewModel<ParentalPinRequest, PinOperation.PinParam> {

    public ResponseListener<String> callback = new ResponseListener<String>() {
        @Override
        public void onSuccess(String data, boolean isDelayed, BaseApiRequest.RequestParams requestDescription) {
            // Any response counts as success; data is not inspected.
            request = null;
            state.setState(null, state.success);
        }

        @Override
        public void onResult(String data, boolean isCache, BaseApiRequest.RequestParams requestDescription) {
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams requestDescription) {
            request = null;
            // The error stays on the state so the prompt can describe it, until completeRequest
            // clears it.
            state.setState(error, state.errorPrompt);
        }

        @Override
        public boolean accept(boolean isCache) {
            // Cached responses are accepted as well.
            return true;
        }
    };

    @Override
    public ParentalPinRequest createRequest() {
        ParentalPinRequest.Operation operation;
        operation = new ParentalPinRequest.Operation(param.pin);

        ParentalPinRequest request = new ParentalPinRequest(AppUtils.appContext, callback, operation);
        RequestManager.instance.enqueue(null, request);
        // Returning a non-null request makes the base class publish inProgress.
        return request;
    }

    public static class PinParam {
        public final ParentalPinRequest.Action action;
        public final String pin;

        public PinParam(ParentalPinRequest.Action action, String pin) {
            this.action = action;
            this.pin = pin;
        }

        @Override
        public String toString() {
            return "Param{" +
                    "action=" + action +
                    ", parentalControlPin='" + pin + '\'' +
                    '}';
        }
    }
}

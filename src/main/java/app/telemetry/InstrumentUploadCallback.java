/*
 * Handles the server reply to an upload of one EventTracker's data, marking that tracker's id as
 * uploaded only on an explicit success.
 */
package app.telemetry;

import app.functions.Requests;
import app.functions.Response;

import org.json.JSONException;
import org.json.JSONObject;

import runtime.Intrinsics;

import upload.Uploader;

public final class InstrumentUploadCallback implements Requests.ResponseListener {
    public final EventTracker instrumentData;

    public InstrumentUploadCallback(EventTracker eventTracker) {
        this.instrumentData = eventTracker;
    }

    @Override // app.functions.Requests.ResponseListener
    public final void onCompleted(Response response) {
        EventTracker eventTracker = this.instrumentData;
        Intrinsics.checkNotNullParameter(eventTracker, "$instrumentData");
        Intrinsics.checkNotNullParameter(response, "response");
        // A missing or non-boolean success field makes getBoolean throw JSONException, which is
        // swallowed, so that reply counts as a failure.
        try {
            // Marking needs all three: no error, a non-null JSON body, and success equal to true;
            // anything else leaves the tracker unmarked.
            if (response.error == null) {
                JSONObject json = response.json;
                if (Intrinsics.areEqual(json == null ? null : Boolean.valueOf(json.getBoolean("success")), Boolean.TRUE)) {
                    Uploader.markUploaded(eventTracker.id);
                }
            }
        } catch (JSONException unused) {
        }
    }
}

/*
 * Wraps another response listener so that debug messages carried in a response's JSON body under
 * __debug__.messages are written to the logger first. The response is then handed on unchanged.
 * The wrapped listener may be null, in which case only the logging happens.
 */
package app.functions;

import org.json.JSONArray;
import org.json.JSONObject;

import internal.Logger;
import internal.SettingsUtils;
import runtime.Intrinsics;

public final class DebugMessageCallback implements Requests.ResponseListener {
    public final Requests.ResponseListener delegate;

    public DebugMessageCallback(Requests.ResponseListener delegate) {
        super();
        this.delegate = delegate;
    }

    // Logs the debug messages attached to the response, then passes the response on.
    @Override
    public final void onDebugResponse(Response response) {
        Requests.ResponseListener delegate = this.delegate;
        Intrinsics.checkNotNullParameter(response, "response");
        JSONObject jsonObject = response.body;
        // A missing body, __debug__ object or messages array each collapse to null. That skips the
        // loop but still reaches the delegate.
        JSONObject debug = jsonObject == null ? null : jsonObject.optJSONObject("__debug__");
        JSONArray messages = debug == null ? null : debug.optJSONArray("messages");
        if(messages != null) {
            int index = 0;
            int length = messages.length();
            if(length > 0) {
                do {
                    int next = index + 1;
                    JSONObject message = messages.optJSONObject(index);
                    // optString returns an empty string rather than null for an absent key, so
                    // only an entry that is not an object yields nulls here and gets skipped.
                    String messageText = message == null ? null : message.optString("message");
                    String messageType = message == null ? null : message.optString("type");
                    String messageLink = message == null ? null : message.optString("link");
                    if(messageText != null && messageType != null) {
                        DebugLevel debugLevel = DebugLevel.GRAPH_API_DEBUG_INFO;
                        // Only the exact type warning raises the level. Any other type, including
                        // an empty one, is logged at the info level.
                        if(Intrinsics.areEqual(messageType, "warning")) {
                            debugLevel = DebugLevel.GRAPH_API_DEBUG_WARNING;
                        }
                        if(!SettingsUtils.isNullOrEmpty(messageLink)) {
                            // For example, text Deprecated with type warning and link L is logged
                            // as Deprecated Link: L at the warning level.
                            messageText = messageText + " Link: " + messageLink;
                        }
                        Logger.instance.log(debugLevel, "a0", messageText);
                    }
                    if(next >= length) {
                        break;
                    }
                    index = next;
                }
                while(true);
            }
        }
        if(delegate != null) {
            delegate.onDebugResponse(response);
        }
    }
}

// Stand-in for a Tealium library listener interface (com.tealium:library, not served), under the name the app's code uses.
package listeners;

import java.util.EventListener;

public interface ResponseListener extends EventListener {
    void onResponse(String url, String method, int code, java.util.Map<String, java.util.List<String>> headers, byte[] body);
}

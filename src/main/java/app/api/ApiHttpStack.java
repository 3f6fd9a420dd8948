package app.api;

import com.android.volley.toolbox.HurlStack;

/**
 * HTTP stack of the app's request queues: plain HttpURLConnection through Volley's HurlStack.
 */
public class ApiHttpStack extends HurlStack {
    public ApiHttpStack() {
        super();
    }
}

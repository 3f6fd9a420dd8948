/*
 * A stateless GraphRequest callback that writes an app-events log line tagged with ViewIndexer's
 * class name once a request completes; it never inspects the response, so failed requests are
 * logged the same way.
 */
package app.tasks;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.internal.Logger;

public final class AppIndexSentListener implements GraphRequest.Callback {
    public static final AppIndexSentListener instance = new AppIndexSentListener();

    @Override
    public void onCompleted(GraphResponse it) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(it, "it");
        Logger.Companion.log(LoggingBehavior.APP_EVENTS, com.facebook.appevents.codeless.ViewIndexer.class.getCanonicalName(), "App index sent to FB!");
    }
}

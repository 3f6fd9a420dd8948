package internal.sdk.engine.starter;

import android.content.Context;
import android.content.Intent;

/**
 * Run on the main thread after the download service could not be started: tells the app, through
 * a broadcast within its package, that downloads will not progress and why.
 */
public class StartFailureTask implements Runnable {
    private final Context context;
    private final String message;

    public StartFailureTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Intent failure = new Intent(context.getPackageName() + ".virtuoso.intent.action.SERVICE_START_FAILED");
        failure.setPackage(context.getPackageName());
        failure.putExtra("message", message);
        context.sendBroadcast(failure);
    }
}

package callbacks;

import android.content.Context;

import com.alroto.handheld.integration.ChannelHelper;

/**
 * Shrinker-made Runnable for the channel hooks (startup.ReportingHooks). Kind 4: the home
 * carousel came in, so the default (recommended) home-screen channel is rebuilt, at most once
 * every 5 seconds.
 */
public final class ContextCallback implements Runnable {

    private final Context context;
    private final String jobName;
    private final int kind;

    public ContextCallback(Context context, String jobName, int kind) {
        this.context = context;
        this.jobName = jobName;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4 && ChannelHelper.shouldUpdateChannels(context, jobName, false, "home")) {
            ChannelHelper.populateDefaultChannel(context);
        }
    }
}

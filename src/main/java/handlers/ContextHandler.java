package handlers;

import android.content.Context;

import com.alroto.handheld.integration.ChannelHelper;

/**
 * Shrinker-made Runnable for the channel hooks (startup.ReportingHooks). Kind 8: the user's
 * continue-watching list changed, so the watch-next row is rebuilt, at most once every 5 seconds.
 */
public final class ContextHandler implements Runnable {

    private final Context context;
    private final String jobName;
    private final int kind;

    public ContextHandler(Context context, String jobName, int kind) {
        this.context = context;
        this.jobName = jobName;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 8 && ChannelHelper.shouldUpdateChannels(context, jobName, false, "watchnext")) {
            ChannelHelper.populateWatchNext(context);
        }
    }
}

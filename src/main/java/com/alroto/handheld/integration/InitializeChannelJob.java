/*
 * Answers the media-home initialize-programs broadcast and boot completion, in both cases
 * scheduling the channel refresh job under the id RequestCodes.of(17). Scheduling either cancels
 * the jobs or registers a non-persisted periodic ChannelJobService run and also starts one refresh
 * at once.
 */
package com.alroto.handheld.integration;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alroto.handheld.RequestCodes;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Objects;

public class InitializeChannelJob extends BroadcastReceiver {
    /**
     * On Amazon devices or below API 24 it only cancels job ids 1 and channelId; otherwise the
     * period is 21600000 ms, six hours. Every scheduler exception is swallowed, including the one
     * a null scheduler causes.
     */
    public static void scheduleChannelJob(Context context, int channelId) {
        JobScheduler jobScheduler = null;
        try {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } catch (Exception e) {
            return;
        }
        if (AppUtils.isAmazonDevice() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                jobScheduler.cancel(1);
                jobScheduler.cancel(channelId);
            } catch (Exception e) {
            }
        } else {
            ComponentName componentName = new ComponentName(context, ChannelJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(channelId, componentName);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setPersisted(false);
            builder.setPeriodic(21600000L);
            builder.toString();
            try {
                // cancel a pending job whose interval or persistence differs; a new one is built below
                JobInfo jobInfo = jobScheduler.getPendingJob(channelId);
                // A pending job is kept only if its interval is already six hours and it is not
                // persisted. schedule is called on either path, and for an existing id it replaces
                // the pending job.
                if (jobInfo != null && (jobInfo.getIntervalMillis() != 21600000L || jobInfo.isPersisted())) {
                    jobScheduler.cancel(channelId);
                    jobInfo = null;
                }
                if (jobInfo == null) {
                    jobInfo = builder.build();
                }
                context.toString();
                componentName.toString();
                Objects.toString(jobInfo);
                jobInfo.getIntervalMillis();
                jobInfo.getMinLatencyMillis();
                jobScheduler.schedule(jobInfo);

                String channelName = ChannelHelper.channelName;
                Objects.toString(context);
                // This immediate run goes through the same hourly throttle in
                // shouldUpdateChannels, so soon after another default run it does nothing.
                new ChannelHelper.ChannelBuildTask(context, "runSimple.InitChannelBuilderJob.InitJob", null).execute();
                // Job id 1 is cancelled here as well as in the Amazon and older-API branch.
                jobScheduler.cancel(1);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppUtils.describeIntent(intent);
        AppUtils.initializeApplication(context, "InitChannelBuilderJob");

        intent.getExtras();
        final String action = intent.getAction();
        // A null action, or any action other than these two, does nothing beyond the application
        // initialization above.
        if (action != null) {
            switch (action) {
                case "com.google.android.mediahome.action.INITIALIZE_PROGRAMS":
                    scheduleChannelJob(context, RequestCodes.of(17));
                    break;
                case Intent.ACTION_BOOT_COMPLETED:
                    scheduleChannelJob(context, RequestCodes.of(17));
                    break;
            }
        }
    }
}

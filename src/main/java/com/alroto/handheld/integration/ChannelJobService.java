/*
 * Runs the default channel refresh as a scheduled job. onStartJob starts a ChannelBuildTask with
 * no Runnable and returns true, so the job stays active until the task's onPostExecute calls
 * jobFinished without asking for a reschedule; a stopped job is also not rescheduled.
 */
package com.alroto.handheld.integration;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Objects;

public class ChannelJobService extends JobService {
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.initialize(this);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Objects.toString(params);
        new ChannelHelper.ChannelBuildTask(this, "ChannelBuildJob", null){
            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                jobFinished(params, false);
                Objects.toString(params);
            }
        }.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Objects.toString(params);
        return false;
    }
}

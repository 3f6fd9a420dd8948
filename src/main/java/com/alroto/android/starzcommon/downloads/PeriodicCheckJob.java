/*
 * Runs a scheduled job by handing its work to a background task, and separately handles the boot
 * broadcast. onStartJob stores the job parameters in a shared field and starts a
 * PeriodicCheckTask. When that task completes on the main thread, it calls jobFinished with those
 * parameters unless onStopJob has already cleared them. The nested receiver initialises AppUtils,
 * then passes boot-completed broadcasts to the application context when it implements
 * BootListener.
 */
package com.alroto.android.starzcommon.downloads;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.alroto.android.starzcommon.app.BootListener;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Objects;

public class PeriodicCheckJob extends JobService {
    public static final int JOB_ID = 0;
    /**
     * Shared between the job callbacks and the task; null once the system has stopped the job.
     */
    public JobParameters jobParameters;

    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // AppUtils must be initialised before appContext is read below.
            AppUtils.initializeApplication(context, PeriodicCheckJob.class.getSimpleName());
            String action = intent.getAction();
            boolean hasBootListener = AppUtils.appContext instanceof BootListener;
            AppUtils.describeIntent(intent);
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Context appContext = AppUtils.appContext;
                if (appContext instanceof BootListener) {
                    ((BootListener) appContext).onBootCompleted();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.initialize(this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Objects.toString(params);
        jobParameters = params;
        new PeriodicCheckTask(null).execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Objects.toString(params);
        jobParameters = null;
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    public class PeriodicCheckTask extends AsyncTask<Void, Void, Void> {
        public PeriodicCheckTask(ErrorListener errorListener) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public Void doInBackground(Void... params) {
            // The background step does no work, so the task goes straight on to onPostExecute.
            return null;
        }

        @Override
        public void onPostExecute(Void p) {
            // A job stopped by the system (onStopJob) has no parameters left to finish.
            if (jobParameters != null) {
                // Passing false requests no retry for this run.
                jobFinished(jobParameters, false);
            }
        }
    }
}

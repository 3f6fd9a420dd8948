package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import com.alroto.handheld.integration.ChannelHelper;
import com.alroto.handheld.integration.ChannelJobService;
import com.android.providers.tv.TvProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The TV home-screen channel: a fresh program on a device whose home screen shows app channels. */
@RunWith(RobolectricTestRunner.class)
public class TvChannelTest {
    static { AppDriver.startBackend(); }

    @Test
    public void onATvHomeScreenTheSplashSchedulesTheChannelJob() throws Exception {
        shadowOf(AppDriver.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        final java.util.List<Activity> splashes = new java.util.ArrayList<>();
        AppDriver.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { if (a instanceof SplashActivity) splashes.add(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        // the TV's home screen keeps the channels apps publish
        TvProvider homeScreen = Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        AppDriver driver = new AppDriver();
        driver.launch();
        // the splash posts the scheduling 5 s after it starts
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        JobScheduler scheduler = (JobScheduler) splashes.get(0).getSystemService(Context.JOB_SCHEDULER_SERVICE);
        java.util.List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(ChannelJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(6 * 60 * 60 * 1000L, jobs.get(0).getIntervalMillis());
        // scheduling also builds the channel once at once
        driver.follow(3000);
        java.util.List<ContentValues> channels = homeScreen.rows("channel");
        assertEquals(1, channels.size());
        assertEquals("Streaming Recommended", channels.get(0).getAsString("display_name"));
        assertEquals("https://streaming.example.com/", channels.get(0).getAsString("app_link_intent_uri"));
        // a forced rebuild 50 minutes after the last build is refused; 40 minutes later (the
        // stored build time moved back by as much, as the clock is real) it runs
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
        prefs.edit().putLong("aall", System.currentTimeMillis() - 50 * 60000L).commit();
        assertFalse(ChannelHelper.shouldUpdateChannels(AppDriver.app(), "ChannelBuildJob", true, "all"));
        prefs.edit().putLong("aall", prefs.getLong("aall", 0) - 40 * 60000L).commit();
        assertTrue(ChannelHelper.shouldUpdateChannels(AppDriver.app(), "ChannelBuildJob", true, "all"));
    }
}

/*
 * Runs ExoPlayer's download service on top of the download engine held by BaseDownloadManager. The
 * service takes its DownloadManager from that engine. On API 21 and later it schedules resumption
 * through the platform job scheduler. It shows a progress notification on the channel declared in
 * the constructor, and tapping it opens IntegrationActivity at the downloads deep link. The
 * channel id given to DownloadNotificationHelper must match the one passed to the superclass.
 */
package com.alroto.android.starzcommon.downloads;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.Util;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.List;

import app.download.BaseDownloadManager;

public class ExoDownloaderService extends DownloadService
{

  public ExoDownloaderService()
  {
    super(
        // Foreground notification id:
        1,
        // update interval, channel id and channel name
        1000L, "starz_download_channel", R.string.exo_download_notification_channel_name,
        // no channel description
        0);
  }

  @Override
  public DownloadManager getDownloadManager()
  {
    // The engine is typed as Object; only an ExoPlayer DownloadManager is returned, and any other
    // engine, or none, yields null.
    Object mgr = BaseDownloadManager.instance.getDownloadEngine();
    if (mgr instanceof DownloadManager)
      return (DownloadManager)mgr;
    return null;
  }


  @Override
  public Scheduler getScheduler()
  {
    // PlatformScheduler relies on JobScheduler, which exists from API 21, so older devices get no
    // scheduler; 1 is the job id used for the scheduled job.
    return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
  }


  @Override
  public Notification getForegroundNotification(List<Download> downloads, int notMetRequirements)
  {
    // The intent names IntegrationActivity explicitly and carries a URI made from the scheme and
    // downloads-path string resources joined by "://".
    Intent notificationIntent = new Intent(getPackageName());
    notificationIntent.setComponent(new ComponentName(getPackageName(), IntegrationActivity.class.getName()));
    notificationIntent.setFlags(Intent.FLAG_FROM_BACKGROUND);
    notificationIntent.setData(Uri.parse(getString(R.string.app_name_scheme) + "://" + getString(R.string.deelink_downloads)));
    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so the
    // notification carries the newest intent; FLAG_IMMUTABLE stops receivers from changing it.
    PendingIntent resultIntent = PendingIntent.getActivity(this, 0, notificationIntent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new DownloadNotificationHelper(this, "starz_download_channel")
        .buildProgressNotification(this,
            R.drawable.ic_notification_small,
            resultIntent,
            null, /* message */
            downloads, notMetRequirements);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent intent)
  {
    // The removed task's intent is handed to AppUtils.describeIntent before the superclass handles
    // the removal.
    AppUtils.describeIntent(intent);
    super.onTaskRemoved(intent);
  }
}

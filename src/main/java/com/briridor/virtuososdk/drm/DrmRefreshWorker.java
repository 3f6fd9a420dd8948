package com.briridor.virtuososdk.drm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import sdk.core.engine.database.schema.tables.Segmentedfiles;
import sdk.core.engine.settings.device.DeviceInfo;
import sdk.data.content.uris.ContentUris2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * WorkManager worker that refreshes the drm licenses of downloaded assets, either for a single asset on request
 * or for all assets whose refresh is due.
 */
public class DrmRefreshWorker extends VirtuosoBaseWorker 
{
	/**
	 * Constructor as necessary for Worker type classes
	 */
	public DrmRefreshWorker(Context context, WorkerParameters workerParams)
	{
		super(context, workerParams);
	}

	/**
	 * A manually tagged run refreshes one asset, even when automatic renewal is disabled;
	 * otherwise, with renewal enabled, every asset that is due is refreshed.
	 */
	@Override
	public ListenableWorker.Result doWork()
	{
		Context context = getApplicationContext();
		try 
		{
			if (getTags().contains("manual refresh asset"))
			{
				Object tag = getInputData().getKeyValueMap().get("manual refresh asset uuid");
				// A missing or non-String value becomes null here.
				String assetUuid = (tag instanceof String)?(String) tag:null;
				IEngVSegmentedFile asset = getFileByUuid(assetUuid);
				if (asset != null)
				{
					asset.isReady(context);
				}
				return new ListenableWorker.Result.Success();
			}
			else if (timeSource.isAutoLicenseRenewalEnabled())
			{
				ArrayList<IEngVSegmentedFile> assets = getFilesNeedingRefresh();
				for (IEngVSegmentedFile asset:assets)
				{
					if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
					{
						CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Refreshing DRM license for assetid " + asset.getAssetId());
					}
					asset.isReady(context);
				}
				return new ListenableWorker.Result.Success();
			}
			else if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Automatic license renewal disabled.");
		}
		catch(Exception e)
		{
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Error in worker for drm refresh: " + e);
			// Any exception from the lookup or the refresh ends the run with this result instead
			// of the one returned on the other paths.
			return new ListenableWorker.Result.Failure();
		}
		// Reached when automatic renewal is disabled, and it returns the same result as a
		// completed refresh.
		return new ListenableWorker.Result.Success();
	}

	/**
	 * Get a SegmentedFile from the db by UUID
	 * @param uuid the uuid of the file
	 * @return the file, or null if none was found
	 */
	public final IEngVSegmentedFile getFileByUuid(String uuid)
	{
		Context context = getApplicationContext();
		ContentResolver contentResolver = context.getContentResolver();
		String packageName = CommonUtil.getClientPackage(context);
		Cursor cursor = null;
		try
		{
			Uri uri = ContentUris2.segmentedFilesUri(packageName);
			cursor = contentResolver.query(uri, 
					Segmentedfiles.SEGMENTEDFILE_DEFAULT_PROJECTION, 
					"uuid=?",
					new String[]{uuid},
					null);
			// Only the first matching row is used.
			if (cursor != null && cursor.moveToFirst())
			{
				return new VirtuosoSegmentedFile(cursor);
			}
		}
		finally
		{
			if (cursor!= null && !cursor.isClosed())
				cursor.close();
		}
		return null;
	}

	/**
	 * Get a list of segmentedfiles that need to be refreshed.
	 * @return The list of segmentedfiles that need to be refreshed
	 */
	public final ArrayList<IEngVSegmentedFile> getFilesNeedingRefresh()
	{
		ContentResolver contentResolver = getApplicationContext().getContentResolver();
		ArrayList<IEngVSegmentedFile> files = new ArrayList<>();

		Cursor cursor = null;
		final String[] projection = new String[]{ "parentUuid", 
				"errorType",
				"modifyTime" };

		// retry intervals are in seconds
		final long now = System.currentTimeMillis() / 1000;
		// Long intervals are 48 hours (172800 s) after completion and 1 hour (3600 s) for other
		// errors; short intervals are 600 s for both.
		final long completeInterval = (timeSource.useShortDrmRefreshIntervals() ? 600 : (60*60*48));
		final long otherErrorInterval = (timeSource.useShortDrmRefreshIntervals() ? 600 : (60*60)); 

		String[] selectionArgs = new String[2];
		// Cutoffs are "now minus interval" in seconds. For example, now = 1,000,000 with short
		// intervals gives 999,400, and rows at or before that time match.
		selectionArgs[0] = Long.toString(now - completeInterval);
		selectionArgs[1] = Long.toString(now - otherErrorInterval);
		// Rows with errorType 1 never match. A type 10 row can also match the second clause once
		// its modifyTime is an hour old.
		String selection = "fileType=7 AND ((errorType = 10 AND completeTime <=? ) OR (errorType <> 1 AND modifyTime <=? ))";

		//Use a hash set to dedupe parent UUIDs so each file is only fetched once
		HashSet <String> dedupedUuidSet = new HashSet<>();
		try
		{
			cursor = contentResolver.query(
					ContentUris2.filesUri(this.ownerUuid), 
					projection, 
					selection, 
					selectionArgs, 
					null);


			if (null != cursor)
			{
				// On an empty cursor moveToFirst returns false and the body never runs.
				for (boolean moveToFirstSuccessful = cursor.moveToFirst(); moveToFirstSuccessful; moveToFirstSuccessful = cursor.moveToNext())
				{
					final int errorType = cursor.getInt(1);
					final long modifyTime = cursor.getLong(2);
					boolean needsRefresh = false;

					// check each error type to see if it needs retrying
					switch (errorType)
					{
						case 5:
							if (now - (timeSource.useShortDrmRefreshIntervals() ? 600 : (60*60*2)) >= modifyTime)
								needsRefresh = true;
							break;
						case 14:
							if (now - (timeSource.useShortDrmRefreshIntervals() ? 600 : (60*60*4)) >= modifyTime)
								needsRefresh = true;
							break;
						// Any other error type is refreshed whenever the query returned it.
						default:
							needsRefresh = true;
					}

					if (needsRefresh)
					{
						String assetUuid = cursor.getString(0);
						//Fetch the parent file only once per uuid
						if(!dedupedUuidSet.contains(assetUuid))
						{
							IEngVSegmentedFile file = getFileByUuid(assetUuid);
							if (file != null)
							{
								files.add(file);
								// A uuid is recorded only after its file was found, so a uuid with
								// no file row is queried again on each later matching row.
								dedupedUuidSet.add(assetUuid);
							}
						}
					}
				}
			}

		}
		finally
		{
			if (cursor!= null && !cursor.isClosed())
				cursor.close();
		}

		return files;
	}

	/**
	 * Schedule a delayed job to refresh drm if there are any files with drm to refresh
	 */
	
	public static void scheduleNextRefresh()
	{
		// Without appContext nothing is scheduled.
		if (CommonUtil.appContext == null)
			return;
		if (!com.briridor.virtuososdk.utility.CommonUtil.getConfig().deviceInfo.isAutoLicenseRenewalEnabled())
		{
			if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Automatic license renewal disabled.");
			}
			return;
		}
		ContentResolver contentResolver = CommonUtil.appContext.getContentResolver();
		// Long.MAX_VALUE stays as a marker that no drm file rows were found.
		long lowestRefreshTimeSec = Long.MAX_VALUE;
		DeviceInfo timeSource = com.briridor.virtuososdk.utility.CommonUtil.getConfig().deviceInfo;

		Cursor cursor = null;
		final String selection = "fileType=7";
		final String [] projection = {"errorType", "modifyTime"};
		String authority = CommonUtil.getConfig().authority;
		try
		{
			cursor = contentResolver.query(ContentUris2.filesUri(authority),
					projection,
					selection,
					null,
					null);

			if (cursor != null)
			{
				// compute the time of each file eligible for automatic retrying, and find the earliest next update time
				for (boolean moveToFirstSuccessful = cursor.moveToFirst(); moveToFirstSuccessful; moveToFirstSuccessful = cursor.moveToNext())
				{
					final int errorType = cursor.getInt(0);
					final long modifyTime = cursor.getLong(1);
					long delta = 0;
					switch (errorType)
					{
						case 5:
							if (!timeSource.useShortDrmRefreshIntervals())
								delta = 60*60*2;
							else
								delta = 10*60;
							break;
						case 14:
							if (!timeSource.useShortDrmRefreshIntervals())
								delta = 60*60*4;
							else
								delta = 10*60;
							break;
						case 10:
							if (!timeSource.useShortDrmRefreshIntervals())
								delta = 60*60*48;
							else
								delta = 10*60;
							break;
						default:
							if (!timeSource.useShortDrmRefreshIntervals())
								delta = 60*60;
							else
								delta = 10*60;
					}
					// For example, errorType 14 with long intervals and modifyTime 1,000,000 gives
					// 1,000,000 + 14,400 = 1,014,400.
					long newTime = (modifyTime + delta);
					lowestRefreshTimeSec = Math.min(lowestRefreshTimeSec, newTime);
				}
			}

		} finally
		{
			if (cursor!= null && !cursor.isClosed())
				cursor.close();
		}

		if (lowestRefreshTimeSec != Long.MAX_VALUE)
		{	
			// set the job to run
			// Interval is time till lowest refresh time, or 1 minute if that time is passed
			long currentTime = System.currentTimeMillis()/1000;
			long delaySeconds = lowestRefreshTimeSec - currentTime;
			// If the earliest time has already passed, the run waits 60 s. For example, due at
			// 1,000,000 with now at 1,000,500 gives -500, which becomes 60.
			if (delaySeconds <= 0)
			{
				delaySeconds = 60;
			}
			final long delay = delaySeconds;
			
			if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Rescheduling drm refresh task with delay " + delay);
			}

			WorkManager workmgr = WorkManager.getInstance();
			Constraints.Builder constraintsBuilder = new Constraints.Builder();
			constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
			constraintsBuilder.setRequiresBatteryNotLow(true);
			Constraints myConstraints = constraintsBuilder.build();


			OneTimeWorkRequest.Builder builder = (OneTimeWorkRequest.Builder) (new OneTimeWorkRequest.Builder(DrmRefreshWorker.class))
					.setInitialDelay(delay, TimeUnit.SECONDS);

			builder.setConstraints(myConstraints);
			builder.addTag("drmrefresh");
			OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();

			workmgr.cancelAllWorkByTag("drmrefresh");
			workmgr.enqueue(request);
		}
		else
		{

			if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Not rescheduling drm refresh because there are no assets with drm to refresh");
			}
		}
	}

	/**
	 * Set the asset uuid through the drm download tasks content uri.
	 * @param context the context used to get the content resolver
	 * @param uuid the uuid to set
	 */
	public static void setAssetUuid(Context context, String uuid)
	{
		ContentResolver contentResolver = context.getContentResolver();

		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		try
		{
			contentResolver.update(ContentUris2.drmDownloadTasksUri(context), values, null, null);
		}
		catch (Exception e)
		{
			if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Exception is gracefully handled.  Logging for tracking purposes.", e);
			}
		}
	}
	
	/**
	 * Trigger a no-op update of the drm download tasks so that the drm refresh gets rescheduled.
	 */
	public static void triggerReschedule(Context context)
	{
		//Do a quick no-op on the data to force a reschedule
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		try 
		{
			// Only IllegalArgumentException is caught here; other exceptions reach the caller,
			// unlike in setAssetUuid.
			contentResolver.update(ContentUris2.drmDownloadTasksUri(context), values, null, null);
		}
		catch (IllegalArgumentException e)
		{
			CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Drm Refresh reschedule failed to locate content provider", e);
		}
	}
	
	/**
	 * Schedule a job to trigger a manual drm refresh of the asset with the given uuid
	 */
	public static void enqueueManualRefresh(String uuid)
	{
		if (CommonUtil.appContext == null)
			return;
		WorkManager workmgr = WorkManager.getInstance();
		Constraints.Builder constraintsBuilder = new Constraints.Builder();
		constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
		constraintsBuilder.setRequiresBatteryNotLow(true);
		Constraints myConstraints = constraintsBuilder.build();

		HashMap<String, Object> map = new HashMap<>();
		// This key must match the one read in doWork() to find the asset.
		map.put("manual refresh asset uuid", uuid);
		Data inputData = new Data(map);
		Data.toByteArrayInternal(inputData);
		
		
		OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DrmRefreshWorker.class);

		builder.setConstraints(myConstraints);
		builder.setInputData(inputData);
		// This string must match the one doWork() tests for to take the single-asset path.
		builder.addTag("manual refresh asset");

		workmgr.enqueue((OneTimeWorkRequest) builder.build());		
	}
}

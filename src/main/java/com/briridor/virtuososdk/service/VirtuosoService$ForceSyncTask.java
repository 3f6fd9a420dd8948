package com.briridor.virtuososdk.service;

import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;

/**
 * Requests a backplane sync. If the request is not accepted, a retry is posted.
 * Releases the wake lock afterwards when asked to.
 */
public class VirtuosoService$ForceSyncTask implements Runnable {

	public final VirtuosoService service;
	public final boolean syncNow;
	public final boolean retry;
	public final boolean releaseLock;

	public VirtuosoService$ForceSyncTask(VirtuosoService service, boolean syncNow, boolean retry, boolean releaseLock) {
		this.service = service;
		this.syncNow = syncNow;
		this.retry = retry;
		this.releaseLock = releaseLock;
	}


	/**
	 * The wake lock is released in finally, so it is freed even if requestSyncNow throws. It is
	 * also freed when a retry is only posted and has not yet run.
	 */
	@Override
	public void run() {
		try {
			// A false return means the request was not accepted, and a new retry task is queued on
			// the main handler every time this happens.
			if (!ScheduledRequestWorker.requestSyncNow(service.getApplicationContext(), syncNow, retry)) {
				// the request was not accepted, retry again after 1 second
				service.mMainHandler.postDelayed(new VirtuosoService$ForceSyncTask$SyncRetryTask(this), 1000L);
			}

		} finally {
			if (releaseLock) {
				VirtuosoService.releaseWakeLock2(service, "VirtuosoService:forceSync");
			}
		}
	}
}

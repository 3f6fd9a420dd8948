/*
 * Rebuilds the service's download engine in place once a cleanup finishes. The old lifecycle
 * listener is detached from the connectivity, battery and background monitors, a new
 * DefaultDownloader is built from the service's own collaborators, and a new listener bound to it
 * is attached to the same three monitors. The observers are then recreated around the new
 * downloader between an unregister and a register of the receivers, and the shutdown lock is
 * released last when requested.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import internal.sdk.engine.data.storage.StorageMonitor;
import internal.sdk.engine.download.CleanupListener;
import internal.sdk.engine.download.DefaultDownloader;
import internal.sdk.engine.monitor.BackgroundMonitor;

/**
 * Upon completion of a cleanup, the download engine must be recreated and listeners reattached.
 */
public class VirtuosoService$CleanupCompleteListener implements CleanupListener {
    /**
     * Service whose fields are replaced in place; every rebuilt object is written back into it.
     */
    public final VirtuosoService service;
    /**
     * When true, the shutdown lock is released after the rebuild, whether it finished or stopped
     * on a NullPointerException.
     */
    public final boolean releaseLock;

    public VirtuosoService$CleanupCompleteListener(VirtuosoService service, boolean releaseLock) {
        this.service = service;
        this.releaseLock = releaseLock;
    }

    @Override
    public void cleanupComplete() {
		// recreate our downloader, re-attaching the observers
		// to prevent any potential NPEs being thrown here we put in an exception block and handle gracefully
		Context ctx = service.getApplicationContext();
		try {
			// The old listener has to be removed before mMonitorListener is reassigned below,
			// because after that its reference is gone and it would stay registered.
			service.mConnectivityMonitor.removeListener(service.mMonitorListener);
			service.mBatteryMonitor.removeListener(service.mMonitorListener);
			BackgroundMonitor backgroundMonitor = service.mBackgroundMonitor;
			VirtuosoService.ServiceLifecycleListener serviceLifecycleListener = service.mMonitorListener;
			// The background monitor's listener list is edited directly, so the monitor's own lock
			// is held around the removal.
			synchronized (backgroundMonitor) {
				backgroundMonitor.listeners.remove(serviceLifecycleListener);
			}
			if (service.mStorageMonitor != null) {
				// Detaches the storage monitor from the downloader being replaced; a new monitor
				// is built only when ads are enabled.
				service.mStorageMonitor.downloader = null;
			}
			service.mDownloader =
					new DefaultDownloader(ctx, service.mClientPackage, service.mEngineCallback, service,
							service.mBatteryMonitor, service.mSettings,
							service.mRegistrationState, service.mPreferences, service.mEventSender, service.mEngineProvider);
			service.mMonitorListener = service.new ServiceLifecycleListener(ctx, service.mDownloader);
			service.mConnectivityMonitor.addListener(service.mMonitorListener);
			service.mBatteryMonitor.addListener(service.mMonitorListener);
			service.mBackgroundMonitor.addListener(service.mMonitorListener);
			((DefaultDownloader) service.mDownloader).initialize();
			service.unregisterReceivers();

			service.mQueueObserver = new VirtuosoService.QueueObserver(ctx, service.mDownloader,
					service.mEngineTask, service.mClientPackage, service, service.mRegistrationState);

			service.mRemovalObserver = new VirtuosoService.RemovalObserver(ctx,
					service.mDownloader, service.mClientPackage);
			service.mPauseObserver = new VirtuosoService.DownloadQueueObserver(ctx,
					service.mDownloader, service.mClientPackage);
			service.mFlushObserver = new VirtuosoService.FlushObserver(ctx,
					service.mDownloader, service.mClientPackage);
			service.mFlushCompleteObserver = new VirtuosoService.FlushCompleteObserver(ctx,
					service.mDownloader, service.mClientPackage, service);
			service.mAssetObserver = new VirtuosoService.DownloadedAssetsObserver(ctx,
					service.mDownloader, service.mClientPackage, service);
			// Receivers are registered again only once every observer field holds an instance
			// bound to the new downloader.
			service.registerReceivers();
			if (service.mAdsEnabled) {
				service.mStorageMonitor = new StorageMonitor(service.mDownloader);
				service.mStorageObserver = new VirtuosoService.StorageObserver(ctx, service.mStorageMonitor, service.mClientPackage);
			}
		}
		catch(NullPointerException e) {
			// we are in a state where a restart is occurring so ignore exceptions
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "download restart occurred during service release, resulted in npe", new Object[0]);
		}
		if (releaseLock) {
		    service.mShutdownLock.release();
        }
    }
}

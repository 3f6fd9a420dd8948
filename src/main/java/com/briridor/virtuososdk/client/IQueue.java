package com.briridor.virtuososdk.client;

/**
 * A downloading queue of assets.
 */
public interface IQueue extends IAssetProvider {

	/**
	 * The asset permission observer gives you permission information for the queued asset
	 */
	interface IQueuedAssetPermissionObserver {
		/**
		 * Permission information for the queued asset has changed
		 * @param success the current state of the permission
		 * @param updatedViaServer true if updated through server interaction
		 * @param asset the asset that has updated permission information
		 * @param remaining remaining quota
		 */
		void onPermissionChanged(boolean success, boolean updatedViaServer, IAsset asset, int remaining);
	}
	
	/**
	 * Enqueue the asset.
	 */
	void enqueue(IAsset asset);
	
	/**
	 * Get the number of items in the queue.
	 */
	int size();
	
}

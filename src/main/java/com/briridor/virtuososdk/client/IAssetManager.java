package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;

import java.util.List;

/**
 * The asset manager interface that provides management access to assets.
 */
public interface IAssetManager extends IAssetProvider {
    /**
     * Deletes an asset.
     *
     * @param fileset
     */
    void deleteAsset(IAsset fileset);

    /**
     * Find assets matching the given query
     * @param query the query to match
     * @return the list of matching assets
     */
    List<IIdentifier> findAssets(String query);

    /**
     * Returns the provider to retrieve assets from.
     */
    IAssetProvider getAssetsProvider();

    /**
     * Pauses assets.
     * 
     * @param state the asset state
     */        
    public void pauseAsset(int state);
    
    /**
     * Clear all assets.
     */
    void clearAll();
    
    /**
     *  Create an asset with the given parameters.
     */
    void addMpdAsset(MPDAssetBuilder.MPDAssetParams assetParams);

	/**
	 * @param id of the asset to remove
	 */
	void removeAsset(int id);

	/**
	 * Find an asset by the given id
	 * @param id id of the asset to find
	 * @return the found asset object, if found
	 * @see {@link #findIdentifier(String)} to find by uuid
	 */
	IIdentifier get(int id);

	/**
	 * @return the provider to retrieve queued assets from
	 */
	IAssetProvider getQueueProvider();

	/**
	 * Returns the provider to retrieve downloaded assets from. Like getQueueProvider() and
	 * getAssetsProvider(), it is an IAssetProvider, so callers read rows through query(),
	 * queryProjection() or getAllCursor() as a Cursor rather than receiving asset objects.
	 */
	IAssetProvider getDownloadedProvider();

	/**
	 * Returns an {@link IQueue} that can be used to manage assets.
	 * @return the instance of the queue
	 */
	IQueue getQueue();

	/**
	 * Determine whether or not a particular asset exists.
	 * @param asset The asset to be tested
	 * @return <code>true</code> if the asset exists, <code>false</code> otherwise.
	 */
	boolean containsAsset(IAsset asset);

	/**
	 * Find an asset matching the given UUID
	 * @param uuid to look for
	 * @return the identifier object that matches
	 */
	IIdentifier findIdentifier(String uuid);
}

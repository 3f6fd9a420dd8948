package com.briridor.virtuososdk.client;

import java.io.Serializable;

/**
 * Information object providing status related to permission checks for an asset.
 */
public interface IAssetPermission extends Serializable {
	
    /**
     * Whether or not this device is allowed to use this asset.
     * 
     * @return true if allowed or false otherwise
     */     
	boolean isAllowed();

	/**
	 * Provides a string reason for the permission result.
	 */
	String getReason();

	/**
	 * Provides an int status for the permission result.
	 */
	int getPermissionCode();

	/**
	 * Response code of the permission check, separate from getPermissionCode().
	 */
	int getResponseCode();

	/**
	 * Remaining quota reported with this permission result.
	 */
	int getQuotaRemaining();

	/**
	 * Whether or not this permission is restricted.
	 * @return true if restricted, false otherwise
	 */
	boolean isRestricted();
}

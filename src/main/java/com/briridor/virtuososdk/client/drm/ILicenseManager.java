package com.briridor.virtuososdk.client.drm;

import android.content.Context;
import android.media.MediaDrm;

import com.briridor.virtuososdk.client.IAsset;

import java.io.IOException;
import java.util.UUID;

/**
 * Contract for DRM provisioning, license key requests, and persistence of key set ids.
 */
public interface ILicenseManager {
  /**
   * @return the version of this license manager
   */
  public int getVersion();

  /**
   * Sets the asset whose keys are managed.
   * @param asset the asset
   * @return this license manager
   */
  public ILicenseManager setAsset(IAsset asset);

  /**
   * Executes a provisioning request to acquire the device-specific certificate.
   * @param uuid the DRM scheme UUID
   * @param request the provisioning request
   * @return the provisioning response
   * @throws IOException if the request fails
   */
  public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException;
  /**
   * In LicenseManager, the second argument is the cacheId the key was saved under, and the result
   * is null when nothing is found.
   */
  public byte[] retrieveKey(Context context, String keySetId);

  // Returns true when the key was saved. Keys are stored and looked up by cacheId.
  public boolean saveKey(Context applicationContext, String cacheId, byte[] keySetId);

  /**
   * LicenseManager removes every stored key, not only this asset's.
   */
  public void removeKeys(Context context);

  /**
   * Sends the key request and returns the license server's response bytes.
   */
  public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException;
}

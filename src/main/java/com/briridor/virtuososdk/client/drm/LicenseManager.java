package com.briridor.virtuososdk.client.drm;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import virtuoso.shared.support.internal.core.common.util.http.HttpClientUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

public class LicenseManager implements ILicenseManager {
  /**
   * Set together by setAsset. getAssetUuid prefers asset.getUuid() and falls back to the internal
   * asset id captured here.
   */
  public IAsset asset = null;
  public String assetId = null;

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public ILicenseManager setAsset(IAsset asset) {
    this.asset = asset;
    this.assetId = asset.getInternalAssetId();
    return this;
  }

  @TargetApi(18)
  @Override
  public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
    // Appends the request data, converted to a String with the platform default charset, to the
    // default URL as the signedRequest parameter. The call then sends an empty body and no extra
    // headers.
    String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
      CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "executeProvisionRequest "+url+" , uuid:"+uuid.toString());
    }
    return HttpClientUtil.execute(url, new byte[0], null);
  }

  @Override
  public byte[] retrieveKey(Context context, String cacheId) {
    byte[] keySetId;
    Cursor cursor = null;

    if (TextUtils.isEmpty(cacheId)) {
      CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Cannot retrieve without cacheId");
      return null;
    }

    // The client package name doubles as the provider authority, so the app must expose a provider
    // under that authority.
    String authority = CommonUtil.getClientPackage(context);

    if (TextUtils.isEmpty(authority)) {
      CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Cannot retrieve without authority");
      return null;
    }

    try {
      ContentResolver cr = context.getContentResolver();
      // Asks for only the key column of rows whose cache_id matches, and reads only the first
      // matching row.
      cursor = cr.query(buildLicenseUri(authority), new String[]{"key"}, "cache_id=?", new String[]{cacheId}, null);
      if (cursor != null && cursor.moveToFirst()) {
        int columnIndex = cursor.getColumnIndex("key");
        String encodedKeySetId = cursor.getString(columnIndex);
        // Reverses the NO_WRAP Base64 encoding that saveKey writes.
        keySetId = Base64.decode(encodedKeySetId, Base64.NO_WRAP);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
          CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "fetchd " + toHex(keySetId) + " as " + encodedKeySetId + " for " + cacheId);
        }
      } else {
        // Dumps the whole license table only when both debug and detail logging are on. The first
        // cursor is closed here because the variable is then reused, and finally closes only the
        // last cursor held.
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) && CnCLogger.Log.shouldLogDetail(CommonUtil.CnCLogLevel.DEBUG)) {
          CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "fetch failed for " + getAssetUuid() + " with cacheID " + cacheId + " db content:");
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
          cursor = cr.query(buildLicenseUri(authority), null, null, null, null);
          while (cursor != null && cursor.moveToNext()) {
            int keyIdx = cursor.getColumnIndex("key");
            int assetIdx = cursor.getColumnIndex("cache_id");
            int uuidIdx = cursor.getColumnIndex("uuid");
            String val = cursor.getString(keyIdx);
            byte[] decoded = Base64.decode(val, Base64.NO_WRAP);
            String assetValue = cursor.getString(assetIdx);
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, cursor.getString(uuidIdx) + " , " + val + " , " + toHex(decoded) + " , " + assetValue);
            // This case-insensitive check is for logging only. The actual lookup above uses the
            // provider's own cache_id comparison.
            if (assetValue != null && assetValue.equalsIgnoreCase(cacheId)) {
              CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "FOUND CACHE ID !!");
            }
          }

        } else {
          CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "fetch failed for " + getAssetUuid() + " with cacheID " + cacheId);
        }
        // A missing row returns null rather than throwing.
        keySetId = null;
      }
      return keySetId;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  public final Uri buildLicenseUri(String authority) {
    return Uri.parse("content://" + authority + "/license");
  }

  @TargetApi(18)
  @Override
  public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
    String url = request.getDefaultUrl();
    // An empty license server URL throws instead of sending a request.
    if (TextUtils.isEmpty(url)) {
      throw new NotImplementedException("getLicenseAcquistionUrl must return the licensing server url.");
    }
    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
      CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "executeKeyRequest "+url+" , uuid:"+uuid.toString());
    }
    // Sends the raw key request bytes as the body with an application/octet-stream content type.
    return HttpClientUtil.execute(url, request.getData(), Collections.singletonMap("Content-Type", "application/octet-stream"));
  }

  @Override
  public boolean saveKey(Context context, String cacheId, byte[] keySetId) {
    boolean changeMade = false;

    String authority = CommonUtil.getClientPackage(context);

    if (TextUtils.isEmpty(authority)) {
      CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Cannot save without authority");
      return false;
    }

    if (TextUtils.isEmpty(cacheId)) {
      CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Cannot save without cacheId");
      return false;
    }

    // Without an asset uuid, which comes from setAsset, nothing is inserted and false is returned
    // after a warning.
    String assetId = getAssetUuid();
    if (assetId != null) {
      try {
        String encodedKeySetId = Base64.encodeToString(keySetId, Base64.NO_WRAP);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
          CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Saving " + toHex(keySetId) + " as " + encodedKeySetId + " for " + assetId + " : " + cacheId);
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("uuid", assetId);
        values.put("key", encodedKeySetId);
        values.put("cache_id", cacheId);
        // A null insert result or any throwable leaves changeMade false, so true means the
        // provider accepted the row.
        Uri result = cr.insert(buildLicenseUri(authority), values);
        if (result == null) {
          CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "save failed for " + assetId + " with " + encodedKeySetId);
        } else {
          changeMade = true;
        }
      } catch (Throwable t) {
        // failures are logged; false is returned
        CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "save failed for " + assetId + " with cacheID " + cacheId, t);
      }
    } else {
      CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "asset or assetId not set");
    }

    return changeMade;
  }

  @Override
  public void removeKeys(Context context) {
    // Removes every row under the authority, not just the rows for this asset.
    deleteKeys(context, true);
  }

  public final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Converts each byte into two uppercase hex digits, high nibble first. For example, byte -1
   * masks to 255 and becomes "FF", and 0x0A becomes "0A". It is used here only in log messages.
   */
  public static String toHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length*2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_DIGITS[v >>> 4];
      hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
    }
    return new String(hexChars);
  }

  public static ILicenseManager getLicenseManagerForAsset(Context context, IAsset asset) {
    return getLicenseManager(context).setAsset(asset);
  }

  public static ILicenseManager getLicenseManager(Context context) {
    ILicenseManager lm = null;
    Class<? extends ILicenseManager> cls = null;
    //use the result of an earlier lookup
    if (CommonUtil.licenseLookupDone.get()) {
      cls = CommonUtil.licenseManagerClass.get();
    } else {
      //first see if we explicitly declared it in the config
      String className = CommonUtil.licenseManagerClassName.get();
      // A class name already set in CommonUtil wins over the manifest. compareAndSet("", ...)
      // stores the manifest name only while the shared value is still the empty string.
      if (TextUtils.isEmpty(className)) {
        className = CommonUtil.getManifestConfig().licenseManagerClassName;
        if (className != null) {
          CommonUtil.licenseManagerClassName.compareAndSet("", className);
        } else {
          if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "getLicenseManager was null. Handled gracefully.  It is logged here for tracking purposes.");
          }
          //indicate we attempted to find it and didn't
          CommonUtil.licenseLookupDone.compareAndSet(false, true);
        }
      }
      if (!TextUtils.isEmpty(className)) {
        try {
          // asSubclass throws if the class is not an ILicenseManager. That exception, like a load
          // failure, is caught and logged, and cls stays null.
          cls = CommonUtil.loadClassByName(context, className).asSubclass(ILicenseManager.class);
          CommonUtil.licenseManagerClass.compareAndSet(null, cls);
        } catch (Exception e) {
          if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "getLicenseManager exception was handled gracefully and is reported for tracking.", e);
          }
        }
        // The lookup is marked done even after a failed load, so a bad class name is not retried.
        CommonUtil.licenseLookupDone.compareAndSet(false, true);
      }
    }

    try {
      // Creates a fresh instance on every call through the no-arg constructor. An instantiation
      // failure is logged and handled by the fallback.
      lm = cls != null ? cls.newInstance() : null;
    } catch (Exception e) {
      if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "getLicenseManager exception was handled. Logged here for tracking purposes.", e);
      }
    }

    // Falls back to this class so callers always get a usable manager.
    return lm == null ? new LicenseManager() : lm;
  }

  private String getAssetUuid() {
    String assetId = asset != null ? asset.getUuid() : this.assetId != null ? this.assetId : null;
    return assetId;
  }

  public final void deleteKeys(Context context, boolean all) {
    String authority = CommonUtil.getClientPackage(context);

    if (TextUtils.isEmpty(authority)) {
      CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Cannot remove without authority");
      return;
    }

    ContentResolver cr = context.getContentResolver();
    String assetId = getAssetUuid();
    int deletions = 0;
    // With all set, one delete clears the whole license table. Otherwise only rows under
    // /license/uuid/<asset uuid> are removed, and nothing is removed when no uuid is known.
    if (all) {
      deletions = cr.delete(buildLicenseUri(authority), null, null);
      if (deletions > 0) {
        CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "deleted keys " + deletions);
      }
    } else {
      if (assetId != null) {
        deletions = cr.delete(Uri.parse("content://" + authority + "/license/uuid/" + assetId), null, null);
      }
      if (deletions > 0) {
        CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "deleted " + deletions + " keys for " + assetId);
      }
    }
  }

}

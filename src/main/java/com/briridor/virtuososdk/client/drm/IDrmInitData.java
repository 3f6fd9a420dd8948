package com.briridor.virtuososdk.client.drm;

import virtuoso.shared.support.internal.core.common.util.http.HttpClientUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Contains initialization data for zero or more DRM schemes.
 */
public interface IDrmInitData {

  /**
   * Retrieves initialization data for a given DRM scheme, specified by its UUID.
   *
   * @param uuid The DRM scheme's UUID.
   * @return The initialization data for the scheme, or null if there is none.
   */
  public SchemeInitData get(UUID uuid);

  /**
   * Scheme initialization data.
   */
  public static final class SchemeInitData {

    /** The mimeType of {@link #data}. */
    public final String mimeType;
    /** The initialization data. May be null. */
    public final byte[] data;

    /**
     * Stores the array reference as given. Equality and hashing compare its contents.
     */
    public SchemeInitData(String mimeType, byte[] data) {
      this.mimeType = mimeType;
      this.data = data;
    }

    @Override
    public boolean equals(Object obj) {
      // The instanceof check also rejects null.
      if (!(obj instanceof SchemeInitData)) {
        return false;
      }
      if (obj == this) {
        return true;
      }
      SchemeInitData other = (SchemeInitData) obj;
      // mimeType must be non-null here and in hashCode. data may be null; two null arrays count as
      // equal.
      return mimeType.equals(other.mimeType) && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
      int result = mimeType.hashCode();
      // Arrays.hashCode returns 0 for null data, which keeps hashing consistent with equals.
      result = 31 * result + Arrays.hashCode(data);
      return result;
    }

  }

  /**
   * A {@link IDrmInitData} implementation that maps scheme UUIDs to {@link SchemeInitData}.
   */
  public static final class Mapped implements IDrmInitData {

    /**
     * Public and mutable; callers populate the map directly.
     */
    public final Map<UUID, SchemeInitData> schemeInitDataMap;

    public Mapped() {
      schemeInitDataMap = new HashMap<>();
    }

    @Override
    public SchemeInitData get(UUID uuid) {
      return schemeInitDataMap.get(uuid);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }

      // Requires an exact class match, not just any IDrmInitData.
      if (getClass() != obj.getClass()) {
        return false;
      }

      IDrmInitData.Mapped other = (IDrmInitData.Mapped) obj;
      if (schemeInitDataMap.size() != other.schemeInitDataMap.size()) {
        return false;
      }

      // With equal sizes, every key must map to matching data. A key absent from the other map
      // reads as null there.
      for (UUID schemeUuid : schemeInitDataMap.keySet()) {
        if (!HttpClientUtil.equalsNullSafe(schemeInitDataMap.get(schemeUuid),
            other.schemeInitDataMap.get(schemeUuid))) {
          return false;
        }
      }

      return true;
    }

    @Override
    public int hashCode() {
      return schemeInitDataMap.hashCode();
    }
  }

}

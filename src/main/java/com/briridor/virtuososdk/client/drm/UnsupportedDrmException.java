package com.briridor.virtuososdk.client.drm;

/**
 * Thrown when a DRM scheme is not supported.
 */
public final class UnsupportedDrmException extends Exception {

  /**
   * Creates a new instance with the given cause.
   *
   * @param reason The reason for which the exception was thrown.
   * @param cause The cause of the exception.
   */
  public UnsupportedDrmException(int reason, Exception cause) {
    // The reason code is not stored; only the cause is kept.
    super(cause);
  }

}

package com.google.android.exoplayer2.drm;

/**
 * Holder of the no-op release used by the empty DrmSessionReference (DrmSessionReference.EMPTY).
 */
public final class ObjectFactory {

    private ObjectFactory() {
    }

    /** Releasing the empty reference does nothing. */
    public static void release() {
    }
}

package com.alroto.android.starzcommon.util;

/**
 * Debug display switches. enabled adds internal ids to titles and descriptions; it is off unless
 * a debug build turns it on.
 */
public final class DebugFlags {
    public static boolean enabled = false;

    private DebugFlags() {
    }
}

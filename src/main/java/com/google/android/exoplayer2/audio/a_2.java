package com.google.android.exoplayer2.audio;

/**
 * Shrinker outline helpers: string concatenation and the name of the unboxed account request
 * type.
 */
public final class a_2 {
    private a_2() {
    }

    public static String b(String prefix, int value) {
        return prefix + value;
    }

    /** Name of an account request type (1 = create/update, others read). */
    public static String c(int type) {
        switch (type) {
            case 1:
                return "UPDATE";
            case 2:
                return "GET";
            default:
                return "null";
        }
    }
}

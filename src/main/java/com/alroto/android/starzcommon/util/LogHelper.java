package com.alroto.android.starzcommon.util;

/**
 * Named log channels for the L logger.
 */
public final class LogHelper {
    public static final class Tag {
        public final String name;

        public Tag(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

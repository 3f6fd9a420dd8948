package com.alroto.android.starzcommon.util;

/**
 * Global Utility to handle common flags
 * toggled as a class level state
 */
public class ConfigFlags {

    /**
     * A null flag reads as false through the is-accessors below.
     */
    public static Boolean enabledFlag;

    public static Boolean overrideFlag;

    public static SpecialExceptionHandler exceptionHandler;

    public static boolean isEnabledFlag() {
        return enabledFlag != null && enabledFlag;
    }

    public static boolean isOverrideFlag() {
        return overrideFlag != null && overrideFlag;
    }
}

package util;

/**
 * Shrinker helper for enums kept as ints (value = ordinal + 1): the ordinal of such a value.
 */
public final class EnumOrdinals {
    private EnumOrdinals() {
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}

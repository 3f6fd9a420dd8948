package util;

/**
 * Shrinker helper for enums kept as ints (value = ordinal + 1): the ordinal of such a value.
 */
public final class TypeIndex {
    private TypeIndex() {
    }

    public static int of(int value) {
        return value - 1;
    }
}

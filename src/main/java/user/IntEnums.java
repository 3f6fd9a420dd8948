package user;

/**
 * Shrinker helper for enums kept as ints (value = ordinal + 1): the ordinal of such a value.
 */
public final class IntEnums {
    private IntEnums() {
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}

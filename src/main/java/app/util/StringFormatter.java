package app.util;

/**
 * Shrinker outline helper: appends the parts to the builder and returns the text.
 */
public final class StringFormatter {
    private StringFormatter() {
    }

    public static String join(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}

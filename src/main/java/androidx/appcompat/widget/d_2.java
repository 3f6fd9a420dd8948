package androidx.appcompat.widget;

/**
 * Shrinker outline helpers: string building and the names of unboxed request enums.
 */
public final class d_2 {
    private d_2() {
    }

    public static StringBuilder d(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    /** Name of a feedback operation action. */
    public static String f(int action) {
        switch (action) {
            case 1:
                return "SEND";
            default:
                return "null";
        }
    }

    /** Name of a playlist action (1 = add, 2 = remove, 3 = reorder, 4 = get). */
    public static String g(int action) {
        switch (action) {
            case 1:
                return "ADD";
            case 2:
                return "REMOVE";
            case 3:
                return "REORDER";
            case 4:
                return "GET";
            default:
                return "null";
        }
    }
}

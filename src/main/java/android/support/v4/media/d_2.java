package android.support.v4.media;

/**
 * Shrinker outline helpers: string building, and the data of the download-feasibility request
 * types (1 = check the listed contents, POST with a body; 2 = list the device's downloads, GET).
 */
public final class d_2 {
    private d_2() {
    }

    public static StringBuilder d(String start) {
        return new StringBuilder(start);
    }

    /** HTTP method of a download-feasibility request type. */
    public static int a(int type) {
        return type == 2 ? 0 : 1;
    }

    /** Path segment of a download-feasibility request type. */
    public static String b(int type) {
        return type == 2 ? "" : "feasibility";
    }
}

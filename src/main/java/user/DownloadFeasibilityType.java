package user;

/**
 * The data of the download-feasibility request types (1 = check the listed contents, POST with a
 * body; 2 = list the device's downloads, GET).
 */
public final class DownloadFeasibilityType {
    private DownloadFeasibilityType() {
    }

    /** HTTP method of a download-feasibility request type. */
    public static int httpMethod(int type) {
        return type == 2 ? 0 : 1;
    }

    /** Path segment of a download-feasibility request type. */
    public static String pathSegment(int type) {
        return type == 2 ? "" : "feasibility";
    }
}

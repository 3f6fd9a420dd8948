package sdk.engine;

/**
 * Release details of the download engine, read once per process by CommonUtil.initReleaseVersion.
 */
public final class ReleaseInfo {
    public static boolean initialised = false;
    public static String version = "0.0.0";
    public static String fullVersion = "0.0.0";

    private ReleaseInfo() {
    }
}

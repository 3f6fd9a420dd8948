package app.config;

/**
 * The sunset phase of the configuration (0..5).
 */
public final class SunsetPhase {

    private SunsetPhase() {
    }

    /** The configured sunset phase, as AppConfig reports it. */
    public static int current() {
        return AppConfig.getInstance().getSunsetPhase().intValue();
    }
}

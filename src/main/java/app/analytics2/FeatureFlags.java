package app.analytics2;

import java.util.EnumSet;
import java.util.Set;

/**
 * Notes which cast features were used or switched on in this process; each feature is noted once.
 */
public final class FeatureFlags {
    private static final Set<FeatureFlag> usedFeatures = EnumSet.noneOf(FeatureFlag.class);

    private FeatureFlags() {
    }

    /** Notes that the feature was used. */
    public static synchronized void record(FeatureFlag feature) {
        usedFeatures.add(feature);
    }

    /** Notes that the feature was switched on by the cast options. */
    public static synchronized void enable(FeatureFlag feature) {
        usedFeatures.add(feature);
    }
}

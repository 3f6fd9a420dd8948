package com.google.android.exoplayer2;

import app.config.AppConfig;

/**
 * Shrinker-made outline helper that the app calls through this name (app logic, not ExoPlayer):
 * the sunset phase of the configuration (0..5).
 */
public final class m0_2 {

    private m0_2() {
    }

    /** The configured sunset phase, as AppConfig reports it. */
    public static int e() {
        return AppConfig.getInstance().getSunsetPhase().intValue();
    }
}

package app.analytics2;

/**
 * Cast features whose use is noted for the cast session analytics.
 */
public enum FeatureFlag {
    CAST_DEFAULT_MEDIA_ROUTER_DIALOG,
    CAST_OUTPUT_SWITCHER_ENABLED,
    CAST_TRANSFER_TO_LOCAL_ENABLED
}

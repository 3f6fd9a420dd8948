package app.ui;

/**
 * Marks a fragment whose rows report swimlane-end analytics (see BaseRowView's scroll listener).
 */
public interface OverlayMarker {
}

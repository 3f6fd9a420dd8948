package app.ui;

/**
 * Holds the callback type that one-shot UI actions (sharing, for example) take; UiHelpers
 * provides an empty instance for callers that need no result.
 */
public final class Callbacks {
    public interface Callback {
    }
}

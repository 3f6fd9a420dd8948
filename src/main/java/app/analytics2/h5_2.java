package app.analytics2;

/**
 * Measurement-internal marker interface (shrunk name) that app.events.ConnectorHelper implements;
 * it declares no members of its own.
 */
public interface h5_2 {
}

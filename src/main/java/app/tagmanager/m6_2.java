package app.tagmanager;

/**
 * Measurement-internal factory base (shrunk name); app.events.ConnectorHelper keeps one instance of
 * each kind (n6_2, o6_2).
 */
public abstract class m6_2 {
}

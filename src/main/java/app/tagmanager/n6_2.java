package app.tagmanager;

/**
 * Measurement-internal factory (shrunk name), one kind of m6_2.
 */
public final class n6_2 extends m6_2 {
}

package app.tagmanager;

/**
 * Measurement-internal factory (shrunk name), one kind of m6_2.
 */
public final class o6_2 extends m6_2 {
}

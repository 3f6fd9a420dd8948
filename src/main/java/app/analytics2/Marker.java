/*
 * Empty marker interface that only tags the types implementing it.
 */
package app.analytics2;

public interface Marker {}

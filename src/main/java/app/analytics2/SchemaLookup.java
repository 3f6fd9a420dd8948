/*
 * Looks up the MessageSchema for a class and separately reports whether a class is supported.
 */
package app.analytics2;

public interface SchemaLookup {
    MessageSchema schemaFor(Class<?> clazz);

    boolean isSupported(Class<?> clazz);
}

/*
 * Empty class declaring no fields, methods or constructors of its own.
 */
package app.update;

public class Placeholder {
}

/*
 * Adds no members; it gives CardRows.CardFactory a name in this package.
 */
package app.ui.model;

public interface ItemFactory extends CardRows.CardFactory {
}

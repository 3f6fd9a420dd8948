package app.ui.model;

/**
 * Declares no members of its own and relies entirely on CardRows.CardFactory.
 */
public class ItemFactory implements CardRows.CardFactory {
}

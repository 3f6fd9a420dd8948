package provider;

import app.cards.CardPresenter;

/**
 * The app's card provider, set once on CardPresenter.provider by StarzApplication.initServices.
 */
public final class CardDataProvider implements CardPresenter.CardProvider {
    public static final CardDataProvider INSTANCE = new CardDataProvider();

    private CardDataProvider() {
    }
}

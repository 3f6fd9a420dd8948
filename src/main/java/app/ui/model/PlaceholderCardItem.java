/*
 * Empty card with no data, view class or text provider and zero sizes. The protected constructor
 * limits creation to subclasses and this package, and the card is selectable but never focusable.
 */
package app.ui.model;

import app.account.DownloadItem;
import app.cards.CardPresenter;

public class PlaceholderCardItem extends CardPresenter<DownloadItem> {

    @Override
    public boolean isFocusable() {
        return false;
    }
    @Override
    public boolean isSelectable() {
        return true;
    }

    protected PlaceholderCardItem() {
        super(
                null,
                null, /* PageBlock */
                null,
                null,
                null,
                0,
                0,
                0,
                false,
                false,
                false,
                false,
                false,
                null
        );
    }
}

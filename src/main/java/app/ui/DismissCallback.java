package app.ui;

import app.dialog.ListenedFragment;

public final class DismissCallback implements EditorialDetailFragment.EditorialDetailListener {
    public final BrowseFragment owner;

    @Override
    public final void onResult(final ListenedFragment listenedFragment) {
        BrowseFragment owner = this.owner;
        EditorialDetailFragment detailFragment = (EditorialDetailFragment) listenedFragment;
        int sectionIndex = BrowseFragment.sectionIndex;
        // Whatever the detail fragment reports, the owner's selected item is cleared once the
        // callback fires.
        owner.setSelectedItem(null);
    }

    public DismissCallback(final BrowseFragment owner) {
        this.owner = owner;
    }
}

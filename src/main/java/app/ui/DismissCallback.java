package app.ui;

import app.dialog.ListenedFragment;

public final class DismissCallback implements EditorialDetailFragment.EditorialDetailListener {
    public final BrowseFragment owner;

    @Override
    public final void onFragmentPaused(final EditorialDetailFragment listenedFragment) {
        BrowseFragment owner = this.owner;
        EditorialDetailFragment detailFragment = (EditorialDetailFragment) listenedFragment;
        // Whatever the detail fragment reports, the owner's preview rows resume once the
        // callback fires.
        owner.resumeRows(null);
    }

    public DismissCallback(final BrowseFragment owner) {
        this.owner = owner;
    }
}

package app.ui;

import app.dialog.ListenedFragment;

/**
 * Resumes the browse fragment's rows when the listened fragment is dismissed. The cast requires
 * that fragment to be an ObjectFactory.
 */
public final class PromptCallback implements ListenedFragment.FragmentListener {

    public final BrowseFragment fragment;

    @Override
    public final void onDismissed(ListenedFragment listenedFragment) {
        BrowseFragment browseFragment = this.fragment;
        ObjectFactory objectFactory = (ObjectFactory) listenedFragment;
        int i = BrowseFragment.DEFAULT_INDEX;
        browseFragment.resumeRows(null);
    }

    public PromptCallback(BrowseFragment browseFragment) {
        this.fragment = browseFragment;
    }
}

package app.ui;

import app.dialog.ListenedFragment;

/**
 * Resumes the browse fragment's rows when the listened fragment is dismissed. The cast requires
 * that fragment to be an AutoPreviewFragment.
 */
public final class PromptCallback implements ListenedFragment.FragmentListener {

    public final BrowseFragment fragment;

    @Override
    public final void onFragmentPaused(ListenedFragment listenedFragment) {
        BrowseFragment browseFragment = this.fragment;
        AutoPreviewFragment previewFragment = (AutoPreviewFragment) listenedFragment;
        browseFragment.resumeRows(null);
    }

    public PromptCallback(BrowseFragment browseFragment) {
        this.fragment = browseFragment;
    }
}

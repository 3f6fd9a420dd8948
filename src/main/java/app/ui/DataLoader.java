package app.ui;

import app.download.BaseDownloadManager;

/**
 * Deferred refresh of a detail screen, run on its executor once the view is laid out: kind 1
 * looks up the content's download again and shows its state.
 */
public final class DataLoader implements Runnable {
    public final BaseDetailFragment<?> fragment;
    public final int kind;

    public DataLoader(BaseDetailFragment<?> fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        fragment.updateDownloadState(BaseDownloadManager.instance.getDownloadItem(fragment.contentHolder.item), true);
    }
}

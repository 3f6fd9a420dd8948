/*
 * When the view-all browse fragment pauses, tells the owning BrowseFragment to resume its rows,
 * passing null.
 */
package app.ui;

import app.dialog.ListenedFragment;

public final class ResultListener implements BrowseViewAllFragment.ViewAllComponent {
  public final BrowseFragment browse;
  public ResultListener(BrowseFragment browse) {
    this.browse = browse;
  }

  @Override public void onFragmentPaused(BrowseViewAllFragment fragment) {
    BrowseViewAllFragment view = (BrowseViewAllFragment) fragment;
    browse.resumeRows(null);
  }
}

package app.toolbar;

import app.filterdrawer.ToolbarHelper;
import app.ui.AddToListFragment;

/**
 * The skip listener that AddToListFragment hands to its toolbar. ToolbarHelper.SkipListener
 * declares no callback; the listener only marks that the screen offers a skip button.
 */
public class ToolbarSkipListener implements ToolbarHelper.SkipListener {
    public final AddToListFragment fragment;

    public ToolbarSkipListener(AddToListFragment fragment) {
        this.fragment = fragment;
    }
}

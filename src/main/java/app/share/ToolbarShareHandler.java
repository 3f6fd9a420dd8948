package app.share;

import com.alroto.handheld.dialog.SocialShareDialog;

import app.filterdrawer.ToolbarHelper;
import app.ui.BaseDetailFragment;

/**
 * The toolbar share button of a detail screen: opens the share dialog for the screen's content.
 */
public class ToolbarShareHandler implements ToolbarHelper.ShareListener {
    public final BaseDetailFragment fragment;

    public ToolbarShareHandler(BaseDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShare() {
        SocialShareDialog.show(fragment, fragment.contentHolder.item);
    }
}

package app.share;

import com.alroto.handheld.dialog.SocialShareDialog;

import app.filterdrawer.ToolbarHelper;
import app.ui.ContentDetailFragment;

/**
 * The toolbar share button of a content detail screen: opens the share dialog for its content.
 */
public class DetailShareListener implements ToolbarHelper.ShareListener {
    public final ContentDetailFragment fragment;

    public DetailShareListener(ContentDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShare() {
        SocialShareDialog.show(fragment, fragment.content);
    }
}

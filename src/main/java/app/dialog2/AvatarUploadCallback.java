/*
 * Task submitted by AvatarChooserDialog's observer after a successful profile-icon load; it keeps
 * the dialog and the result, and getResult returns the result given at construction.
 */
package app.dialog2;

import java.util.List;

import app.account.UserProfile;
import app.config.ContentState;
import app.download.Dispatcher;
import app.ui.model.ProfileIconItem;
import app.update.PausableExecutor;

public class AvatarUploadCallback extends ContentState.Task
{
    public final AvatarChooserDialog owner;
    public final ContentState.Result result;

    public AvatarUploadCallback(AvatarChooserDialog dialog, String name, ContentState.Result result)
    {
        super(name);
        this.owner = dialog;
        this.result = result;
    }

    @Override
    public ContentState.Result getResult()
    {
        return this.result;
    }

    @Override
    public void execute(ContentState.Result result)
    {
        // The state data is cast to a list of ProfileIcon, and each icon becomes a ProfileIconItem
        // appended to owner.avatars after whatever entries it already holds.
        for (UserProfile.ProfileIcon icon : (List<UserProfile.ProfileIcon>) result.state.getData())
        {
            owner.avatars.add(new ProfileIconItem(icon));
        }
        PausableExecutor pausableExecutor = owner.handler;
        pausableExecutor.dispatch(new Dispatcher(this, 2), pausableExecutor.owner, false, -1L);
    }
}

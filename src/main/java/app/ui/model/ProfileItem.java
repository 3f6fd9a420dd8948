/*
 * Widget spec for a user profile that chooses its view from the managing flag.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.ProfileView;
import com.alroto.handheld.ui.view.ProfileViewManager;

import app.account.UserProfile;
import app.dialog.WidgetSpec;

public class ProfileItem extends WidgetSpec {
    public final UserProfile profiles;
    public final boolean managing;

    public ProfileItem(UserProfile profiles, boolean manageProfiles) {
        this.profiles = profiles;
        this.managing = manageProfiles;
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        // ProfileView is returned only when a profile is present and managing is true; a null
        // profile or a false managing flag gives ProfileViewManager.
        return ((profiles == null || !managing) || profiles == null)
                ? ProfileViewManager.class
                : ProfileView.class;
    }
}

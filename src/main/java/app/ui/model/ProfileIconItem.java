/*
 * Widget spec holding one profile icon for the profile icon view; the icon is kept exactly as
 * passed to the constructor.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.ProfileIconView;

import app.account.UserProfile;
import app.dialog.WidgetSpec;

public class ProfileIconItem extends WidgetSpec {
    public final UserProfile.ProfileIcon profile;

    public ProfileIconItem(UserProfile.ProfileIcon icon) {
        super();
        this.profile = icon;
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return ProfileIconView.class;
    }
}

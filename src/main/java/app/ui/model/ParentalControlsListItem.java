/*
 * Widget spec carrying a user profile to the parental controls list view; the profile is stored as
 * given, so a null reaches the view unchanged.
 */
package app.ui.model;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.ParentalControlsListView;

import app.account.UserProfile;
import app.dialog.WidgetSpec;

public class ParentalControlsListItem extends WidgetSpec {
    public final UserProfile profiles;

    public ParentalControlsListItem(UserProfile profiles) {
        this.profiles = profiles;
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return ParentalControlsListView.class;
    }
}

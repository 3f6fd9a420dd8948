/*
 * Shows the account's only profile with its name and icon, plus next and edit buttons.
 * onViewCreated reads the cached profile list and throws unless it holds exactly one profile. The
 * name and icon are filled only when the layout provides those views. A click on next finishes to
 * landing, and a click on any other view opens personalization for that profile.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.UserCache;
import app.account.UserProfile;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.ProfileActivity;

import java.util.List;

public class SingleProfileFragment extends Fragment implements View.OnClickListener {

  public Button editProfileButton;
  public Button nextButton;
  public UserProfile profile;
  public ImageView profileIcon;
  public TextView profileNameView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle bundle) {

    View view = inflater.inflate(R.layout.screen_single_profile, null);

    editProfileButton = (Button) view.findViewById(R.id.edit_profile_btn);
    nextButton = (Button) view.findViewById(R.id.next_btn);
    nextButton.setOnClickListener(this);
    // The edit button may be missing from the layout, so it gets the click listener only when
    // found.
    if (editProfileButton != null) {
      editProfileButton.setOnClickListener(this);
    }
    profileIcon = (ImageView) view.findViewById(R.id.profile_icon);
    profileNameView = (TextView) view.findViewById(R.id.profile_name);
    return view;
  }

  @Override
  public void onViewCreated(View v, Bundle bundle) {
    final List<UserProfile> userProfileList = UserCache.getInstance().profileList.get();
    // Both an empty list and a list of two or more profiles throw here.
    if (userProfileList.size() != 1) {
      throw new RuntimeException("DEV ERROR");
    }
    profile = userProfileList.get(0);
    if (profileNameView != null) {
      profileNameView.setText(profile.name);
    }
    if (profileIcon != null) {
      // getContext() is cast to Activity for Glide, so the fragment must be attached to an
      // activity at this point.
      ImageHelper.loadImage(
        com.bumptech.glide.Glide.with((Activity) getContext()),
          profile.getIconUrl()).into(profileIcon);
    }
  }

  @Override
  public void onClick(View view) {
    if (view == nextButton) {
      ProfileActivity activity = (ProfileActivity) getActivity();
      activity.finishToLanding(null, false);
    } else {
      // edit this profile
      ProfileActivity activity = (ProfileActivity) getActivity();
      activity.openPersonalize(profile, true);
    }
  }
}

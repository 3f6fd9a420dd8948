/*
 * Lists the account's profiles in a grid and runs profile select and delete operations through one
 * observer. onViewCreated registers operationObserver, then builds the ProfileListFragment view
 * model with this fragment as its observer and starts it. While an operation runs, the activity's
 * panel is hidden through PanelVisibilityListener; it is shown again when the operation reaches
 * idle. A successful select, or a request with its flag set, finishes to landing, and a successful
 * delete reloads the list. pendingDeleteProfile is the profile a confirmed delete acts on, and it
 * is kept across recreation in the saved state bundle.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.api.UserProfileRequest;
import app.dialog.BaseMessageDialog;
import app.dialog.BaseViewModel;
import app.dialog.ConfirmDialog;
import app.dialog.PanelVisibilityListener;
import app.dialog.RowAdapter;
import app.dialog2.AlertDialogFragment;
import app.dialog2.DrawableDialog;
import app.dialog2.SimpleDialog;
import app.dialog.InfoDialog;
import errors.ErrorDescriber;
import app.ui.model.ProfileItem;
import app.account.UserProfile;
import app.detail.ProfileListFragment;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.ProfileOperation;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.ProfileView;
import com.alroto.handheld.ui.view.ProfileViewManager;

/**
 * Profile picker and manager screen. The "SelectOnly" argument (isCompact) shows the manage
 * button; otherwise the Done button is shown. Profile operations are driven through
 * operationObserver, and list load states arrive in onChanged(Object).
 */
public class ManageProfilesFragment extends Fragment implements ProfileView.ProfileListener, androidx.lifecycle.Observer, AlertDialogFragment.AlertCallback {

  /**
   * Used as the log tag by both the operation observer and the load observer.
   */
  public final String tag = getClass().getSimpleName();
  public ProfileListFragment profileViewModel;
  public RecyclerView recyclerView;
  public Button manageProfilesButton;
  public Button doneButton;
  /**
   * Sent with the DELETE request when the confirm dialog answers positive. A negative answer, a
   * confirmed delete or any message dialog dismissal sets it back to null.
   */
  public UserProfile pendingDeleteProfile;

  public androidx.lifecycle.Observer<OperationViewModel.OperationStateItem> operationObserver = new androidx.lifecycle.Observer<OperationViewModel.OperationStateItem>() {
    @Override
    public void onChanged(OperationViewModel.OperationStateItem operation_) {
      final OperationViewModel.OperationState operation = operation_.owner;
      operation.owner.logState(tag, "onOperationStep");
      OperationViewModel.OperationStateItem step = operation_;
      // On an error prompt, the error is shown and the operation is failed, and start is not
      // called for this step.
      if (step == operation.errorPrompt) {
        DrawableDialog.showTypedMessage(
          ErrorDescriber.getTitle(operation.error, AppUtils.getResourcesFor(ManageProfilesFragment.this)),
          ErrorDescriber.getMessage(operation.error, AppUtils.getResourcesFor(ManageProfilesFragment.this)),
          "Error",
          ManageProfilesFragment.this);
        operation.fail(ManageProfilesFragment.this);
      } else {
        // Reaching idle ends the hidden-panel period begun when the operation was launched.
        if (step == operation.idle) {
          PanelVisibilityListener listener = (PanelVisibilityListener) getActivity();
          listener.onShown();

          // The next screen is chosen only when the state just left was success. SELECT or a set
          // flag is checked before DELETE, so a DELETE request with its flag set finishes to
          // landing instead of reloading.
          if (operation.getPreviousState() == operation.success) {
            // the operation that just finished decides where to go next
            ProfileOperation.ProfileRequest params = (ProfileOperation.ProfileRequest) ((ProfileOperation) operation.owner).param;
            if (params.type == UserProfileRequest.UserProfileAction.SELECT || params.flag) {
              ProfileActivity activity = (ProfileActivity) getActivity();
              activity.finishToLanding(null, true);
            } else if (params.type == UserProfileRequest.UserProfileAction.DELETE) {
              profileViewModel.requestReload(null);
            }
          }
        }
        // Every step other than the error prompt, idle included, hands control back to the
        // operation through start.
        operation.start(ManageProfilesFragment.this);
      }
    }
  };

  @Override
  public void onDismissed(BaseMessageDialog alertDialog) {
    // Any dismissed message dialog drops a pending delete.
    if (pendingDeleteProfile != null) {
      pendingDeleteProfile = null;
    }
  }

  @Override
  public void onManageProfile(ProfileItem item) {
    // Builds a SELECT request for the tapped item's profile.
    ProfileOperation.ProfileRequest params = new ProfileOperation.ProfileRequest(UserProfileRequest.UserProfileAction.SELECT, item.profiles, null, null, null);
    boolean startOperation = OperationViewModel.launchWithParam(ManageProfilesFragment.this, operationObserver, ProfileOperation.class, params);
    // launchWithParam returns whether the operation started. The panel is hidden and the switch
    // event is sent only then.
    if (startOperation) {
      PanelVisibilityListener listener = (PanelVisibilityListener) getActivity();
      listener.onHidden();
      EventStream.getInstance().sendSwitchedProfileEvent();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.screen_pick_profiles, null);

    manageProfilesButton = (Button) view.findViewById(R.id.btn_manage_profiles);
    doneButton = (Button) view.findViewById(R.id.btn_done);
    recyclerView = (RecyclerView) view.findViewById(R.id.pick_profiles_rv);

    recyclerView.setHasFixedSize(true);
    // Starts at two columns; the span is recomputed after items are filled in onChanged.
    final GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
    recyclerView.setLayoutManager(mLayoutManager);

    recyclerView.setAdapter(new RowAdapter(getContext(), ProfileView.class, ProfileViewManager.class));

    if (savedInstanceState != null) {
      // Restores the profile saved by onSaveInstanceState under the same key; a missing or null value leaves the
      // field unchanged.
      if (savedInstanceState.getParcelable("profileToDelete") != null) {
        pendingDeleteProfile = savedInstanceState.getParcelable("profileToDelete");
      }
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Non-compact mode reports the manage profiles screen, and compact mode reports the who's
    // watching screen.
    if (!profileViewModel.isCompact) {
      EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.manage_profiles);
      AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.manage_profiles, false);

    } else {
      EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.whos_watching);
      AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.whos_watching, false);
    }

    // The list reloads on every onResume call. If a profile operation is still running, the panel is
    // hidden again until the observer reaches idle.
    profileViewModel.requestReload(null);
    if (OperationViewModel.anyInProgress(this, ProfileOperation.class)) {
      PanelVisibilityListener listener = (PanelVisibilityListener) getActivity();
      listener.onHidden();
    }
    // Mode is -1 when getArguments() is null, so only an explicit 6 shows the dialog.
    final int mode = getArguments() == null ? -1 : getArguments().getInt("com.alroto.amznfiretv.ProfileActivity.Mode");
    // Mode 6 is accepted only in compact mode. In non-compact mode it throws, so any caller
    // passing mode 6 must also set SelectOnly to true.
    if (mode == 6) {
      if (!profileViewModel.isCompact) {
        throw new RuntimeException("DEV ERROR");
      }
      InfoDialog.showInfoDialog(SimpleDialog.class, SimpleDialog.Listener.class,
        getString(R.string.profile_not_found), getString(R.string.the_current_profile_no_longer_exists), null, null, this);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Stored even when null, because the restore step in onCreateView skips a null value.
    savedInstanceState.putParcelable("profileToDelete", pendingDeleteProfile);
  }

  @Override
  public void onAddProfile() {
    // Adding a profile is ignored while any profile operation is in progress, as is editing in
    // onEditProfile.
    if (OperationViewModel.anyInProgress(this, ProfileOperation.class)) {
      return;
    }
    ((ProfileActivity) getActivity()).openPersonalize(null, true);
  }

  @Override
  public void onViewCreated(View view, Bundle b) {

    // registers the observer for profile operations
    OperationViewModel.launch(this, operationObserver, ProfileOperation.class);

    this.profileViewModel = BaseViewModel.getViewModel(this, this, ProfileListFragment.class);
    // restore is true when the fragment is being recreated from saved state.
    boolean restore = b != null;
    // isCompact is set before start, so the button setup below and the fill name in onChanged see
    // the right mode. getArguments() must not be null here.
    this.profileViewModel.isCompact = getArguments().getBoolean("SelectOnly");
    this.profileViewModel.start(restore, this);

    if (profileViewModel.isCompact) {
      manageProfilesButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ProfileActivity profileActivity = (ProfileActivity) getActivity();
          // The new instance's arguments hold only SelectOnly false, so getInt reads 0 for the
          // mode in onResume and the profile-not-found dialog is not shown.
          Fragment fragment = new ManageProfilesFragment();
          fragment.setArguments(new Bundle());
          fragment.getArguments().putBoolean("SelectOnly", false);
          profileActivity.showFragment(fragment, true);
        }
      });
    } else {
      doneButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ProfileActivity profileActivity = (ProfileActivity) getActivity();
          // Done acts as a back press on the activity.
          profileActivity.onBackPressed();
        }
      });
    }
  }

  @Override
  public void onEditProfile(ProfileItem profileItem) {
    if (OperationViewModel.anyInProgress(this, ProfileOperation.class)) {
      return;
    }
    ((ProfileActivity) getActivity()).openPersonalize(profileItem.profiles, true);
  }

  @Override
  public void onChanged(Object loadState_) {

    final BaseViewModel.State loadState = (BaseViewModel.State) loadState_;
    final BaseViewModel.StateMachine machine = loadState.machine;
    machine.logStateChange(tag, "loadObserver");

    // The load state is matched by identity against the machine's named states, and each branch
    // drives the next step.
    if (loadState == machine.errorPromptNeeded) {
      DrawableDialog.showTypedMessage(
        ErrorDescriber.getTitle(machine.getVolleyError(), getResources()),
        ErrorDescriber.getMessage(machine.getVolleyError(), getResources()),
        null, this);
      // The machine is told the prompt is done right after the message is shown.
      machine.onErrorPromptDone(this);
    } else if (loadState == machine.authLoginNeeded) {
      machine.resumeAuth(this);
    } else if (loadState == machine.populatePresentersNeeded) {
      machine.startPopulate(this);
    } else if (loadState == machine.populateNeeded) {
      // The fill name ends in the mode, e.g. "ProfileList-true" in compact mode.
      profileViewModel.fillItems(
        (RowAdapter) recyclerView.getAdapter(),
        null, // cookie
        "ProfileList-" + profileViewModel.isCompact );

      final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
      final boolean hasTabletFlag = AppUtils.hasTabletFlag(getResources());
      // Tablets with more than two profiles get three columns, and every other case gets two. A
      // tablet with two profiles gets 2, a tablet with four gets 3, and a phone always gets 2.
      int spanCount = hasTabletFlag ? 3 : 2;
      if (!hasTabletFlag || recyclerView.getAdapter().getItemCount() <= 2) {
        spanCount = 2;
      }
      layoutManager.setSpanCount(spanCount);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setVisibility(View.VISIBLE);
      if(profileViewModel.isCompact){
        manageProfilesButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
      }else{
        manageProfilesButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
      }
      // The machine returns to idle once the grid is filled and the buttons are set.
      machine.resetIdle();
    }
  }

  @Override
  public void onPositive(ConfirmDialog dialog) {

    EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.delete_profile_modal);
    EventStream.getInstance().sendDeletedProfileEvent();

    // Builds the DELETE request from pendingDeleteProfile, which is null if no profile was stored.
    ProfileOperation.ProfileRequest params = new ProfileOperation.ProfileRequest(UserProfileRequest.UserProfileAction.DELETE, pendingDeleteProfile, null, null, null);
    boolean startOperation = OperationViewModel.launchWithParam(ManageProfilesFragment.this, operationObserver, ProfileOperation.class, params);
    if (startOperation) {
      PanelVisibilityListener listener = (PanelVisibilityListener) getActivity();
      listener.onHidden();
    }
    // Cleared whether or not the operation started.
    pendingDeleteProfile = null;
  }

  @Override
  public void onNegative(ConfirmDialog dialog) {
    pendingDeleteProfile = null;
  }
}

/*
 * Lets the user create or edit a viewing profile: a nickname, an avatar taken from a server list
 * or a local file, and optionally the account's full name. The arguments set the mode: no profile
 * means creating, and FullNameAlso switches to the personalize layout with a full-name field.
 * onViewCreated picks a default avatar if none is set and registers with ProfileOperation and
 * AccountSyncOperation. onClick validates input and launches a create, update or delete request.
 * onChanged reacts to each operation state: errors open a dialog, a profile success in full-name
 * mode queues ProfileNameUpdater on the pausable presenter, and an idle state that follows a
 * success finishes the activity.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.error.CodedError;
import com.alroto.android.starzcommon.operationhelper.AccountSyncOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.ProfileOperation;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;

import app.account.SignUpText;
import app.account.UserAccount;
import app.account.UserProfile;
import app.api.UserProfileRequest;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog.InfoDialog;
import app.dialog.ListenedFragment;
import app.dialog.PanelVisibilityListener;
import app.dialog2.AlertDialogFragment;
import app.dialog2.AvatarChooserDialog;
import app.dialog2.DrawableDialog;
import app.update.EligibilityCheck;
import app.update.InputFilters;
import app.update.PausableExecutor;

import java.io.File;
import java.util.List;

import errors.ErrorDescriber;
import reporting.ErrorReporter;

public class EditProfileFragment extends Fragment implements Observer,
        View.OnClickListener, AlertDialogFragment.AlertCallback, AvatarChooserDialog.AvatarChooserListener,
        PausableExecutor.PausableExecutorOwner, EligibilityCheck {

    public static final int defaultInt;

    static {
        defaultInt = 0;
    }

    /**
     * Simple class name, used as the log tag for operation states and as the source in error
     * reports.
     */
    public final String tag = this.getClass().getSimpleName();

    public ImageView avatarView;
    public TextView nicknameCountView;
    public TextView fullNameCountView;
    public TextView errorMessageView;
    public EditText nicknameField;
    public EditText fullNameField;
    public Button saveButton;
    public Button deleteButton;

    /**
     * Profile being edited; null while creating a new one.
     */
    public UserProfile profile;
    /**
     * The chooser callbacks set one of avatarUrl and avatarFile and clear the other. Both values
     * are sent with the save request, and dismissDeferred draws the file first when both are
     * non-empty.
     */
    public String avatarUrl;
    public String avatarFile;

    public boolean isCreating;
    public boolean showFullName;
    /**
     * Set by either chooser callback and passed to the edited-profile event; nothing in this class
     * resets it.
     */
    public boolean avatarChanged = false;

    /**
     * Cleared once a save passes the nickname check, so isEligible stops sending the automatic
     * add-profile event.
     */
    public boolean sendAutomaticAnalytics = true;

    /**
     * onPause sets its paused flag and onResume calls resume; ProfileNameUpdater is dispatched
     * through it.
     */
    public final PausableExecutor presenter = new PausableExecutor(this);

    public EditProfileFragment() {
    }

    /**
     * Stores the profile under Profile (null for a new one) and the full-name flag under
     * FullNameAlso, the keys onCreate reads back.
     */
    public static EditProfileFragment newInstance(UserProfile profile, boolean showFullNameField, Bundle extras) {
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable("Profile", profile);
        fragment.getArguments().putBoolean("FullNameAlso", showFullNameField);
        return fragment;
    }

    @Override
    public void onFragmentPaused(AvatarChooserDialog fragment) {
        AvatarChooserDialog adc = (AvatarChooserDialog) fragment;
    }

    @Override
    public void onImageChosen(String path) {
        avatarFile = null;
        avatarUrl = null;

        avatarFile = path;
        avatarChanged = true;
        dismissDeferred();
    }

    @Override
    public void onDismissed(BaseMessageDialog dialog) {
        AlertDialogFragment ad = (AlertDialogFragment) dialog;
    }

    @Override
    public boolean isEligible() {
        if ( showFullName && sendAutomaticAnalytics ) {
            GoogleAnalytics.getInstance().sendAddProfileEvent("automatically");
        }
        return ListenedFragment.dismissFragment(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profile = getArguments().getParcelable("Profile");
        // A missing Profile argument means creating; this flag picks CREATE over UPDATE in onClick
        // and the screen event in onResume.
        isCreating = (profile == null);
        showFullName = getArguments().getBoolean("FullNameAlso", false);

        // Saved avatar values come first, so an avatar chosen before recreation is kept. The
        // profile's icon URL is used only when neither value was saved.
        if (savedInstanceState != null) {
            avatarFile = savedInstanceState.getString("IMG_FILE");
            avatarUrl = savedInstanceState.getString("IMG_URL");
        }
        if (TextUtils.isEmpty(avatarFile) && TextUtils.isEmpty(avatarUrl)) {
            if (profile != null) {
                avatarUrl = profile.getIconUrl();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The edit layout is inflated and then replaced by the personalize layout in full-name
        // mode. The lookups below assume that whichever layout is used holds all of these ids.
        ViewGroup fragContent = (ViewGroup) inflater.inflate(R.layout.edit_profile, null);

        if (showFullName)
            fragContent = (ViewGroup) inflater.inflate(R.layout.personalize_profile, null);

        nicknameCountView = (TextView) fragContent.findViewById(R.id.nickname_count);

        fullNameCountView = (TextView) fragContent.findViewById(R.id.full_name_count);

        errorMessageView = (TextView) fragContent.findViewById(R.id.error_message);

        fullNameField = (EditText) fragContent.findViewById(R.id.full_name);
        // The full name is capped at 100 characters, the same limit its counter counts down from.
        fullNameField.setFilters(new InputFilter[] { InputFilters.filter, new InputFilter.LengthFilter(100) });

        nicknameField = (EditText) fragContent.findViewById(R.id.nickname);
        TextView profileIntro = (TextView) fragContent.findViewById(R.id.personalize_profile_intro);
        AppConfig config = AppConfig.getInstance();
        // The intro comes from the first offer for the current locale; an absent offer or an empty
        // profile body leaves the intro blank.
        SignUpText signUpText = config.configuration.getData().getFirstOffer(config.getLocale());
        profileIntro.setText(signUpText != null && !TextUtils.isEmpty(signUpText.unescapeNewlines(signUpText.signUpBodyProfile)) ? signUpText.unescapeNewlines(signUpText.signUpBodyProfile) : "");
        // 15 is the nickname limit, shared by the counter below and by the full-name truncation.
        nicknameField.setFilters(new InputFilter[] { InputFilters.filter, new InputFilter.LengthFilter(15) });
        nicknameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                nicknameCountView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorMessageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (AppUtils.isFragmentAlive(EditProfileFragment.this)) {
                    // The counter shows characters left, for example 11 typed gives 4, and it
                    // switches to color08 at 15. The isFragmentAlive check guards getResources,
                    // which needs an attached fragment.
                    nicknameCountView.setText(""  + (15 - nicknameField.length()) );
                    nicknameCountView.setTextColor( getResources().getColor((nicknameField.length() >= 15) ? R.color.color08 : R.color.color04));
                }
            }
        });
        // hide the length count when the field loses focus
        nicknameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!nicknameField.isFocused())
                    nicknameCountView.setVisibility(View.GONE);
            }
        });

        if (showFullName) {
            UserAccount ua = UserCache.getInstance().userInfo.getData().getUserAccount();
            if (ua != null) {
                // The account name is used only when it exists and the full name is empty; in
                // every other case the full name is shown.
                String displayName = !TextUtils.isEmpty(ua.getName()) && TextUtils.isEmpty(ua.getFullName()) ? ua.getName() : ua.getFullName();
                fullNameField.setText(displayName);
            }
        }

        fullNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                fullNameCountView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorMessageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (AppUtils.isFragmentAlive(EditProfileFragment.this)) {
                    // Same countdown as the nickname, measured against the 100 limit.
                    fullNameCountView.setText("" + (100 - fullNameField.length()) );
                    fullNameCountView.setTextColor( getResources().getColor((fullNameField.length() >= 100) ? R.color.color08 : R.color.color04  ));
                }
            }

        });

        fullNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves a non-empty full name, its first space-separated word becomes
                // the nickname, cut to 15 characters: "abcdefghijklmnopq rest" gives
                // "abcdefghijklmno". This replaces whatever nickname was there.
                if (!hasFocus && !TextUtils.isEmpty(fullNameField.getText())) {
                    String[] parts = fullNameField.getText().toString().split(" ");
                    if (parts.length > 0) {
                        nicknameField.setText(parts[0].length() > 15 ? parts[0].substring(0, 15) : parts[0]);
                    }
                }
                if (!fullNameField.isFocused())
                    fullNameCountView.setVisibility(View.GONE);
            }
        });

        avatarView = (ImageView) fragContent.findViewById(R.id.avatar);
        saveButton = (Button) fragContent.findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);
        if (profile != null) {
            // Set after the watcher is attached, so the counter reflects the existing name; the
            // 15-character filter applies to this text too.
            nicknameField.setText(profile.name);
        }
        deleteButton = (Button) fragContent.findViewById(R.id.delete_btn);
        // Delete is offered only when editing an existing profile that is not the primary one.
        if (profile != null && !profile.isPrimary && !isCreating) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        deleteButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        fragContent.findViewById(R.id.choose_avatar).setOnClickListener(this);

        if(showFullName)
            fragContent.findViewById(R.id.container_fullname).setVisibility(View.VISIBLE);

        return fragContent;
    }

    @Override
    public void onPause() {
        // The paused flag is set before super.onPause; onResume clears it through
        // presenter.resume.
        presenter.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( isCreating )
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.add_profile_name);
        else
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.edit_profile);

        presenter.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the avatar is stored here; onCreate rebuilds the profile and mode from the
        // arguments.
        outState.putString("IMG_URL", avatarUrl);
        outState.putString("IMG_FILE", avatarFile);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // In full-name mode the save button takes the configured help text when there is one;
        // otherwise it keeps its layout text.
        if ( showFullName) {
            if (!TextUtils.isEmpty(AppConfig.getInstance().getHelpText())) {
                saveButton.setText(AppConfig.getInstance().getHelpText());
            }
        } else {
            saveButton.setText(getString(R.string.save_profile));
        }

        // With no avatar yet, the icon list is observed and profileListener picks its first entry;
        // otherwise the current avatar is drawn at once.
        if (TextUtils.isEmpty(avatarFile) &&
                TextUtils.isEmpty(avatarUrl)) {
            UserCache.getInstance().profileIcons.observe(profileListener, this, false);
        } else {
            dismissDeferred();
        }

        // Registers this fragment with both operations; their state changes arrive in onChanged.
        OperationViewModel.launch(this, this, ProfileOperation.class, AccountSyncOperation.class);
    }

    /**
     * Acts only on a successful load. An empty or null list is reported with the current account
     * and profile state, and dismissDeferred still runs, which draws nothing while both avatar
     * values are empty.
     */
    public Observer<ContentState.Result> profileListener = new Observer() {
        @Override
        public void onChanged(Object object) {
            ContentState.Result des = (ContentState.Result) object;
            VolleyError error = des.error;
            if (des.isSuccess()) {
                List<UserProfile.ProfileIcon> list = UserCache.getInstance().profileIcons.getData();
                if (list != null && !list.isEmpty()) {
                    // choose first
                    avatarUrl = list.get(0).id;
                } else {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior(tag,
                            "iconListener.onRequestDoneUi NULL LIST - FragArgProfile:" + profile +
                            " , authenticated:!?" + AuthManager.getInstance().isAuthenticated() +
                            " , userInfo:" + UserCache.getInstance().userInfo.getValue() +
                            " , activeProfile:" + UserCache.getInstance().getCurrentProfile() +
                            " , mainProfile:" + UserCache.getInstance().getMasterProfile() +
                            " , lstProfile:" + UserCache.getInstance().profileList.getValue()
                    ));
                }

                dismissDeferred();
            }
        }
    };

    /**
     * A local file is drawn with a circle crop, otherwise the URL goes through ImageHelper; with
     * neither set, the view keeps its current image.
     */
    public final void dismissDeferred() {
        if (!TextUtils.isEmpty(avatarFile)) {
            Glide.with(EditProfileFragment.this).load(new File(avatarFile)).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(avatarView);
        } else if (!TextUtils.isEmpty(avatarUrl)) {
            ImageHelper.loadImageWithTransform(Glide.with(EditProfileFragment.this), avatarUrl, true).into(avatarView);
        }
    }

    @Override
    public void onChanged(Object seen) {
        OperationViewModel.OperationStateItem change = (OperationViewModel.OperationStateItem) seen;
        OperationViewModel.OperationState state = change.owner;
        state.owner.logState(tag, "onOperationStep");

        if (change == state.errorPrompt) {
            String imgToDrop = null;
            boolean imgToDropIsFile = false;

            // error 2008: show the chosen image in the error dialog
            CodedError des = ErrorDescriber.toCodedError(state.error);
            // The file wins over the URL, and drawable_is_file tells the dialog which kind it
            // received. For any other error no image is passed.
            if (des != null && ErrorDescriber.getErrorCode(des) == 2008) {
                if (!TextUtils.isEmpty(avatarFile)) {
                    imgToDrop = avatarFile;
                    imgToDropIsFile = true;
                } else if (!TextUtils.isEmpty(avatarUrl)) {
                    imgToDrop = avatarUrl;
                }
            }

            String title = ErrorDescriber.getTitle(state.error, AppUtils.getResourcesFor(this));
            String message = ErrorDescriber.getMessage(state.error, AppUtils.getResourcesFor(this));
            DrawableDialog de = InfoDialog.createInfoDialog(DrawableDialog.class, DrawableDialog.DrawableDialogListener.class, title, message, null);
            de.getArguments().putString("drawable_url", imgToDrop);
            de.getArguments().putBoolean("drawable_is_file", imgToDropIsFile);
            BaseMessageDialog.show(de, "Error", EditProfileFragment.this, null);

            state.transition(false, null, EditProfileFragment.this, false);
        } else {
            if (change == state.success) {
                // In full-name mode a profile success does not close the screen;
                // ProfileNameUpdater is queued to send the full name through AccountSyncOperation.
                if (showFullName && state.owner instanceof ProfileOperation) {
                    presenter.dispatch(new ProfileNameUpdater(this), presenter.owner, true, -1L);
                }
            } else if (change == state.idle && (state.owner instanceof AccountSyncOperation || !showFullName)) {
                PanelVisibilityListener listener = (PanelVisibilityListener) getActivity();
                listener.onShown();
                if (state.getPreviousState() == state.success) {
                    ProfileActivity pa = (ProfileActivity) getActivity();
                    pa.setResult(Activity.RESULT_OK);
                    pa.onBackPressed();
                }
            }
            state.transition(true, null, EditProfileFragment.this, false);
        }
    }




    @Override
    public void onPositive(ConfirmDialog dialog) {
        AlertDialogFragment ad = (AlertDialogFragment) dialog;
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.delete_profile_modal);
        EventStream.getInstance().sendDeletedProfileEvent();
        ProfileOperation.ProfileRequest request = new ProfileOperation.ProfileRequest(UserProfileRequest.UserProfileAction.DELETE, profile, null, null, null);
        if ( OperationViewModel.launchWithParam(this, this, ProfileOperation.class, request) ) {
            PanelVisibilityListener listener = (PanelVisibilityListener) getActivity();
            listener.onHidden();
        }
    }

    @Override
    public void onNegative(ConfirmDialog dialog) {
        AlertDialogFragment ad = (AlertDialogFragment) dialog;

    }

    @Override
    public void onClick(View v) {
        // Clicks are registered on the avatar, the choose link, delete and save. The first two
        // open the chooser in dialog_container, delete asks for confirmation that comes back
        // through onPositive or onNegative, and the remaining case is save.
        if (v == avatarView || v.getId() == R.id.choose_avatar) {
            ListenedFragment.addFragment(ListenedFragment.newInstance(AvatarChooserDialog.class, AvatarChooserDialog.AvatarChooserListener.class), R.id.dialog_container, EditProfileFragment.this);
        } else if (v.getId() == R.id.delete_btn) {
            AlertDialogFragment.showAlert(
                    getString(R.string.are_you_sure),
                    getString(R.string.this_action_will_delete_profile_and_viewing_history, profile.name ),
                    getString(R.string.delete),
                    getString(R.string.cancel),
                    EditProfileFragment.this,
                    false);
        } else {
            boolean passedCheck = true;
            // Only an empty or whitespace-only nickname blocks saving; the next edit of either
            // field hides the message again.
            if (TextUtils.isEmpty(nicknameField.getText().toString().trim())) {
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(R.string.add_profile_name);
                passedCheck = false;
            }
            if (passedCheck) {
                // This flag and the events below are handled before the in-progress check, so they
                // are sent even when a ProfileOperation is already running and no new request is
                // launched.
                sendAutomaticAnalytics = false;
                if (isCreating) {
                    EventStream.getInstance().sendAddedProfileEvent();
                    GoogleAnalytics.getInstance().sendAddProfileEvent("from account settings");
                } else {
                    EventStream.getInstance().sendEditedProfileEvent(avatarChanged, !profile.name.equalsIgnoreCase(nicknameField.getText().toString()));
                }
                // While a profile operation is running, a save click stops here.
                if(!OperationViewModel.anyInProgress(this, ProfileOperation.class)) {
                    if (showFullName) {
                        FirebaseTracker.getInstance().sendStarzAppProfileFinishCreateEvent();
                        GoogleAnalytics.getInstance().sendAddProfileEvent("from sign up");
                    }

                    // fill the nickname with the first word of the full name
                    if (showFullName && fullNameField != null && nicknameField != null && !TextUtils.isEmpty(fullNameField.getText())) {
                        String[] parts = fullNameField.getText().toString().trim().split(" ");
                        // The nickname is replaced only for a new profile or when it still equals
                        // the stored name. Unlike the focus listener, this trims the full name
                        // before splitting.
                        if (parts.length > 0 && !TextUtils.isEmpty(parts[0]) && (profile == null || nicknameField.getText().toString().equals(profile.name))) {
                            nicknameField.setText(parts[0].length() > 15 ? parts[0].substring(0, 15) : parts[0]);
                        }
                    }
                    // The panel is hidden before launching; onChanged shows it again when an
                    // operation goes idle.
                    PanelVisibilityListener listener = (PanelVisibilityListener) getActivity();
                    listener.onHidden();

                    ProfileOperation.ProfileRequest request;

                    // CREATE sends no profile and UPDATE sends the stored one; both pass the
                    // nickname and both avatar values.
                    if(isCreating)
                         request = new ProfileOperation.ProfileRequest(UserProfileRequest.UserProfileAction.CREATE, null, nicknameField.getText().toString(), avatarUrl, avatarFile);
                    else
                         request = new ProfileOperation.ProfileRequest(UserProfileRequest.UserProfileAction.UPDATE, profile, nicknameField.getText().toString(), avatarUrl, avatarFile);

                     OperationViewModel.launchWithParam(EditProfileFragment.this, EditProfileFragment.this, ProfileOperation.class, request);
                }
            }
        }
    }


    @Override
    public void onAvatarChosen(String url) {
        // A server avatar replaces any local file, mirroring onImageChosen.
        avatarFile = null;
        avatarUrl = null;

        avatarUrl = url;
        avatarChanged = true;
        dismissDeferred();
    }



    @Override
    public PausableExecutor getExecutor() {
        return presenter;
    }
}

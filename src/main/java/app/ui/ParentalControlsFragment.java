/*
 * Shows and edits rating-based parental controls for user profiles. onViewCreated reads a view
 * mode and a profile from the arguments, gets a ShowListFragment view model and starts it.
 * onChanged then reacts to the model's states: it shows errors, resumes login and starts
 * population, and finally renders either a profile list (mode 1000) or one profile's ratings,
 * split into two groups that the radio buttons switch between (1001 and 1002). Tapping a rating
 * cascades enabled flags and triggers a re-render. Save opens a create-PIN or enter-PIN dialog,
 * whose callbacks launch a ProfileOperation; operationObserver drives that operation, and the
 * activity's panel is hidden while it runs.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.ProfileOperation;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.ParentalControlsDetailView;
import com.alroto.handheld.ui.view.ParentalControlsListView;
import com.alroto.handheld.ui.view.ParentalControlsDetailView.DetailListener;
import com.alroto.handheld.ui.view.ParentalControlsListView.ListListener;

import app.login.BaseStarzActivity;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.UserCache;
import app.dialog.BaseMessageDialog;
import app.dialog.BaseViewModel;
import app.dialog.PanelVisibilityListener;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.dialog2.CreatePinFragment;
import app.dialog2.DrawableDialog;
import app.dialog2.ForgotPinFragment;
import app.dialog2.PinDialog;
import errors.ErrorDescriber;
import app.ui.model.ParentalControlsDetailItem;
import app.ui.model.ParentalControlsListItem;
import app.account.UserProfile;
import app.api.ParentalControlRequest;
import app.update.PausableExecutor;
import app.detail.ShowListFragment;

import java.util.Collections;
import java.util.List;

public class ParentalControlsFragment extends Fragment implements Observer, ListListener, DetailListener, View.OnClickListener, BaseMessageDialog.ListenerProvider, RadioGroup.OnCheckedChangeListener, MiscActivity.FragmentIdProvider, PausableExecutor.PausableExecutorOwner {
    public static final String TAG = ParentalControlsFragment.class.getSimpleName();

    /**
     * Paused in onPause and resumed in onResume; getExecutor hands out this same instance.
     */
    public final PausableExecutor stateHelper = new PausableExecutor(this);

    /**
     * Stays null until onViewCreated, while onResume, onChanged and every listener dereference it.
     * It holds the mode, the profile being edited (repository), the group keys and the two rating
     * lists.
     */
    public ShowListFragment viewModel = null;

    /**
     * Created once in onCreateView and filled again by updateRatingsList with whichever rating
     * group is selected.
     */
    public RowAdapter adapter;

    public ImageView profileImage;
    public TextView profileName;
    public RecyclerView profilesList;
    public View profileDetails;

    public RadioButton moviesButton;
    public RadioButton televisionButton;
    public RecyclerView ratingsList;

    public TextView childProfileNote;
    public Button saveButton;

    /**
     * Handed out by provideListener for ForgotPinFragment. If a ProfileOperation already exists,
     * as after a wrong PIN, the new PIN is fed into its state. Otherwise a new CHANGE operation is
     * launched with the edited profile, its entries and the PIN, and the panel is hidden only when
     * the launch reports success.
     */
    public ForgotPinFragment.ForgotPinCallback pinListener = new ForgotPinFragment.ForgotPinCallback() {
        @Override
        @SuppressWarnings("unchecked")
        public void onPinComplete(ForgotPinFragment fragment, String pin) {
            ProfileOperation op = (ProfileOperation) OperationViewModel.getOperation(ParentalControlsFragment.this, ProfileOperation.class);
            if (op != null) {
                op.state.transition(true, pin, ParentalControlsFragment.this, true);
            } else {
                if (OperationViewModel.launchWithParam(ParentalControlsFragment.this,
                        operationObserver,
                        ProfileOperation.class,
                        new ProfileOperation.ProfileParam(ParentalControlRequest.Action.CHANGE,
                                viewModel.repository,
                                viewModel.getPlaylistEntries(),
                                pin))) {
                    if (getActivity() instanceof PanelVisibilityListener) {
                        ((PanelVisibilityListener) getActivity()).onHidden();
                    }
                }
            }
        }

        @Override
        public void onDismissed(BaseMessageDialog fragment) {
            ForgotPinFragment forgotPinFragment = (ForgotPinFragment) fragment;
            ProfileOperation op = (ProfileOperation) OperationViewModel.getOperation(ParentalControlsFragment.this, ProfileOperation.class);
            // Dismissing the PIN dialog cancels a pending operation; with none running, the panel
            // is shown again instead.
            if (op != null) {
                op.state.cancel(ParentalControlsFragment.this);
            } else {
                if (getActivity() instanceof PanelVisibilityListener) {
                    ((PanelVisibilityListener) getActivity()).onShown();
                }
            }
        }
    };

    /**
     * Handed out for CreatePinFragment, which is used when the account has no PIN yet, so a fresh
     * operation is always launched with the newly created PIN.
     */
    public CreatePinFragment.CreatePinCallback ratingListener = new CreatePinFragment.CreatePinCallback() {
        @Override
        @SuppressWarnings("unchecked")
        public void onPinCreated(String pin) {
            if (OperationViewModel.launchWithParam(ParentalControlsFragment.this,
                    operationObserver,
                    ProfileOperation.class,
                    new ProfileOperation.ProfileParam(ParentalControlRequest.Action.CHANGE,
                            viewModel.repository,
                            viewModel.getPlaylistEntries(),
                            pin))) {
                if (getActivity() instanceof PanelVisibilityListener) {
                    ((PanelVisibilityListener) getActivity()).onHidden();
                }
            }
        }

        @Override
        public void onDismissed(BaseMessageDialog fragment) {
            CreatePinFragment createPinFragment = (CreatePinFragment) fragment;
            if (getActivity() instanceof PanelVisibilityListener) {
                ((PanelVisibilityListener) getActivity()).onShown();
            }
        }
    };

    public ParentalControlsFragment() {
        super();
    }

    /**
     * A key is written only for a non-null profile and a mode above zero. Bundle.getInt returns 0
     * for a missing key, so newInstance(0, null) is read back as mode 0, which matches no case in
     * onChanged's switch and renders nothing.
     */
    public static ParentalControlsFragment newInstance(int parentalControlsViewMode, UserProfile userProfile) {
        ParentalControlsFragment fragment = new ParentalControlsFragment();

        Bundle args = new Bundle();
        if (userProfile != null) {
            args.putParcelable("com.alroto.amznfiretv.ProfileActivity.profile", userProfile);
        }
        if (parentalControlsViewMode > 0) {
            args.putInt("com.alroto.amznfiretv.ProfileActivity.Mode", parentalControlsViewMode);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onRatingSelected(ParentalControlsDetailItem widget) {
        ShowListFragment viewModel = this.viewModel;
        // Ratings are read-only in mode 1002, so taps there change nothing.
        if (viewModel.viewMode != 1002 && widget != null) {
            EventStream.getInstance().sendSelectedRatingEvent(widget.getSubtitle());
            List<WidgetSpec> list;
            // The tapped rating's group decides which list it belongs to; a group matching neither
            // key returns after the selection event has already been sent.
            if (viewModel.groupKeys.size() > 0 && widget.control.rating.group.equals(viewModel.groupKeys.get(0))) {
                list = viewModel.firstGroupItems;
            } else if (viewModel.groupKeys.size() > 1 && widget.control.rating.group.equals(viewModel.groupKeys.get(1))) {
                list = viewModel.secondGroupItems;
            } else {
                return;
            }
            // Locks the same object as updateRatingsList, so the flags are never changed while the
            // adapter is being given the list.
            synchronized (viewModel.items) {
                int index = list.indexOf(widget);
                ParentalControlRequest.ParentalRating rating = widget.control;
                // For a list [A,B,C,D], tapping a disabled C (index 2) enables C, A and B. Tapping
                // an enabled C disables C and D. Tapping A (index 0) leaves A as it is and
                // disables B, C and D. A widget not found in the list (-1) changes nothing.
                if (index > 0) {
                    // allowing a rating allows all before it; blocking it blocks all after it
                    rating.enabled = !rating.enabled;
                    if (rating.enabled) {
                        for (int i = 0; i < index; i++) {
                            ((ParentalControlsDetailItem) list.get(i)).control.enabled = true;
                        }
                    } else {
                        for (int i = index; i < list.size(); i++) {
                            ((ParentalControlsDetailItem) list.get(i)).control.enabled = false;
                        }
                    }
                } else if (index == 0) {
                    for (int i = 1; i < list.size(); i++) {
                        ((ParentalControlsDetailItem) list.get(i)).control.enabled = false;
                    }
                }
            }
            BaseViewModel.StateMachine stateMachine = viewModel.state;
            // Going back to populateNeeded makes onChanged render again, so the list shows the new
            // flags.
            stateMachine.transition(null, stateMachine.populateNeeded, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parental_controls, container, false);

        profileImage = (ImageView) view.findViewById(R.id.current_profile_image);
        profileName = (TextView) view.findViewById(R.id.current_profile_name);
        profilesList = (RecyclerView) view.findViewById(R.id.profiles_list);
        profilesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        profileDetails = view.findViewById(R.id.profile_details);
        adapter = new RowAdapter(getContext(), ParentalControlsDetailView.class);

        // hook up the toggle buttons
        RadioGroup toggleGroup = (RadioGroup) view.findViewById(R.id.toggle_output);
        toggleGroup.setOnCheckedChangeListener(this);
        moviesButton = (RadioButton) view.findViewById(R.id.movies_btn);
        // The selected state, not the radio check, is what updateRatingsList reads; the movies
        // group (index 0) is selected first.
        moviesButton.setSelected(true);
        televisionButton = (RadioButton) view.findViewById(R.id.television_btn);

        ratingsList = (RecyclerView) view.findViewById(R.id.parental_controls_list);
        ratingsList.setHasFixedSize(true);

        ratingsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        childProfileNote = (TextView) view.findViewById(R.id.child_profile_note);
        saveButton = (Button) view.findViewById(R.id.btn_save_changes);

        View settings = view.findViewById(R.id.account_management_btn);
        // The account management button is hidden whenever SettingsFragment says settings are not
        // visible for this fragment.
        if (!SettingsFragment.isSettingsVisible(this))
            settings.setVisibility(View.GONE);
        
        return view;
    }

    @Override
    public void onPause() {
        // Pausing before super.onPause stops queued work from running while the fragment is in the
        // background.
        stateHelper.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The executor resumes first, then the data is reloaded every time the page returns to the
        // foreground.
        stateHelper.resume();

        viewModel.requestReload(null);

        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.parental_controls);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.parental_control, false);
    }

    @Override
    public void onEditClicked(ParentalControlsListItem parentalControlsListItem) {
        // Requires the host activity to be a BaseStarzActivity, because its navigator is passed on
        // to ProfileActivity together with the row's profiles.
        ProfileActivity.launch(getActivity(), 9, ((BaseStarzActivity) getActivity()).navigator, parentalControlsListItem.profiles, false, -1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers operationObserver for ProfileOperation steps before the view model is set up.
        OperationViewModel.launch(this, operationObserver, ProfileOperation.class);

        viewModel = BaseViewModel.getViewModel(this, this, ShowListFragment.class);

        // get parental controls mode and profile from arguments
        int viewMode = getArguments() == null ? -1 : getArguments().getInt("com.alroto.amznfiretv.ProfileActivity.Mode");
        UserProfile repository = getArguments() == null ? null : (UserProfile) getArguments().getParcelable("com.alroto.amznfiretv.ProfileActivity.profile");

        UserProfile currentProfile = UserCache.getInstance().getCurrentProfile();
        viewModel.viewMode = viewMode;
        viewModel.repository = repository;

        // The profile list is allowed only for a primary profile. Anyone else is forced into the
        // read-only mode 1002, editing the passed profile or, if none was passed, their own. For
        // example, a non-primary user opening mode 1000 with no profile sees their own ratings
        // read-only.
        if ((viewMode == 1000) &&
                ((currentProfile == null) || !currentProfile.isPrimary)) {
            if (repository == null)
                viewModel.repository = currentProfile;
            viewModel.viewMode = 1002;
        }

        // The flag tells the model whether the fragment is being recreated from saved state.
        viewModel.start(savedInstanceState != null, this);
    }

    @Override
    public void onChanged(Object o) {
        // Each state the model emits is handled at most once here; the error, auth and populate
        // branches hand control back to the state machine.
        BaseViewModel.State state = (BaseViewModel.State) o;
        BaseViewModel.StateMachine sm = state.machine;
        sm.logStateChange(TAG, "loadObserver");

        if (state == sm.errorPromptNeeded) {
            // prompt the error
            DrawableDialog.showTypedMessage(ErrorDescriber.getErrorTitle(sm.getVolleyError(), getResources()),
                    ErrorDescriber.getErrorMessage(sm.getVolleyError(), getResources()),
                    null, ParentalControlsFragment.this);
            // Reports the prompt as shown so the machine can leave the error state.
            sm.onErrorPromptDone(this);
        } else if (state == sm.authLoginNeeded) {
            // log the user in again
            sm.resumeAuth(this);
        } else if (state == sm.populatePresentersNeeded) {
            // fill items based on the user's repository/view mode
            sm.startPopulate(this);
        } else if (state == sm.populateNeeded) {
            // ready to show items
            switch (viewModel.viewMode) {
                // Profile list mode: the details pane is hidden and a new adapter is filled with
                // one row per profile.
                case 1000:
                    profileDetails.setVisibility(View.GONE);

                    RowAdapter profileAdapter = new RowAdapter(getContext(), ParentalControlsListView.class);
                    viewModel.fillItems(profileAdapter, null, "showProfileList");
                    profilesList.setAdapter(profileAdapter);

                    profilesList.setVisibility(View.VISIBLE);
                    break;

                case 1001:
                case 1002:
                    moviesButton.setVisibility(View.GONE);
                    televisionButton.setVisibility(View.GONE);
                    // Both toggles start hidden; each appears only if its group exists, labelled
                    // with its group key. With a single group only the movies toggle shows.
                    if ((viewModel.groupKeys.size() > 0)) {
                        moviesButton.setVisibility(View.VISIBLE);
                        moviesButton.setText(viewModel.getGroupKey(0));
                    }

                    if ((viewModel.groupKeys.size() > 1)) {
                        televisionButton.setVisibility(View.VISIBLE);
                        televisionButton.setText(viewModel.getGroupKey(1));
                    }

                    // only child profile will show child profile note and hide save button
                    boolean childProfile = (viewModel.viewMode == 1002);

                    profilesList.setVisibility(View.GONE);
                    // Modes 1001 and 1002 need a non-null repository, since its icon and name are
                    // read here.
                    if (!TextUtils.isEmpty(viewModel.repository.getIconUrl())) {
                        ImageHelper.loadImageWithTransform(Glide.with(profileImage),
                                viewModel.repository.getIconUrl(),
                                true)
                                .into(profileImage);
                    } else {
                        profileImage.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(viewModel.repository.name)) {
                        profileName.setText(viewModel.repository.name);
                    } else {
                        profileName.setVisibility(View.GONE);
                    }

                    // A child profile gets an explanatory note instead of a save button.
                    if (childProfile) {
                        saveButton.setVisibility(View.GONE);
                        childProfileNote.setVisibility(View.VISIBLE);
                    } else {
                        childProfileNote.setVisibility(View.GONE);
                        saveButton.setVisibility(View.VISIBLE);
                        // The save listener is attached only in editable mode, so onClick can only
                        // be reached from there.
                        saveButton.setOnClickListener(this);
                    }

                    updateRatingsList();

                    profileDetails.setVisibility(View.VISIBLE);
                    break;
            }

            // Back to idle after rendering, so the next state change starts from a known point.
            sm.resetIdle();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The isSelected guard sends the toggle event only when the tab actually changes; the list
        // is refreshed either way.
        switch (checkedId) {
            case R.id.movies_btn:
                if (!moviesButton.isSelected()) {
                    EventStream.getInstance().sendToggledRatingsViewEvent(EventStreamProperty.rating_tab_movies);
                    moviesButton.setSelected(true);
                    televisionButton.setSelected(false);
                }
                updateRatingsList();
                break;

            case R.id.television_btn:
                if (!televisionButton.isSelected()) {
                    EventStream.getInstance().sendToggledRatingsViewEvent(EventStreamProperty.rating_tab_tv);
                    televisionButton.setSelected(true);
                    moviesButton.setSelected(false);
                }
                updateRatingsList();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save_changes) {
            // Without an account PIN the user creates one; otherwise they must enter the existing
            // PIN before changes are sent.
            if (!UserCache.getInstance().userInfo.getData().parentalControlPinSet) {
                PinDialog.newInstance(CreatePinFragment.class,
                        CreatePinFragment.CreatePinCallback.class,
                        false, false, this, null);
            } else {
                ForgotPinFragment.show(false,
                        false,
                        this,
                        null);
            }
        }
    }

    /**
     * Reacts to each step of the ProfileOperation. A received PIN logs success along with both
     * group keys. A wrong PIN logs failure and reopens the PIN dialog. An error shows a dialog and
     * fails the operation. Reaching idle shows the panel again. Every step except an error then
     * calls start, which moves the operation on.
     */
    public Observer<OperationViewModel.OperationStateItem> operationObserver = new Observer<OperationViewModel.OperationStateItem>() {
        @Override
        public void onChanged(OperationViewModel.OperationStateItem item) {
            ProfileOperation.ProfilePinState state = (ProfileOperation.ProfilePinState) item.owner;
            state.owner.logState(TAG, "onOperationStep");

            if (item == state.pinReceived) {
                EventStream.getInstance().sendEnteredAccountPinEvent(EventStreamProperty.status_success);
                EventStream.getInstance().sendEditedParentalControlsEvent(viewModel.getGroupKeyAt(0),
                        viewModel.getGroupKeyAt(1));
            } else if (item == state.pinWrong) {
                EventStream.getInstance().sendEnteredAccountPinEvent(EventStreamProperty.status_failure);
                ForgotPinFragment.show(true,
                        false,
                        ParentalControlsFragment.this,
                        null);
            } else if (item == state.errorPrompt) {
                // error message
                DrawableDialog.showTypedMessage(ErrorDescriber.getErrorTitle(state.error, getResources()),
                        ErrorDescriber.getErrorMessage(state.error, getResources()),
                        "Operation_ERROR_DLG",
                        ParentalControlsFragment.this);
                state.fail(ParentalControlsFragment.this);
                // Skipping start keeps a failed operation from advancing.
                return;
            }

            if (item == state.idle) {
                // finally, show
                if (getActivity() instanceof PanelVisibilityListener) {
                    ((PanelVisibilityListener) getActivity()).onShown();
                }
            }

            state.start(ParentalControlsFragment.this);
        }
    };

    @Override
    public PausableExecutor getExecutor() {
        // Returns the same instance that onPause and onResume control.
        return stateHelper;
    }

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(final BaseMessageDialog fragment) {
        // Any other dialog gets no listener.
        if (fragment instanceof ForgotPinFragment) {
            return pinListener;
        } else if (fragment instanceof CreatePinFragment) {
            return ratingListener;
        } else {
            return null;
        }
    }

    public final void updateRatingsList() {
        ShowListFragment viewModel = this.viewModel;
        RowAdapter adapter = this.adapter;
        // Group 1 when movies is not selected, else group 0. If fewer group keys exist than that
        // index needs, the list is empty; for example, one key with television selected gives
        // group 1, and 1 <= 1 yields no rows.
        int group = !moviesButton.isSelected() ? 1 : 0;
        synchronized (viewModel.items) {
            List<WidgetSpec> list;
            if (viewModel.groupKeys.size() <= group) {
                list = Collections.emptyList();
            } else if (group == 0) {
                list = viewModel.firstGroupItems;
            } else {
                list = viewModel.secondGroupItems;
            }
            adapter.setItems(list, null);
        }
        // Setting the adapter on every call makes the list rebind to the new items.
        ratingsList.setAdapter(this.adapter);
    }

    @Override
    public int getFragmentId() {
        // The id under which this page is known to MiscActivity.FragmentIdProvider.
        return 110;
    }
}

/*
 * Builds a debug settings screen: radio groups are filled from the proxy and auth-environment maps
 * of DebugSettingsManager, and checkboxes, buttons and a spinner are bound to stored preference
 * flags. Changing environment runs a path across several methods: the radio listener stores the
 * choice and starts ServerCheckTask, whose result sets serverAvailable and opens a confirm dialog,
 * and onPositive then applies the environment and resets the session. The viewCreated flag, set
 * only in onViewCreated, makes the checked-change listeners ignore events fired before the view is
 * built. An account unlink request reports back through onChanged, which removes itself as
 * observer after handling one state.
 */
package app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog2.AlertDialogFragment;
import app.api.RequestManager;
import app.config.AppSessionManager;
import app.debugsettings.DebugSettingsManager;
import app.debugsettings.EnvironmentSpinnerAdapter;
import app.filterdrawer.AbTestManager;
import app.subscription.SubscriptionViewModel;
import app.tasks.ActionRunnable;
import app.update.AppPrefs;
import app.update.LocaleManager;
import player.CodecName;
import user.DebugDeleteRequest;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.ProxyRestartOrControlsTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Acts as the listener for its own clicks, checkbox and radio-group changes, dialog callbacks and
 * subscription state, so most handlers first work out which view or group fired.
 */
@Deprecated
public class DebugSettingsFragment extends Fragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        AlertDialogFragment.AlertCallback,
        MiscActivity.FragmentIdProvider,
        RadioGroup.OnCheckedChangeListener,
        androidx.lifecycle.Observer {

    /**
     * Passed to logTransition in onChanged to label the subscription state change.
     */
    public static final String TAG = DebugSettingsFragment.class.getSimpleName();

    /**
     * Both groups are compared by identity in the radio-group listener to tell which one fired.
     */
    public RadioGroup environmentGroup;
    public RadioGroup countryGroup;
    public EditText traceIdInput;
    public Spinner languageSpinner;
    public boolean viewCreated; // check change events fired while the view is being set up are ignored until this is set


    /**
     * Inflated with no parent, and each generated radio button carries its entry object as tag, so
     * the current selection can be found with findViewWithTag and the listener can read the entry
     * back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.environment_fragment, null);

        countryGroup = rootView.findViewById(R.id.country_rg);
        for (DebugSettingsManager.ProxyEntry entry : DebugSettingsManager.instance.ipProxies.values()) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.qa_radio_button, countryGroup, false);
            button.setText(entry.name);
            button.setTag(entry);
            // Buttons come from the same layout, so each gets a generated id; the group tracks the
            // checked button and reports changes by id.
            button.setId(View.generateViewId());
            countryGroup.addView(button);
        }
        // The current proxy must be one of the listed entries, because findViewWithTag otherwise
        // finds no button to check.
        DebugSettingsManager.ProxyEntry proxyEntry = DebugSettingsManager.instance.getIpProxy();
        ((RadioButton) countryGroup.findViewWithTag(proxyEntry)).setChecked(true);
        // The listener is attached after the initial check, so restoring the stored choice does
        // not count as a user change.
        countryGroup.setOnCheckedChangeListener(this);

        environmentGroup = rootView.findViewById(R.id.environment_rg);
        for (DebugSettingsManager.AuthEnvironment env : DebugSettingsManager.instance.authEnvironments.values()) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.qa_radio_button, environmentGroup, false);
            button.setText(env.title);
            button.setTag(env);
            button.setId(View.generateViewId());
            environmentGroup.addView(button);
        }
        // Seeds the selection with the active environment; the radio listener replaces it with the
        // tapped one.
        selectedEnvironment = DebugSettingsManager.instance.getAuthEnvironment();
        ((RadioButton) environmentGroup.findViewWithTag(selectedEnvironment)).setChecked(true);
        environmentGroup.setOnCheckedChangeListener(this);

        CheckBox checkBox = rootView.findViewById(R.id.coming_soon_cb);

        checkBox = rootView.findViewById(R.id.new_content_cb);

        checkBox = rootView.findViewById(R.id.free_badge_cb);

        checkBox = rootView.findViewById((R.id.age_gate_cb));
        ratingsPromptCheck = rootView.findViewById(R.id.ratings_prompt_cb);
        ratingsPromptCheck.setChecked(AppPrefs.isRatingsTestEnabled(getContext()));
        ratingsPromptCheck.setOnCheckedChangeListener(this);

        languageSpinner = rootView.findViewById((R.id.spinner_language));
        languageSpinner.setAdapter(new EnvironmentSpinnerAdapter(getContext()));
        EnvironmentSpinnerAdapter spinnerAdapter = (EnvironmentSpinnerAdapter) languageSpinner.getAdapter();
        CodecName currentLanguage = LocaleManager.instance.getLanguage();
        // The spinner starts at the position of the current language within the adapter's item
        // list.
        languageSpinner.setSelection(spinnerAdapter.items.indexOf(currentLanguage));

        traceIdInput = rootView.findViewById((R.id.traceId_et));
        // An empty stored trace ID means no trace was joined, so the field is left blank.
        final String savedTraceId = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getString("key_tealium_trace_id", "");
        if (!savedTraceId.isEmpty()) {
            traceIdInput.setText(savedTraceId);
        }

        rootView.findViewById((R.id.traceId_apply_btn)).setOnClickListener(this);
        rootView.findViewById((R.id.leave_trace_btn)).setOnClickListener(this);
        rootView.findViewById((R.id.btn_delete_me)).setOnClickListener(this);
        rootView.findViewById((R.id.language_apply_btn)).setOnClickListener(this);

        restoreCheck = rootView.findViewById(R.id.restore_cb);
        restoreCheck.setChecked(DebugSettingsManager.instance.isAutorestoreEnabled());
        // This toggle writes straight to preferences through its own lambda rather than through
        // onCheckedChanged, so the viewCreated check does not apply to it.
        restoreCheck.setOnCheckedChangeListener((compoundButton, b) ->
                AppPrefs.putBool(AppUtils.appContext, null, "com.alroto.flow.create.autorestore", b));

        final CheckBox checkbox = rootView.findViewById((R.id.gdpr_country));
        Button button = rootView.findViewById(R.id.gdpr_reset);
        button.setOnClickListener(this);
        rootView.findViewById((R.id.proxy_apply)).setOnClickListener(this);
        EditText proxyText = rootView.findViewById((R.id.proxy));
        // The proxy field is prefilled from the stored value and only written back when the apply
        // button is clicked.
        proxyText.setText(PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getString("TROXYT", ""));

        chromeCastProdButton = rootView.findViewById(R.id.radio_chrome_cast_prod);
        chromeCastDebugButton = rootView.findViewById(R.id.radio_chrome_cast_debug);
        // Both buttons read the same stored flag, so exactly one starts checked; they use click
        // listeners, so only taps reach onClick.
        chromeCastProdButton.setChecked(AppPrefs.isCastUseRelease(getContext()));
        chromeCastDebugButton.setChecked(!AppPrefs.isCastUseRelease(getContext()));
        chromeCastProdButton.setOnClickListener(this);
        chromeCastDebugButton.setOnClickListener(this);

        abTestGroup = rootView.findViewById(R.id.ab_test);
        RadioButton option0 = rootView.findViewById(R.id.ab_test_0);
        RadioButton option1 = rootView.findViewById(R.id.ab_test_1);
        RadioButton option2 = rootView.findViewById(R.id.ab_test_2);
        // Only indexes 0, 1 and 2 check an option; any other stored value leaves the group
        // unchecked.
        int radioSelection = AbTestManager.getAbTestIndex(getContext());

        switch (radioSelection) {
            case 0:
                option0.setChecked(true); break;
            case 1:
                option1.setChecked(true); break;
            case 2:
                option2.setChecked(true); break;
        }
        // Changes in this group go to a separate listener that receives this fragment, not to
        // onCheckedChanged below.
        abTestGroup.setOnCheckedChangeListener(new AbTestRadioListener(this));

        button = rootView.findViewById(R.id.btn_unlink_google_signin);
        button.setOnClickListener(this);
        button.setText("Unlink Google Account");
        button.setVisibility(View.VISIBLE);

        // Each video checkbox starts from a flag in DebugSettingsManager, and later changes are
        // stored under the keys listed in onCheckedChanged.
        videoCaptureCheck = rootView.findViewById(R.id.chk_video_capture);

        videoCaptureCheck.setChecked(DebugSettingsManager.instance.isVideoCaptureEnabled());
        videoCaptureCheck.setOnCheckedChangeListener(this);

        videoGraphCheck = rootView.findViewById(R.id.chk_video_graph);
        videoGraphCheck.setChecked(DebugSettingsManager.instance.isGraphEnabled());
        videoGraphCheck.setOnCheckedChangeListener(this);

        videoLogCheck = rootView.findViewById(R.id.chk_video_log);
        videoLogCheck.setChecked(DebugSettingsManager.instance.isOnscreenLogEnabled());
        videoLogCheck.setOnCheckedChangeListener(this);

        videoToastCheck = rootView.findViewById(R.id.chk_video_toast);
        videoToastCheck.setChecked(DebugSettingsManager.instance.isToastEnabled());
        videoToastCheck.setOnCheckedChangeListener(this);

        videoTrackCheck = rootView.findViewById(R.id.chk_video_track);
        videoTrackCheck.setChecked(DebugSettingsManager.instance.isTrackSelectEnabled());
        videoTrackCheck.setOnCheckedChangeListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has returned, so from here on check changes are treated as user
        // input.
        viewCreated = true;
    }

    @Override
    public int getFragmentId() {
        // Fixed id reported to MiscActivity through FragmentIdProvider.
        return 121;
    }

    /**
     * getting called from multiple sources
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Drops events fired while the view is still being set up.
        if (!viewCreated) return;

        // Dispatches by view id; each video checkbox writes its own boolean key, and the restore
        // checkbox is not handled here because it has its own lambda.
        switch (buttonView.getId()) {
            case R.id.ratings_prompt_cb:
                // Stores the checked state as the ratings-test flag, true when checked and false
                // otherwise.
                if (isChecked)
                    AppPrefs.setRatingsTest(getContext(), true);
                else
                    AppPrefs.setRatingsTest(getContext(), false);
                break;
            case R.id.chk_video_capture:
                AppPrefs.putBool(AppUtils.appContext, null, "video_playback_enable_capture", isChecked);
                break;
            case R.id.chk_video_graph:
                AppPrefs.putBool(AppUtils.appContext, null, "video_playback_graph", isChecked);
                break;
            case R.id.chk_video_log:
                AppPrefs.putBool(AppUtils.appContext, null, "video_playback_onscreen_log", isChecked);
                break;
            case R.id.chk_video_toast:
                AppPrefs.putBool(AppUtils.appContext, null, "video_playback_toast", isChecked);
                break;
            case R.id.chk_video_track:
                AppPrefs.putBool(AppUtils.appContext, null, "video_playback_track_select", isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        String strText;
        // If the input field is null the apply click matches no branch and nothing happens.
        if (v.getId() == R.id.traceId_apply_btn && traceIdInput != null && traceIdInput.getText() != null) {
            strText = traceIdInput.getText().toString();
            if (strText.isEmpty()) {
                Toast.makeText(getActivity(), "Enter Trace ID", Toast.LENGTH_SHORT).show();
            } else {
                // commit writes synchronously, so the ID is stored before the trace is joined and
                // will be restored the next time the view is built.
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putString("key_tealium_trace_id", strText)
                        .commit();
                Toast.makeText(getActivity(), "Joining Tealium Trace with ID: " + strText, Toast.LENGTH_SHORT).show();
                EventStream.getInstance().joinTrace(strText);
            }

        } else if (v.getId() == R.id.leave_trace_btn) {
            // Clears both the field and the stored ID to empty, which onCreateView reads as no
            // active trace.
            traceIdInput.setText("");
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putString("key_tealium_trace_id", "")
                    .commit();
            Toast.makeText(getActivity(), "Leaving Tealium Trace", Toast.LENGTH_SHORT).show();
            EventStream.getInstance().leaveTrace();

        } else if (v.getId() == R.id.radio_chrome_cast_prod || v.getId() == R.id.radio_chrome_cast_debug) {
            // Acts only when the tapped choice differs from the stored one: with release stored as
            // true, tapping debug compares true with false, stores false and schedules the
            // runnable after 1000 ms; tapping the already stored choice does nothing.
            if (AppPrefs.isCastUseRelease(getContext()) != (v.getId() == R.id.radio_chrome_cast_prod)) {
                AppPrefs.setCastUseRelease(getContext(), v.getId() == R.id.radio_chrome_cast_prod);
                AppUtils.runOnMainThreadDelayed(new ActionRunnable(this, 5), 1000L, false);
            }
        } else if (v.getId() == R.id.proxy_apply) {
            // The value is committed before applyProxyFromPrefs is called, since that method is
            // named to read the proxy back from preferences.
            strText = ((EditText) getView().findViewById(R.id.proxy)).getText().toString();
            PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
                    .edit()
                    .putString("TROXYT", strText)
                    .commit();
            DebugSettingsManager.instance.applyProxyFromPrefs();
        } else if (v.getId() == R.id.language_apply_btn) {
            // A null or non-CodecName selection is ignored.
            Object selected = languageSpinner.getSelectedItem();
            if (selected instanceof CodecName)
                LocaleManager.instance.setLanguage((CodecName) selected);
        } else if (v.getId() == R.id.btn_unlink_google_signin) {
            // Starts the unlink operation; its outcome arrives later in onChanged.
            SubscriptionViewModel.obtain(this, this).startOperation(
                    SubscriptionViewModel.Operation.CONNECT_ACCOUNT_UNLINK,
                    null,
                    null,
                    false
            );


        } else if (v.getId() == R.id.btn_delete_me) {
            // The order ID is taken as typed from the delete_me field; a RuntimeException thrown
            // while building or enqueueing the request is shown as a long toast instead of
            // crashing.
            String orderId = ((TextView)getView().findViewById(R.id.delete_me)).getText().toString();

            try {
                DebugDeleteRequest request = new DebugDeleteRequest(getActivity(), orderId);
                RequestManager.instance.enqueue(null, request);
            } catch (RuntimeException e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDismissed(BaseMessageDialog baseMessageDialog) {
    }

    @Override
    public void onPositive(ConfirmDialog dialog) {
        // Applies only when an environment is selected and the last check found it available, so
        // pressing OK on the Server Unavailable dialog changes nothing.
        if (selectedEnvironment != null && serverAvailable) {
            DebugSettingsManager.instance.setAuthEnvironment(selectedEnvironment);
            AppSessionManager.clearAndReset(getActivity(), Boolean.FALSE);
        }
    }

    @Override
    public void onNegative(ConfirmDialog dialog) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Describes the intent first, then lets SubscriptionViewModel handle the result before the
        // base class does.
        AppUtils.describeIntent(data);
        SubscriptionViewModel.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (!viewCreated) return;

        // The checked button is looked up by id so its tag gives the chosen entry.
        RadioButton button = (RadioButton) group.findViewById(checkedId);
        if (group == environmentGroup) {
            selectedEnvironment = (DebugSettingsManager.AuthEnvironment) button.getTag();
            // Choosing the NONE environment skips the server check and dialog: the setting is
            // stored, the session reset and the process ended at once.
            if (selectedEnvironment.title.equals("NONE")) {
                DebugSettingsManager.instance.setAuthEnvironment(selectedEnvironment);
                AppSessionManager.clearAndReset(getActivity(), Boolean.FALSE);
                Process.killProcess(Process.myPid());
                System.exit(0);
            }

            // An empty endpoint is unavailable at once; a real one is checked first, and the
            // dialog is shown when the check completes.
            serverAvailable = false;
            if (!selectedEnvironment.endpoint.isEmpty()) {
                new ServerCheckTask().execute(selectedEnvironment.endpoint);
                return;
            }
            // Reached only for an empty endpoint; with serverAvailable false the dialog shows the
            // unavailable message.
            showEnvironmentDialog();

        } else if (group == countryGroup) {
            DebugSettingsManager.ProxyEntry proxyEntry = (DebugSettingsManager.ProxyEntry) button.getTag();
            // Schedules the restart task one second later only when setIpProxy returns true.
            if (DebugSettingsManager.instance.setIpProxy(proxyEntry)) {
                AppUtils.runOnMainThreadDelayed(new ProxyRestartOrControlsTask(this, 3), 1000L, false);
            }
        }
    }

    /**
     * Defaults to a restart confirmation; when the last check failed it switches to an unavailable
     * message ending with the endpoint, or the text null if nothing is selected. This fragment is
     * passed as callback, so the buttons lead to onPositive and onNegative.
     */
    public void showEnvironmentDialog() {
        String title = "Change Environments?";
        String message = "Are you sure you want to change environments? This action will restart app.";

        if (!serverAvailable) {
            title = "Server Unavailable";
            message = "That environment is not available. Please choose another. "
                    + (selectedEnvironment != null ? selectedEnvironment.endpoint : null);
        }

        AlertDialogFragment.showDialog(title, message, getString(android.R.string.ok), getString(android.R.string.cancel), this, true);
    }

    @Override
    public void onChanged(Object e) {
        // States are compared by identity with fields of their owner, not by value.
        SubscriptionViewModel.AuthState connectState = (SubscriptionViewModel.AuthState) e;
        connectState.owner.logTransition(TAG, "onSubscriptionState");

        if (connectState == connectState.owner.connectAccountUnlink) {
            if (connectState.owner.resultState == connectState.owner.unlinkAlreadyOrNot) {
                Toast.makeText(getActivity(), "Successfully unlinked Google Account", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Successful Unlink Google Account with Unexpected Response", Toast.LENGTH_LONG).show();
            }
        } else {
            int errorCode = connectState.owner.getErrorCode();
            // Error codes below zero mean no error to report; the code maps 10017 to a
            // no-linked-account message and shows any other code as a number.
            if (errorCode > -1) {
                if (errorCode == 10017) {
                    Toast.makeText(getActivity(), "No linked account found.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "ErrorCode: " + errorCode, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Stops observing after handling one state, so each state change after an unlink click is
        // handled once.
        connectState.owner.removeObserver(this);
    }

    public DebugSettingsManager.AuthEnvironment selectedEnvironment;

    /**
     * Starts true, is reset to false on each environment change and is then set from the server
     * check result.
     */
    public boolean serverAvailable = true;

    // tries the endpoint itself first, then its setup API
    public class ServerCheckTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            String endpoint = strings[0];
            boolean reachable = isServerReachable(endpoint);
            // The setup path is tried only when the endpoint itself fails: for endpoint E, a
            // failed check on E leads to a check on E followed by /api/V4/Setup, whose result is
            // returned.
            return !reachable ? isServerReachable(endpoint + "/api/V4/Setup") : reachable;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is stored even if the fragment has been detached, but the dialog is only
            // shown while it is still added.
            serverAvailable = result;
            if (isAdded())
                showEnvironmentDialog();
        }
    }

    /**
     * Returns false without connecting when there is no network; otherwise only an HTTP 200
     * response counts, and any other status or IOException gives false.
     */
    public boolean isServerReachable(String url) {
        boolean isReachable = false;
        if (AppUtils.isNetworkConnected()) {
            HttpURLConnection urlConn = null;
            try {
                URL testUrl = new URL(url);
                // The connection is wrapped by Firebase Performance monitoring before use.
                urlConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(testUrl.openConnection());
                // Only the connect timeout is set; reading the response code is not bounded here.
                urlConn.setConnectTimeout(10 * 1000); // 10 seconds
                urlConn.connect();

                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    isReachable = true;
                } else {
                    Integer.toString(urlConn.getResponseCode());
                }

            } catch (IOException e) {
                //
            } finally {
                // Disconnects in finally so the connection is released on both success and
                // failure.
                if (urlConn != null) urlConn.disconnect();
            }
        }
        return isReachable;
    }

    /**
     * These view fields are assigned in onCreateView and kept for the listeners.
     */
    public RadioButton chromeCastProdButton, chromeCastDebugButton;

    public CheckBox ratingsPromptCheck;

    public CheckBox restoreCheck;

    public RadioGroup abTestGroup;

    public CheckBox videoCaptureCheck, videoGraphCheck, videoLogCheck, videoTrackCheck, videoToastCheck;
}

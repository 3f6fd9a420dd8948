/*
 * Feedback screen that shows a support phone button, the signed-in email and a text box whose
 * contents are sent as a CommentOperation. On resume, accountListener is registered on both
 * partner properties and user info. It fills the views and wires the click handlers only once the
 * needed data has loaded, and shows an error dialog on a failed load. Submitting launches the
 * operation with the trimmed text and hides the panel. On reaching idle, onChanged shows a toast
 * if the previous state was success, re-shows the panel and goes back.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.operationhelper.CommentOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;

import app.account.UserAccount;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.PanelVisibilityListener;
import app.dialog2.DrawableDialog;
import errors.ErrorDescriber;

import java.util.Objects;

/**
 * Displays Feedback Options
 */
@Deprecated
public class ContactUsFragment extends Fragment implements View.OnClickListener, Observer, MiscActivity.FragmentIdProvider {

    public static final String TAG = ContactUsFragment.class.getSimpleName();

    /**
     * These view fields are set in onCreateView and read later by the listeners, so they are only
     * valid once the view exists.
     */
    public Button phoneButton;
    public EditText feedbackInput;
    public Button submitButton;
    public String supportPhone;
    public TextView signedInAsEmail;
    public ScrollView scrollView;

    @Override
    public int getFragmentId() {
        return 118;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resolvedContent = inflater.inflate(R.layout.contact_us_fragment, null);

        scrollView = (ScrollView) resolvedContent.findViewById(com.appsflyer.R.id.scrollView);
        phoneButton = (Button) resolvedContent.findViewById(R.id.contact_phone_button);
        signedInAsEmail = (TextView) resolvedContent.findViewById(R.id.signed_in_as_email);

        feedbackInput = (EditText) resolvedContent.findViewById(R.id.contact_feedback_form);
        submitButton = (Button) resolvedContent.findViewById(R.id.contact_submit_bttn);

        return resolvedContent;
    }

    /**
     * Shared by both loaders observed in onResume; each callback detaches it only from the loader
     * named in the result, so the other registration stays until its own loader reports.
     */
    public Observer<ContentState.Result> accountListener = new Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result result) {
            Objects.toString(result);

            VolleyError error = result.error;

            if (result.isSuccess()) {
                result.loader.removeObserver(this);

                // Views are filled only when partner properties are loaded and the user is either
                // signed out or has user info loaded. A success that arrives earlier changes
                // nothing and waits for the other loader's success.
                if (!AuthManager.getInstance().isAuthenticated()
                        || UserCache.getInstance().userInfo.isLoaded()) {
                    if (AppConfig.getInstance().partnerProperties.isLoaded()) {
                        supportPhone = AppConfig.getInstance().partnerProperties.getData()
                                .getStringAttribute("Support_Phone");
                        // A missing or empty Support_Phone attribute hides the phone button
                        // entirely.
                        if (TextUtils.isEmpty(supportPhone)) {
                            phoneButton.setVisibility(View.GONE);
                        } else {
                            phoneButton.setText(supportPhone);
                            // Tapping dials only on a non-tablet with a SIM card; elsewhere the
                            // number is shown but the button does not respond.
                            if ((!AppUtils.hasTabletFlag(getResources())) && (AppUtils.hasSimCard()))
                                phoneButton.setOnClickListener(ContactUsFragment.this);
                            else
                                phoneButton.setClickable(false);
                        }

                        UserAccount account = UserCache.getInstance().userInfo.getData().getUserAccount();
                        if (null != account) {
                            signedInAsEmail.setText(account.getEmail());
                        }

                        // Submit gets its click handler only here, so feedback cannot be sent
                        // before the loaded data has been applied.
                        submitButton.setOnClickListener(ContactUsFragment.this);
                    }
                }

            } else if (result.isFailed()) {
                // A failed load shows a dialog built from the error's title and message, then
                // stops listening to that loader.
                DrawableDialog.showError(
                        ErrorDescriber.getTitle(error, ContactUsFragment.this.getResources()),
                        ErrorDescriber.getMessage(error, ContactUsFragment.this.getResources()),
                        getActivity());
                result.loader.removeObserver(this);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.feedback);
        AppConfig.getInstance().partnerProperties.observe(accountListener, this, false);
        UserCache.getInstance().userInfo.observe(accountListener, this, false);

        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.feedback, false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides any keyboard left open by the feedback field when the screen stops being visible.
        AppUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Add top margin for the fragment to not overlap toolbar, if the fragment goes to the back stack of an activity.
        if (getActivity() instanceof ContentDetailActivity) {
            ((ViewGroup.MarginLayoutParams) scrollView.getLayoutParams()).setMargins(
                    0, getResources().getDimensionPixelSize(R.dimen.height_top_toolbar), 0, 0);
        }

        // Both arguments are this fragment; onChanged below casts what it receives to
        // OperationStateItem, logging each state under TAG.
        OperationViewModel.launch(this, this, CommentOperation.class);
    }

    @Override
    public void onChanged(Object o) {
        OperationViewModel.OperationStateItem operationState = (OperationViewModel.OperationStateItem) o;
        operationState.owner.owner.logState(TAG, "onOperationStep");

        if (operationState == operationState.owner.errorPrompt) {
            // From the error prompt the operation is moved on with FALSE; every other state, idle
            // included, is moved on with TRUE at the end of the else branch.
            operationState.owner.transition(Boolean.FALSE, null, this, false);

        } else {
            // Reaching idle closes the screen, and this requires getActivity() to be non-null. The toast
            // appears only if the state before idle was success.
            if (operationState == operationState.owner.idle && getActivity() != null) {
                // The previous state tells a completed send apart from other ways of reaching
                // idle, so the toast appears only after success.
                if (operationState.owner.getPreviousState() == operationState.owner.success) {
                    // Show a toast if success.
                    Toast.makeText(getActivity(), getString(R.string.feedback_has_been_sent), Toast.LENGTH_LONG).show();
                }
                // Dismiss the fragment once the operation went idle.

                if (getActivity() instanceof PanelVisibilityListener) {
                    ((PanelVisibilityListener) getActivity()).onShown();
                }
                // Closing runs after onShown so the panel hidden on submit is restored before the
                // fragment is popped.
                getActivity().onBackPressed();
            }
            operationState.owner.transition(Boolean.TRUE, null, this, false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.contact_phone_button:
                if (!AppUtils.hasTabletFlag(getResources())) {
                    // normalizeNumber strips formatting, so a support phone written as (012)
                    // 345-67 becomes 01234567 in the tel: URI.
                    String contact_phone_button_link = PhoneNumberUtils.normalizeNumber(supportPhone);
                    Uri tel = Uri.parse("tel:" + contact_phone_button_link);
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, tel);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.sorry_you_dont_have_a_dialer), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.contact_submit_bttn:
                // Whitespace-only input counts as empty and shows the hint, recoloured with
                // color08, instead of sending.
                if (!feedbackInput.getText().toString().trim().isEmpty()) {
                    String feedbackText = feedbackInput.getText().toString().trim();

                    // Disabled before launching so a second tap cannot start another send while
                    // this one runs.
                    submitButton.setEnabled(false);

                    OperationViewModel.launchWithParam(
                            this,
                            this,
                            CommentOperation.class,
                            new CommentOperation.CommentParam(feedbackText));

                    AppUtils.hideKeyboard(getActivity());

                    if (getActivity() != null) {
                        // onHidden here pairs with the onShown call made when the operation
                        // reaches idle.
                        if (getActivity() instanceof PanelVisibilityListener)
                            ((PanelVisibilityListener) getActivity()).onHidden();
                    }

                } else {
                    feedbackInput.setHint(getResources().getString(R.string.please_enter_feedback));
                    feedbackInput.setHintTextColor(getResources().getColor(R.color.color08));
                }
                break;
            default:
                break;
        }
    }

}

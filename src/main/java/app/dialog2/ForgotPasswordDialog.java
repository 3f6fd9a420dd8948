/*
 * Lets the user ask for a password-reset email. On send, the typed address is trimmed, lowercased
 * and checked against an email pattern; a valid address goes out as a PasswordForgotRequest
 * through RequestManager, and resetCallback then either switches the dialog to its sent state or
 * shows the error text. emailSent is the shared flag: showSentState sets it, onSaveInstanceState
 * stores the email under EMAIL only when it is set, and onCreateView restores the sent state when
 * that key comes back. emailWatcher hides any error as soon as the text changes.
 */
package app.dialog2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.ValidationPatterns;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.reporting.EventStream;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.api.BaseApiRequest;
import app.api.PasswordForgotRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.config.AppConfig;
import app.dialog.BaseMessageDialog;

public class ForgotPasswordDialog extends BaseMessageDialog<ForgotPasswordDialog, ForgotPasswordDialog.Listener> implements View.OnClickListener {


    public interface Listener extends BaseMessageDialog.DismissListener<ForgotPasswordDialog> {
    }


    /**
     * content view
     */
    public EditText emailField;
    public TextView emailErrorView;
    public TextView sentMessageView;
    public Button okButton;
    public Button sendButton;

    /**
     * logic
     */
    public boolean emailSent = false;


    /**
     * Returns the field text as typed, without the trim and lowercasing applied before validation.
     * The sent message and saved state use this value.
     */
    public String getEmail() {
        return emailField.getText().toString();
    }

    /**
     * Puts the dialog into its final state: it shows the given message, swaps Send for OK, and
     * sets emailSent so that a later onSaveInstanceState keeps this state across recreation.
     * Callers pass the formatted message, not the bare address.
     */
    public final void showSentState(String emailKnown) {
        emailSent = true;
        sentMessageView.setText(emailKnown);
        sentMessageView.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
    }


    @Override
    public View createContentView(LayoutInflater inflater) {
        // The views found below are stored in fields that onClick, resetCallback and emailWatcher
        // read. onCreateView relies on super.onCreateView having run this method, because it uses
        // emailField right after that call.
        View root = inflater.inflate(R.layout.havestarz_forgotpassword_dialog, null, false);

        ((TextView) root.findViewById(R.id.no_worries_tv))
                .setText(getString(R.string.no_worries_it_happens,
                        getString(R.string.app_name)));

        emailField = (EditText) root.findViewById(R.id.email_forgot);
        // Attached once here, so any edit, including the prefill done in onCreateView, clears the
        // error message.
        emailField.addTextChangedListener(emailWatcher);
        emailErrorView = (TextView) root.findViewById(R.id.email_forgot_error);
        sentMessageView = (TextView) root.findViewById(R.id.message_sent_txv);
        sendButton = (Button) root.findViewById(R.id.send_link_btn);
        okButton = (Button) root.findViewById(R.id.ok_btn);

        sendButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        root.findViewById(R.id.cancelButton).setOnClickListener(this);

        return root;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // An EMAIL argument prefills the field; if the key is absent, getString returns null and
        // the field stays empty.
        if (getArguments() != null) {
            String email = getArguments().getString("EMAIL");
            emailField.setText(email);
        }
        // The same EMAIL key is read from two bundles: in the arguments it is only a prefill, but
        // in the saved state it is present only once the email was sent, so its presence alone
        // brings back the sent state.
        if (savedInstanceState != null && savedInstanceState.containsKey("EMAIL")) {
            showSentState(getString(R.string.an_email_has_been_sent_to, savedInstanceState.getString("EMAIL")));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.forgot_password);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.forgot_password, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only a dialog that has already sent its email saves the address; an unsent dialog gets
        // its prefill from the arguments again.
        if (emailSent) {
            outState.putString("EMAIL", getEmail());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cancelButton: {
                dismiss();
                break;
            }
            case R.id.ok_btn: {
                dismiss();
                break;
            }
            case R.id.send_link_btn: {
                // send "password reset" e-mail

                String email = emailField.getText().toString().toLowerCase().trim();

                String error = null;
                // Empty input and input that does not match EMAIL_PATTERN both produce the same
                // error message.
                if (TextUtils.isEmpty(email) || !TextUtils.isEmpty(email) && !ValidationPatterns.EMAIL_PATTERN.matcher(email).matches()) {

                    error = getString(R.string.bummer_we_did_not_recognize_that_email_address);
                }

                // error is either null or a resource string, so showing the error and sending the
                // request below never both happen on one click.
                if (!TextUtils.isEmpty(error) && emailErrorView != null) {
                    emailErrorView.setVisibility(View.VISIBLE);
                    emailErrorView.setText(error);
                }

                if (error == null) {
                    // Disabled so a second tap cannot send another request while one is pending;
                    // onError enables it again, and on success showSentState hides it.
                    sendButton.setEnabled(false);

                    final AppConfig config = AppConfig.getInstance();
                    final String resetUrlV0 = config.configuration.getData().resetPasswordLocalizedUrl;
                    final String forgotUrlV0 = config.configuration.getData().forgotPasswordLocalizedUrl;

                    String resetUrl = config.configuration.getData().resetPasswordLocalizedUrl;

                    // If no reset URL is configured, the forgot URL is used with every "/forgot"
                    // replaced by "/reset", so ".../{language}/forgot" becomes
                    // ".../{language}/reset".
                    if (TextUtils.isEmpty(resetUrl)) {
                        resetUrl = config.configuration.getData().forgotPasswordLocalizedUrl;


                        if (!TextUtils.isEmpty(resetUrl)) {
                            resetUrl = resetUrl.replace("/forgot", "/reset");
                        }
                    }

                    // resetUrl is null only when the forgot URL is null as well; in that case the
                    // placeholder is not filled in and the request is built with a null URL.
                    if (resetUrl != null) {
                        resetUrl = resetUrl.replace("{language}", config.getLocale().asQueryValue());
                    }

                    // The result comes back through resetCallback.
                    RequestManager.instance.enqueue(null, new PasswordForgotRequest(getContext(), resetCallback,
                            new PasswordForgotRequest.Operation(email, resetUrl)));
                }
            }
        }
    }

    public ResponseListener resetCallback = new ResponseListener() {


        @Override
        public boolean accept(boolean isOnline) {
            // Returns whether this dialog fragment is still alive, according to
            // AppUtils.isFragmentAlive; onSuccess and onError below touch its views.
            return AppUtils.isFragmentAlive(ForgotPasswordDialog.this);
        }

        @Override
        public void onSuccess(Object data, boolean isHit, BaseApiRequest.RequestParams requestParams) {
            // Sets the inherited dismissPending flag, shows the confirmation built from the raw
            // field text, and disables the field so the address can no longer be edited.
            dismissPending = true;
            showSentState(getString(R.string.an_email_has_been_sent_to, getEmail()));
            emailField.setEnabled(false);
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams requestParams) {
            // Enables Send again so the user can retry; every failure shows the same
            // unrecognized-address message, whatever the VolleyError.
            sendButton.setEnabled(true);

            TextView emailErrorView = ForgotPasswordDialog.this.emailErrorView;
            String code = getString(R.string.bummer_we_did_not_recognize_that_email_address);

            if (!TextUtils.isEmpty(code) && emailErrorView != null) {
                emailErrorView.setVisibility(View.VISIBLE);
                emailErrorView.setText(code);
            }
        }

        @Override
        public void onResult(Object data, boolean isHit, BaseApiRequest.RequestParams requestParams) {

        }
    };

    public TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clears the error on any edit, so a message from a failed check or request goes away
            // once the user types.
            TextView errorView = emailErrorView;
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
                errorView.setText("");
            }
        }
    };


    @Override
    public int getBackgroundRes() {
        return android.R.color.transparent;
    }

    public static final String TAG = ForgotPasswordDialog.class.getSimpleName();
}

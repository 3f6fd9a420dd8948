/*
 * Signs a guest in with an email and password. The login button and the keyboard's login or Done
 * action both call attemptLogin, which stores the trimmed email in default shared preferences,
 * raises the wait overlay and asks AuthManager's affiliateInitRetry to load with those
 * credentials. A failed load comes back through onLoadError, which lowers the overlay and always
 * shows an inline invalid-credentials message. Depending on the HTTP status, it may also show a
 * general error. The isLoading flag links the overlay to the pending request across recreation:
 * both onSaveInstanceState overloads write it, and onCreate reads it back. Typing in either field
 * hides the inline error again.
 */
package com.alroto.handheld;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.material.internal.CheckableImageButton;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.ClearTextInputLayout;

import java.net.HttpURLConnection;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;

import app.config.AuthManager;

import app.dialog.PanelVisibilityListener;

import errors.ErrorDescriber;

import app.filterdrawer.UiHelpers;

import app.login.NoOpTouchListener;

import user.ActivationCodeRequest;

public class GuestLoginActivity extends AffiliateLoginActivity implements PanelVisibilityListener {

    /**
     * Wait overlay. onHidden makes it VISIBLE while a request runs, and onShown sets it to GONE so
     * it takes no layout space.
     */
    public View waitLayout;
    public TextView errorText;
    public EditText passwordInput;
    public EditText usernameInput;
    /**
     * True from the moment attemptLogin sends a request until onLoadError runs. It is the only
     * part of the login state that survives recreation.
     */
    public boolean isLoading;
    /**
     * Used only in onCreate, where its checkable toggle button is looked up and its height and
     * touch handling are adjusted.
     */
    public ClearTextInputLayout passwordLayout;

    @Override
    public void onShown() {
        waitLayout.setVisibility(View.GONE);
    }

    @Override
    public void onHidden() {
        waitLayout.setVisibility(View.VISIBLE);
    }

    public static void attemptLogin(final GuestLoginActivity activity) {
        String username = activity.usernameInput.getText().toString().trim();
        if (!"".equals(username)) {
            // isLoading stays true until onLoadError clears it. onSaveInstanceState saves it so a
            // recreated screen keeps the overlay up.
            activity.isLoading = true;
            // Called directly rather than as a panel callback, so the overlay is up before the
            // request starts.
            activity.onHidden();

            // save a value received from user input
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("com.alroto.androidtv.flow.login.email", username).commit();

            // The username is stored before the request, so it is kept even if the login then
            // fails.
            // loadListener is already subscribed with the activity's lifecycle in onCreate.
            AuthManager.getInstance().affiliateInitRetry.load(null,
                    new ActivationCodeRequest.ActivationCodeKey(null, username, activity.passwordInput.getText().toString()), true);

        } else {
            // The message goes on the email field itself; errorText is left as it was.
            activity.usernameInput.setError(activity.getString(R.string.incorrect_email_or_password_please_try_again));
        }
    }

    @Override
    public void onLoadError(final VolleyError error) {
        // The flag and overlay are cleared before any branch below, so the user can retry whatever
        // error is then shown.
        isLoading = false;
        onShown();
        String content = null;

        // The body is decoded only when a response exists. A decoding failure or null data is
        // caught and leaves content null, which sends a 500 down the generic-error path.
        if (error.networkResponse != null) {
            try {
                content = new String(error.networkResponse.data, "UTF-8");
            } catch (Exception ex) {
                content = null;
            }
        }

        // Set before the status checks, so every failure shows this inline message, even one with
        // no network response at all.
        errorText.setText(R.string.invalid_user_name_and_or_password_please_try_again);
        errorText.setVisibility(View.VISIBLE);

        // Outcomes by status: a 500 whose body contains "Credentials not valid" keeps only the
        // inline message, and any other 500 also gets ErrorDescriber's error. A 400 adds nothing.
        // Anything else, including a failure with no response, also gets ErrorDescriber's error.
        if ((error.networkResponse != null) && (error.networkResponse.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)) {
            if ((content != null) && content.contains("Credentials not valid")) {
                error.getMessage();
            } else {
                ErrorDescriber.showError(error, getResources());
            }
        } else if ((error.networkResponse != null) && (error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST)) {
            // a bad request needs no further error message
        } else {
            ErrorDescriber.showError(error, getResources());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guest_login);
        waitLayout = findViewById(R.id.wait_layout);
        passwordLayout = findViewById(R.id.password_layout);

        Button button = (Button)findViewById(R.id.login_btn);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                attemptLogin(GuestLoginActivity.this);
            }
        });
        errorText = (TextView)findViewById(R.id.error_text);

        usernameInput = (EditText)findViewById(R.id.username);
        usernameInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(final Editable s) {
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // INVISIBLE rather than GONE keeps the error line's space, so the form does not
                // shift while the user types.
                errorText.setVisibility(View.INVISIBLE);

            }
        });

        passwordInput = (EditText)findViewById(R.id.password);
        // Registers a custom IME action id with an upper-cased label. onEditorAction accepts that
        // id or the standard Done action.
        passwordInput.setImeActionLabel(getString(R.string.login).toUpperCase(),
                R.id.action_login);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if ((R.id.action_login == actionId) || (EditorInfo.IME_ACTION_DONE == actionId)) {
                    attemptLogin(GuestLoginActivity.this);
                    // Returning true consumes the action, so the keyboard does not also apply its
                    // default handling.
                    return true;
                }

                return false;
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(final Editable s) {
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                errorText.setVisibility(View.INVISIBLE);

            }
        });

        if (passwordInput != null) {
            // The toggle is searched for inside passwordLayout. Zeroing its minimum height and the
            // field's minimum heights lets both shrink to their content.
            CheckableImageButton toggle = (CheckableImageButton) UiHelpers.findCheckableButton(passwordLayout);
            toggle.setMinimumHeight(0);
            passwordInput.setMinHeight(0);
            passwordInput.setMinimumHeight(0);
            toggle.setOnTouchListener(NoOpTouchListener.INSTANCE);
        }

        AuthManager.getInstance().affiliateInitRetry.subscribe(this, loadListener);

        // A saved true re-raises the overlay after recreation. The key is the class's simple name,
        // the same key both onSaveInstanceState overloads write, and a missing key reads as false.
        final boolean isLoading = (savedInstanceState != null)
                && savedInstanceState.getBoolean(GuestLoginActivity.class.getSimpleName(), false);
        if (isLoading) {
            this.isLoading = isLoading;
            onHidden();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final EventStream gas = EventStream.getInstance();
        // Sent on every resume, including a return from another screen, to both EventStream and
        // AnalyticsHelper.
        gas.sendViewedScreenEvent(EventStreamScreen.login_starz_guest);
        AnalyticsHelper.getInstance()
                .sendScreenViewEvent(ScreenId.login_starz_guest, false);
    }

    /**
     * The PersistableBundle overload is only called for activities declared to persist across
     * reboots, so both overloads store the same flag.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState, final PersistableBundle outPersistentState) {
        outState.putBoolean(GuestLoginActivity.class.getSimpleName(), isLoading);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(GuestLoginActivity.class.getSimpleName(), isLoading);
        super.onSaveInstanceState(outState);
    }

}

/*
 * Base for sign-in style form screens: it finds the optional email, password and name fields in
 * the subclass's layout, wires listeners that clear inline errors as the user types, and offers
 * helpers that validate fields and show errors. Progress calls go to the hosting activity only
 * when it is a ProgressHost, and error dialogs are shown through DrawableDialog with this fragment
 * as listener provider, so a dismissal reaches AuthenticationActivity.handleFlowResult. The
 * PausableExecutor is flagged paused in onPause and resumed in onResume. Subclasses supply the
 * title used when a dialog has none.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.internal.CheckableImageButton;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.ValidationPatterns;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.ui.specialcomponent.ClearTextInputLayout;

import app.dialog.BaseMessageDialog;
import app.dialog.ProgressHost;
import app.dialog2.DrawableDialog;
import app.filterdrawer.UiHelpers;
import app.update.InputFilters;
import app.update.PausableExecutor;

public abstract class AuthFormFragment extends Fragment implements BaseMessageDialog.ListenerProvider, AuthenticationActivity.FlowStep, PausableExecutor.PausableExecutorOwner {
    public static final int NO_ERROR_CODE = 0;
    /**
     * Owned by this fragment and handed out through getExecutor; its paused state follows the
     * fragment's pause and resume.
     */
    public final PausableExecutor helper = new PausableExecutor(this);
    public EditText emailInput;
    public ClearTextInputLayout emailLayout;
    public EditText passwordInput;
    public ClearTextInputLayout passwordLayout;
    public EditText nameInput;
    public ClearTextInputLayout nameLayout;
    public TextView passwordError;
    public TextView emailError;
    /**
     * Returned from provideListener for every dialog; on dismissal it casts the host to
     * AuthenticationActivity and reports back through handleFlowResult.
     */
    public DrawableDialog.DrawableDialogListener resultListener = new DrawableDialog.DrawableDialogListener() {
        @Override
        public void onDismissed(DrawableDialog drawableDialog) {
            AuthenticationActivity activity = (AuthenticationActivity) AuthFormFragment.this.getActivity();
            activity.handleFlowResult(true, AuthFormFragment.this, false);
        }
    };

    @Override
    public PausableExecutor getExecutor() {
        return helper;
    }

    public abstract String getDefaultTitle();

    public String getPassword() {
        // Returns the raw text, not trimmed, so surrounding spaces count toward the length check
        // in validatePassword.
        return passwordInput == null ? null : passwordInput.getText().toString();
    }

    public void hideProgress() {
        if (getActivity() instanceof ProgressHost) ((ProgressHost) getActivity()).hideProgress();
    }

    public void clearEmailError() {
        setEmailError("");
    }

    public void setEmail(String email) {
        if (emailInput == null) return;
        emailInput.setText(email);
    }

    /**
     * An empty or null message hides the label with INVISIBLE rather than GONE, so the label keeps
     * its space and the form does not shift when errors come and go.
     */
    public void setEmailError(String errorMsg) {
        if (emailError == null) return;
        emailError.setText(errorMsg);
        if (TextUtils.isEmpty(errorMsg)) {
            emailError.setVisibility(View.INVISIBLE);
        } else {
            emailError.setVisibility(View.VISIBLE);
        }
    }


    public void setPasswordError(CharSequence passwordErrorMsg) {
        if (passwordError == null) return;
        passwordError.setText(passwordErrorMsg);
        if (TextUtils.isEmpty(passwordErrorMsg)) {
            passwordError.setVisibility(View.INVISIBLE);
        } else {
            passwordError.setVisibility(View.VISIBLE);
        }
    }

    public void showBrandNotAvailable() {
        // The title is upper-cased after the app name is formatted in, so the inserted name is
        // upper-cased too.
        showErrorDialog(getString(R.string.brand_not_available, getString(com.leanplum.fcm.R.string.app_name)).toUpperCase(),
                getString(R.string.brand_online_streaming_services_are_only_available_through, getString(com.leanplum.fcm.R.string.app_name)));
    }

    public void showErrorDialog(String title, String message) {
        // Progress is hidden before the liveness check, so a spinner is cleared even when the
        // fragment is too far gone to show the dialog.
        hideProgress();
        if (!AppUtils.isFragmentAlive(this)) return;
        // A null or empty title falls back to the subclass's getDefaultTitle.
        DrawableDialog.showError(TextUtils.isEmpty(title) ? getDefaultTitle() : title, message, this);
    }

    public void showGenericError() {
        showErrorDialog(null, getString(R.string.oops_something_went_wrong));
    }

    public void showSubscriptionError(int errorCode, String errorMsg) {
        // Only code -2002 swaps the caller's message for the localized string resource; any other
        // code shows errorMsg as given.
        showErrorDialog(null, errorCode == -2002 ? getString(R.string.your_subscription_has_lapsed_best_movies_locale) : errorMsg);
    }

    public void showProgress() {
        if (getActivity() instanceof ProgressHost) {
            ((ProgressHost) getActivity()).showProgress();
        }
    }

    public String getEmail() {
        // Lower-cased and trimmed the same way validateEmail normalizes, so the value returned is
        // the one that was checked.
        return emailInput == null ? null : emailInput.getText().toString().toLowerCase().trim();
    }

    /**
     * Validates the email field and shows an error message where applicable.
     *
     * @param emailImportant when false, a blank email field raises an error.
     * @return true when no error was found.
     */
    public boolean validateEmail(boolean emailImportant) {
        // Returns false without touching the error label when the fragment is not alive.
        if (!AppUtils.isFragmentAlive(this)) return false;
        String userEmail = emailInput.getText().toString().toLowerCase().trim();
        String e = null;
        if (TextUtils.isEmpty(userEmail) && !emailImportant) {
            e = getString(R.string.please_enter_your_email_address);
        } else if (!TextUtils.isEmpty(userEmail) && !ValidationPatterns.EMAIL_PATTERN.matcher(userEmail).matches()) {
            e = getString(R.string.please_use_a_valid_email_address);
        }
        // A null message here hides the label, so a passing check also clears any earlier error.
        setEmailError(e);
        return e == null;
    }

    /**
     * Validates the password field and shows an error message where applicable.
     *
     * @param isImportant when false, a blank password field raises an error.
     * @return true when no error was found.
     */
    public boolean validatePassword(boolean isImportant) {
        String passwordString = passwordInput.getText().toString();
        String passwordErrorString = null;
        // A non-blank password shorter than six characters always fails, for example "abc" with
        // length 3; a blank one fails only when isImportant is false.
        if ((!TextUtils.isEmpty(passwordString) && passwordString.length() < 6) || (TextUtils.isEmpty(passwordString) && !isImportant)) {
            passwordErrorString = getString(R.string.password_must_be_at_least_six_character_or_more);
        }
        setPasswordError(passwordErrorString);
        return passwordErrorString == null;
    }

    @Override
    public void onPause() {
        // Marks the executor paused. onResume resumes it.
        helper.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.resume();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Each lookup yields null when the subclass layout lacks that view, which is why every
        // later block is guarded.
        emailInput = v.findViewById(R.id.email_et);
        passwordInput = v.findViewById(R.id.password_et);
        nameInput = v.findViewById(R.id.name_et);
        emailLayout = v.findViewById(R.id.email_layout);
        passwordLayout = v.findViewById(R.id.password_layout);
        nameLayout = v.findViewById(R.id.name_layout);
        passwordError = v.findViewById(R.id.password_error);
        emailError = v.findViewById(R.id.email_message_error);
        if (passwordLayout != null && passwordInput != null) {
            // Heights and padding are zeroed or reduced on the layout's checkable button and on
            // the input to tighten the field's vertical spacing.
            CheckableImageButton b = (CheckableImageButton) UiHelpers.findCheckableButton(passwordLayout);
            b.setMinimumHeight(0);
            passwordInput.setMinHeight(0);
            passwordInput.setMinimumHeight(0);
            passwordLayout.setPadding(passwordLayout.getPaddingLeft(), 0, 0, 10);
            passwordInput.setPadding(passwordInput.getPaddingLeft(), 0, 0, -10);
            // The toggle button gets NoOpTouchListener, replacing any touch listener set on it
            // before.
            b.setOnTouchListener(NoOpTouchListener.INSTANCE);
            passwordInput.setOnFocusChangeListener(new AuthFormPasswordFocusListener(this));
            passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit clears the password error, so a message from validatePassword lasts
                    // only until the next keystroke.
                    setPasswordError("");
                }
            });
            if (passwordError != null) {
                // LinkMovementMethod makes any links in the password error text clickable.
                passwordError.setMovementMethod(new LinkMovementMethod());
            }
        }
        if (emailLayout != null && emailInput != null) {
            emailInput.setMinHeight(0);
            emailInput.setMinimumHeight(0);
            emailInput.setOnFocusChangeListener(new AuthFormEmailFocusListener(this));
            // setFilters replaces the whole filter array, so this single filter is the only one on
            // the email field.
            emailInput.setFilters(new InputFilter[]{InputFilters.filter});
            emailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit hides the email error, matching the password field's behaviour.
                    clearEmailError();
                }
            });
            // The editor-action listener is attached to the email field only.
            TextView.OnEditorActionListener imeDoneListener = new ImeDoneListener(this);
            if (emailInput != null) {
                emailInput.setOnEditorActionListener(imeDoneListener);
            }
        }
    }

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog baseMessageDialog) {
        return resultListener;
    }

}

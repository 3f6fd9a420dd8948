/*
 * Collects an email address, checks it while the user edits and leaves the field, and on submit
 * launches an AccountSyncOperation with it while a wait layout covers the form. EmailFocusListener
 * and EditorActionListener call validate, which writes its message through showError, and any edit
 * clears the message. onChanged receives each operation step. It hides the wait layout once the
 * operation goes idle and dismisses when the step before idle was success. Skip and close dismiss
 * without submitting.
 */
package app.dialog2;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.ValidationPatterns;
import com.alroto.android.starzcommon.operationhelper.AccountSyncOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.specialcomponent.ClearTextInputLayout;

import app.dialog.BaseMessageDialog;
import app.update.InputFilters;
import user.UserAccountRequest;

public class EmailEntryDialog extends BaseMessageDialog<EmailEntryDialog, EmailEntryDialog.EmailEntryListener> implements View.OnClickListener, androidx.lifecycle.Observer
{
    public static final String TAG = EmailEntryDialog.class.getSimpleName();
    public ClearTextInputLayout emailLayout;
    public EditText emailField;
    public TextView errorMessage;

    @Override
    public View createContentView(@NonNull LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.email_entry, null);
    }

    @Override
    public int getBackgroundRes()
    {
        return R.color.base_info_dialog_overlay;
    }

    /**
     * An empty or null message hides the text as INVISIBLE, so it keeps its space and the layout
     * does not shift; calls before the view is bound do nothing.
     */
    public void showError(String error)
    {
        TextView textView = errorMessage;
        if (textView != null)
        {
            textView.setText(error);
            if (TextUtils.isEmpty(error))
            {
                errorMessage.setVisibility(View.INVISIBLE);
            }
            else
            {
                errorMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    //return true when the entered address is acceptable
    public final boolean validate(boolean ignoreEmpty)
    {
        // Returns false without reading any view once the fragment is no longer alive.
        if (!AppUtils.isFragmentAlive(this))
        {
            return false;
        }

        boolean ok = true;
        String error = null;
        // The text is lowercased and trimmed before checking, so surrounding spaces and upper-case
        // letters never cause a failure.
        String addr = emailField.getText().toString().toLowerCase().trim();
        if (!TextUtils.isEmpty(addr) && !ValidationPatterns.EMAIL_PATTERN.matcher(addr).matches())
                {
                    error = getString(R.string.please_use_a_valid_email_address);
                }
        // An empty field is an error only when ignoreEmpty is false; with true it returns true and
        // clears the message, and a non-empty field fails only on the pattern.
        if (TextUtils.isEmpty(addr) && !ignoreEmpty)
        {
            error = getString(R.string.please_enter_your_email_address);
        }
        showError(error);
        if (error != null)
        {
            ok = false;
        }
        return ok;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        emailField = view.findViewById(R.id.email_et);
        emailLayout = view.findViewById(R.id.email_layout);
        errorMessage = view.findViewById(R.id.email_message_error);
        if (emailLayout != null && emailField != null)
        {
            emailField.setMinHeight(0);
            emailField.setMinimumHeight(0);
            emailField.setOnFocusChangeListener(new EmailFocusListener(this));
            emailField.setFilters(new InputFilter[]{InputFilters.filter});
            emailField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Any edit clears the message, so an error stays only until the user changes
                    // the text.
                    showError("");
                }
            });
            emailField.setOnEditorActionListener(new EditorActionListener(this));
        }

        //check whether an account operation is pending
        OperationViewModel.launch(this, this, AccountSyncOperation.class);

        AccountSyncOperation aso = OperationViewModel.getOperation(this, AccountSyncOperation.class);
        if (aso != null)
        {
            getView().findViewById(R.id.wait_layout).setVisibility(View.VISIBLE);
            AppUtils.hideKeyboard(requireActivity());
        }

        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        view.findViewById(R.id.btn_skip).setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onChanged(Object stateItem)
    {
        OperationViewModel.OperationStateItem operationStateItem = (OperationViewModel.OperationStateItem) stateItem;
        OperationViewModel.OperationState s = operationStateItem.owner;
        s.owner.logState(TAG, "onOperationStep");
        // success calls transition with TRUE, errorPrompt calls it with FALSE, and every other
        // step calls it with TRUE.
        if (operationStateItem == s.success)
        {
            s.transition(Boolean.TRUE, null, this, false);
        }
        else if (operationStateItem == s.errorPrompt)
        {
            s.transition(Boolean.FALSE, null, this, false);
        }
        else if (operationStateItem == s.idle)
        {
            getView().findViewById(R.id.wait_layout).setVisibility(View.GONE);
            //check success
            if (s.getPreviousState() == s.success)
            {
                dismiss();
            }
            s.transition(Boolean.TRUE, null, this, false);
        }
        else
        {
            s.transition(Boolean.TRUE, null, this, false);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_skip:
            case R.id.close:
                dismiss();
                break;

            case R.id.btn_submit:
                if (validate(false))
                {
                    // Uses the same lowercase and trim as validate, so the submitted address is
                    // the one that passed the check.
                    String email = emailField.getText().toString().toLowerCase().trim();
                    UserAccountRequest.AccountParams params = new UserAccountRequest.AccountParams(1, email, null, null, null, null);
                    OperationViewModel.launchWithParam(this, this, AccountSyncOperation.class, params);
                    // The wait layout stays visible until onChanged sees the operation go idle.
                    getView().findViewById(R.id.wait_layout).setVisibility(View.VISIBLE);
                    AppUtils.hideKeyboard(requireActivity());
                }
                break;

            default:
                break;
        }
    }

    public interface EmailEntryListener extends BaseMessageDialog.DismissListener<EmailEntryDialog>
    {
    }
}

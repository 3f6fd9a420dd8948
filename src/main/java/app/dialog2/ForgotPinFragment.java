/*
 * PIN entry dialog for an existing PIN that also offers to send a reminder. Once four digits are
 * entered, ForgotPinWatcher passes the PIN to the callback and dismisses. The forgot link swaps
 * this dialog for a confirmation dialog in one transaction placed on the back stack. Confirming
 * there calls onPositive, which sets reminderSent and launches a PinOperation with SEND_REMINDER.
 * onChanged reacts to the operation states, and on idle it re-enables the reminder link and hides
 * the error text.
 */
package app.dialog2;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.ParentalPinRequest;
import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PinOperation;

public class ForgotPinFragment extends PinDialog implements HostFragment.Listener {

    public static final String TAG4 = ForgotPinFragment.class.getSimpleName();
    public TextView forgotButton;
    public View forgotContainer;

    /**
     * Only affects which title and description onCreateView picks, and fromPlayOrDownload takes
     * precedence over it.
     */
    public boolean reminderSent = false;

    public View.OnClickListener forgotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fragment manager comes from the parent fragment when set, otherwise from getActivity(). If neither provides
            // one, the click does nothing.
            androidx.fragment.app.FragmentManager fm = null;
            if (ForgotPinFragment.this.getParentFragment() != null) {
                fm = ForgotPinFragment.this.getParentFragment().getChildFragmentManager();
            } else if (ForgotPinFragment.this.getActivity()!= null) {
                fm = ForgotPinFragment.this.getActivity().getSupportFragmentManager();
            }
            if (null != fm) {
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                // Recording the removal on the back stack lets back navigation reverse it and
                // bring this dialog back; the confirm dialog is added in the same transaction ft.
                ft.addToBackStack(ForgotPinFragment.this.getTag());
                ft.remove(ForgotPinFragment.this);
                dismissPending = true;
                Resources r = ForgotPinFragment.this.getResources();
                String title = r.getString(R.string.forgot_your_pin);
                String message = r.getString(R.string.no_worries_we_can_send_a_reminder_to);
                String userName = HostFragment.getUserName();
                // The message shown is the reminder text, then a space, then the user name from
                // HostFragment.
                BaseMessageDialog.show(ConfirmDialog.newInstance(HostFragment.class, HostFragment.Listener.class, title, message + " " + userName,
                        r.getString(R.string.send_now),
                        r.getString(R.string.cancel), null), null, null, ft);
            }
        }
    };

    public static void show(final boolean fromPlayOrDownload, boolean doCreate, final androidx.lifecycle.LifecycleOwner instance, final String action) {
        // Creation and display go through the inherited newInstance, with ForgotPinCallback passed
        // as the listener type.
        newInstance(ForgotPinFragment.class, ForgotPinCallback.class, fromPlayOrDownload, doCreate, instance, action);
    }
    
    @Override
    public void onDismissed(HostFragment me) {
        HostFragment dialog = (HostFragment)me;
    }

    @Override
    public TextWatcher createPinWatcher(View nextFocusView) {
        return new ForgotPinWatcher(this, nextFocusView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Title order: entry from play or download comes first, then the reminder-sent text with
        // the user name, then the parental-controls default.
        if(fromPlayOrDownload) {
            titleView2.setText(activity.getString(R.string.please_enter_your_pin));
            descriptionView.setText((activity.getString(R.string.enter_your_pin_to_continue)));
        } else if(reminderSent) {
            titleView2.setAllCaps(false);
            titleView2.setTextSize(22);
            titleView2.setText(getString(R.string.your_pin_has_been_sent_to, HostFragment.getUserName()));
            descriptionView.setText(getString(R.string.now_give_us_your_digits_enter_your_pin_below));
        } else {
            titleView2.setText(activity.getString(R.string.parental_controls));
            descriptionView.setText(activity.getString(R.string.enter_your_pin_to_update_your_parental_controls));
        }
        forgotContainer = view.findViewById(R.id.forgotll);
        forgotContainer.setVisibility(View.VISIBLE);
        forgotButton = view.findViewById(R.id.forgot_button_tv);
        forgotButton.setOnClickListener(forgotClickListener);
        // The last field's watcher has no focus target, so after an edit it only tries to complete
        // the PIN once all four fields are filled.
        pin4.addTextChangedListener(new ForgotPinWatcher(this, null));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        // Launches PinOperation with no parameter as soon as the view exists, so onChanged starts
        // receiving its states.
        OperationViewModel.launch(ForgotPinFragment.this, this, PinOperation.class);
    }

    @Override
    public void onChanged(Object stateItem) {
        OperationViewModel.OperationStateItem state = (OperationViewModel.OperationStateItem) stateItem;
        OperationViewModel.OperationState oState = state.owner;
        oState.owner
                .logState(
                        TAG4,
                        "onOperationStep")
        ;
        // Only errorPrompt passes false to transition; idle and every other state pass true.
        boolean truth = true;
        if(stateItem == oState.idle) {
            // On idle the reminder link is enabled, the error text hidden and the link relabelled
            // with the resend text.
            forgotContainer.setEnabled(true);
            errorText.setVisibility( View.GONE);
            forgotContainer.setEnabled(true);
            forgotButton.setText(R.string.resent_reminder);
        } else if(stateItem == oState.errorPrompt) {
            truth = false;
        }

        oState.transition(truth, null, this, false);
    }

    /**
     * Sends a PIN reminder once the user confirms.
     */
    @Override
    public void onPositive(final HostFragment dialog) {
        HostFragment hostFrag = (HostFragment) dialog;
        if (ForgotPinFragment.this.getActivity() == null) {
            hostFrag.getActivity();
        }
        // Set before the launch so that when this fragment's view is rebuilt, for example on
        // returning through the back stack, onCreateView shows the reminder-sent title.
        reminderSent = true;
        // A reminder request carries no PIN, so the value is null.
        PinOperation.PinParam pinParam = new PinOperation.PinParam(ParentalPinRequest.Action.SEND_REMINDER, null);
        OperationViewModel.launchWithParam(ForgotPinFragment.this, this, PinOperation.class, pinParam);
    }

    @Override
    public void onNegative(final HostFragment dialog) {
        HostFragment hostFragment = (HostFragment) dialog;
    }


    public interface ForgotPinCallback extends DismissListener {
        void onPinComplete(ForgotPinFragment instance, String pin);
    }

}  // end ForgotPinFragment

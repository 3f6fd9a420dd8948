/*
 * Shows a four-field PIN entry dialog for creating a new PIN. The inherited fields pass focus
 * along through PinFocusWatcher, and the last field points at a submit button that is made visible
 * here. Tapping submit reads and checks the PIN, then launches a PinOperation with the CREATE
 * action, with this fragment as owner and observer. onChanged then reacts to each operation state:
 * on success the PIN goes to the callback's onPinCreated and the dialog is marked for a pending
 * dismiss, while idle dismisses directly.
 */
package app.dialog2;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.api.ParentalPinRequest;
import app.dialog.BaseMessageDialog;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PinOperation;

public class CreatePinFragment extends PinDialog {
    public static final String TAG3 = CreatePinFragment.class.getSimpleName();
    public Button submitButton;

    @Override
    public TextWatcher createPinWatcher(View nextFocusView) {
        // Each field's watcher moves focus to nextFocusView after an edit, but only while some
        // field is not exactly one character long.
        return new PinFocusWatcher(this, nextFocusView);
    }

    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // pinValue is stored before validation so that onChanged can hand the same value to
            // onPinCreated once the operation succeeds.
            pinValue = getPin();
            if(isPinValid()) {
                OperationViewModel.launchWithParam(CreatePinFragment.this,CreatePinFragment.this, PinOperation.class, new PinOperation.PinParam(ParentalPinRequest.Action.CREATE, pinValue));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        descriptionView.setText(activity.getString(R.string.enter_a_pin_number_to_create_your_passcode));
        submitButton = view.findViewById(R.id.submitPin);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(submitClickListener);
        // The extra watcher on the last field moves focus to the submit button only while another
        // field still lacks its single character.
        pin4.addTextChangedListener(new PinFocusWatcher(this, submitButton));
        return view;
    }

    public interface CreatePinCallback extends BaseMessageDialog.DismissListener {
        void onPinCreated(String pin);
    }

    @Override
    public void onChanged(Object stateItem) {
        OperationViewModel.OperationStateItem state = (OperationViewModel.OperationStateItem) stateItem;
        OperationViewModel.OperationState oState = state.owner;
        oState.owner
                .logState(
                        TAG3,
                        "onOperationStep")
        ;
        // Only an error prompt is passed to transition with false; success, idle and every other
        // state pass true.
        if(stateItem == oState.errorPrompt) {
            oState.transition(false, null, this, false);
        }
        else {
            // The cast assumes the attached listener implements CreatePinCallback; any other
            // listener type throws ClassCastException here.
            if(stateItem == oState.success) {
                ((CreatePinCallback)listener).onPinCreated(pinValue);
                dismissPending = true;
            } else if(stateItem == oState.idle) {
                dismiss();
            }
            oState.transition(true, null, this, false);
        }
    }

}

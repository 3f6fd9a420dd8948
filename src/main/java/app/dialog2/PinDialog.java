/*
 * Abstract base for four-digit PIN entry dialogs, generic over the concrete dialog and its dismiss
 * listener. onCreateView reads the showError and fromPlayOrDownload arguments that newInstance
 * writes. It binds four PINDigitEditText fields, chains each to the next through the subclass's
 * createPinWatcher, and gives all four a shared key listener and their own back-press listener.
 * onViewCreated then launches a PinOperation with this dialog as observer, and onActivityResult
 * passes results back to OperationViewModel. Subclasses read the entry with getPin and check it
 * with isPinValid.
 */
package app.dialog2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.dialog.BaseMessageDialog;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PinOperation;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.view.PINDigitEditText;

public abstract class PinDialog<D extends PinDialog<D, DL>, DL extends BaseMessageDialog.DismissListener<D>> extends BaseMessageDialog<D, DL> implements Observer<OperationViewModel.OperationStateItem> {
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Adjusts the window built by the base class; a dialog without a window is returned
        // unchanged.
        Dialog dialog = super.onCreateDialog(bundle);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(5);
            if (!AppUtils.isLandscape(getResources()) && AppUtils.isTabletDevice(getActivity())) {
                // -1 is MATCH_PARENT, so the window fills the screen in width and height.
                dialog.getWindow().setLayout(-1, -1);
            } else {
                dialog.getWindow().setLayout(-1, -1);
            }
        }
        return dialog;
    } // onCreateDialog()

    @SuppressLint("InflateParams")
    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.pin_dialog, null, false);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = super.onCreateView(layoutInflater, viewGroup, bundle);

        // Without an attached activity the digit fields stay unbound and the view is returned as
        // the base class built it.
        if((activity = getActivity()) == null) {
            return rootView;
        }

        Bundle argumentBundle = getArguments();
        if(argumentBundle != null) {
            // Both default to false when missing; newInstance always writes both.
            showError = argumentBundle.getBoolean("showError", false);
            fromPlayOrDownload = argumentBundle.getBoolean("fromPlayOrDownload", false);
        }

        ImageView closeImageView = rootView.findViewById(R.id.close_bttn);
        // The close button is optional in the layout; when present it dismisses the dialog.
        if(closeImageView != null) {
            closeImageView.setOnClickListener(closeClickListener);
        }

        titleView2 = rootView.findViewById(R.id.title);
        descriptionView = rootView.findViewById(R.id.description);

        pin1 = rootView.findViewById(R.id.pin1);
        pin2 = rootView.findViewById(R.id.pin2);
        pin3 = rootView.findViewById(R.id.pin3);
        pin4 = rootView.findViewById(R.id.pin4);

        {
            // Each watcher receives the following field, so the chain runs from pin1 to pin4; pin4
            // gets no watcher because no field follows it.
            pin1.addTextChangedListener(createPinWatcher(pin2));
            pin1.setOnBackPressedListener(new PinBackPressedListener(this));
            pin1.setOnKeyListener(keyListener);
            // Runs on every layout of pin1, not just the first, so the keyboard is requested again
            // each time unless the restore branch applies.
            pin1.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){ @Override
            public void onLayoutChange(View view, int vl, int vt, int vr, int vb, int ol, int ot, int oe, int ob) {
                if ((pin1 != null) && (getContext() != null)) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService("input_method");
                    if (inputMethodManager != null) {
                        // on the first layout after a restore, keep the keyboard hidden and focus the title instead
                        if ((AppUtils.isTabletDevice(getActivity())) && (!!AppUtils.isLandscape(getResources())) && (initialFocus) && (bundle != null)) {
                            // Applies only on tablets in landscape; clearing initialFocus means
                            // every later layout shows the keyboard instead.
                            titleView2.setFocusable(true);
                            titleView2.setFocusableInTouchMode(true);
                            titleView2.requestFocus();
                            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                            initialFocus = false;
                        } else {
                            inputMethodManager.showSoftInput(pin1, 1);
                        }
                    }
                }
            }});
        }
        {
            pin2.addTextChangedListener(createPinWatcher(pin3));
            pin2.setOnKeyListener(keyListener);
            pin2.setOnBackPressedListener(new PinBackPressedListener(this));
        }
        {
            pin3.addTextChangedListener(createPinWatcher(pin4));
            pin3.setOnKeyListener(keyListener);
            pin3.setOnBackPressedListener(new PinBackPressedListener(this));
        }
        {
            pin4.setOnKeyListener(keyListener);
            pin4.setOnBackPressedListener(new PinBackPressedListener(this));
        }

        errorText = rootView.findViewById(R.id.error_text);
        // The error text is only made visible here; the key listener hides it again on any key.
        if (showError) {
            errorText.setVisibility(View.VISIBLE);
        }
        return rootView;
    } // onCreateView()


    public String getPin() {
        // Joins the trimmed digits in field order; an empty field adds nothing, so e.g. 1, empty,
        // 3, 4 gives "134". Check isPinValid for a full four digits.
        return pin1.getText().toString().trim() + pin2.getText().toString().trim() + pin3.getText().toString().trim() + pin4.getText().toString().trim();
    }

    public boolean isPinValid() {
        // && stops at the first invalid field, so only that field gets an error mark; e.g. with
        // pin2 empty, pin3 and pin4 are not checked.
        return (validateDigit(pin1) && validateDigit(pin2) && validateDigit(pin3) && validateDigit(pin4));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to OperationViewModel for PinOperation, matching the launch in
        // onViewCreated.
        OperationViewModel.handleResult(this, requestCode, resultCode, PinOperation.class);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        // Starts the PIN operation once the view exists, passing this dialog for both arguments;
        // the dialog is an Observer of OperationStateItem.
        OperationViewModel.launch(this, this, PinOperation.class);
    }

    @Override
    public int getBackgroundRes() {
        int colorRes = android.R.color.transparent;
        return colorRes;
    }

    public abstract TextWatcher createPinWatcher(View next);

    public static final String TAG = PinDialog.class.getSimpleName();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <DL, D extends PinDialog> void newInstance(Class<D> dialogClass, Class<DL> listenerClass, boolean showError, boolean fromDownload, androidx.lifecycle.LifecycleOwner host, String tag) {
        // The PIN dialogs take raw listener types, so the typed factory is called raw.
        D dialog = (D) BaseMessageDialog.createDialog((Class) dialogClass, (Class) listenerClass, null, null, -1);
        // Arguments already set by createDialog are kept, and the two flags are added to them.
        Bundle bundle = dialog.getArguments();

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putBoolean("showError", showError);
        bundle.putBoolean("fromPlayOrDownload", fromDownload);
        dialog.setArguments(bundle);
        // A null tag falls back to TAG, the PinDialog simple name, which every subclass shares
        // unless callers pass their own tag.
        BaseMessageDialog.show(dialog, (tag == null) ? TAG : tag, host, null);
    } // newInstance()


    public Activity activity;
    public PINDigitEditText pin1, pin2, pin3, pin4;
    public TextView errorText;
    public TextView titleView2;
    public String pinValue;
    public TextView descriptionView;
    public boolean showError = false;


    public boolean fromPlayOrDownload = false;
    /**
     * True until the restore branch in pin1's layout listener has run once.
     */
    public boolean initialFocus = true;

    public View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    }; // close click listener

    /**
     * Back caught by a digit field before the keyboard sees it closes the dialog, as the close
     * button does.
     */
    public void onPinBackPressed() {
        dismiss();
    }

    public final boolean validateDigit(EditText pin) {
        // Valid means exactly one character after trimming that parses as an int; e.g. "7" passes,
        // "" and "12" fail on length, and "a" fails on parsing.
        String string = pin.getText().toString().trim();
        if (string.length() != 1) {
            pin.setError("Enter Digit");
            return false;
        } else {
            try {
                Integer.parseInt(string);
                return true;
            } catch (NumberFormatException e) {
                pin.setError("Enter Digit");
                return false;
            }
        }
    }

    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View view, int code, KeyEvent event) {
            // Any key event on any digit field, down or up, hides the error text.
            errorText.setVisibility(View.GONE);
            switch(code) {
                // Delete in any field clears all four and refocuses pin1, so the PIN is always
                // entered again from the first digit; returning true consumes the key.
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    pin4.setText("");
                    pin3.setText("");
                    pin2.setText("");
                    pin1.setText("");
                    pin1.requestFocus();
                    return true;
            }
            // Every other key falls through to the field's default handling.
            return false;
        }
    };
} // class PinDialog

/*
 * Shows a two-button confirmation built on BaseMessageDialog, with optional captions for both
 * buttons passed through the fragment arguments. show() puts the captions into the argument
 * Bundle, and onCreateView reads them back. Each caption is applied to a TextView or handed to a
 * TextCallback, and a null caption leaves the layout's own text. All three buttons share
 * buttonListener, which reports positive clicks to a listener that onCreateView obtains from a
 * RatingDialog in the same activity.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.BaseMessageDialog;
import app.dialog.DelayedClickListener;
import app.dialog.TextCallback;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

public class ConfirmDialog extends BaseMessageDialog<ConfirmDialog, ConfirmDialog.ConfirmListener> {

    public interface ConfirmListener extends BaseMessageDialog.DismissListener<ConfirmDialog> {
        void onConfirm(ConfirmDialog dialog);
    }

    public static final int defaultCode = 0;

    public static void show(final androidx.fragment.app.FragmentActivity fm, String title, String message, String btn1, String btn2, String tag) {
        BaseMessageDialog dialog = createDialog(ConfirmDialog.class, ConfirmListener.class, title, message, -1);
        Bundle g = dialog.getArguments();
        // These keys must match the ones onCreateView reads; a null btn1 or btn2 keeps the
        // layout's default caption.
        g.putString("POSITIVE_BUTTON_TEXT", btn1);
        g.putString("NEGATIVE_BUTTON_TEXT", btn2);
        show(dialog, tag, fm, null);
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.confirm_dialog_popup, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final View pos = view.findViewById(R.id.positiveButton);
        final View neg = view.findViewById(R.id.negativeButton);
        final View cancel = view.findViewById(R.id.cancelButton);
        // buttonListener is an instance field set up at construction, so it is already non-null
        // when the buttons are wired here.
        pos.setOnClickListener(buttonListener);
        neg.setOnClickListener(buttonListener);
        cancel.setOnClickListener(buttonListener);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getString("NEGATIVE_BUTTON_TEXT") != null) {
                if (neg instanceof TextView)
                    ((TextView) neg).setText(bundle.getString("NEGATIVE_BUTTON_TEXT"));
                else if (neg instanceof TextCallback)
                    ((TextCallback) neg).onTextReady(bundle.getString("NEGATIVE_BUTTON_TEXT"));
            }
            if (bundle.getString("POSITIVE_BUTTON_TEXT") != null) {
                if (pos instanceof TextView) {
                    ((TextView) pos).setText(bundle.getString("POSITIVE_BUTTON_TEXT"));
                } else if (pos instanceof TextCallback)
                    ((TextCallback) pos).onTextReady(bundle.getString("POSITIVE_BUTTON_TEXT"));
            }
        }

        // onCreateView requires that no listener is set yet and that a RatingDialog fragment is
        // present in the activity; in any other case it throws, so this dialog can only be built
        // while a RatingDialog is showing.
        RatingDialog rd = AppUtils.findFragmentOfType(getActivity(), RatingDialog.class);
        if (listener == null && rd != null) {
            listener = (ConfirmListener) rd.provideListener(this);
        } else
            throw new RuntimeException("DEV ERROR " + listener + " , " + rd);

        return view;
    }

    @Override
    public int getBackgroundRes() {
        return android.R.color.transparent;
    }

    public View.OnClickListener buttonListener = new DelayedClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel and negative both just dismiss without telling the listener. Positive calls
            // onConfirm but does not dismiss, so closing is left to the listener. Clicks from any
            // other view are ignored.
            if (v.getId() == R.id.cancelButton || v.getId() == R.id.negativeButton) {
                dismiss();
            } else {
                if (v.getId() == R.id.positiveButton) {
                    listener.onConfirm(ConfirmDialog.this);
                }
            }
        }
    });


}

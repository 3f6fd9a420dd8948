/*
 * Specialises the message dialog into an info dialog: createInfoDialog builds it with the info
 * style and optional button text, showInfoDialog shows it from a host with no FragmentTransaction,
 * and onCreateView labels the dismiss button and routes clicks on the dismiss, close, window and
 * root views to one listener that closes the dialog.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lionsgate.norvefen.R;

public abstract class InfoDialog<D extends InfoDialog<D, DL>, DL extends BaseMessageDialog.DismissListener<D>> extends TypedMessageDialog<D, DL>  {

    public static <DL extends BaseMessageDialog.DismissListener<D>, D extends InfoDialog<D, DL>>
    D createInfoDialog(Class<D> tClass, Class<DL> listenerClass, String title, String description, String buttonText) {
        D dialog = BaseMessageDialog.createDialog(tClass, listenerClass, title, description, R.style.BASE_INFO_DIALOG);
        // Button text is stored only when non-empty, so onCreateView's containsKey check leaves
        // the layout's own label in place for null or empty text.
        if (!TextUtils.isEmpty(buttonText)) {
            dialog.getArguments().putString("BUTTON_TEXT", buttonText);
        }
        return dialog;
    }

    public static <DL extends BaseMessageDialog.DismissListener<D>, D extends InfoDialog<D, DL>>
    void showInfoDialog(Class<D> tClass, Class<DL> listenerClass, String title, String description, String buttonText, String fragmentTag, androidx.lifecycle.LifecycleOwner hostProvider) {

        D dialog = createInfoDialog(tClass, listenerClass, title, description, buttonText);
        // Passing a null transaction makes show find the fragment manager and any DialogCallbacks
        // from the host.
        BaseMessageDialog.show(dialog, fragmentTag, hostProvider, null);
    }

    @Override
    public int getBackgroundRes() {
        // Used by onCreateDialog as the full-screen window background, so this colour shows around
        // the dialog content.
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.info_dialog, null, false);
    }

    /**
     * Only these four ids lead to dismiss(); clicks on any other view using this listener are ignored.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialog_window ||
                    v.getId() == R.id.dialog_root ||
                    v.getId() == R.id.dismiss_button ||
                    v.getId() == R.id.dialog_close)
                dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class has already filled the title and text and resolved the listener before
        // the buttons are wired here.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();

        View dismissButton = rootView.findViewById(R.id.dismiss_button);
        View closeButton = rootView.findViewById(R.id.dialog_close);

        if (dismissButton != null) {
            if (args.containsKey("BUTTON_TEXT")) {
                // A plain TextView gets the text directly; a view implementing TextCallback
                // receives it through onTextReady instead; any other view type keeps its label.
                if (dismissButton instanceof TextView) {
                    ((TextView) dismissButton).setText(args.getString("BUTTON_TEXT"));
                } else if (dismissButton instanceof TextCallback) {
                    ((TextCallback) dismissButton).onTextReady(args.getString("BUTTON_TEXT"));
                }
            }
            dismissButton.setOnClickListener(buttonClickListener);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(buttonClickListener);
        }
        // The info_dialog layout must contain both dialog_window and dialog_root, since these
        // lookups are used without a null check.
        rootView.findViewById(R.id.dialog_window).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.dialog_root).setOnClickListener(buttonClickListener);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}

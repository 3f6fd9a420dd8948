/*
 * Builds a confirmation dialog with positive, negative and optional cancel buttons on top of
 * TypedMessageDialog. newInstance stores the three captions in the arguments bundle. After the
 * superclass builds the view, onCreateView finds the buttons, attaches one shared click listener
 * to them, and then sets each caption or hides the button. A click calls the matching
 * ConfirmListener method and then dismisses the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lionsgate.norvefen.R;

public abstract class ConfirmDialog<D extends ConfirmDialog<D, DL>, DL extends ConfirmDialog.ConfirmListener<D>>
        extends TypedMessageDialog<D, DL> {

      /**
       * These are assigned in onCreateView and compared by reference in clickListener, so they
       * must be set before any click arrives. cancelButton stays null when the layout has no
       * cancelButton view.
       */
      public View positiveButton;
    public View negativeButton;
    public View cancelButton;

    /**
     * One handler serves every button, so telling them apart relies only on reference equality
     * with the three fields.
     */
    public final View.OnClickListener clickListener = new DelayedClickListener(view -> {
        BaseMessageDialog.DismissListener listener = ConfirmDialog.this.listener;

        if (listener != null) {
            // The flag is raised before the callback runs and lowered again only when the view is
            // none of the three buttons. As a result, only a recognised button leaves
            // dismissPending true.
            dismissPending = true;

            if (view == negativeButton) {
                ((ConfirmListener)listener).onNegative(ConfirmDialog.this);

            } else if (view == positiveButton) {
                ((ConfirmListener)listener).onPositive(ConfirmDialog.this);

            } else if (view == cancelButton) {
                ((ConfirmListener)listener).onDismissed(ConfirmDialog.this);

            } else {
                dismissPending = false;
            }
        }

        // Runs on every click, even with no listener or an unrecognised view, so the dialog always
        // closes.
        ConfirmDialog.this.dismiss();
    });

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.confirm_dialog, null, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The negative and positive buttons are not null-checked, so the layout must contain both
        // or the setOnClickListener calls throw.
        negativeButton = v.findViewById(R.id.negativeButton);
        negativeButton.setOnClickListener(clickListener);

        positiveButton = v.findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(clickListener);

        cancelButton = v.findViewById(R.id.cancelButton);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(clickListener);
        }

        // The caption lookups below call args directly, so the dialog is expected to come from
        // newInstance, which fills these keys.
        Bundle args = getArguments();

        // An empty title (null or "") hides the top pane and its separator. Each lookup is
        // null-checked because a layout may omit either view.
        if (TextUtils.isEmpty(titleView.getText())) {
            if (v.findViewById(R.id.top_pane) != null) {
                v.findViewById(R.id.top_pane).setVisibility(View.GONE);
            }

            if (v.findViewById(R.id.separator_top) != null) {
                v.findViewById(R.id.separator_top).setVisibility(View.GONE);
            }
        }

        // A null caption leaves the layout's own text. A TextView gets setText, a TextCallback
        // gets onTextReady, and any other view type is left unchanged.
        if (args.getString("NEGATIVE_BUTTON_TEXT") != null) {
            if (negativeButton instanceof TextView) {
                ((TextView)negativeButton).setText(args.getString("NEGATIVE_BUTTON_TEXT"));
            } else if (negativeButton instanceof TextCallback) {
                ((TextCallback)negativeButton).onTextReady(args.getString("NEGATIVE_BUTTON_TEXT"));
            }
        }

        if (args.getString("POSITIVE_BUTTON_TEXT") != null) {
            if (positiveButton instanceof TextView) {
                ((TextView)positiveButton).setText(args.getString("POSITIVE_BUTTON_TEXT"));
            } else if (positiveButton instanceof TextCallback) {
                ((TextCallback)positiveButton).onTextReady(args.getString("POSITIVE_BUTTON_TEXT"));
            }
        } else {
            // A null positive caption hides the button together with separator_buttons.
            if (v.findViewById(R.id.separator_buttons) != null) {
                 v.findViewById(R.id.separator_buttons).setVisibility(View.GONE);
            }

            positiveButton.setVisibility(View.GONE);
        }

        if (cancelButton != null) {
            // An image cancel button is shown whatever its caption, because it has no text to set.
            if (cancelButton instanceof ImageView) {
                    cancelButton.setVisibility(View.VISIBLE);
            } else {
                if (args.getString("CANCEL_BUTTON_TEXT") != null) {
                    if (cancelButton instanceof TextView) {
                        ((TextView)cancelButton).setText(args.getString("CANCEL_BUTTON_TEXT"));

                    } else if (cancelButton instanceof TextCallback) {
                        ((TextCallback)cancelButton).onTextReady(args.getString("CANCEL_BUTTON_TEXT"));
                    }

                } else {
                    // A text cancel button with a null caption is hidden along with
                    // separator_buttons_cancel.
                    if (v.findViewById(R.id.separator_buttons_cancel) != null) {
                        v.findViewById(R.id.separator_buttons_cancel).setVisibility(View.GONE);
                    }

                    cancelButton.setVisibility(View.GONE);
                }
            }
        }

        return v;
    }

    @Override
    public int getBackgroundRes() {
        return R.color.base_confirm_dialog_overlay;
    }

    /**
     * Null captions hide the positive button or keep the negative button's layout text. A null
     * cancel caption hides a text cancel button, while an image one still shows.
     */
    public static <DL extends ConfirmListener<D>, D extends ConfirmDialog<D, DL>> D newInstance(
            Class<D> dialogClass,
            Class<DL> listenerClass,
            String title,
            String message,
            String positiveButton,
            String negativeButton,
            String cancelButton) {
        D dialog = createDialog(dialogClass, listenerClass, title, message, -1);

        Bundle args = dialog.getArguments();
        // Null captions are stored as-is, so getString later returns null and drives the hide or
        // keep-default branches in onCreateView.
        args.putString("NEGATIVE_BUTTON_TEXT", negativeButton);
        args.putString("POSITIVE_BUTTON_TEXT", positiveButton);
        args.putString("CANCEL_BUTTON_TEXT", cancelButton);

        return dialog;
    }

    /**
     * Listener for the three outcomes. The cancel button reports through onDismissed, inherited from
     * DismissListener.
     */
    public interface ConfirmListener<D extends ConfirmDialog> extends BaseMessageDialog.DismissListener<D> {
        void onPositive(D dialog);

        void onNegative(D dialog);
    }
}

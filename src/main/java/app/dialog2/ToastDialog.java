/*
 * Shows a short, toast-like message dialog that closes itself two seconds after its view is
 * created or when its window is tapped. newInstance builds it with BaseMessageDialog.createDialog
 * and stores an optional drawable id in the arguments, which onCreateView reads to set the image.
 * dismissRunnable is posted on the view and removed again in onDismiss.
 */
package app.dialog2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog.BaseMessageDialog;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

public class ToastDialog extends BaseMessageDialog<ToastDialog, ToastDialog.Listener> {
    public ToastDialog() {
    }


    public interface Listener extends BaseMessageDialog.DismissListener<ToastDialog> {
    }


    @SuppressWarnings("all")
    public static ToastDialog newInstance(String message, @DrawableRes int drawableId) {
        ToastDialog toast = BaseMessageDialog.createDialog(ToastDialog.class, ToastDialog.Listener.class,
                message, null, R.style.TOAST_DIALOG);

        // Ids of zero or below are not stored, so the layout's own image stays. This assumes
        // createDialog has already attached an arguments bundle.
        if (drawableId > 0)
            toast.getArguments().putInt("Drawable", drawableId);
        return toast;
    }


    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.toast_dialog, null, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        // Only a stored id replaces the layout image, so newInstance(msg, 0) leaves it unchanged.
        if (bundle.containsKey("Drawable"))
            ((ImageView) view.findViewById(R.id.main_drawable)).setImageResource(bundle.getInt("Drawable"));

        view.findViewById(R.id.dialog_window).setOnClickListener(clickListener);
        // Making the root clickable stops taps outside dialog_window from reaching the views
        // underneath; only dialog_window dismisses the toast.
        view.findViewById(R.id.dialog_root).setClickable(true);

        // auto-dismiss
        view.postDelayed(dismissRunnable, 2000);

        return view;
    }

    public Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // The delayed post can run after the fragment is gone, so dismiss is called only while
            // AppUtils.isFragmentAlive reports the fragment alive.
            if (AppUtils.isFragmentAlive(ToastDialog.this))
                dismiss();
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dropping the pending runnable stops a second dismiss when the toast was closed early.
        // the view is null if no view was ever created.
        if (getView() != null)
            getView().removeCallbacks(dismissRunnable);
        super.onDismiss(dialog);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_window:
                    dismiss();
            }
        }
    };

    @Override
    public int getBackgroundRes() {
        return android.R.color.transparent;
    }
}

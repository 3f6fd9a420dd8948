/*
 * Shows an info dialog that can carry an image. The static helpers open it through
 * InfoDialog.showInfoDialog without an image argument. onCreateView lets the parent build the
 * layout first, then reads the image source from the fragment arguments. Glide loads the image
 * from a local file path or, through ImageHelper, from a URL, and the image view is hidden when no
 * source was given.
 */
package app.dialog2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.dialog.InfoDialog;
import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.ImageHelper;

import java.io.File;

/**
 * Info Dialog with a picture
 */
public class DrawableDialog extends InfoDialog<DrawableDialog, DrawableDialog.DrawableDialogListener> {

    public interface DrawableDialogListener extends DismissListener<DrawableDialog> {
    }

    public String drawableUrl;

    /**
     * Always uses the fixed tag "ERROR"; showTypedMessage takes the tag from the caller instead.
     */
    public static void showError(String title, String msg, androidx.lifecycle.LifecycleOwner fragmentManager) {
        InfoDialog.showInfoDialog(DrawableDialog.class, DrawableDialogListener.class, title, msg, null, "ERROR", fragmentManager);
    }

    public static void showTypedMessage(String title, String msg, String tag, androidx.lifecycle.LifecycleOwner fragmentManager) {
        InfoDialog.showInfoDialog(DrawableDialog.class, DrawableDialogListener.class, title, msg, null, tag, fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.main_drawable);

        // Layouts without a main_drawable view skip all image handling.
        if (imageView != null) {
            drawableUrl = getArguments().getString("drawable_url");
            // When "drawable_is_file" is true, the string is a local path rather than a URL; a
            // missing flag counts as false.
            boolean useFileExistingUrl = getArguments().getBoolean("drawable_is_file", false);
            if (drawableUrl != null) {
                if (useFileExistingUrl) {
                    Glide.with(this).load(new File(drawableUrl)).into(imageView);
                } else {
                    ImageHelper.loadImage(Glide.with(this), drawableUrl).into(imageView);
                }

            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}

/*
 * Shows a two-button prompt with a message, reports the user's choice to a PlaybackNetworkListener
 * and then dismisses. show passes the message to createDialog and stores optional button labels in
 * the arguments, which onCreateView reads after binding the views. The layout puts the text beside
 * the buttons in landscape and above them in portrait.
 */
package app.dialog2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.dialog.BaseMessageDialog;
import app.dialog.DelayedClickListener;

public class PlaybackNetworkDialog extends BaseMessageDialog<PlaybackNetworkDialog, PlaybackNetworkDialog.PlaybackNetworkListener>
{
    public static final int NONE = 0;
    public LinearLayout buttonsLayout;
    public TextView dialogText;
    public TextView negativeButton;
    public TextView positiveButton;

    /**
     * dismissPending is set while a listener runs; buttons are matched by view identity, and a
     * click from any other view resets it. dismiss runs for every click, with or without a
     * listener.
     */
    public final View.OnClickListener clickListener = new DelayedClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            PlaybackNetworkListener l = listener;
            if (l != null)
            {
                dismissPending = true;
                if (view == negativeButton)
                {
                    l.onNegativeClick(PlaybackNetworkDialog.this);
                }
                else if (view == positiveButton)
                {
                    l.onPositiveClick(PlaybackNetworkDialog.this);
                }
                else
                {
                    dismissPending = false;
                }
            }
            PlaybackNetworkDialog.this.dismiss();
        }
    });

    @Override
    public int getBackgroundRes()
    {
        return R.color.color01_80;
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.playback_network_dialog, null, false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        negativeButton = rootView.findViewById(R.id.negativeButton);
        dialogText = rootView.findViewById(R.id.dialog_text);
        buttonsLayout = rootView.findViewById(R.id.buttons);

        negativeButton.setOnClickListener(clickListener);
        positiveButton = rootView.findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(clickListener);

        // Landscape: the text ends where the button row starts, placing the two side by side.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) dialogText.getLayoutParams();
            layoutParams.addRule(RelativeLayout.START_OF, R.id.buttons);
            dialogText.setLayoutParams(layoutParams);
        }
        else
        {
            // Portrait: the button row goes below the text with a 10 dp top gap, converted to
            // pixels for the current density.
            RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.dialog_text);
            layoutParams.setMargins(0, AppUtils.dpToPx(10.0f, getResources()), 0, 0);
            buttonsLayout.setLayoutParams(layoutParams);
        }

        // A label is applied only when its argument is non-null; otherwise the button keeps the
        // text from the layout.
        if (getArguments().getString("NEGATIVE_BUTTON_TEXT") != null)
        {
            negativeButton.setText(getArguments().getString("NEGATIVE_BUTTON_TEXT"));
        }
        if (getArguments().getString("POSITIVE_BUTTON_TEXT") != null)
        {
            positiveButton.setText(getArguments().getString("POSITIVE_BUTTON_TEXT"));
        }

        return rootView;
    }

    public interface PlaybackNetworkListener extends BaseMessageDialog.DismissListener<PlaybackNetworkDialog>
    {
        void onPositiveClick(PlaybackNetworkDialog dialog);

        void onNegativeClick(PlaybackNetworkDialog dialog);
    }

    public static void show(final String title, final String message, final String positiveButton, final String negativeButton, final String tag, androidx.lifecycle.LifecycleOwner targetFragment)
    {
        // The message goes to createDialog with a null title and -1 in the style position.
        PlaybackNetworkDialog d = BaseMessageDialog.createDialog(PlaybackNetworkDialog.class, PlaybackNetworkListener.class,
            null, message, -1);
        // Labels are stored under the keys onCreateView reads; a null label there keeps the
        // layout's default text.
        d.getArguments().putString("NEGATIVE_BUTTON_TEXT", negativeButton);
        d.getArguments().putString("POSITIVE_BUTTON_TEXT", positiveButton);
        BaseMessageDialog.show(d, tag, targetFragment, null);
    }
}

/*
 * Offline notice that offers to view downloads, to reconnect or, when requested, to cancel. show
 * builds the dialog with an upper-cased title and the connection message, stores whether cancel is
 * visible in its arguments, and shows it under a fixed tag. All three buttons share one click
 * listener wrapped in DelayedClickListener, which reports the pressed button to
 * OfflineDialogCallback and then dismisses. When an imprint URL is configured, the brand logo is
 * replaced by a clickable imprint link.
 */
package app.dialog2;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.AppConfig;
import app.dialog.BaseMessageDialog;
import app.dialog.ColoredClickableSpan;
import app.dialog.DelayedClickListener;
import app.filterdrawer.UiHelpers;
import app.login.CloseClick;

import com.lionsgate.norvefen.R;

public class OfflineDialogFragment extends BaseMessageDialog<OfflineDialogFragment, OfflineDialogFragment.OfflineDialogCallback> {


    public static final int NONE = 0;

    public static void show(final androidx.fragment.app.FragmentActivity activity, boolean showViewDownloads) {
        Resources resources = activity.getResources();
        OfflineDialogFragment instance = (OfflineDialogFragment) BaseMessageDialog.createDialog(
                OfflineDialogFragment.class,
                OfflineDialogCallback.class,
                resources.getString(R.string.online_streaming_unavailable).toUpperCase(),
                resources.getString(R.string.please_check_your_internet_connection_and_try_again, resources.getString(R.string.app_name)),
                -1);

        // Written after createDialog and before show, so onCreateView can read it back when it
        // builds the view.
        instance.getArguments().putBoolean("OFFLINE_ARG_SHOW_CLOSE", showViewDownloads);

        BaseMessageDialog.show(instance, "OFFLINE_AT_SPLASH", activity, null);
    }

    @Override
    public View createContentView(final LayoutInflater inflater) {
        final View contentView = inflater.inflate(R.layout.offline_dialog, null, false);
        ((TextView)contentView.findViewById(R.id.dialog_text)).setText(getString(R.string.please_check_your_internet_connection_and_try_again, getString(R.string.app_name)));
        return contentView;
    }

    public View viewDownloadsButton;
    public View reconnectButton;
    public View cancelButton;

    public final View.OnClickListener clickListener = new DelayedClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Copied to a local so the null check and the casts below use the same reference.
            final DismissListener<OfflineDialogFragment> dismissListener = listener;
            if(dismissListener != null) {
                // dismissPending stays true only when a view-downloads or reconnect callback runs:
                // cancel resets it, a missing listener never sets it, and dismiss runs in every
                // case.
                dismissPending = true;
                if (v == viewDownloadsButton) {
                    ((OfflineDialogCallback) dismissListener).onViewDownloads(OfflineDialogFragment.this);
                } else if(v == reconnectButton) {
                    ((OfflineDialogCallback) dismissListener).onReconnect(OfflineDialogFragment.this);
                } else {
                    dismissPending = false;
                }
            }
            dismiss();
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View baseView = super.onCreateView(inflater, container, savedInstanceState);

        viewDownloadsButton = baseView.findViewById(R.id.btn_view_downloads);
        reconnectButton = baseView.findViewById(R.id.btn_reconnect);
        cancelButton = baseView.findViewById(R.id.btn_cancel);

        viewDownloadsButton.setOnClickListener(clickListener);
        reconnectButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // A missing argument defaults to false, which hides the cancel button.
        cancelButton.setVisibility(getArguments().getBoolean("OFFLINE_ARG_SHOW_CLOSE", false) ? View.VISIBLE : View.GONE);

        // if an impressum is configured, show its link in place of the brand logo
        if(!TextUtils.isEmpty(AppConfig.getInstance().getImpressumUrl())) {
            baseView.findViewById(R.id.brand_logo).setVisibility(View.GONE);

            TextView impressumLinkText = baseView.findViewById(R.id.view_our_impressum);
            impressumLinkText.setVisibility(View.VISIBLE);

            ColoredClickableSpan clickableSpan =
                    new ColoredClickableSpan(getResources().getColor(R.color.color06), 0);
            // Clicking the link text runs a CloseClick built with this dialog and code 2.
            clickableSpan.clickListener = new CloseClick(this, 2);

            UiHelpers.setImprintLink(getActivity(), impressumLinkText, clickableSpan);
        }

        return baseView;
    }

    @Override
    public int getBackgroundRes() {
        return android.R.color.transparent;
    }

    public interface OfflineDialogCallback extends DismissListener<OfflineDialogFragment> {
        void onReconnect(OfflineDialogFragment instance);
        void onViewDownloads(OfflineDialogFragment instance);
    }

}

/*
 * Shows a download-state message for one DownloadItem, reading the state type and the item from
 * its arguments in onViewCreated. It wires the close, dismiss and watch-now buttons to click
 * handlers bound to this dialog. The renew button is always hidden, and state type 2 changes only
 * the dismiss button's label.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lionsgate.norvefen.R;

import app.account.DownloadItem;
import app.config2.DispatchingClickListener;
import app.dialog.BaseMessageDialog;
import app.login.ClickDispatcher;

public class DownloadStateDialog extends BaseMessageDialog<DownloadStateDialog, DownloadStateDialog.DownloadStateListener>
{
    public static final int NONE = 0;
    public DownloadItem contentDownload;
    public int stateType;

    @Override
    public int getBackgroundRes()
    {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.download_state_dialog, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        getView().addOnLayoutChangeListener(layoutChangeListener);

        // A missing state type reads as 0, and a missing item leaves contentDownload null.
        stateType = getArguments().getInt("download.state.type.id");
        contentDownload = getArguments().getParcelable("content.download.id");
        View closeBtn = view.findViewById(R.id.close);
        closeBtn.setOnClickListener(new ClickDispatcher(this, 1));
        View dismissBtn = view.findViewById(R.id.dismiss);
        dismissBtn.setOnClickListener(new DismissOrClearClickListener(this, 0));
        View watchNowBtn = view.findViewById(R.id.watch_now);
        watchNowBtn.setOnClickListener(new DispatchingClickListener(this, 1));
        // Renew is hidden for every state type, including 2.
        view.findViewById(R.id.renew).setVisibility(View.GONE);
        // state type 2 relabels the dismiss button as cancel
        if (stateType == 2)
        {
            Button cancelBtn = view.findViewById(R.id.dismiss);
            cancelBtn.setText(getResources().getString(R.string.cancel));
        }
    }

    public interface DownloadStateListener extends BaseMessageDialog.DismissListener<DownloadStateDialog>
    {
        /**
         * Receives the dialog together with the item read from its arguments.
         */
        void onDownloadAction(DownloadStateDialog dialog, DownloadItem contentDownload);
    }
}

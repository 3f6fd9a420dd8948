/*
 * Lets the user choose a download quality tier, showing each tier from DownloadItem.tiers as a
 * radio button labelled with its name and an estimated size for the given play duration. show
 * stores the duration under playDuration before showing. onCreateView builds the buttons and
 * selects the last tier, and a submit click maps the checked button back to a tier through
 * getSelected. Cancel, close and submit report to the listener when one is attached, and every
 * click dismisses the dialog.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;

import app.account.DownloadItem;
import app.dialog.BaseMessageDialog;
import app.dialog.DelayedClickListener;

import java.util.List;

public class DownloadQualityDialog extends BaseMessageDialog<DownloadQualityDialog, DownloadQualityDialog.DownloadQualityListener>
{
    public static final int NONE = 0;
    public RadioGroup qualityGroup;
    public long playDuration;

    /**
     * dismissPending is set before the listener call for any click, and dismiss runs even when no
     * listener is attached.
     */
    public View.OnClickListener clickListener = new DelayedClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            DownloadQualityListener l = listener;
            if (l != null)
            {
                dismissPending = true;
                switch (view.getId())
                {
                    case R.id.cancel_button:
                    case R.id.close_dlg:
                        l.onCancel(DownloadQualityDialog.this);
                        break;

                    case R.id.submit_button:
                        l.onQualitySelected(DownloadQualityDialog.this, getSelected());
                        break;
                }
            }
            DownloadQualityDialog.this.dismiss();
        }
    });

    @Override
    public int getBackgroundRes()
    {
        return android.R.color.transparent;
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.download_dialog, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        qualityGroup = rootView.findViewById(R.id.radio_group);
        rootView.findViewById(R.id.submit_button).setOnClickListener(clickListener);
        rootView.findViewById(R.id.cancel_button).setOnClickListener(clickListener);
        rootView.findViewById(R.id.close_dlg).setOnClickListener(clickListener);
        // Reads the duration stored by show; a missing key gives 0, which makes every size label
        // read 0 MB.
        playDuration = getArguments().getLong("playDuration", 0);
        // Removes any children already in the group so only the generated tier buttons remain.
        qualityGroup.removeAllViews();
        List<DownloadItem.DownloadTier> tiers = DownloadItem.tiers;
        if (tiers != null)
        {
            for (int i = 0; i < tiers.size(); i++)
            {
                RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
                DownloadItem.DownloadTier t = tiers.get(i);
                long duration = playDuration;
                // Example: a tier value of 4194304 with a duration of 120 gives 4194304 / 8388608
                // = 0.5, times 120 = 60 MB; the long cast drops any fraction.
                long megs = t.value > 0 && duration > 0 ? (long) (t.value / 8.388608E06 * duration) : 0;//size in megabytes: value times duration divided by 8 * 1024 * 1024
                rb.setText(t.name + ": " + megs + " MB");
                // The last tier in the list starts checked, so submitting without a change picks
                // it.
                if (i == (tiers.size() - 1))
                {
                    rb.setChecked(true);
                }
                // The button id is the tier value, which is how getSelected finds the tier again.
                rb.setId(t.value);
                qualityGroup.addView(rb);
            }
        }

        return rootView;
    }

    public interface DownloadQualityListener extends BaseMessageDialog.DismissListener<DownloadQualityDialog>
    {
        void onQualitySelected(DownloadQualityDialog dialog, DownloadItem.DownloadTier tier);

        void onCancel(DownloadQualityDialog dialog);
    }


    public static void show(Fragment target, String tag, long duration)
    {
        DownloadQualityDialog dlg = BaseMessageDialog.createDialog(DownloadQualityDialog.class, DownloadQualityListener.class,
            null, null, R.style.TOAST_DIALOG);
        dlg.getArguments().putLong("playDuration", duration);
        dlg.setArguments(dlg.getArguments());
        BaseMessageDialog.show(dlg, tag, target, null);
    }

    /**
     * Returns the first tier whose value equals the checked button id, or null when tiers is null
     * or none matches, such as when nothing is checked and the id is -1.
     */
    private DownloadItem.DownloadTier getSelected()
    {
        int checkedId = qualityGroup.getCheckedRadioButtonId();
        List<DownloadItem.DownloadTier> tiers = DownloadItem.tiers;
        if (tiers == null)
        {
            return null;
        }
        for (DownloadItem.DownloadTier tier : tiers)
        {
            if (tier.value == checkedId)
            {
                return tier;
            }
        }
        return null;
    }
}

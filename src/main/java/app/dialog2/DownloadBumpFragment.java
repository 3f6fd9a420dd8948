/*
 * Explains why a download was refused and lets the user choose which other device's downloads to
 * remove. onCreateView reads the candidate list and the preselected candidate from the arguments
 * and finds the views. onViewCreated builds the message for the bump type, adds one radio button
 * per candidate with the first one checked, and wires the buttons. One shared click listener
 * reports the checked candidate to the callback only for the positive button, then dismisses in
 * every case.
 */
package app.dialog2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.debugsettings.DebugSettingsManager;
import app.dialog.BaseMessageDialog;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.error.DownloadCodedError;

import java.util.List;
import java.util.Objects;

public class DownloadBumpFragment extends BaseMessageDialog<DownloadBumpFragment, DownloadBumpFragment.DownloadBumpCallback> {

    public static final String TAG = DownloadBumpFragment.class.getSimpleName();
    public TextView messageView;
    /**
     * Filled from the arguments and used without a null check, so the creator must always supply
     * the list, even when it is empty.
     */
    public List<DownloadCodedError.Candidate> candidates;
    /**
     * Only whether this is null matters: it decides which extra lines the two downloads-exceeded
     * messages get.
     */
    public DownloadCodedError.Candidate selectedCandidate;
    public RadioGroup candidateGroup;
    public TextView positiveButton;
    public TextView negativeButton;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When nothing is checked the id is -1, which matches no view, so checkedButton is
            // null, for example when there are no candidates.
            RadioButton checkedButton = (RadioButton) candidateGroup.findViewById(candidateGroup.getCheckedRadioButtonId());
            Objects.toString(titleView);
            Objects.toString(checkedButton);
            // Negative and close clicks, and a positive click with nothing checked, skip the
            // callback and only dismiss; dismissPending is set only after a candidate was
            // reported.
            if (v == positiveButton && null != checkedButton) {
                listener.onCandidateSelected(DownloadBumpFragment.this, (DownloadCodedError.Candidate) checkedButton.getTag());
                dismissPending = true;
            }
            dismiss();
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater) {
        @SuppressLint("InflateParams") final View contentView = inflater.inflate(R.layout.download_bumper, null, false);
        return contentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View baseView = super.onCreateView(inflater, container, savedInstanceState);
        candidates = getArguments().getParcelableArrayList("lstCandidate");
        selectedCandidate = getArguments().getParcelable("meCandidate");
        candidateGroup = baseView.findViewById(R.id.candidate_selector);
        positiveButton = baseView.findViewById(R.id.positiveButton);
        negativeButton = baseView.findViewById(R.id.negativeButton);
        messageView = baseView.findViewById(R.id.message);
        // The close view shares the listener, but because it is neither positive nor negative it
        // only dismisses.
        baseView.findViewById(R.id.close).setOnClickListener(clickListener);
        return baseView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        // A missing type makes the String switch throw NullPointerException, and an unknown type
        // reaches the default branch and throws RuntimeException.
        String bumpType = getArguments().getString("downloadBumpType");
        int deviceCount = getArguments().getInt("deviceCount");
        int downloadCount = getArguments().getInt("downloadCount");
        StringBuilder message = new StringBuilder();
        switch (bumpType){
            // Both device-limit types always produce two lines: the restriction with the device
            // count, then the delete-others line.
            case "maxAccountDevicesExceeded":
                message.append(getString(R.string.restrict_downloads_account_device, String.valueOf(deviceCount)));
                message.append("\n");
                message.append(getString(R.string.delete_all_downloads_other));
                break;
            case "maxStudioDownloadsExceeded":
                message.append(getString(R.string.restrict_downloads_studio, String.valueOf(downloadCount)));
                // With a preselected candidate the delete line is added, and the delete-others
                // line only if candidates is non-empty. Example: count 5, one preselected and two
                // candidates gives three lines. Without a preselected candidate only delete-others
                // follows.
                if (null != selectedCandidate) {
                    message.append("\n");
                    message.append(getString(R.string.delete_downloads_studio));
                    if(!candidates.isEmpty()) {
                        message.append("\n");
                        message.append(getString(R.string.delete_all_downloads_other));
                    }
                } else {
                    message.append("\n");
                    message.append(getString(R.string.delete_all_downloads_other));
                }
                break;
            case "maxStudioDevicesExceeded":
                message.append(getString(R.string.restrict_downloads_studio_device, String.valueOf(deviceCount)));
                message.append("\n");
                message.append(getString(R.string.delete_all_downloads_other));
                break;
            case "maxAccountDownloadsExceeded":
                message.append(getString(R.string.restrict_downloads_account, String.valueOf(downloadCount)));
                if (null != selectedCandidate) {
                    message.append("\n");
                    message.append(getString(R.string.delete_downloads));
                    if(!candidates.isEmpty()) {
                        message.append("\n");
                        message.append(getString(R.string.delete_all_downloads_other));
                    }
                } else {
                    message.append("\n");
                    message.append(getString(R.string.delete_all_downloads_other));
                }
                break;
            default:
                throw new RuntimeException("DEV ERROR");
        }
        messageView.setText(message.toString());
        // i becomes each button's view id, so the ids are 0, 1, 2 in list order, and
        // getCheckedRadioButtonId returns one of these.
        int i = 0;
        for (DownloadCodedError.Candidate candidate : candidates) {
            LayoutInflater.from(getContext()).inflate(R.layout.language_settings_radio_btn,
                    candidateGroup);
            // inflate with a root attaches the new button to the group and returns the group, so
            // the new button is taken as its last child.
            RadioButton currentRadioButton = (RadioButton) candidateGroup.getChildAt(candidateGroup.getChildCount() - 1);
            // Label example: a candidate named Phone with 3 downloads becomes Phone followed by
            // the plural count string for 3 in parentheses.
            String deviceName = candidate.deviceName +" (" + getView().getResources().getQuantityString(R.plurals.count_downloads, candidate.downloadCount, candidate.downloadCount) + ")";
            // When debug settings are active the device id is shown on a second line.
            if (null != DebugSettingsManager.instance) {
                deviceName += "\n" + candidate.deviceId;
            }
            currentRadioButton.setText(deviceName);
            currentRadioButton.setTag(candidate);

            currentRadioButton.setId(i++);
            // Only the first button added is checked, so the positive button reports the first
            // candidate unless the user picks another.
            if (candidateGroup.getChildAt(0) == currentRadioButton) {
                candidateGroup.check(currentRadioButton.getId());
            }
        }
        // With no candidates the positive button reads OK and the negative is hidden; a click then
        // only dismisses, because nothing is checked.
        if (candidates.isEmpty()) {
            positiveButton.setText(R.string.ok);
            negativeButton.setVisibility(View.GONE);
        }
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);
    }

    @Override
    public int getBackgroundRes() {
        return android.R.color.transparent;
    }

    public interface DownloadBumpCallback extends DismissListener<DownloadBumpFragment> {
        void onCandidateSelected(DownloadBumpFragment instance, DownloadCodedError.Candidate candidate);
    }

}

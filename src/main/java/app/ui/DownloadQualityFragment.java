/*
 * Shows a two-button choice between low and high download quality and keeps it in AppPrefs.
 * onCreateView checks the button that matches the stored value and shows low when no value is
 * stored. Each later change of the radio group is written at once through onCheckedChanged.
 * onDestroy stores the current choice only when no value exists yet, and onResume reports the
 * screen view to both analytics streams.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.update.AppPrefs;

public class DownloadQualityFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, MiscActivity.FragmentIdProvider {

    public RadioButton lowQualityButton;
    public RadioButton highQualityButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.download_quality_fragment, container, false);
        //set listener for radio button changes
        RadioGroup downloadQualitySelect = (RadioGroup) viewRoot.findViewById(R.id.dq_radio_group);
        downloadQualitySelect.setOnCheckedChangeListener(this);

        lowQualityButton = (RadioButton) viewRoot.findViewById(R.id.lq_btn);
        highQualityButton = (RadioButton) viewRoot.findViewById(R.id.hq_btn);

        View buttonApplicationSettings = (View) viewRoot.findViewById(R.id.application_settings_button);

        // The application settings button is taken out of the layout (GONE) when SettingsFragment
        // reports settings as not visible for this fragment.
        if (!SettingsFragment.isSettingsVisible(this))
            buttonApplicationSettings.setVisibility(View.GONE);


        // High is checked only when a value is stored and it is not low, so a missing value falls
        // through to low. The group listener is already registered, so these setChecked calls also
        // reach onCheckedChanged.
        if (AppPrefs.hasLowQualitySetting(this.getActivity()) && !AppPrefs.isLowQuality(getActivity())) {
            lowQualityButton.setChecked(false);
            highQualityButton.setChecked(true);
        } else {
            lowQualityButton.setChecked(true);
            highQualityButton.setChecked(false);
        }

        return viewRoot;
    }

    @Override
    public void onDestroy() {
        if (!AppPrefs.hasLowQualitySetting(this.getActivity())) {
            AppPrefs.setLowQuality(getActivity(), lowQualityButton.isChecked());
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.application_preferences);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.application_preferences, false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Ids are compared with the two buttons found in onCreateView; any other id, such as -1
        // for a cleared group, leaves the preference unchanged.
        if (checkedId == lowQualityButton.getId()) {
            AppPrefs.setLowQuality(getActivity(), true);
        } else if (checkedId == highQualityButton.getId()) {
            AppPrefs.setLowQuality(getActivity(), false);
        }
    }

    /**
     * 114 is also the id SettingsPageProvider maps to this fragment and to the download quality
     * title.
     */
    @Override
    public int getFragmentId() {
        return 114;
    }
}

/*
 * Lets the user choose between cellular and Wi-Fi-only playback, stored through AppPrefs.
 * setNetworkSelected both checks the matching radio button and saves the preference, and the
 * group's listener calls it again for each new selection. The screen view is reported on every
 * resume.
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

public class PlaybackSettingsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, MiscActivity.FragmentIdProvider {

    public RadioButton cellButton;
    public RadioButton wifiButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cellular_playback_fragment, container, false);
        RadioGroup rgb = (RadioGroup) root.findViewById(R.id.playback_rg);
        // Attached before the initial selection, so the first setNetworkSelected also triggers
        // onCheckedChanged and the preference is written twice with the same value.
        rgb.setOnCheckedChangeListener(this);

        cellButton = (RadioButton) root.findViewById(R.id.cell_btn);
        wifiButton = (RadioButton) root.findViewById(R.id.wifi_btn);
        boolean isWifiOnly = AppPrefs.isWifiOnly(getActivity());
        setNetworkSelected(isWifiOnly);

        View settingsButton = root.findViewById(R.id.application_settings_button);
        boolean settingsVisible = SettingsFragment.isSettingsVisible(this);
        if(!settingsVisible) {
            settingsButton.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.application_preferences);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.application_preferences, false);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.cell_btn) {
            setNetworkSelected(false);
        }
        else if (checkedId == R.id.wifi_btn) {
            setNetworkSelected(true);
        }
    }

    /**
     * Re-entry ends because checking an already-checked button raises no change event: on a user
     * tap the group has already checked it, so only the save takes effect.
     */
    public final void setNetworkSelected(boolean isWifiOnly) {
        if (isWifiOnly) {
            wifiButton.setChecked(true);
        }
        else {
            cellButton.setChecked(true);
        }
        // Saved on every call, including the initial load of the stored value.
        AppPrefs.setWifiOnly(isWifiOnly, getActivity());
    }

    @Override
    public int getFragmentId() {
        return 113;
    }

}

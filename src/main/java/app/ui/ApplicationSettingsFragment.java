/*
 * Builds the app preferences screen: onCreateView inflates the layout, sets the two switches from
 * stored preferences, fills the description texts from AppPrefs and LocaleManager, and hides the
 * rows that don't apply to the device. All clicks go through one onClick, which either writes a
 * switch's new state straight back to preferences or asks the parent BaseContainerFragment to show
 * another settings page by its numeric id. Each onResume reports a screen view to both EventStream
 * and AnalyticsHelper.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.update.AppPrefs;
import app.update.LocaleManager;

public class ApplicationSettingsFragment extends Fragment implements View.OnClickListener, MiscActivity.FragmentIdProvider {

    /**
     * The view fields are assigned in onCreateView and read by onClick to tell which control was
     * tapped, so they must be set before any click arrives.
     */
    public View cellularPlaybackButton;
    public View downloadQualityButton;
    public View preferredLangButton;
    public View cookiePreferencesButton;
    public SwitchCompat autoplaySwitch;
    public SwitchCompat pushNotificationsSwitch;
    
    public ApplicationSettingsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.application_settings, container, false);

        autoplaySwitch = (SwitchCompat) view.findViewById(R.id.autoplay_browse_toggle);
        pushNotificationsSwitch = (SwitchCompat) view.findViewById(R.id.push_notifications_toggle);
        autoplaySwitch.setChecked(AppPrefs.isAutoplayBrowsing(getContext()));
        autoplaySwitch.setOnClickListener(this);
        // With no stored value, push notifications show as enabled.
        pushNotificationsSwitch.setChecked(AppPrefs.getBool(getContext(), null, "com.alroto.mobile.settings.push.notifications", true));
        pushNotificationsSwitch.setOnClickListener(this);

        cellularPlaybackButton = view.findViewById(R.id.cellular_playback_btn);
        cellularPlaybackButton.setOnClickListener(this);

        // The cellular playback row is shown only on a device with a SIM card; its description
        // then reflects whether playback is limited to Wi-Fi.
        if (AppUtils.hasSimCard()) {
            TextView desc = view.findViewById(R.id.cellular_playback_desc_tv);
            desc.setText(AppPrefs.isWifiOnly(getActivity())? R.string.wifi_only : R.string.cellular_or_wifi);
        } else {
            // The button stays assigned while hidden, so the id comparison in onClick still works.
            cellularPlaybackButton.setVisibility(View.GONE);
        }

        downloadQualityButton = view.findViewById(R.id.download_quality_btn);
        downloadQualityButton.setOnClickListener(this);

        TextView desc = (TextView) view.findViewById(R.id.download_quality_desc_tv);
        // High quality is shown only when a quality setting exists and is not low; a missing
        // setting falls through to the medium text.
        if (AppPrefs.hasLowQualitySetting(getContext()) &&
                !AppPrefs.isLowQuality(getContext())) {
            desc.setText(R.string.high_quality);
        } else {
            desc.setText(R.string.medium_quality);
        }
        // The language row appears only when more than one language is offered, labelled with the
        // current language's display name.
        if (LocaleManager.instance.hasMultipleLanguages()) {
            desc = (TextView) view.findViewById(R.id.preferred_app_lang_desc_tv);
            desc.setText(LocaleManager.instance.getLanguage().getDisplayName());
        } else {
            View languageContainer = view.findViewById(R.id.language_container);
            languageContainer.setVisibility(View.GONE);
        }
        preferredLangButton = view.findViewById(R.id.preferred_app_lang_btn);
        preferredLangButton.setOnClickListener(this);

        cookiePreferencesButton = view.findViewById(R.id.cookie_preferences);
        cookiePreferencesButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.application_preferences);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.application_preferences, false);
    }

    @Override
    public void onClick(View view) {
        // A SwitchCompat toggles itself before it calls its click listener, so isChecked below
        // already holds the state the user just chose.
        if (view.getId() == cellularPlaybackButton.getId()) {
            openSettingsPage(113);
        } else if (view.getId() == downloadQualityButton.getId()) {
            openSettingsPage(114);
        } else if (view.getId() == autoplaySwitch.getId()) {
            AppPrefs.putBool(getContext(), null, "com.alroto.mobile.settings.autoplay.browsing", autoplaySwitch.isChecked());
        } else if (view.getId() == preferredLangButton.getId()) {
            openSettingsPage(115);
        } else if (view.getId() == cookiePreferencesButton.getId()) {
            openSettingsPage(116);
        } else if (view.getId() == pushNotificationsSwitch.getId()) {
            AppPrefs.putBool(getContext(), null, "com.alroto.mobile.settings.push.notifications", pushNotificationsSwitch.isChecked());
        }
    }

    /**
     * Requires this fragment to be nested in a BaseContainerFragment; any other parent, or none,
     * fails at the cast.
     */
    public final void openSettingsPage(int fragmentId) {
        ((BaseContainerFragment) getParentFragment()).showFragment(fragmentId, true);
    }

    @Override
    public int getFragmentId() {
        // The id under which this page is known to MiscActivity.FragmentIdProvider; the pages it
        // opens use 113 to 116.
        return 112;
    }
}

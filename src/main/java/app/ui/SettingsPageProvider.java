/*
 * Maps numeric page ids to settings screens and their titles, starting at the application settings
 * page 112. getTitleAt and getFragmentAt cover the same ids, 112 to 116, and return null for any
 * other id. Back is handled here only while the application settings page is current.
 */
package app.ui;

import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;

public class SettingsPageProvider extends BaseContainerFragment {

    @Override
    public boolean handleFragmentBack(Fragment currentCursor) {
        return currentCursor instanceof ApplicationSettingsFragment;
    }

    @Override
    public String getTitleAt(int position) {
        switch (position) {

            case 112:
                return getString(R.string.application_settings);

            case 113:
                return getString(R.string.cellular_playback);

            case 114:
                return getString(R.string.download_quality);

            case 115:
                return getString(R.string.preferred_language);

            case 116:
                // Page 116 has an empty title rather than null, unlike unknown ids.
                return "";
        }
        return null;
    }

    @Override
    public Fragment getFragmentAt(int position) {
        switch (position) {
            case 112:
                return new ApplicationSettingsFragment();
            case 113:
                return new PlaybackSettingsFragment();
            case 114:
                return new DownloadQualityFragment();
            case 115:
                return new LanguageSettingsFragment();
            case 116:
                return new CookiePreferencesFragment();
        }
        return null;
    }

    @Override
    public int getFragmentId() {
        return 111;
    }

    @Override
    public int getInitialPosition() {
        return 112;
    }
}

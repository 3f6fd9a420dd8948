/*
 * Holds the debug screen's chosen auth environment, proxy and campaign entries with the fragment.
 * ActionClickListener builds it and passes it to SaveSettingsRunnable as the settings holder; all
 * fields are final and set once.
 */
package app.ui;

import app.debugsettings.DebugSettingsManager;
import app.debugsettings.DebugSettingsManager.AuthEnvironment;
import app.debugsettings.DebugSettingsManager.CampaignEntry;
import app.debugsettings.DebugSettingsManager.ProxyEntry;

public final class SelectionState implements DebugSettingsManager.SettingsHolder {
    public final DebugFragment fragment;
    public final CampaignEntry thirdChoice;
    public final ProxyEntry secondChoice;
    public final AuthEnvironment firstChoice;

    public SelectionState(DebugFragment fragment, AuthEnvironment firstChoice, ProxyEntry secondChoice, CampaignEntry thirdChoice) {
        this.fragment = fragment;
        this.firstChoice = firstChoice;
        this.secondChoice = secondChoice;
        this.thirdChoice = thirdChoice;
    }
}

/*
 * One checked-change listener serves several debug toggles, and the type passed to the constructor
 * picks its action.
 */
package app.ui;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.alroto.android.starzcommon.util.AppUtils;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int type;
    public final DebugFragment owner;

    public SettingToggleListener(DebugFragment owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    /**
     * Type 0 and any type other than 1 only show a snackbar. Type 1 saves the checked state to the
     * default shared preferences with commit, which writes synchronously, and then shows it in a
     * snackbar.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (type) {
            case 0:
                owner.showSnackbar("Ratings Prompt", true, true);
                break;
            case 1:
                PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit()
                        .putBoolean("download_simulate_bad_battery", isChecked).commit();
                owner.showSnackbar("Bad Battery Simulate Set " + isChecked, false, false);
                break;
            default:
                owner.showSnackbar("Reset Rating", true, true);
                break;
        }
    }
}

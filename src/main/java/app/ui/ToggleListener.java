/*
 * One switch listener serves several DebugFragment toggles, with kind selecting the action. Kind 0
 * shows a tooltip-reset snackbar. Kind 1 stores the switch state in default shared preferences
 * under "download_simulate_bad_space" and reports the new value. Any other kind shows a
 * ratings-prompt snackbar. Only kind 1 reads isChecked.
 */
package app.ui;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.alroto.android.starzcommon.util.AppUtils;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DebugFragment owner;
    public final int kind;

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        DebugFragment debugFragment;
        switch (kind) {
            case 0:
                debugFragment = owner;
                debugFragment.showSnackbar("Reset Tooltip", true, true);
                break;
            case 1:
                debugFragment = owner;
                // commit() writes synchronously, so the flag is stored before the snackbar
                // appears.
                PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putBoolean("download_simulate_bad_space", isChecked).commit();
                // For example, turning the switch on shows "Bad Space Simulate Set true".
                StringBuilder sb = new StringBuilder();
                sb.append("Bad Space Simulate Set ");
                sb.append(isChecked);
                debugFragment.showSnackbar(sb.toString(), false, false);
                break;
            default:
                debugFragment = owner;
                debugFragment.showSnackbar("Ratings Prompt", true, true);
                break;
        }
    }

    public ToggleListener(DebugFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}

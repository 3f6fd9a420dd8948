/*
 * One listener class serves several switches, with kind choosing the action. Kinds 0 and 1 show a
 * snackbar on a DebugFragment. Any other kind stores the switch state as the account-creation
 * newsletter opt-in.
 */
package app.ui;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import app.update.AppPrefs;

public final class FragmentToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    /**
     * Stored as Object and cast per kind, so it must be a DebugFragment for kinds 0 and 1 and a
     * CreateAccountBaseFragment otherwise, or the cast throws ClassCastException.
     */
    public final Object target;

    public FragmentToggleListener(Fragment target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        switch (kind) {
            case 0: {
                DebugFragment instance = (DebugFragment) this.target;
                instance.showSnackbar("Offers Always Off", true, true);
                return;
            }
            case 1: {
                DebugFragment instance = (DebugFragment) this.target;
                instance.showSnackbar("Gdpr Options Changed", true, true);
                return;
            }
            default: {
                CreateAccountBaseFragment instance = (CreateAccountBaseFragment) this.target;
                // commit writes synchronously, so the value is saved before the handler returns.
                PreferenceManager.getDefaultSharedPreferences(instance.getContext())
                        .edit().putBoolean("com.alroto.mobile.is_send_newsletter_create_account", checked).commit();
            }
        }
    }
}

package app.debugsettings;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Main-thread step of the debug screen's save: type 2 tells that the chosen auth environment
 * answered on none of its endpoints, so nothing was saved.
 */
public final class SaveSettingsNotice implements Runnable {
    public final Activity activity;
    public final Fragment fragment;
    public final DebugSettingsManager.AuthEnvironment environment;
    public final int type;

    public SaveSettingsNotice(Activity activity, Fragment fragment, DebugSettingsManager.AuthEnvironment environment, int type) {
        this.activity = activity;
        this.fragment = fragment;
        this.environment = environment;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 2) {
            Toast.makeText(activity, environment.title + " is not reachable: " + environment.endpoint, Toast.LENGTH_LONG).show();
        }
    }
}

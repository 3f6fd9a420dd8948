/*
 * Last step of the debug save flow. If the activity is still alive, it clears and resets the
 * session through AppSessionManager with FALSE as the second argument. When restart is set, it
 * then ends the process so the app starts over with the saved settings. A finished activity makes
 * it do nothing.
 */
package app.debugsettings;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import app.config.AppSessionManager;

import com.alroto.android.starzcommon.util.AppUtils;

public final class ResetAndExitRunnable implements Runnable {
    public final DebugSettingsManager settings;
    public final boolean restart;
    public final DebugSettingsManager.AuthEnvironment environment;
    public final Fragment fragment;
    public final Activity activity;

    public ResetAndExitRunnable(DebugSettingsManager debugSettingsManager, boolean restart, DebugSettingsManager.AuthEnvironment authEnvironment, Fragment fragment, Activity activity) {
        this.settings = debugSettingsManager;
        this.restart = restart;
        this.environment = authEnvironment;
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Objects.toString(this.environment);
        Objects.toString(this.fragment);
        Objects.toString(this.activity);
        if (AppUtils.isActivityAlive(this.activity, false)) {
            if (this.restart) {
                // The reset runs before the kill so the cleared state is in place when the process
                // ends; nothing after killProcess and System.exit is expected to run.
                AppSessionManager.clearAndReset(this.activity, Boolean.FALSE);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } else {
                AppSessionManager.clearAndReset(this.activity, Boolean.FALSE);
            }
        }
    }
}

package com.alroto.handheld.ui;

import app.config.AppSessionManager;
import app.ui.DebugSettingsFragment;

/**
 * Runnable group of two unrelated deferred calls; kind chooses the call. 3 (DebugSettingsFragment):
 * after an IP proxy change the session is reset and the process ends, so the app restarts with
 * the new proxy. 4 (VideoPlayerFragment): brings the player controls up to date with the player.
 */
public final class ProxyRestartOrControlsTask implements Runnable {
    public final Object target;
    public final int kind;

    public ProxyRestartOrControlsTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                DebugSettingsFragment fragment = (DebugSettingsFragment) target;
                AppSessionManager.clearAndReset(fragment.getActivity(), Boolean.FALSE);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return;
            }
            default: {
                VideoPlayerFragment fragment = (VideoPlayerFragment) target;
                fragment.refreshPlaybackUi();
            }
        }
    }
}

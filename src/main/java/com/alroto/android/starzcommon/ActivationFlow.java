package com.alroto.android.starzcommon;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

/**
 * Resumes an activation that a view model parked: the authentication flow of the given mode is
 * started from the screen that owns the model (a Fragment or an Activity).
 */
public final class ActivationFlow {
    public static boolean resume(LifecycleOwner owner, int mode) {
        if (owner instanceof Fragment)
            return AuthFlowLauncher.startFlow((Fragment) owner, mode);
        if (owner instanceof Activity)
            return AuthFlowLauncher.startFlow((Activity) owner, mode);
        return false;
    }
}

package com.alroto.android.starzcommon.util;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The app's default uncaught-exception handler (installed by AppUtils.initializeApplication). It
 * adds what the user was looking at (the current activity and its fragments, as each describes
 * itself) to the crash report, then hands the exception on to the handler it replaced.
 */
public class SpecialExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "SpecialExceptionHandler";

    /**
     * A screen (activity, fragment or dialog) that describes itself for crash reports.
     */
    public interface ScreenNameProvider {
        default String getScreenName() {
            return null;
        }

        default String getStateDescription() {
            return null;
        }

        default String getDebugTag() {
            return null;
        }
    }

    public interface StateReporter extends ScreenNameProvider {}

    public interface Callback extends ScreenNameProvider {}

    public interface SafetyCheck extends ScreenNameProvider {}

    public interface ExceptionListener extends ScreenNameProvider {}

    public interface ErrorListener extends ScreenNameProvider {}

    public final Thread.UncaughtExceptionHandler previousHandler;

    public SpecialExceptionHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            String details = getDetails();
            Log.e(TAG, "uncaught on " + thread + details, error);
            if (AppUtils.appContext != null && !FirebaseApp.getApps(AppUtils.appContext).isEmpty()) {
                FirebaseCrashlytics.getInstance().log(details);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getDetails", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, error);
        }
    }

    /**
     * " , Screen:" followed by the current activity and its live fragments, each with its
     * description.
     */
    public static String getDetails() {
        StringBuilder sb = new StringBuilder(" , Screen:");
        Activity activity = AppUtils.getCurrentActivity(true);
        sb.append(describe(activity));
        if (activity instanceof FragmentActivity && AppUtils.isContextAlive(activity)) {
            for (Fragment fragment : AppUtils.getAllFragments((FragmentActivity) activity)) {
                sb.append(" / ").append(describe(fragment));
            }
        }
        return sb.toString();
    }

    private static String describe(Object screen) {
        if (screen == null) {
            return "null";
        }
        String text = screen.getClass().getSimpleName();
        if (screen instanceof ScreenNameProvider) {
            ScreenNameProvider provider = (ScreenNameProvider) screen;
            String name = provider.getScreenName();
            String tag = provider.getDebugTag();
            String state = provider.getStateDescription();
            if (name != null) {
                text += "(" + name + ")";
            }
            if (tag != null) {
                text += "[" + tag + "]";
            }
            if (state != null) {
                text += "{" + state + "}";
            }
        }
        return text;
    }
}

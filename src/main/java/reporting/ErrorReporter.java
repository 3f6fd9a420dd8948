package reporting;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.alroto.android.starzcommon.util.AppUtils;

/**
 * Sends non-fatal problems (mostly L.UnExpectedBehavior) to the crash reporter, and logs them.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    /**
     * Reports the throwable as a non-fatal error.
     */
    public void report(Throwable error) {
        Log.w(TAG, "report", error);
        FirebaseCrashlytics crashlytics = getCrashlytics();
        if (crashlytics != null) {
            crashlytics.recordException(error);
        }
    }

    public void reportException(Throwable error) {
        report(error);
    }

    /**
     * Adds the throwable's message to the crash report log, to go with the next report.
     */
    public void record(Throwable error) {
        Log.w(TAG, "record " + error);
        FirebaseCrashlytics crashlytics = getCrashlytics();
        if (crashlytics != null) {
            crashlytics.log(String.valueOf(error));
        }
    }

    // Null before AppUtils has set up the default FirebaseApp.
    private static FirebaseCrashlytics getCrashlytics() {
        if (AppUtils.appContext == null || FirebaseApp.getApps(AppUtils.appContext).isEmpty()) {
            return null;
        }
        return FirebaseCrashlytics.getInstance();
    }
}

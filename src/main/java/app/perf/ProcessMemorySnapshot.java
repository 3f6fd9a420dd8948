/*
 * Captures, once at construction, the device memory info from ActivityManager and the name of the
 * current process. The name comes from the running-process entry whose pid matches this process.
 * If the list is null or has no match, the app's package name is used instead.
 */
package app.perf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

import logging.PerfLogger;

public class ProcessMemorySnapshot {
    public static final PerfLogger logger = PerfLogger.getInstance();
    public final ActivityManager activityManager;
    public final Context context;
    public final Runtime runtime;
    public final ActivityManager.MemoryInfo memoryInfo;
    public final String processName;

    public ProcessMemorySnapshot(Context context) {
        Runtime runtime = Runtime.getRuntime();
        this.runtime = runtime;
        this.context = context;
        // "activity" is the value of Context.ACTIVITY_SERVICE.
        this.activityManager = (ActivityManager) context.getSystemService("activity");
        this.memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills memoryInfo in place, and only here, so the values describe the
        // moment the object was built.
        this.activityManager.getMemoryInfo(this.memoryInfo);
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = this.activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which falls through to the package-name
        // fallback.
        if (runningAppProcesses != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> it = runningAppProcesses.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ActivityManager.RunningAppProcessInfo next = it.next();
                if (next.pid == pid) {
                    this.processName = next.processName;
                    // Returning here skips the fallback, so the final processName is assigned
                    // exactly once on each path.
                    return;
                }
            }
        }
        this.processName = this.context.getPackageName();
    }
}

/*
 * Holds process-wide state and static helpers for an Android app: device-class flags, the
 * application context, a main-thread Handler and a background thread pool. initializeApplication
 * fills all of these in, and many other methods read appContext, mainHandler or the flags, so it
 * has to run first. The fragment helpers walk FragmentManager trees depth-first to find the
 * fragment that owns a view or matches a class, tag or container. An ActivityTracker, reached
 * through the TrackerHost interface, follows activity lifecycle callbacks to decide whether the
 * app is in the foreground, allowing two seconds of grace after a pause. broadcastDeviceState
 * sends a device-state intent whenever that decision changes or TvStateReceiver sees a screen,
 * dream or clock event. The other helpers describe intents and devices, report network state and
 * filter catalog items down to the available ones.
 */
package com.alroto.android.starzcommon.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.leanplum.fcm.R;
import com.alroto.android.starzcommon.BaseApplication;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsTracker;
import app.account.CatalogContent;
import app.analytics.AnalyticsHelper;
import app.api.RequestManager;
import app.norvefen.catalog.ContentType;
import app.config.AppConfig;
import app.debugsettings.DebugSettingsManager;
import app.update.LocaleManager;
import app.update.RejectionLogger;
import app.update.RequestThreadFactory;
import app.download.BaseDownloadManager;
import app.download.ExoDownloadManager;
import player.BasePlayer;
import player.CastManager;
import player.ExoPlaybackEngine;


public class AppUtils {

    /**
     * Read near the start of initializeApplication before that same call assigns it from the host
     * application, so on a first call it still holds its earlier value.
     */
    public static boolean isDebug;

    public static int versionCode;
    public static String versionName;

    /**
     * Device-class flags, all false until initializeApplication sets them once. getDeviceType,
     * getPlatformType and isMobileDevice read these fields instead of checking the device again.
     */
    public static boolean isTv = false;
    public static boolean isVr = false;
    public static boolean isPortal = false;
    public static boolean isFireTv = false;
    public static boolean isFireStick = false;
    /**
     * Set by initializeApplication. Many helpers here dereference it without a null check, so they
     * need initialization to have run.
     */
    public static Context appContext;

    /**
     * Created only in the main process, so runOnMainThread and its variants need
     * initializeApplication to have finished there.
     */
    public static Handler mainHandler;
    /**
     * Also serves as the "already initialized" marker: initializeApplication returns early once
     * this is non-null.
     */
    public static Executor backgroundExecutor;

    /**
     * Read from /proc during initialization. When the read fails it stays null, and isMainProcess
     * treats null as the main process.
     */
    public static String processName;

    public interface DebugMarker {}

    /**
     * The liveness check goes through getHostActivity, which casts to FragmentActivity, so the
     * activity passed in must be one. A dead or finishing host makes this a no-op.
     */
    public static void hideKeyboard(final Activity activity) {
        if (!isContextAlive(activity)) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * With mustBeResumed, nothing happens unless the tracker reports the app in the foreground.
     * Only the first app task whose base intent has the launcher category is used; the intent is
     * started inside that task with the given activity as the launch context and no options. It
     * returns false when no such task exists.
     */
    @TargetApi(21)
    public static boolean bringLauncherTaskToFront(Activity activity, Intent intent, boolean mustBeResumed) {
        // if not resumed - then do not bring it to Front.
        if (mustBeResumed && !isTrackerResumed()) {
            Objects.toString(activity);
            return false;
        }

        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.AppTask> list = am.getAppTasks();
        for (ActivityManager.AppTask task : list) {
            Set<String> categories = task.getTaskInfo().baseIntent.getCategories();
            if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                activity.toString();
                AppUtils.describeIntent(intent);
                task.toString();
                task.startActivity(activity, intent, null);
                return true;
            }
        }
        activity.toString();
        return false;
    }


    /**
     * Delegates to the tracker's getVisibleActivity. It gives null when appContext does not
     * implement TrackerHost or when no tracker has been created yet.
     */
    public static Activity getCurrentActivity(boolean allowLastCreated) {
        if (appContext instanceof TrackerHost) {
            ActivityTracker tracker = ((TrackerHost)appContext).getTracker();
            if (tracker != null) {
                return tracker.getVisibleActivity(allowLastCreated);
            }
        }
        return null;
    }

    /**
     * Null for any other type, or for a Fragment whose getActivity() is null.
     */
    public static Resources getResourcesFor(LifecycleOwner activityFragment) {
        Resources resources = null;
        if (activityFragment instanceof Activity) {
            resources = ((Activity) activityFragment).getResources();
        } else if (activityFragment instanceof Fragment) {
            Activity activity = (((Fragment) activityFragment).getActivity());
            if (activity != null) {
                resources = activity.getResources();
            } else {
                Objects.toString(activityFragment);
            }
        }

        return resources;
    }

    /**
     * A null view gives null. Otherwise the view's context is resolved through getHostActivity,
     * with the same cast rule.
     */
    public static FragmentActivity getHostFromView(View viewFragment) {
        if (viewFragment == null) {
            return null;
        }
        FragmentActivity viewHost = getHostActivity(viewFragment.getContext());
        return viewHost;
    }

    /**
     * Follows the ContextWrapper chain down to the first Activity. Every Activity reached must be
     * an FragmentActivity, or the cast throws. A chain ending in a non-wrapper gives null.
     */
    public static FragmentActivity getHostActivity(Context context) {
        if (context instanceof Activity) {
            return (FragmentActivity)context;
        } else if (context instanceof ContextWrapper) {
            return getHostActivity(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }

    /**
     * A plain Activity that is not a FragmentActivity gives null. A Fragment gives its
     * getActivity(), which can itself be null once the fragment is detached.
     */
    public static FragmentActivity getFragmentHost(LifecycleOwner activityFragment) {
        if ((activityFragment instanceof FragmentActivity)) {
            return ((FragmentActivity) activityFragment);
        } else if (activityFragment instanceof Fragment) {
            return (((Fragment) activityFragment).getActivity());
        } else {
            return null;
        }
    }

    // Returns the owner itself if it is a live fragment, otherwise the first fragment found in an activity owner.
    public static Fragment getActiveFragment(LifecycleOwner owner) {
        // Falls back to the first Fragment found under an activity owner. Any other owner, or a
        // dead fragment that is not an FragmentActivity, gives null.
        if (owner instanceof Fragment && isFragmentAlive(owner)) {
            return (Fragment) owner;
        }
        if (owner instanceof FragmentActivity) {
            return findFragmentOfType((FragmentActivity) owner, Fragment.class);
        }
        return null;
    }

    /**
     * Any context that does not lead to an activity gives a null host, and isLifecycleAlive treats
     * null as dead, so such contexts report false.
     */
    public static boolean isContextAlive(Context context) {
        return isFragmentHostAlive(getHostActivity(context));
    }

    /**
     * Resources are read only after the liveness check, so a finishing or destroyed activity
     * always counts as not landscape.
     */
    public static boolean isActivityLandscape(Activity activity) {
        if (!isContextAlive(activity)) {
            return false;
        }
        return isLandscape(activity.getResources());
    }

    public static boolean isLandscape(Resources resources) {
        return Configuration.ORIENTATION_LANDSCAPE == resources.getConfiguration().orientation;
    }

    /**
     * A view counts as alive when the fragment that owns it is alive. A view that belongs to no
     * fragment counts as alive only when it sits under its host activity's decor view and that
     * host is alive.
     */
    public static boolean isViewAlive(View view) {
        if (view == null) {
            Objects.toString(view);
            return false;
        }
        FragmentActivity viewHost = getHostActivity(view.getContext());
        boolean wasFragmentHosted = false;
        Fragment fragment = findFragmentForView(view);

        // No owning fragment was found, so the decor view tree is checked instead. A detached
        // view, or one whose context reaches no activity, ends with false.
        if (fragment == null) {
            // Determine if attached to the decor view.
            Activity activity = getHostActivity(view.getContext());
            if (activity != null) {
                View decorView = activity.getWindow().getDecorView();
                wasFragmentHosted = AppUtils.isViewDescendant(decorView, view);
            }
            if (wasFragmentHosted) {
                view.toString();
                Objects.toString(viewHost);
                return isContextAlive(viewHost);
            }
            view.toString();
            Objects.toString(viewHost);
            Objects.toString(view.getContext());
            return false;
        }
        return isFragmentAlive(fragment);
    }

    /**
     * Returns the innermost alive fragment whose view tree contains the view. It returns null for
     * a null view or when the context chain reaches no activity.
     */
    public static Fragment findFragmentForView(View view) {
        if (view == null) {
            return null;
        }
        FragmentActivity viewHost = getHostActivity(view.getContext());
        if (!(viewHost instanceof FragmentActivity)) {
            return null;
        }
        FragmentActivity host = (FragmentActivity) viewHost;

        List<Fragment> fList = AppUtils.getFragments(host.getSupportFragmentManager(), null);
        List<DialogFragment> leaves = new ArrayList<>();
        AppUtils.collectLeafFragments(fList, leaves);

        List<Fragment> nestedFragments = AppUtils.getAllFragments(host);

        // Live DialogFragment leaves are tried before the other alive fragments. Each try returns
        // the innermost match, so a view inside a fragment nested in a dialog resolves to that
        // nested fragment.
        for (Fragment leaf : leaves) {
            Fragment fragment = findFragmentRecursive(leaf, view);
            if (fragment != null) {
                return fragment;
            }
        }

        for (Fragment nf : nestedFragments) {
            Fragment fragment = findFragmentRecursive(nf, view);
            if (fragment != null) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Children are searched before the fragment itself, so the innermost fragment whose getView() contains
     * the view is returned. The search is recursive and unbounded in depth.
     */
    public static Fragment findFragmentRecursive(Fragment fragment, View view) {
        // The child lists are rebuilt from getChildFragmentManager() on every call. A fragment
        // whose getView() is null can only be returned through one of its children, because
        // isViewDescendant gives false for a null parent.
        List<Fragment> fList = AppUtils.getFragments(fragment.getChildFragmentManager(), null);
        List<DialogFragment> leaves = new ArrayList<>();
        AppUtils.collectLeafFragments(fList, leaves);

        List<Fragment> nestedFragments = new ArrayList<>();
        AppUtils.collectFragments(AppUtils.getFragments(fragment.getChildFragmentManager(), null), nestedFragments, null);

        for (Fragment leaf : leaves) {
            Fragment found = findFragmentRecursive(leaf, view);
            if (found != null) {
                return found;
            }
        }

        for (Fragment nf : nestedFragments) {
            Fragment found = findFragmentRecursive(nf, view);
            if (found != null) {
                return found;
            }
        }

        View currView = fragment.getView();
        if (AppUtils.isViewDescendant(currView, view)) {
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * A null activity, or one with no Application attached, is always dead. With ignoreState true
     * nothing more is checked; otherwise the activity must also be neither finishing nor
     * destroyed.
     */
    public static boolean isActivityAlive(Activity activity, boolean ignoreState) {
        boolean isActivityDead = true;
        if (activity == null || activity.getApplication() == null) {
            isActivityDead = true;
        } else if (ignoreState) {
            isActivityDead = false;
        } else {
            if (activity.isFinishing()) {
                isActivityDead = true;
            } else if (activity.isDestroyed()) {
                isActivityDead = true;
            } else {
                isActivityDead = false;
            }
        }
        return !isActivityDead;
    }

    public static boolean isFragmentHostAlive(FragmentActivity activity) {
        return isLifecycleAlive(activity, false);
    }

    public static boolean isFragmentAlive(LifecycleOwner fragment) {
        return isLifecycleAlive(fragment, false);
    }

    // Can pass in Activity or Fragment
    public static boolean isLifecycleAlive(LifecycleOwner activityFragment, boolean ignoreState) {
        // A Fragment is alive only when getView() is non-null and getActivity() is alive. An Activity goes through
        // isActivityAlive. Any other LifecycleOwner, or null, is dead.
        boolean result = false;
        if (activityFragment instanceof Fragment) {
            Fragment f = (Fragment) activityFragment;
            return f.getView() != null && isActivityAlive(f.getActivity(), ignoreState);
        } else if (activityFragment instanceof Activity) {
            return isActivityAlive(((Activity) activityFragment), ignoreState);
        }
        return result;
    }

    /**
     * "Connected" here includes the connecting state, because getConnectedNetworkInfo accepts
     * both.
     */
    public static boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = getConnectedNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        } else {
            Objects.toString(activeNetworkInfo.getDetailedState());
        }

        return true;
    }

    /**
     * Uses the same connected-or-connecting network as isNetworkConnected and then needs its type
     * to be Wi-Fi. A mobile network that is connecting gives false.
     */
    public static boolean isWifiConnected() {
        NetworkInfo activeNetworkInfo = getConnectedNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        } else {
            Objects.toString(activeNetworkInfo.getDetailedState());
        }

        return activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Needs appContext to be set. It returns null both when there is no active network and when
     * the active one is neither connected nor connecting.
     */
    public static NetworkInfo getConnectedNetworkInfo() {
        // Get connectivity manager and check connectivity
        ConnectivityManager cm = (ConnectivityManager) AppUtils.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        // Check if network is trying to connect or is already connected
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return activeNetworkInfo;
        }
        return null;
    }

    /**
     * Any exception thrown while sorting, such as one from a comparator that breaks its contract,
     * is caught and dropped, so callers get no signal that the sort failed.
     */
    public static <T> void sortSafely(List<T> list, Comparator<T> comparator) {
        try {
            Collections.sort(list, comparator);
        } catch (Exception e) {
            Objects.toString(comparator);
        }
    }

    /**
     * A null class makes collectFragments keep only alive, non-dialog fragments. With no tag and
     * container 0, only the host check and the nesting rule filter the result.
     */
    public static Fragment findFragment(FragmentActivity hostActivity) {
        return findFragmentMatching(hostActivity, null, null, 0);
    }

    /**
     * With a class, matching fragments are candidates even when they are not alive, although
     * nothing under a dead fragment is searched.
     */
    public static <T> T findFragmentOfType(FragmentActivity hostActivity, Class<T> clazz) {
        return findFragmentMatching(hostActivity, clazz, null, 0);
    }

    /**
     * Returns the first survivor, in the order getFragments and collectFragments produce. Example:
     * matching fragments A and then B are added directly to the host, neither nested in the other.
     * getFragments yields [B, A], no filter marks either one, and B is returned.
     */
    public static <T> T findFragmentMatching(FragmentActivity hostActivity, Class<T> clazz, String tag, int containerId) {
        List<Fragment> fragmentList = AppUtils.getFragments(hostActivity.getSupportFragmentManager(), null);
        fragmentList.toString();

        List<T> allFragments = new ArrayList<>();
        AppUtils.collectFragments(fragmentList, allFragments, clazz);
        List<Object> finalList = new ArrayList<>();

        List<Object> aList = new ArrayList<>(allFragments);
        // With more than one candidate, any candidate whose getParentFragment() is itself another candidate is
        // dropped. Only those whose getParentFragment() lies outside the candidate set stay.
        if (allFragments.size() > 1) {
            for (Object candidate : allFragments) {
                for (Object other : aList) {
                    if (((Fragment) candidate).getParentFragment() == other) {
                        finalList.add(candidate);
                    }
                }
            }
        }

        // The tag filter is off for a null or empty tag, and the container filter is off for
        // containerId 0 or below. A candidate that fails an enabled check is marked and skips the
        // checks after it.
        for (Object fragment : allFragments) {
            if (!TextUtils.isEmpty(tag)) {
                if (!tag.equals(((Fragment) fragment).getTag())) {
                    finalList.add(fragment);
                    continue;
                }
            }

            if (containerId > 0) {
                if (containerId != ((Fragment) fragment).getId()) {
                    finalList.add(fragment);
                    continue;
                }
            }

            // Candidates whose getActivity() is not this host are dropped too.
            if ((((Fragment) fragment).getActivity()) != hostActivity) {
                hostActivity.toString();
                Objects.toString(fragment);
                Objects.toString(((Fragment) fragment).getActivity());
                hostActivity.toString();
                finalList.add(fragment);
            }
        }

        // removeAll drops every marked candidate, including one marked more than once. The
        // survivors keep their collected order.
        allFragments.removeAll(finalList);
        if (allFragments.size() > 1) {
            hostActivity.toString();
            allFragments.size();
            allFragments.toString();
        } else {
            hostActivity.toString();
            aList.toString();
            allFragments.toString();
        }

        // An empty candidate list, for example a class that no fragment matches, gives null.
        if (!allFragments.isEmpty()) {
            T fragment = allFragments.get(0);
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * Same filtering as findFragmentMatching, but there is no check on getActivity(), and the search starts
     * from parent.getChildFragmentManager().
     */
    public static <T> T findChildFragmentMatching(Fragment parent, Class<T> clazz, String tag, int containerId) {
        List<Fragment> fragmentList = AppUtils.getFragments(parent.getChildFragmentManager(), null);
        fragmentList.toString();

        List<T> allFragments = new ArrayList<>();
        AppUtils.collectFragments(fragmentList, allFragments, clazz);
        List<Object> finalList = new ArrayList<>();

        List<Object> aList = new ArrayList<>(allFragments);
        if (allFragments.size() > 1) {
            for (Object candidate : allFragments) {
                for (Object other : aList) {
                    if (((Fragment) candidate).getParentFragment() == other) {
                        finalList.add(candidate);
                    }
                }
            }
        }

        // && binds tighter than ||, so a candidate is marked when the tag filter is on and its tag
        // differs, or when the container filter is on and its id differs.
        for (Object fragment : allFragments) {
            if (!TextUtils.isEmpty(tag) && !tag.equals(((Fragment) fragment).getTag())
                    || containerId > 0 && containerId != ((Fragment) fragment).getId()) {
                finalList.add(fragment);
            }
        }

        allFragments.removeAll(finalList);
        if (allFragments.size() > 1) {
            parent.toString();
            allFragments.size();
            allFragments.toString();
        } else {
            parent.toString();
            aList.toString();
            allFragments.toString();
        }

        if (!allFragments.isEmpty()) {
            return allFragments.get(0);
        }
        return null;
    }


    /**
     * Gets a list of fragments of a given class that are currently added OR are in the back stack.
     * Pass in null to grab all of them.
     *
     * @return a filtered list of added and back stack fragments.
     */
    public static <T> List<T> getFragments(FragmentManager fm, Class<T> clazz) {
        // ignoreLevel is false, so fragments that do not match are not searched through their
        // children. Only this manager's own level is returned.
        return getFragmentsFrom(fm, clazz, false);
    }

    /**
     * The result lists every alive, non-dialog fragment under the activity, each one before its
     * children, and leaves out Glide and Play services fragments.
     */
    public static List<Fragment> getAllFragments(FragmentActivity activity) {
        List<Fragment> aliveFragments = new ArrayList<>();
        List<Fragment> fList = AppUtils.getFragments(activity.getSupportFragmentManager(), null);

        fList.toString();

        AppUtils.collectFragments(fList, aliveFragments, null);

        return aliveFragments;
    }

    /**
     * Pops the back stack until it is empty, then removes whatever fragments are still added. The
     * tag parameter plays no part in either step.
     */
    public static void removeAllFragments(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();

        activity.toString();
        // The loop depends on fm.popBackStackImmediate() lowering fm.getBackStackEntryCount() on each pass. Every remaining fragment is
        // then removed in one transaction.
        fm.getBackStackEntryCount();

        // Flush stored frames.
        while (fm.getBackStackEntryCount() > 0) {
            activity.toString();
            fm.popBackStackImmediate();
        }

        // Popping only undoes back-stack entries, so fragments added without the back stack are
        // still present. The list is therefore read again after popping.
        List<Fragment> fList = AppUtils.getFragments(activity.getSupportFragmentManager(), null);

        activity.toString();
        fList.toString();
        fm.getBackStackEntryCount();

        if (fList.size() == 0) {
            activity.toString();
            fList.toString();
            fm.getBackStackEntryCount();
        } else {
            // All remaining fragments are removed in a single transaction, so they go in one step
            // rather than one commit each.
            androidx.fragment.app.FragmentTransaction ft =
                    fm.beginTransaction();
            for (Fragment fragment : fList) {
                activity.toString();
                Objects.toString(fragment);
                ft.remove(fragment);
            }
            ft.commit();
            // executePendingTransactions makes the removal happen before this method returns
            // rather than later on the main thread. commit() throws IllegalStateException if the
            // activity's state has already been saved.
            fm.executePendingTransactions();
            activity.toString();
            fList.toString();
            fm.getBackStackEntryCount();
        }
    }

    /**
     * The result is in reverse of the collected order. Added fragments come first in aList and
     * back-stack extras after, so the back-stack extras appear first. Null items are skipped. With
     * ignoreLevel, non-matching items are searched through their own getChildFragmentManager() and their matches are
     * appended.
     */
    public static <T> List<T> getFragmentsFrom(FragmentManager fm, Class<T> clazz,  boolean ignoreLevel) {

        // Get all added fragments.
        List<Fragment> aList = fm.getFragments();
        // An empty result is swapped for a new ArrayList so that the back-stack loop below can
        // append to it.
        if (aList.isEmpty()) {
            aList = new ArrayList<>();
        }

        // Add any that might be saved in stack - but are not yet added.
        if (fm.getBackStackEntryCount() > 0) {
            // Each back-stack entry's name is passed to fm.findFragmentByTag. A non-null result that is not
            // already in the list is appended.
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                Fragment fragment = fm.findFragmentByTag(fm.getBackStackEntryAt(i).getName());
                fm.getBackStackEntryAt(i).getId();
                fm.getBackStackEntryAt(i).getName();
                fm.getBackStackEntryAt(i).getClass().toString();
                Objects.toString(fragment);
                if (fragment != null && !aList.contains(fragment)) {
                    aList.add(fragment);
                }
            }
        }

        List<T> result = new ArrayList<>();
        int fCount = aList.size();

        // Walking backwards produces the reversed order. Example: added fragments [A, B] plus a
        // back-stack extra C give aList [A, B, C] and result [C, B, A].
        for (int index = fCount - 1; index >= 0; index--) {
            Object item = aList.get(index);
            if (item == null) {
                aList.size();
                Objects.toString(item);
            } else if (clazz == null || clazz.isAssignableFrom(item.getClass())) {
                aList.size();
                item.toString();

                result.add((T) item);
            } else {
                aList.size();
                item.toString();
                // The matches from the child search are appended right where this item would have
                // stood, in their own reversed order.
                if (ignoreLevel){
                    FragmentManager deeperFM = ((Fragment) item).getChildFragmentManager();
                    List<T> children = getFragmentsFrom(deeperFM, clazz, ignoreLevel);
                    result.addAll(children);
                }
            }
        }

        result.size();

        return result;
    }

    public static <T> List<T> collectFragments(List<Fragment> fList, List<T> dest, Class<T> clazz) {

        for (Fragment fragment : fList) {
            // Instances of DialogFragment count as not alive here. With clazz null they are never added, and
            // they are never descended into.
            boolean isAlive = fragment != null && fragment.isAdded() && !fragment.isDetached() && !fragment.isHidden() && !(fragment instanceof DialogFragment);

            fList.size();
            Objects.toString(fragment);
            fragment.isVisible();

            // Fragments from Glide or Google Play services, by class name or by getTag(), are skipped
            // along with their children.
            if (fragment.getClass().getName().startsWith("com.bumptech.glide")) { // Ignore fragments that belong to Glide.
                continue;
            }

            // filter out certain fragments!
            if (fragment.getTag() != null && fragment.getTag().contains("com.bumptech.glide")) {
                continue;
            }
            if (fragment.getClass().getName().startsWith("com.google.android.gms")) {
                continue;
            }
            if (fragment.getTag() != null && fragment.getTag().contains("com.google.android.gms")) {
                continue;
            }

            // With a class, a match is added whether or not it is alive; with null, only alive
            // fragments are added. Either way only alive fragments are searched further, so the
            // list is depth-first with each fragment before its children.
            if (clazz != null) {
                if (clazz.isAssignableFrom(fragment.getClass())) {
                    dest.add((T)fragment);
                }
            } else {
                if (isAlive) {
                    dest.add((T)fragment);
                }
            }

            fList.size();
            fragment.toString();

            // A hidden or detached fragment is not searched, so fragments nested under it are
            // never collected even when they match the class.
            if (isAlive) {
                FragmentManager deeperFM = fragment.getChildFragmentManager();
                List<Fragment> fragments = AppUtils.getFragments(deeperFM, null);
                collectFragments(fragments, dest, clazz);
            }
        }
        return dest;
    }

    public static <T extends DialogFragment> List<T> collectLeafFragments(List<Fragment> fragments, List<T> dest) {

        for (Fragment fragment : fragments) {
            boolean isAlive = fragment != null && fragment.isAdded() && !fragment.isDetached() && !fragment.isHidden();
            boolean isDialogFragment = isAlive && fragment instanceof DialogFragment;

            fragments.size();
            Objects.toString(fragment);
            fragment.isVisible();

            // Two fragment classes, matched by their exact class names, are skipped along with
            // everything under them.
            if (fragment.getClass().getName().equals("p2.m") ||
                    fragment.getClass().getName().equals("com.google.android.gms.cast.framework.media.widget.MiniControllerFragment")) {
                continue;
            }

            // Live DialogFragment instances are collected without looking inside them. Other live fragments
            // are searched through their children, so only the outermost DialogFragment on each path is
            // returned.
            if (isDialogFragment) {
                dest.add((T) fragment);
            } else if (isAlive && !isDialogFragment) {
                FragmentManager deeperFM = fragment.getChildFragmentManager();
                List<Fragment> fList = AppUtils.getFragments(deeperFM, null);
                collectLeafFragments(fList, dest);
            }

            fragments.size();
            fragment.toString();
        }
        return dest;
    }

    /**
     * True when target is parent itself or lies anywhere below it; a null parent gives false.
     * Unlike containsView, the parent itself counts. The search is depth-first and stops at the
     * first hit.
     */
    public static boolean isViewDescendant(View parent, View target) {
        if (parent == target && parent != null) return true;
        boolean yes = false;
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = group.getChildAt(i);
                yes = yes || isViewDescendant(v, target);
                if (yes) return true;
            }
        }
        return false;
    }

    /**
     * Example with three words, "a b c": a blank token goes in front, giving ["", a, b, c], and
     * "\n" goes in at index 2. Joining gives " a \n b c", trimming gives "a \n b c", and the
     * replace gives "a\nb c". With four words, "a b c d" becomes "a b\nc d". A single word comes
     * back trimmed, with no break.
     */
    public static String formatWithLineBreak(String string) {
        // try to place a line break at the middle

        List<String> tokens = new ArrayList<>(Arrays.asList(string.split(" ")));
        if (tokens.size() > 1) {
            // Odd token counts get a blank token at the front so that the break lands after the
            // shorter first half. The blank turns into a leading space, which trim() removes.
            if ((tokens.size() & 0x1) != 0) {
                // odd length; add a blank at start
                tokens.add(0,"");
            }
            tokens.add(tokens.size() / 2, "\n");
        }
        String joined = TextUtils.join(" ", tokens).trim();
        // Only a break with exactly one space on each side is collapsed. Runs of spaces in the
        // input produce empty tokens, which can leave extra spaces around the break.
        joined = joined.replace(" \n ", "\n");
        return joined;
    }

    /**
     * yieldNow is true, so the runnable is always posted to mainHandler, even when the caller is
     * already on the main thread.
     */
    public static void runOnMainThreadNow(Runnable runnable) {
        runOnMainThreadDelayed(runnable, 0, true);
    }

    /**
     * Runs the runnable at once, on the calling stack, when called on the main thread; otherwise
     * it posts it.
     */
    public static void runOnMainThread(Runnable runnable) {
        runOnMainThreadDelayed(runnable, 0, false);
    }

    /**
     * There are three cases. On the main thread, with no delay and no yield, the runnable runs
     * inline. A delay of zero or less posts it to the end of the queue, and a positive delay uses
     * postDelayed. The posting cases need mainHandler, which exists only after initialization in
     * the main process.
     */
    public static void runOnMainThreadDelayed(Runnable runnable, long delayMilliSec, boolean yieldNow) {
        if (AppUtils.isMainThread() && delayMilliSec <= 0 && !yieldNow) {
            runnable.run();
        } else if (delayMilliSec <= 0) {
            mainHandler.post(runnable);
        } else {
            mainHandler.postDelayed(runnable, delayMilliSec);
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Only the literal suffix counts, compared after lower-casing. "a/B.MPD" gives true, while
     * null or a URL with a query after ".mpd" gives false.
     */
    public static boolean isDashManifest(String url) {
        boolean yes = (url != null) && (url.toLowerCase().endsWith(".mpd"));
        return yes;
    }

    public static Point getWindowSize(Activity activity) {
        Point size = new Point();
        // From API 30 the size comes from the current window's bounds. Earlier versions use the
        // default display's getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect windowRect = metrics.getBounds();
            size = new Point(windowRect.width(), windowRect.height());
        } else {
            activity.getWindowManager().getDefaultDisplay().getSize(size);
        }
        return size;
    }

    /**
     * The answer comes from a boolean resource, so it follows the resource qualifiers of the given
     * context. A null context or a missing resource gives false.
     */
    public static boolean isTabletDevice(final Context context) {
        return (hasTabletFlag((context == null) ? null : context.getResources()));
    }

    public static boolean isSmallTablet(final Context context) {
        return (hasSmallTabletFlag((context == null) ? null : context.getResources()));
    }

    public static boolean hasSmallTabletFlag(final Resources res) {
      if (res == null) {
          return false;
      }
      // The flag resource may not exist in every build, so NotFoundException is turned into false
      // instead of being thrown.
      try {
          return res.getBoolean(com.lionsgate.norvefen.R.bool.isSmallTablet);
      } catch (Resources.NotFoundException e) {
          return false;
      }
    }

    public static boolean hasTabletFlag(final Resources res) {
        if (res == null) {
            return false;
        }
        try {
            return res.getBoolean(com.lionsgate.norvefen.R.bool.isTablet);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }


    /**
     * The result is dp times the density, rounded to the nearest integer. Example: 10 dp at
     * density 1.5 gives 15 px, and 3 dp at 1.5 gives 4.5, which Math.round turns into 5.
     */
    public static int dpToPx(float dp, Resources res) {
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        float density = displayMetrics.density;
        int retVal = Math.round(dp * density);
        return retVal;
    }

    /**
     * A null time gives null, not a formatted string. The formatting uses appContext, so it
     * follows that context's locale.
     */
    public static String formatDateTime(Long millis, int flags) {
        if (millis == null) {
            return null;
        }
        return DateUtils.formatDateTime(AppUtils.appContext, millis, flags);
    }

    /**
     * Returns false before appContext is set; otherwise it returns PowerManager's interactive
     * state.
     */
    @TargetApi(21)
    public static boolean isScreenInteractive() {
        if (appContext == null) {
            return false;
        }
        PowerManager pm = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Before initialization both isTv and isVr are false, so only Play services availability
     * decides the result.
     */
    public static boolean isMobileDevice() {
        return isPlayServicesAvailable() && !isTv && !isVr;
    }

    /**
     * All three conditions must hold: a touchscreen, no leanback feature, and the normal UI mode
     * type. A touch device in TV UI mode gives false.
     */
    public static boolean isTouchscreenPhoneMode(final Context context) {
        PackageManager pm = context.getPackageManager();
        boolean hasTouchScreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int uiMode = uiModeManager.getCurrentModeType();
        boolean phoneMode = uiMode == Configuration.UI_MODE_TYPE_NORMAL;

        return hasTouchScreen && !pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) && phoneMode;
    }

    public static boolean isPlayServicesAvailable() {
        boolean yes = false;

        // A ClassNotFoundException from the class lookup gives false before the availability check
        // runs. An IllegalStateException from the check itself also gives false.
        try {
            Class.forName(com.google.android.gms.common.GoogleApiAvailability.class.getName());
        } catch (ClassNotFoundException e) {
            return yes;
        }

        com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        try {
            int ret = googleApiAvailability.isGooglePlayServicesAvailable(AppUtils.appContext);
            // 0 means the services are available.
            yes = ret == 0;
        } catch (IllegalStateException e) {
            yes = false;
        }

        return yes;
    }

    /**
     * All three conditions must hold: no touchscreen, the leanback feature, and the television UI
     * mode type.
     */
    public static boolean isTvDeviceNoTouch(final Context context) {
        PackageManager pm = context.getPackageManager();
        boolean hasTouchScreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int uiMode = uiModeManager.getCurrentModeType();
        boolean tvMode = (uiMode == Configuration.UI_MODE_TYPE_TELEVISION);

        return !hasTouchScreen && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) && tvMode;
    }

    /**
     * Starts from the no-touch TV check. It then gives false when either of the two
     * manufacturer-based checks matches, so it is true only for the remaining TV devices.
     */
    public static boolean isPortalDevice(final Context context) {
        if (!isTvDeviceNoTouch(context)) {
            return false;
        }

        if (isFireTvDevice(context) || (isTvDeviceNoTouch(context) && isFacebookDevice())) {
            return false;
        }
        return true;
    }

    /**
     * Build.MANUFACTURER is matched by case-sensitive substring, so a value with different casing
     * gives false. The two checks below follow the same pattern.
     */
    public static boolean isFacebookDevice() {
        boolean yes = false;

        if (Build.MANUFACTURER.contains("Facebook")) {
            yes = true;
        }

        return yes;
    }

    public static boolean isOculusDevice() {
        boolean yes = false;

        if (Build.MANUFACTURER.contains("Oculus")) {
            yes = true;
        }

        return yes;
    }

    public static boolean isAmazonDevice() {
        boolean yes = false;
        if (Build.MANUFACTURER.contains("Amazon")) {
            yes = true;
        }

        return yes;
    }

    /**
     * Both conditions are needed: the no-touch TV check, and then the preceding manufacturer
     * check.
     */
    public static boolean isFireTvDevice(final Context context) {
        if (!isTvDeviceNoTouch(context)) {
            return false;
        }
        if (isAmazonDevice()) {
            return true;
        }
        return false;
    }

    /**
     * Builds on the check above and then needs Build.MODEL to equal one of three fixed codes,
     * ignoring case.
     */
    public static boolean isFireStickDevice(final Context context) {
        if (!isFireTvDevice(context)) {
            return false;
        }

        if (Build.MODEL.equalsIgnoreCase("AFTM") ||
            Build.MODEL.equalsIgnoreCase("AFTT") ||
            Build.MODEL.equalsIgnoreCase("AFTMM")) {
            return true;
        }

        return false;
    }

    /**
     * The checks run in a fixed order: isVr first, then isTv, then everything else. The
     * manufacturer check chooses between labels in both the TV and the non-TV branch, and off TV
     * the tablet resource flag chooses the tablet or mobile label. Example: a non-TV device whose
     * manufacturer does not match and that has no tablet flag gets "AndroidMobile".
     */
    public static String getDeviceType() {
        if (AppUtils.isVr) {
            return "VR";
        }
        if (AppUtils.isTv) {
            if (AppUtils.isAmazonDevice()) {
                return "FireTV";
            }
            if (AppUtils.isFacebookDevice()) {
                return "PortalTV";
            }
            return "AndroidTV";
        } else if (AppUtils.isAmazonDevice()) {
            if (AppUtils.isTabletDevice(appContext)) {
                return "Kindle";
            } else {
                return "KindleMobile";
            }
        } else {
            if (AppUtils.isTabletDevice(appContext)) {
                return "AndroidTablet";
            } else {
                return "AndroidMobile";
            }
        }
    }

    public static String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String display = Build.DISPLAY;
        String board = Build.BOARD;
        String type = Build.TYPE;
        String hardware = Build.HARDWARE;
        String product = Build.PRODUCT;
        return "Manufacturer: " + manufacturer + ", Model: " + model;
    }

    /**
     * Gives MANUFACTURER[MODEL[BOARD]]. With verbose, device, display, type, hardware and product
     * follow, each after the " ,, " separator.
     */
    public static String getDeviceDescription(boolean verbose) {
        String manufacturer = Build.MANUFACTURER + "[" + Build.MODEL + "[" + Build.BOARD + "]]";
        String desc1 = (verbose) ? " ,, Device: " + Build.DEVICE + " ,, Display: " + Build.DISPLAY + " ,, TYPE: " + Build.TYPE + " ,, HARDWARE: " + Build.HARDWARE + " ,, Product: " + Build.PRODUCT : "";

        return manufacturer + desc1;
    }

    // Builds "<app label>/<version> (Linux;Android <release>) <suffix>".
    public static String getUserAgent(String name, String suffix) {
        PackageManager pm = appContext.getPackageManager();
        String label = "??";
        String appVersion;
        // A failure leaves the label at "??" if the label lookup threw, and always sets the
        // version to "?". A label fetched before the version lookup failed is kept.
        try {
            label = "" + pm.getApplicationLabel(pm.getApplicationInfo(appContext.getPackageName(), 0));
            appVersion = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = "?";
        }
        return label + "/" + appVersion + " (Linux;Android " + Build.VERSION.RELEASE + ") " + suffix;
    }

    public static void openAppStore(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        String playStoreURL = AppConfig.getInstance().partnerProperties.getData().getStringAttribute("APP_STORE_URL");
        // The configured URL is used only when it is non-empty and starts with the store prefix
        // that the fallback below uses for this device family. Anything else is replaced by a
        // store link built from this app's package name.
        if (TextUtils.isEmpty(playStoreURL) || (!playStoreURL.startsWith("amzn") && isAmazonDevice()) || (!playStoreURL.startsWith("market") && !isAmazonDevice())) {
            final String appPackageName = activity.getPackageName();
            if (isAmazonDevice()) {
                playStoreURL = "amzn://apps/android?p=" + appPackageName;
            } else {
                playStoreURL = "market://details?id=" + appPackageName;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreURL));
        try {
            // A positive requestCode launches for a result; zero or below is a plain start.
            if (requestCode > 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } catch (Exception ane) {
            activity.toString();
            AppUtils.describeIntent(intent);
            // Any launch failure, such as no activity able to handle the store link, ends in a
            // long toast instead of an exception.
            Toast.makeText(activity, "Not Able to open App Store", Toast.LENGTH_LONG).show();
        }
    }

    public static String describeIntent(Intent intent) {
        if (intent== null) {
            return null;
        }

        // A null extras bundle becomes an empty map, so the description starts with "{}".
        String description = bundleToMap(intent.getExtras()).toString();
        description += " ,, Categories : " + intent.getCategories() + " ,, Action: " + intent.getAction() + " ,, Package: " + intent.getPackage() + " ,, Component: " + intent.getComponent() + " ,, Data: " + intent.getData();

        int flags = intent.getFlags();
        // Set flags are named in the order they are checked, each followed by '|'. Example:
        // FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TOP gives "ClearTop|NewTask|".
        // No flags leaves the string empty.
        String flagString = "";
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            flagString += "BroughtToFront|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) > 0) {
            flagString += "ClearTask|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) > 0) {
            flagString += "ClearTop|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) > 0) {
            flagString += "ClearWhenTaskReset|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) > 0) {
            flagString += "ExcludeFromRecents|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) > 0) {
            flagString += "ForwardResult|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            flagString += "LaunchedFromHistory|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) > 0) {
            flagString += "LaunchAdjacent|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_MATCH_EXTERNAL) > 0) {
            flagString += "MatchExternal|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) > 0) {
            flagString += "MultipleTask|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) > 0) {
            flagString += "NewDocument|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) > 0) {
            flagString += "NewTask|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_NO_ANIMATION) > 0) {
            flagString += "NoAnimation|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_NO_HISTORY) > 0) {
            flagString += "NoHistory|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_NO_USER_ACTION) > 0) {
            flagString += "NoUserAction|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP) > 0) {
            flagString += "PreviousIsTop|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            flagString += "ReorderToFront|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) > 0) {
            flagString += "ResetTaskIfNeeded|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS) > 0) {
            flagString += "RetainInRecents|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) > 0) {
            flagString += "SingleTop|";
        }
        if ((flags & Intent.FLAG_ACTIVITY_TASK_ON_HOME) > 0) {
            flagString += "TaskOnHome|";
        }


        String ckn = null;
        // Intent.getIdentifier exists only from API 29, so on older versions the identifier is
        // shown as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ckn = intent.getIdentifier();
        }
        // The selector is described by calling this method again. A missing selector shows as
        // "null" because the recursion returns null.
        description += " ,, " + "Flags: " + flagString + " ,, Identifier: " + ckn + " ,, Scheme: " + intent.getScheme() + " ,, Selector: " + AppUtils.describeIntent(intent.getSelector());
        return description;
    }

    /**
     * A null intent, or one with no extras, gives a new empty map; otherwise the result comes from
     * bundleToMap.
     */
    public static Map<String, Object> intentExtrasToMap(Intent intent) {
        Map<String, Object> map = new HashMap<>();
        Bundle bundle;
        if (intent != null && intent.getExtras() != null) {
            bundle = intent.getExtras();
            return bundleToMap(bundle);
        }
        return map;
    }


    /**
     * A null bundle gives an empty map. Otherwise the map has one entry per bundle key, and as a
     * HashMap it does not keep the bundle's key order.
     */
    public static Map<String, Object> bundleToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        if (bundle == null) {
            return map;
        }

        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }

        return map;
    }

    /**
     * Passes a null timeLabel, so only a context that is not an Application can trigger the crash
     * report near the end of initializeApplication.
     */
    public static boolean initialize(Context context) {
        return initializeApplication(context, null);

    }

    /**
     * Sets up the whole process. The first full run in the main process returns false; later calls
     * return true through the early exit. In a secondary process setup stops after the device
     * flags and false is returned.
     */
    public static boolean initializeApplication(Context context, String timeLabel) {
        boolean result = false;
        // backgroundExecutor is assigned only near the end of a main-process run, so every later
        // call ends here and does nothing more.
        if (backgroundExecutor != null) {
            Objects.toString(context);
            context.getResources().getString(R.string.app_name);
            return true;
        }

        Context appContext = context.getApplicationContext();

        Application application;

        // On a first call this takes the plain cast unless isDebug was already true, because
        // isDebug is assigned from the host application only further down.
        if (!AppUtils.isDebug) {
            application = (Application) appContext;
        } else {
            // When the class name of the application context contains the fixed marker, the real
            // Application is read from its private realApplication field by reflection. A failure
            // leaves application null.
            if (appContext.getClass().getSimpleName().contains("BootstrapApplication")) {
                try {
                    Field realApp = appContext.getClass().getDeclaredField("realApplication");
                    realApp.setAccessible(true);
                    application = (Application) realApp.get(appContext);
                } catch (NoSuchFieldException e) {
                    e.getMessage();
                    application = null;
                } catch (IllegalAccessException e) {
                    e.getMessage();
                    application = null;
                }
            } else {
                application = (Application) appContext;
            }
        }

        // appContext must be set before the tracker is created and before helpers further down,
        // such as hasSimCard and isPlayServicesAvailable, read it.
        AppUtils.appContext = application.getApplicationContext();

        String projectId = application.getString(com.lionsgate.norvefen.R.string.fb_projid);
        String apiKey = application.getString(com.lionsgate.norvefen.R.string.fb_apikey);
        Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.");
        String applicationId = application.getString(com.lionsgate.norvefen.R.string.fb_appid);
        Preconditions.checkNotEmpty(applicationId, "ApplicationId must be set.");
        // The Firebase options come from string resources. An empty API key or application id
        // aborts setup at the checks above, while an empty GA tracking id is passed to the builder
        // as null.
        String gaTrackingId = TextUtils.isEmpty(application.getString(com.lionsgate.norvefen.R.string.fb_gatrackid)) ? null : application.getString(com.lionsgate.norvefen.R.string.fb_gatrackid);
        FirebaseOptions options = new FirebaseOptions.Builder().setApplicationId(applicationId).setApiKey(apiKey)
                .setGaTrackingId(gaTrackingId).setProjectId(projectId).build();
        FirebaseApp.initializeApp(application, options, FirebaseApp.DEFAULT_APP_NAME);

        // Enable crash report collection.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Boolean.TRUE);

        // processName must be read before the isMainProcess check below, which depends on it.
        AppUtils.processName = AppUtils.getProcessName(android.os.Process.myPid());

        // The cast near the end of this method assumes the default handler is still this instance.
        // Anything that installs another handler in between would make that cast throw.
        Thread.setDefaultUncaughtExceptionHandler(new SpecialExceptionHandler());

        context.toString();
        application.toString();
        application.getPackageName();
        Objects.toString(Thread.currentThread());
        android.os.Process.myPid();
        android.os.Process.myTid();
        android.os.Process.myUid();
        AppUtils.getDeviceInfo();


        try {
            Class.forName(FirebaseApp.class.getName());
            FirebaseApp.initializeApp(application);
        } catch (ClassNotFoundException e) {
            context.toString();
        }

        // Setup client features.
        BaseApplication hostApplication = ((BaseApplication)application);

        // isDebug is assigned here from the host. DebugSettingsManager is created only in debug
        // builds, and L.debugEnabled copies the flag further down.
        AppUtils.isDebug = hostApplication.isDebugBuild();
        if (AppUtils.isDebug) {
            DebugSettingsManager.instance = new DebugSettingsManager();
        }

        try {
            // A failed package lookup leaves versionCode at -1 and, below, versionName at "0.0".
            AppUtils.versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.versionCode = -1;
        }

        try {
            AppUtils.versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.versionName = "0.0";
        }

        AppUtils.isTv = isTvDeviceNoTouch(application);
        // isVr depends on isTv, so the order matters. Any device that is neither a touchscreen
        // phone-mode device nor a no-touch TV counts as VR. Example: a touch device in TV UI mode
        // fails both checks and is flagged VR.
        AppUtils.isVr = !isTouchscreenPhoneMode(application) && !isTv;
        AppUtils.isPortal = isPortalDevice(application);
        AppUtils.isFireTv = isFireTvDevice(application);
        isFireStickDevice(application);
        // isFireStick is true only when the TV-and-manufacturer check holds and Build.MODEL equals
        // one of two codes, ignoring case.
        AppUtils.isFireStick = isFireTvDevice(application)
                && (Build.MODEL.equalsIgnoreCase("AFTM") || Build.MODEL.equalsIgnoreCase("AFTB"));

        L.debugEnabled = AppUtils.isDebug;

        // A secondary process returns false here, with mainHandler and backgroundExecutor still
        // null, so any later call in that process runs all the steps above again.
        if (!isMainProcess()) {
            context.toString();
            application.toString();
            application.getPackageName();
            Objects.toString(Thread.currentThread());
            android.os.Process.myPid();
            android.os.Process.myTid();
            android.os.Process.myUid();
            AppUtils.getDeviceInfo();

            return result;
        }

        // The no-argument Handler binds to the calling thread's Looper, so it posts to the main
        // thread only when this method runs there. ActivityTracker's handler follows the same
        // rule.
        AppUtils.mainHandler = new Handler();
        int cores = Runtime.getRuntime().availableProcessors();

        ThreadFactory tf = new RequestThreadFactory();
        RejectedExecutionHandler reh = RejectionLogger.INSTANCE;
        // Example with 4 cores: 5 core threads and at most 9. With this bounded queue, threads
        // beyond the core count start only once 128 tasks are waiting, and a task that arrives
        // when 9 threads are busy and the queue is full goes to RejectionLogger.
        AppUtils.backgroundExecutor = new ThreadPoolExecutor(cores + 1, 2 * cores + 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(128),
                tf, reh);

        ((TrackerHost)application).ensureTracker();

        // The ensureTracker call just above casts to TrackerHost, so the application must
        // implement it, and BaseApplication as well for the tracker constructor. An existing
        // RequestManager is kept; the player, download and locale singletons below are replaced.
        if (RequestManager.instance == null) {
            RequestManager.instance = new RequestManager();
        }

        // BasePlayer.instance is assigned here before prepare() is called further down.
        BasePlayer.instance = new ExoPlaybackEngine(false);
        BaseDownloadManager.instance = new ExoDownloadManager();

        LocaleManager.instance = new LocaleManager();

        PackageManager pm = application.getPackageManager();
        UiModeManager uiModeManager = (UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE);

        context.toString();
        AppUtils.getDeviceInfo();
        pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY);
        pm.hasSystemFeature(PackageManager.FEATURE_VR_HEADTRACKING);
        pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE);
        pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE);
        pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        uiModeManager.getCurrentModeType();

        AppUtils.isTouchscreenPhoneMode(AppUtils.appContext);
        AppUtils.isTabletDevice(AppUtils.appContext);
        AppUtils.isSmallTablet(AppUtils.appContext);
        AppUtils.isTvDeviceNoTouch(application);
        AppUtils.isAmazonDevice();
        AppUtils.isFacebookDevice();
        AppUtils.isOculusDevice();
        AppUtils.isPortalDevice(application);
        AppUtils.isFireTvDevice(application);
        AppUtils.isFireStickDevice(application);
        AppUtils.isPlayServicesAvailable();
        AppUtils.isMobileDevice();
        hasSimCard();
        BasePlayer.getInstance().prepare();

        List<NetworkInterface> interfaces = null;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (IOException e) {
        }
        if (interfaces != null) {
            for (NetworkInterface intf : interfaces) {
                try {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    intf.toString();
                    Objects.toString(addrs);

                    // Check NetworkInterface is wlan0
                    if (!intf.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    // Only the first interface named wlan0 is read, and a null hardware address
                    // also ends the loop. Each byte is masked with 0xFF so that a negative byte
                    // prints as two hex digits; 0x0A becomes "0a". The trailing colon is then
                    // removed.
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        break;
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        String hex = Integer.toHexString(aMac & 0xFF);
                        if (hex.length() == 1) {
                            hex = "0" + hex;
                        }
                        buf.append(hex + ":");
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    break;
                } catch (Exception e) {
                }
            }
        }

        AppUtils.getLocalIpAddress();

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String display = Build.DISPLAY;
        String board = Build.BOARD;
        String type = Build.TYPE;
        String hardware = Build.HARDWARE;
        String product = Build.PRODUCT;

        String brand = Build.BRAND;
        String bootLoader = Build.BOOTLOADER;
        String fingerprint = Build.FINGERPRINT;
        String host = Build.HOST;
        String id = Build.ID;
        Build.getRadioVersion();
        BasePlayer.describeDrm(true).toString();

        AnalyticsTracker.instance = new AnalyticsTracker();

        hostApplication.onAppUtilsInitialized();

        // A caller that passes a non-Application context, or any timeLabel, causes a non-fatal
        // report to Crashlytics that names the caller's context.
        if (!(context instanceof Application) || !TextUtils.isEmpty(timeLabel)) {
            String msg = "initializeApplication called from " + context + " , " + timeLabel + " , App : " + application;
            L.UnExpectedBehavior b = new L.UnExpectedBehavior("d", msg);
            FirebaseCrashlytics.getInstance().recordException(b);
        }

        // The cast manager is only tried on mobile devices and only created once. A constructor
        // that throws leaves it null rather than failing initialization.
        if (AppUtils.isMobileDevice()) {
            AppUtils.isMobileDevice();
            if (CastManager.instance == null) {
                try {
                    CastManager.instance = new CastManager();
                } catch (Exception e) {
                    CastManager.instance = null;
                }
            }
        }

        // This relies on the handler installed earlier still being the default one.
        ConfigFlags.exceptionHandler = (SpecialExceptionHandler)Thread.getDefaultUncaughtExceptionHandler();

        // The security provider update runs on the pool created above, off the calling thread.
        backgroundExecutor.execute(new SecurityProviderUpdate(application, 1));

        return result;
    }

    // Reads the process name from /proc/<pid>/cmdline.
    private static String getProcessName(int pid) {
        // Returns null when the file cannot be opened or read; the reader is closed in every case.
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream("/proc/" + pid + "/cmdline"));
            StringBuilder processName = new StringBuilder();
            int c;
            // Reading stops at the first NUL character, where read() returns 0, or at end of file,
            // where it returns -1. Example: "pkg:svc" followed by a NUL gives "pkg:svc".
            while ((c = reader.read()) > 0) {
                processName.append((char) c);
            }

            return processName.toString();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) { }
        }
    }

    /**
     * True while the app runs in offline mode (started from the splash without a connection):
     * only downloads can be used.
     */
    public static boolean isOfflineMode() {
        return appContext instanceof BaseApplication && ((BaseApplication) appContext).isOffline();
    }

    /**
     * True when the process runs without the start-up data the splash loads (for example an
     * activity restored after the process was killed), outside offline mode. Screens then go back
     * through the splash.
     */
    public static boolean isInvalidApp() {
        // Gives false before initialization, because appContext is null.
        if (appContext == null || isOfflineMode()) {
            return false;
        }
        AppConfig config = AppConfig.getInstance();
        return config.configuration.getData() == null || config.deviceId.getData() == null;
    }

    /** True when the system restricts the app's background work. */
    public static boolean isRestricted() {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Below API 28 the result is always false; a null ActivityManager also gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am != null && am.isBackgroundRestricted();
    }

    /** True when no decoder can play protected (secure) AVC video. */
    public static boolean isSecureDecoderUnavailable() {
        // Only decoders are checked. The first AVC decoder that supports secure playback ends the
        // scan with false, and true means none was found in the regular codec list.
        android.media.MediaCodecList list = new android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS);
        for (android.media.MediaCodecInfo info : list.getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")
                        && info.getCapabilitiesForType(type).isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Set for devices too slow for animated extras (none is detected on handheld). */
    public static boolean slowDevice;

    /** The platform the app reports to the backend. */
    public static String getPlatformType() {
        // isFireTv is checked before isTv, so such a device reports "FireTV", not "AndroidTV".
        if (isFireTv) {
            return "FireTV";
        }
        return isTv ? "AndroidTV" : "Android";
    }

    /** The OS release, with the API level when verbose. */
    public static String getPlatformVersion(boolean verbose) {
        return verbose ? Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" : Build.VERSION.RELEASE;
    }

    public static boolean isChromeOs() {
        return appContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /** Finishes the activity's task: the app closes. */
    public static void closeApp(Activity activity, int resultCode) {
        activity.setResult(resultCode);
        activity.finishAffinity();
    }

    /** Logs the calling stack (debug builds only). */
    public static void trace() {
        // The Throwable is never thrown; it only captures the caller's stack so that it can be
        // formatted for the log.
        L.d("trace", android.util.Log.getStackTraceString(new Throwable()));
    }

    /** Marks a path that has no implementation on this platform (debug log only). */
    public static void notImplemented() {
        L.d("notImplemented", android.util.Log.getStackTraceString(new Throwable()));
    }

    public static boolean isMainProcess() {
        // Secondary processes have a ':' in their name.
        String processName = AppUtils.processName;
        // A null name, from a failed /proc read or before initialization, counts as the main
        // process.
        return processName == null || !processName.contains(":");
    }

    public static boolean isAppFeatureEnabled() {
        if (appContext instanceof BaseApplication) {
            return ((BaseApplication) appContext).isFeatureEnabled();
        }
        return false;
    }

    public static boolean isAccountActive() {
        // Assumes the cache already holds account details; if they are null the field access
        // throws NullPointerException.
        return app.config.UserCache.getInstance().accountDetails.active;
    }

    /**
     * Follows activity lifecycle callbacks to keep the current, last-created and task-root
     * activities as weak references, plus the resumed foreground flag. A pause starts a two-second
     * timer, and a start or resume of any activity within that time cancels it, so moving between
     * activities does not count as leaving the app. Each change of resumed is broadcast through
     * broadcastDeviceState.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        public static final int DEFAULT_STATE = 0;

        /**
         * Bound to the Looper of the thread that constructs the tracker. It carries the delayed
         * ceased check.
         */
        public Handler handler = new Handler();
        /**
         * The latest posted ceased check. It is removed on started, resumed, stopped and on a new
         * pause.
         */
        public Runnable pendingRunnable;

        public final Class<? extends Activity> homeActivityClass;

        public final Class<? extends Activity> secondaryActivityClass;

        /**
         * Becomes true when currentActivity is destroyed and stays true until another activity
         * starts or resumes. While it is true, getTrackedActivity returns null.
         */
        public boolean activityDestroyed;
        /**
         * Set when the recorded task-root activity is destroyed and cleared when a new task root
         * is recorded.
         */
        public boolean secondaryDestroyed;
        /**
         * The foreground flag. It becomes true on start or resume and false when the current
         * activity ceases outside a configuration change.
         */
        public boolean resumed;

        /**
         * Set when the app goes to the background. The next resume sends the app-resumed analytics
         * event and clears it.
         */
        public boolean pendingResume = false;

        /**
         * Weak references let activities be garbage-collected, so get() can return null even while
         * no destroy has been reported.
         */
        public WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
        /**
         * Only task-root activities whose class is neither the home nor the secondary activity
         * class are recorded here.
         */
        public WeakReference<Activity> taskRootActivity;
        public WeakReference<Activity> lastCreatedActivity;

        /**
         * Requires appContext to be set to the Application, which must also be a BaseApplication.
         * The constructor registers itself for lifecycle callbacks and a TvStateReceiver for
         * screen, dream and clock broadcasts.
         */
        public ActivityTracker() {
            taskRootActivity = new WeakReference<Activity>(null);
            lastCreatedActivity = new WeakReference<Activity>(null);
            Application application = (Application) AppUtils.appContext;
            application.registerActivityLifecycleCallbacks(this);

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_DREAMING_STARTED);
            filter.addAction(Intent.ACTION_DREAMING_STOPPED);
            application.registerReceiver(new TvStateReceiver(), filter);

            homeActivityClass = ((BaseApplication)AppUtils.appContext).getHomeActivityClass();
            secondaryActivityClass = ((BaseApplication)AppUtils.appContext).getSecondaryActivityClass();
        }

        /**
         * Returns null once the current activity has been destroyed, or once its weak reference
         * has been cleared.
         */
        public Activity getTrackedActivity() {
            return activityDestroyed ? null : currentActivity.get();
        }

        /**
         * Returns the current activity, unless allowLastCreated lets the last-created one stand
         * in. Example: with the current activity destroyed and a different activity created last,
         * true gives the last-created one and false gives null. While the current activity is not
         * destroyed, last-created is only used when current is null.
         */
        public Activity getVisibleActivity(boolean allowLastCreated) {
            Activity last = lastCreatedActivity.get();
            Activity current = currentActivity.get();

            // If the destroyed current activity is also the last-created one, null is returned, so
            // a destroyed activity is never handed back.
            if (activityDestroyed) {
                return (allowLastCreated && (current != last)) ? last : null;
            } else {
                return (allowLastCreated && (current == null)) ? last : current;
            }
        }

        /**
         * Always passes the resumed field, so broadcastDeviceState puts the app-state extra in its
         * intent.
         */
        public final void notifyStateChanged(WeakReference<Activity> activityRef, String methodName, Activity optActivity) {
            Objects.toString(activityRef);
            Objects.toString(optActivity);

            Activity currentActivity = getTrackedActivity();
            broadcastDeviceState(appContext, currentActivity, resumed, null);
        }

        /**
         * Acts only when the app is in the foreground and the ceasing activity is the current one;
         * stopping any other activity changes nothing.
         */
        public final void handleActivityCeased(Activity activity) {
            Objects.toString(activity);
            Objects.toString(currentActivity);

            activity.isChangingConfigurations();
            describeConfigChanges(activity.getChangingConfigurations());

            // If the current activity has been stopped
            if (resumed && (activity == (currentActivity.get()))) {
                // An activity that is being recreated for a configuration change, such as a
                // rotation, does not send the app to the background.
                if (!activity.isChangingConfigurations()) {
                    pendingResume = true;
                    resumed = false;
                    notifyStateChanged(currentActivity, "onActivityCeased", activity);
                }
            }
        }

        /**
         * The host hook runs before lastCreatedActivity is updated.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ((TrackerHost)activity.getApplicationContext()).onHostActivityCreated(activity);

            lastCreatedActivity = new WeakReference<Activity>(activity);

            activity.toString();
            Objects.toString(currentActivity.get());
            Objects.toString(lastCreatedActivity.get());
            Objects.toString(taskRootActivity.get());
            AppUtils.bundleToMap(savedInstanceState).toString();
        }

        /**
         * Start records the activity as current and clears activityDestroyed before the foreground
         * check below.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            Objects.toString(activity);
            Objects.toString(currentActivity.get());
            Objects.toString(lastCreatedActivity.get());
            Objects.toString(taskRootActivity.get());
            currentActivity = new WeakReference<Activity>(activity);

            activityDestroyed = false;

            // Only a task root that differs from the recorded one and is neither the home nor the
            // secondary class replaces taskRootActivity.
            boolean startsNewTask = (activity != null) && activity.isTaskRoot();
            if (startsNewTask && (taskRootActivity.get() != activity)) {
                if (!secondaryActivityClass.equals(activity.getClass())) {
                    if (!homeActivityClass.equals(activity.getClass())) {
                        taskRootActivity = new WeakReference<Activity>(activity);
                        secondaryDestroyed = false;
                    }
                }
            }

            if (pendingRunnable != null) {
                // Cancel the pending ceased check.
                handler.removeCallbacks(pendingRunnable);
            }

            // Start marks the app as in the foreground unless the activity is mid configuration
            // change; onActivityResumed sets the flag without that guard.
            if (!resumed) {
                if (activity != null) {
                    if (!activity.isChangingConfigurations()) {
                        resumed = true;
                        notifyStateChanged(currentActivity, "onActivityStarted", activity);
                    }
                }
            }
        }

        /**
         * Resume repeats the bookkeeping of start, so the state stays right even when only one of
         * the two callbacks reaches this tracker.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            Objects.toString(activity);
            Objects.toString(currentActivity.get());
            Objects.toString(lastCreatedActivity.get());
            Objects.toString(taskRootActivity.get());

            if ((currentActivity.get() != activity)) {
                Objects.toString(activity);
                Objects.toString(currentActivity);
                currentActivity = new WeakReference<Activity>(activity);

                activityDestroyed = false;
            }

            boolean startsNewTask = (activity != null) && activity.isTaskRoot();
            if (startsNewTask && (taskRootActivity.get() != activity)) {
                if (!secondaryActivityClass.equals(activity.getClass())) {
                    if (!homeActivityClass.equals(activity.getClass())) {
                        taskRootActivity = new WeakReference<Activity>(activity);
                        secondaryDestroyed = false;
                    }
                }
            }

            if (pendingRunnable != null) {
                // Cancel the pending ceased check.
                handler.removeCallbacks(pendingRunnable);
            }

            if (!resumed) {
                resumed = true;
                notifyStateChanged(currentActivity, "onActivityResumed", activity);
            }

            // This runs after resumed is set, so the analytics event follows a return from the
            // background and not a plain move between activities.
            if (pendingResume) {
                pendingResume = false;
                AnalyticsHelper.getInstance().sendAppResumedEvent();
            }
        }

        /**
         * Stop cancels the timer and runs the ceased check at once, so the two-second delay only
         * matters when no stop follows the pause.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            Objects.toString(activity);
            Objects.toString(currentActivity.get());
            Objects.toString(lastCreatedActivity.get());
            Objects.toString(taskRootActivity.get());

            activity.isChangingConfigurations();
            describeConfigChanges(activity.getChangingConfigurations());

            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
            }

            handleActivityCeased(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Objects.toString(activity);
            Objects.toString(currentActivity.get());
            Objects.toString(lastCreatedActivity.get());
            Objects.toString(taskRootActivity.get());
            activity.isChangingConfigurations();
            describeConfigChanges(activity.getChangingConfigurations());

            // A pause during a configuration change posts nothing. Otherwise any earlier check is
            // cancelled first, so at most one is pending.
            if (!activity.isChangingConfigurations()) {
                if (pendingRunnable != null) {
                    handler.removeCallbacks(pendingRunnable);
                }

                final WeakReference<Activity> weakRef = new WeakReference<Activity>(activity);
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        handleActivityCeased(weakRef.get());
                    }
                };
                // After 2000 ms the paused activity is checked, through a weak reference that lets
                // it be collected in the meantime.
                handler.postDelayed(pendingRunnable, 2 * 1000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Objects.toString(activity);
            Objects.toString(currentActivity.get());
            Objects.toString(lastCreatedActivity.get());
            Objects.toString(taskRootActivity.get());
            AppUtils.bundleToMap(outState).toString();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Objects.toString(activity);
            Objects.toString(currentActivity.get());
            Objects.toString(lastCreatedActivity.get());
            Objects.toString(taskRootActivity.get());

            activity.isChangingConfigurations();
            describeConfigChanges(activity.getChangingConfigurations());

            Activity culprit = activity;

            // Only the current and task-root activities are tracked here, so destroying any other
            // activity sets neither flag.
            boolean killed = (culprit == currentActivity.get());
            if (killed) {
                activityDestroyed = true;
            }
            if (culprit == taskRootActivity.get()) {
                secondaryDestroyed = true;
            }
        }
    }

    /**
     * Names the set bits in the order they are checked, after the raw value. Example: 0 gives
     * "0=>{}", and orientation plus screen size gives "<value>=>{CONFIG_ORIENTATION,
     * CONFIG_SCREEN_SIZE}". Bits that are not listed add no name.
     */
    public static String describeConfigChanges(int changes) {
        List<String> descriptions = new ArrayList<String>();
        {
            if ((changes & ActivityInfo.CONFIG_MCC) != 0) {
                descriptions.add("CONFIG_MCC");
            }
            if ((changes & ActivityInfo.CONFIG_MNC) != 0) {
                descriptions.add("CONFIG_MNC");
            }
            if ((changes & ActivityInfo.CONFIG_LOCALE) != 0) {
                descriptions.add("CONFIG_LOCALE");
            }
            if ((changes & ActivityInfo.CONFIG_TOUCHSCREEN) != 0) {
                descriptions.add("CONFIG_TOUCHSCREEN");
            }
            if ((changes & ActivityInfo.CONFIG_KEYBOARD) != 0) {
                descriptions.add("CONFIG_KEYBOARD");
            }
            if ((changes & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != 0) {
                descriptions.add("CONFIG_KEYBOARD_HIDDEN");
            }
            if ((changes & ActivityInfo.CONFIG_NAVIGATION) != 0) {
                descriptions.add("CONFIG_NAVIGATION");
            }
            if ((changes & ActivityInfo.CONFIG_ORIENTATION) != 0) {
                descriptions.add("CONFIG_ORIENTATION");
            }
            if ((changes & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0) {
                descriptions.add("CONFIG_SCREEN_LAYOUT");
            }
            if ((changes & ActivityInfo.CONFIG_COLOR_MODE) != 0) {
                descriptions.add("CONFIG_COLOR_MODE");
            }
            if ((changes & ActivityInfo.CONFIG_UI_MODE) != 0) {
                descriptions.add("CONFIG_UI_MODE");
            }
            if ((changes & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
                descriptions.add("CONFIG_SCREEN_SIZE");
            }
            if ((changes & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0) {
                descriptions.add("CONFIG_SMALLEST_SCREEN_SIZE");
            }
            if ((changes & ActivityInfo.CONFIG_LAYOUT_DIRECTION) != 0) {
                descriptions.add("CONFIG_LAYOUT_DIRECTION");
            }
            if ((changes & ActivityInfo.CONFIG_FONT_SCALE) != 0) {
                descriptions.add("CONFIG_FONT_SCALE");
            }
        }

        String text = changes + "=>{";
        int count = descriptions.size();
        for (int index = 0; index < count; index += 1) {
            String desc = descriptions.get(index);
            text += desc;
            if (index != count - 1) {
                text += ", ";
            }
        }
        text += "}";
        return text;
    }

    /**
     * getCurrentActivity and isTrackerResumed check for this interface. initializeApplication and
     * TvStateReceiver cast to it without a check.
     */
    public interface TrackerHost {
        void onHostActivityCreated(Activity activity);
        boolean ensureTracker();
        ActivityTracker getTracker();
    }

    public static class ActivityTrackerHolder implements TrackerHost {
        public ActivityTracker tracker;

        public ActivityTrackerHolder() {}

        @Override
        public void onHostActivityCreated(Activity activity) {

        }

        /**
         * Creates the tracker only once. It returns true on creation and false when one already
         * exists, and initializeApplication ignores the result.
         */
        @Override
        public boolean ensureTracker() {
            if (tracker != null) {
                return false;
            }
            tracker = new ActivityTracker();
            return true;
        }

        @Override
        public ActivityTracker getTracker() {
            return tracker;
        }
    }

    /**
     * Only SIM_STATE_READY counts. An absent, locked or not-yet-ready SIM gives false, as does a
     * missing TelephonyManager.
     */
    public static boolean hasSimCard() {
        final TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            String simOperator = telephonyManager.getSimOperator();
            String simOperatorName = telephonyManager.getSimOperatorName();
        }

        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Handles the broadcasts that the ActivityTracker constructor registered. It casts the
     * application context to TrackerHost and BaseApplication and needs a tracker to exist.
     */
    public static class TvStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Context appContext = context.getApplicationContext();

            ActivityTracker tracker = ((TrackerHost) appContext).getTracker();
            Class<? extends Activity> homeActivityClass = ((BaseApplication) appContext).getHomeActivityClass();

            boolean resumed = ((TrackerHost) appContext).getTracker().resumed;
            boolean isDebug = AppUtils.isDebug;

            intent.getAction();
            AppUtils.isScreenInteractive();
            AppUtils.describeIntent(intent);

            String action = intent.getAction();
            // An intent with no action is ignored after the description above is built.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            Activity currentActivity = tracker.getTrackedActivity();
            if (Intent.ACTION_SCREEN_OFF.equals(action) ||
                    Intent.ACTION_SCREEN_ON.equals(action) ||
                    Intent.ACTION_DREAMING_STARTED.equals(action) ||
                    Intent.ACTION_DREAMING_STOPPED.equals(action)) {

                boolean dreaming = Intent.ACTION_DREAMING_STARTED.equals(action) || Intent.ACTION_DREAMING_STOPPED.equals(action);

                // Screen on and dream stopped count as starting. When the app is not in the
                // foreground and the tracked activity is not the home class, the device id is
                // refreshed.
                boolean starting = Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_DREAMING_STOPPED.equals(action);
                if (starting && !resumed) {
                    if (currentActivity != null && homeActivityClass != currentActivity.getClass()) {
                        currentActivity.toString();
                        Objects.toString(homeActivityClass);
                        AppConfig configuration = AppConfig.getInstance();
                        configuration.deviceId.refresh(null, null, true);
                    }
                }

                // The resumed argument is null here, so broadcastDeviceState falls back to the
                // tracker's state and does not put the app-state extra. Dream started passes true,
                // dream stopped passes false, and the screen actions pass null, which selects the
                // device-state extra.
                AppUtils.broadcastDeviceState(appContext, tracker.getTrackedActivity(), null, dreaming ? Intent.ACTION_DREAMING_STARTED.equals(action) : null);
            } else if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                Objects.toString(homeActivityClass);
                Objects.toString(currentActivity);
                // A change of time or time zone always refreshes the device id, whatever the
                // foreground state.
                AppConfig configuration = AppConfig.getInstance();
                configuration.deviceId.refresh(null, null, true);
            }
        }
    }

    /**
     * Returns the first non-loopback address without a ':' across interfaces in enumeration order,
     * or "" when there is none or the interface list cannot be read.
     */
    public static String getLocalIpAddress() {
        String ipv4 = null;
        List<NetworkInterface> interfaces = null;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (IOException e) {
        }
        if (interfaces != null) {
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                intf.toString();
                Objects.toString(addrs);

                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        intf.toString();
                        // The continue does not end the scan; later addresses are checked, but
                        // none can replace the first IPv4 address found.
                        if (isIPv4 && ipv4 == null) {
                            intf.toString();
                            ipv4 = sAddr;
                            continue;
                        }
                        intf.toString();
                    }
                }
            }
        }

        if (ipv4 == null) {
            ipv4 = "";
        }
        return ipv4;
    }

    /**
     * Refreshes the device id when the app is in the foreground with a non-home activity, sends a
     * started-experience event on TV, and broadcasts one state-change intent carrying exactly one
     * extra.
     */
    public static void broadcastDeviceState(Context appContext,
                                            Activity activity,
                                            Boolean resumed,
                                            Boolean dreaming) {
        Class<? extends Activity> homeActivityClass = ((BaseApplication) appContext).getHomeActivityClass();

        boolean originResumed = resumed != null;
        // A null resumed means the caller has no app state to report, so the tracker's current
        // flag is used for the checks. No app-state extra is added in that case.
        resumed = (originResumed) ? resumed : isTrackerResumed();
        if (resumed) {
            if (activity != null && homeActivityClass != activity.getClass()) {
                activity.toString();
                Objects.toString(homeActivityClass);

                AppConfig configuration = AppConfig.getInstance();
                configuration.deviceId.refresh(null, null, true);
            }
        }

        // The started-experience event is sent only on TV devices and only while the app is in the
        // foreground.
        if (resumed && isTv) {
            BaseEventStream.getInstance().sendStartedExperienceEvent();
        }

        Intent intent = new Intent("com.alroto.android.tv.app.device.state.change");
        // The extras are chosen in order. Example: notifyStateChanged passes resumed, so the
        // app-state extra is used; TvStateReceiver passes null resumed with a dream flag, giving
        // the screensaver extra; with both null the device-state extra carries
        // isScreenInteractive().
        if (originResumed) {
            intent.putExtra("com.alroto.android.tv.app.state", (boolean) resumed);
        } else if (dreaming != null) {
            intent.putExtra("com.alroto.android.tv.device.screensaver.state", (boolean) dreaming);
        } else {
            intent.putExtra("com.alroto.android.tv.device.state", AppUtils.isScreenInteractive());
        }

        appContext.sendBroadcast(intent);
    }

    /**
     * Gives false before the tracker exists, or when appContext does not implement TrackerHost.
     */
    public static boolean isTrackerResumed() {
        if (appContext instanceof TrackerHost) {
            ActivityTracker tracker = ((TrackerHost) appContext).getTracker();
            if (tracker != null) {
                return tracker.resumed;
            }
        }

        return false;
    }

    /**
     * Unlike isViewDescendant, the parent itself does not count, and a parent that is not a
     * ViewGroup always gives false.
     */
    public static boolean containsView(View parent, View findView) {
        if (!(parent instanceof ViewGroup)) {
            return false;
        }

        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            boolean b = (child == findView) || containsView(child, findView);
            if (b) {
                return true;
            }
        }

        return false;
    }

    /**
     * Visits the parent before its children, so every view in the subtree ends with the same
     * enabled state. A null parent does nothing.
     */
    public static void setEnabledRecursive(View parent, boolean enabled) {
        if (parent == null) {
            return;
        }

        parent.setEnabled(enabled);

        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View view = group.getChildAt(i);
                setEnabledRecursive(view, enabled);
            }
        }
    }

    // Collects the items that are available, replacing an item by its parent where it has one;
    // a seasoned series is kept when any of its episodes is available.
    public static List<CatalogContent> collectAvailableTitles(List<CatalogContent> items) {
        // Example: episodes E1 and E2 of the same parent P, both free, give [P] once. A seasoned
        // series with one free episode in any season gives the series itself, and a free
        // standalone item gives itself.
        ArrayList<CatalogContent> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            CatalogContent item = items.get(i);
            CatalogContent parent = item.getTopContent();
            // Seasoned series are checked before the parent rule. A series already in the result
            // skips this branch and falls through to the checks below.
            if (item.contentType == ContentType.SeriesSeasoned && !result.contains(item)) {
                ArrayList<CatalogContent> children = (ArrayList) item.getChildren();
                if (!children.isEmpty()) {
                    childLoop:
                    for (CatalogContent child : children) {
                        // A season adds the series as soon as one of its episodes is free and
                        // stops the whole scan through the label. A season with no free episode
                        // moves on to the next child.
                        if (child.contentType == ContentType.Season) {
                            for (CatalogContent episode : (ArrayList<CatalogContent>) (ArrayList) child.getChildren()) {
                                if (episode.isFree) {
                                    result.add(item);
                                    break childLoop;
                                }
                            }
                            continue;
                        }
                        // A direct child that is not a season adds the series when it is free.
                        if (child.isFree) {
                            result.add(item);
                            break;
                        }
                    }
                }
            } else if (parent != null) {
                // contains() uses equals(), so a parent reached from several free items is added
                // only once.
                if (!result.contains(parent) && item.isFree) {
                    result.add(parent);
                }
            } else if (!result.contains(item) && item.isFree) {
                result.add(item);
            }
        }
        return result;
    }
}

/*
 * Packs several unrelated deferred actions into one Runnable. The kind given at construction picks
 * a branch in run, and payload is cast to the type that branch expects, so a kind paired with the
 * wrong payload fails with a ClassCastException only when the task runs. Kinds 0 through 5 have
 * their own branches. Any other value, negatives included, falls to the default branch, which
 * treats payload as a SettingsFragment.
 */
package app.tasks;

import androidx.lifecycle.Observer;

import com.facebook.appevents.codeless.CodelessMatcher;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;

import java.util.Objects;

import app.config.AppSessionManager;
import app.config.UserCache;
import app.login.BaseStarzActivity;
import app.subscription.SubscriptionViewModel;
import app.ui.BaseAffiliateFragment;
import app.ui.DebugSettingsFragment;
import app.ui.SettingsFragment;
import app.ui.SettingsListFragment;
import app.update.AppPrefs;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object payload;

    public ActionRunnable(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                CodelessMatcher this$0 = (CodelessMatcher) payload;
                // When the SDK's crash shield has flagged CodelessMatcher, the branch does
                // nothing. Any throwable raised below, including reflection failures, is handed to
                // that same handler instead of propagating.
                if (com.facebook.internal.instrument.crashshield.CrashShieldHandler.isObjectCrashing(CodelessMatcher.class)) {
                    return;
                }
                try {
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$0, "this$0");
                    // matchViews is private.
                    java.lang.reflect.Method matchViews = CodelessMatcher.class.getDeclaredMethod("matchViews");
                    matchViews.setAccessible(true);
                    // The lookup runs again on every call. If the method is not found,
                    // NoSuchMethodException reaches the catch and goes to the crash shield.
                    matchViews.invoke(this$0);
                } catch (Throwable th) {
                    com.facebook.internal.instrument.crashshield.CrashShieldHandler.handleThrowable(th, CodelessMatcher.class);
                }
                return;
            }
            case 1: {
                Observer value = (Observer) payload;
                // Starts a load of the shared user info and reports the result to the observer
                // supplied as payload.
                UserCache.getInstance().userInfo.load(value, null, true);
                return;
            }
            case 2: {
                ((SubscriptionViewModel.OpenPlatformStep) payload).run();
                return;
            }
            case 3: {
                BaseStarzActivity severUser = (BaseStarzActivity) payload;
                // The string only labels why the reload happens; false is passed on as the second
                // flag.
                severUser.reloadForUser("onDismiss(NewAccountWelcomeDialog)", false);
                return;
            }
            case 4: {
                BaseAffiliateFragment onLoginFailure = (BaseAffiliateFragment) payload;
                onLoginFailure.onLoginRetry();
                return;
            }
            case 5: {
                DebugSettingsFragment tag = (DebugSettingsFragment) payload;
                // The session is cleared before the process is killed because no code in this
                // branch runs after killProcess. System.exit(0) follows as a second way out.
                AppPrefs.isCastUseRelease(tag.getContext());
                AppSessionManager.clearAndReset(tag.getActivity(), Boolean.FALSE);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return;
            }
            default: {
                SettingsFragment selectedId = (SettingsFragment) payload;
                // Runs only while no selection is recorded (zero or negative). The id then comes
                // from the detail fragment under R.id.subsetting, and the list fragment syncs its
                // highlight to it. If the detail fragment reports 7, selectedId becomes 7. If no
                // detail fragment is found, it stays 0 and the check passes again on the next run.
                if (selectedId.selectedId <= 0) {
                    SettingsListFragment leftFrag = (SettingsListFragment) AppUtils.findChildFragmentMatching(selectedId, SettingsListFragment.class, SettingsFragment.LIST_TAG, -1);
                    MiscActivity.FragmentIdProvider rightFrag = (MiscActivity.FragmentIdProvider) AppUtils.findChildFragmentMatching(selectedId, MiscActivity.FragmentIdProvider.class, SettingsFragment.DETAIL_TAG, R.id.subsetting);
                    selectedId.selectedId = rightFrag != null ? rightFrag.getFragmentId() : 0;
                    Objects.toString(leftFrag);
                    if (leftFrag != null) {
                        leftFrag.syncSelection();
                    }
                }
                return;
            }
        }
    }
}

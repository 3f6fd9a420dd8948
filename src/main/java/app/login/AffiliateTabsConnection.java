/*
 * Once the custom tabs service binds, builds a VIEW intent for the affiliate login URL from
 * AuthManager's affiliateInit data and opens it in a browser tab with toolbar colours and slide
 * animations. It reuses or creates a session stored on the host activity and copies the session's
 * package and extras into the intent. Without a session, it falls back to the activity's
 * browserPackage. If no browser package can be found, a dialog naming the affiliate is shown
 * instead of launching. The client is cleared on disconnect.
 */
package app.login;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.CustomTabsHelper;
import com.alroto.handheld.AffiliateLoginActivity;

import app.config.AuthManager;
import app.dialog2.DrawableDialog;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

public class AffiliateTabsConnection extends CustomTabsServiceConnection {
    public final AffiliateLoginActivity activity;

    public AffiliateTabsConnection(AffiliateLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient customTabsClient) {
        // Returns early when the activity has dropped its connection reference or is no longer
        // alive, so a late callback doesn't launch a tab.
        if (activity.serviceConnection == null || !AppUtils.isFragmentHostAlive(activity)) {
            return;
        }
        activity.customTabsClient = customTabsClient;
        // Removes the slash after "android.app" at every occurrence; for example a URL ending
        // "android.app/" ends in "android.app".
        final String url = AuthManager.getInstance().affiliateInit.getData().url.replace("android.app/", "android.app");
        // A null client clears the session, while an existing session is kept, so a reconnect
        // reuses the session made earlier.
        if (activity.customTabsClient == null) {
            activity.customTabsSession = null;
        } else if (activity.customTabsSession == null) {
            activity.customTabsSession = activity.customTabsClient.newSession(activity.customTabsCallback);
        }
        CustomTabsSession session = activity.customTabsSession;
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        // If we have a session, use it. Otherwise, setup other properties
        if (session != null) {
            // The intent is bound to the session's package and binder so the tab joins this
            // session.
            // The session's package, binder and id are read through the library's own builder.
            final Intent sessionIntent = new CustomTabsIntent.Builder(session).build().intent;
            // The package from the session is later overwritten by the browser package chosen at
            // the launch step.
            intent.setPackage(sessionIntent.getPackage());
            intent.putExtras(sessionIntent.getExtras());
        }

        // OR with 0xff000000 forces the alpha byte to fully opaque, so a translucent colour
        // resource still gives a solid toolbar; the secondary colour keeps its own alpha.
        Integer color = activity.getResources().getColor(R.color.color09) |  0xff000000;
        Integer secondaryColor = activity.getResources().getColor(R.color.color09);
        Bundle enterAnim = ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle();

        // The exit animation travels inside the intent for the tab to use when it closes; the
        // enter animation is passed to startActivity.
        intent.putExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE",
                ActivityOptionsCompat.makeCustomAnimation(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right).toBundle());

        // With no session the SESSION extra is still added with a null binder, because the
        // presence of this key is what marks the intent as a custom tab request.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            Bundle extras = new Bundle();
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(extras);
        }

        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        Bundle colorBundle = new Bundle();

        if (color != null) {
            colorBundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", color);
        }
        if (secondaryColor != null) {
            colorBundle.putInt("android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR", secondaryColor);
        }
        intent.putExtras(colorBundle);
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);

        // The keep-alive service is only named when a session exists; otherwise browserPackage is
        // used if it is set.
        if (session != null) {
            intent.putExtra("android.support.customtabs.extra.KEEP_ALIVE", new Intent().setClassName(
                    activity.getPackageName(), CustomTabsHelper.KeepAliveService.class.getCanonicalName()));
        } else if (!TextUtils.isEmpty(activity.browserPackage)) {
            // Only attempt to specify package name in the case we didn't obtain a session.
            intent.setPackage(activity.browserPackage);
        }

        Uri uri = Uri.parse(url);

        // When this is null no tab is opened and the user only sees the dialog.
        String packageName = CustomTabsHelper.getBrowserPackageName(activity);
        if (packageName == null) {
            final String title = activity.getString(R.string.login_failed_your_provider_requires_you_to_have_chrome, AuthManager.getInstance().affiliateInit.getData().affiliate.displayName);
            DrawableDialog.showTypedMessage(null, title, "AffiliateLoginActivity.ERROR.CHROME", activity);
        } else {
            // Replaces any package set earlier from the session or from browserPackage.
            intent.setPackage(packageName);

            // setFlags replaces all flags; NO_HISTORY keeps the tab off the back stack once the
            // user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setData(uri);
            ContextCompat.startActivity(activity,
                    intent, enterAnim);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the client is cleared; the session stays on the activity for reuse after a
        // reconnect.
        activity.customTabsClient = null;
    }
}

package com.alroto.android.starzcommon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.regex.Pattern;

/**
 * Starts the app's authentication screen (sign-up, login, renewal, purchase...) in a given mode,
 * and reads and writes the mode and campaign that travel with it. The Application sets the
 * activity class, the request code and the enabled flag at start-up.
 * <p>
 * Modes: 0 choose, 1 sign-up, 2 login, 3 renew, 4 upgrade, 5 purchase, 6 activation,
 * 7 payment update, 8 resume subscription.
 */
public final class AuthFlowLauncher {
    public static final String EXTRA_MODE = "com.alroto.android.auth.Activity.Mode";
    public static final String EXTRA_CAMPAIGN = "IntegrationActivity.link";
    public static final String EXTRA_FOR_OPERATION = "com.alroto.android.auth.Activity.REGISTRATION.For.Operation";

    /** The pattern an entered email address must match. */
    public static final Pattern VALIDATION_PATTERN = ValidationPatterns.EMAIL_PATTERN;

    public static int requestCode;
    public static Class<? extends Activity> authActivityClass;
    public static boolean flowEnabled;

    private static final String[] MODE_NAMES = {"CHOOSE", "SIGNUP", "LOGIN", "RENEW", "UPGRADE", "PURCHASE",
            "ACTIVATION", "PAYMENT_UPDATE", "RESUME_SUBSCRIPTION"};

    private AuthFlowLauncher() {
    }

    public static String toName(int mode) {
        return (mode >= 0 && mode < MODE_NAMES.length) ? MODE_NAMES[mode] : ("MODE_" + mode);
    }

    /**
     * The mode stored in the bundle, 0 when there is none.
     */
    public static int readMode(Bundle bundle) {
        return bundle == null ? 0 : bundle.getInt(EXTRA_MODE, 0);
    }

    /**
     * Stores the mode in the bundle, creating one when null, and returns it.
     */
    public static Bundle putMode(Bundle bundle, int mode) {
        Bundle out = bundle == null ? new Bundle() : bundle;
        out.putInt(EXTRA_MODE, mode);
        return out;
    }

    public static IntegrationActivity.CampaignData getCampaign(Bundle bundle) {
        return bundle == null ? null : (IntegrationActivity.CampaignData) bundle.getParcelable(EXTRA_CAMPAIGN);
    }

    /**
     * Stores the campaign in the bundle, creating one when null, and returns it.
     */
    public static Bundle putCampaign(Bundle bundle, IntegrationActivity.CampaignData campaign) {
        Bundle out = bundle == null ? new Bundle() : bundle;
        out.putParcelable(EXTRA_CAMPAIGN, campaign);
        return out;
    }

    public static IntegrationActivity.CampaignData parseCampaign(Intent intent) {
        return intent == null ? null : getCampaign(intent.getExtras());
    }

    /**
     * Restarts the running authentication screen in another mode, keeping its other extras; the
     * screen receives the new intent through onNewIntent. Returns false when it is finishing.
     */
    public static boolean changeMode(Activity activity, int mode) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        Intent intent = activity.getIntent() == null ? new Intent(activity, activity.getClass()) : new Intent(activity.getIntent());
        intent.putExtra(EXTRA_MODE, mode);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return true;
    }

    public static boolean startFlow(Activity activity, int mode) {
        return startFlowWithLink(activity, mode, false, false, null, null);
    }

    public static boolean startFlow(Fragment fragment, int mode) {
        if (!flowEnabled || authActivityClass == null || fragment.getActivity() == null) {
            return false;
        }
        fragment.startActivityForResult(buildIntent(fragment.getActivity(), mode, false, null, null), requestCode);
        return true;
    }

    /**
     * Starts the authentication screen for a result (or, with noResult, without one). Returns
     * false when the flow is disabled or no screen is set.
     */
    public static boolean startFlowWithLink(Activity activity, int mode, boolean forOperation, boolean noResult,
                                            IntegrationActivity.CampaignData link, Bundle extras) {
        if (!flowEnabled || authActivityClass == null || activity == null) {
            return false;
        }
        Intent intent = buildIntent(activity, mode, forOperation, link, extras);
        if (noResult) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        return true;
    }

    private static Intent buildIntent(Activity activity, int mode, boolean forOperation,
                                      IntegrationActivity.CampaignData link, Bundle extras) {
        Intent intent = new Intent(activity, authActivityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_FOR_OPERATION, forOperation);
        if (link != null) {
            intent.putExtra(EXTRA_CAMPAIGN, link);
        }
        return intent;
    }
}

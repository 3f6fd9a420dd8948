package app.filterdrawer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.internal.CheckableImageButton;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.error.DownloadCodedError;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.Logging;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.util.FirebaseABTest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.account.CatalogContent;
import app.account.Subscription;
import app.account.UserAccount;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.UserCache;
import app.dialog.BaseViewModel;
import app.dialog.ColoredClickableSpan;
import app.dialog.BaseMessageDialog;
import app.dialog2.DownloadBumpFragment;
import app.dialog2.DrawableDialog;
import app.dialog2.ForgotPinFragment;
import app.dialog2.PlaybackNetworkDialog;
import app.subscription.SubscriptionViewModel;
import app.ui.Callbacks;
import app.update.AppPrefs;

/**
 * Small UI actions shared by several screens: opening web pages and app sections, the purchase
 * flow switches, link spans and the playback error prompt.
 */
public final class UiHelpers {
    public static final Callbacks.Callback emptyCallback = new Callbacks.Callback() {
    };

    public static final Logging.Channel logChannel = Logging.Channel.UI;

    // Payment gateway name of subscriptions billed through Apple
    public static final String GATEWAY_APPLE = "apple";

    // Debug setting written by SaveSettingsRunnable
    public static final String KEY_UNAUTH_WELCOME = "com.alroto.after.splash.unauth.welcome";

    /**
     * Opens url in the browser. A null context or an empty url does nothing; a device without a
     * browser is ignored.
     */
    public static void openUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url))
            return;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openSupportPage(Context context) {
        openUrl(context, AppConfig.getInstance().getSupportUrl());
    }

    // Section 108 of MiscActivity: the web account page
    public static void openAccountPage(Context context) {
        if (context instanceof Activity)
            MiscActivity.launch(108, null, (Activity) context);
    }

    // Section 118 of MiscActivity: contact us
    public static void openContactUs(Context context) {
        if (context instanceof Activity)
            MiscActivity.launch(118, null, (Activity) context);
    }

    // The store's subscription management page for this app
    public static void openManageSubscription(Context context) {
        if (context == null)
            return;
        openUrl(context, "https://play.google.com/store/account/subscriptions?package=" + context.getPackageName());
    }

    public static void openSignup(Context context) {
        if (context instanceof Activity)
            AuthFlowLauncher.startFlow((Activity) context, 1);
    }

    public static void launchPurchase(Activity activity) {
        AuthFlowLauncher.startFlow(activity, 5);
    }

    public static boolean isInAppPurchaseAvailable() {
        return SubscriptionViewModel.findAvailableProvider(AppUtils.appContext) != null;
    }

    public static boolean isAppleManagedSubscription() {
        final UserAccount account = UserCache.getInstance().accountDetails.getData();
        final String gateway = account == null ? null : account.getPlanCode(true);
        return GATEWAY_APPLE.equalsIgnoreCase(gateway);
    }

    // Flow B creates the account before the purchase
    public static boolean isPurchaseFlowVariantB(Context context) {
        return FirebaseABTest.getInstance().isPurchaseAfterCreate();
    }

    public static boolean shouldShowPurchaseSelector(Context context) {
        return FirebaseABTest.getInstance().isShowPurchaseSelector();
    }

    // The selector is only worth showing with more than one plan to pick from
    public static boolean isPurchaseSelectorEnabled(List<Subscription> skus) {
        return skus != null && skus.size() > 1 && FirebaseABTest.getInstance().isShowPurchaseSelector();
    }

    // Signed-out users start on the welcome screen; the debug settings can turn it off
    public static boolean shouldShowUnauthWelcome(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_UNAUTH_WELCOME, true);
    }

    // Web purchase page from the partner properties; null when none is configured
    public static String getBillingWebUrl() {
        return AppConfig.getInstance().partnerProperties.getData().getStringAttribute("billingWebUrl");
    }

    public static String getLanguage() {
        return getBillingWebUrl();
    }

    public static String buildSubscriptionJwt() throws UnsupportedEncodingException, java.security.InvalidKeyException {
        final String token = AuthManager.getInstance().getSessionToken();
        return URLEncoder.encode(token == null ? "" : token, "UTF-8");
    }

    /**
     * Counts content toward the rating prompt. The set keeps ids, so the same title counts once.
     */
    public static void recordRatedContent(CatalogContent content, Context context) {
        if (content == null || context == null)
            return;
        final Set<String> watched = new HashSet<>(AppPrefs.getStringSet(context, AppPrefs.RATINGS_CONTENT_COUNT, new HashSet<String>()));
        if (watched.add(content.getId()))
            AppPrefs.putStringSet(context, AppPrefs.RATINGS_CONTENT_COUNT, watched);
    }

    // Selected state drives the add/remove look of the playlist button
    public static void tagPlaylistState(View view, CatalogContent item) {
        if (view == null || item == null)
            return;
        final boolean inList = item.getContentDetails() != null
                || (item.getTopContent() != null && item.getTopContent().getContentDetails() != null);
        view.setSelected(inList);
    }

    public static void setDescriptionText(CatalogContent content, TextView view, int viewId, Resources resources) {
        if (content == null || view == null)
            return;
        view.setText(BaseViewModel.createDisplayInfo(content, resources).build());
    }

    /**
     * Makes the whole prompt text a link that runs listener.
     */
    public static void setLoginPrompt(Context context, TextView view, View.OnClickListener listener) {
        if (context == null || view == null)
            return;
        final ColoredClickableSpan span = new ColoredClickableSpan(context.getResources().getColor(R.color.color06), 0);
        span.clickListener = listener;
        setLink(view, span);
    }

    public static void setImprintLink(Activity activity, TextView view, ColoredClickableSpan span) {
        if (activity == null || view == null)
            return;
        setLink(view, span);
    }

    private static void setLink(TextView view, ColoredClickableSpan span) {
        final SpannableString text = new SpannableString(view.getText());
        text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // The password visibility toggle inside a TextInputLayout
    public static View findCheckableButton(View root) {
        if (root instanceof CheckableImageButton)
            return root;
        if (root instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = findCheckableButton(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Shows the error prompt when the playback operation waits on one (true), or the PIN,
     * cellular or download-limit prompt it asks for (false). Returns false also when there was nothing to show, so the
     * caller moves the operation on itself.
     */
    public static boolean showPlaybackError(OperationPlayback.PlaybackState state, LifecycleOwner host, boolean fromScreen) {
        final Object current = state.getValue();
        final Resources res = AppUtils.getResourcesFor(host);
        // The prompts an operation asks for are shown here; the caller's transition then moves the
        // operation to the prompt's Started step, which the prompt's answer completes.
        if (current == state.pinEntryNeeded) {
            // its arguments go on as (showError, fromPlayOrDownload)
            ForgotPinFragment.show(state.error != null, true, host, "Operation_PLAY_PIN_INPUT");
            return false;
        }
        if (current == state.cellularErrorNeeded || current == state.cellularWarnNeeded) {
            final boolean wifiOnly = current == state.cellularErrorNeeded;
            PlaybackNetworkDialog.show(null, res.getString(wifiOnly ? R.string.your_wifi_connection_is_poor_update_settings_cellular_playback
                            : R.string.your_wifi_connection_is_poor_streaming_over_cellular),
                    res.getString(wifiOnly ? R.string.allow : R.string.dont_show_again), res.getString(wifiOnly ? R.string.exit : R.string.ok),
                    wifiOnly ? "Operation_PLAY_ERROR_CELLULAR" : "Operation_PLAY_WARN_CELLULAR", host);
            return false;
        }
        if (current == state.downloadBumpDecisionNeeded && state.error instanceof DownloadCodedError) {
            // the download limit's refusal: the devices holding downloads, one to free (PlaybackCallbacks answers)
            final DownloadCodedError refusal = (DownloadCodedError) state.error;
            final DownloadBumpFragment dialog = BaseMessageDialog.createDialog(DownloadBumpFragment.class,
                    DownloadBumpFragment.DownloadBumpCallback.class, null, null, R.style.BASE_INFO_DIALOG);
            dialog.getArguments().putString("downloadBumpType", refusal.errorCode);
            dialog.getArguments().putInt("deviceCount", refusal.deviceCount);
            dialog.getArguments().putInt("downloadCount", refusal.downloadCount);
            dialog.getArguments().putParcelableArrayList("lstCandidate", new ArrayList<>(refusal.candidates));
            dialog.getArguments().putParcelable("meCandidate", refusal.currentDevice);
            BaseMessageDialog.show(dialog, DownloadBumpFragment.TAG, host, null);
            return false;
        }
        if (current != state.errorPrompt && current != state.errorPromptFromBackend)
            return false;
        final String message = state.error != null && !TextUtils.isEmpty(state.error.getMessage())
                ? state.error.getMessage() : res.getString(R.string.sorry_a_playback_error_occurred_please_try_again);
        DrawableDialog.showTypedMessage(res.getString(R.string.playback_error), message, "Operation_ERROR_DLG", host);
        return true;
    }
}

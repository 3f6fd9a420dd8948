/*
 * Full-screen dialog whose image depends on the sunset phase, sign-in state and billing platform,
 * and whose exit paths decide between continuing, starting the auth flow and shutting the app
 * down. show() stores the caller in the static pendingCallback, which proceedOrExit treats as an
 * AuthenticationActivity and onDestroy clears only when it is still the hosting activity. Back
 * press, close, image taps and dismissal lead to checkExitOrDismiss, proceedOrExit, a direct exit
 * or subscription management. The phase is mostly read from SunsetPhase.current(), and from
 * AppConfig in a few checks.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.account.UserAccount;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.SunsetPhase;
import app.config.UserCache;
import app.debugsettings.DebugSettingsManager;
import app.dialog.BaseMessageDialog;
import app.filterdrawer.UiHelpers;
import app.update.LocaleManager;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.AuthenticationActivity;

import java.util.Locale;

public class SunsetDialog extends BaseMessageDialog<SunsetDialog, SunsetDialog.SunsetListener> implements View.OnClickListener {

    public interface SunsetListener extends BaseMessageDialog.DismissListener<SunsetDialog> {
    }

    public static final String TAG = SunsetDialog.class.getSimpleName();

    /**
     * Assigned in onViewCreated, which gives it the click listener and loads the chosen image into
     * it.
     */
    public ImageView sunsetImage;

    public interface Listener {
    }

    /**
     * Static, so it outlives any single dialog: show() overwrites it and onDestroy may clear it.
     * When non-null it must be an AuthenticationActivity, because proceedOrExit casts it.
     */
    public static Listener pendingCallback;

    public Dialog dialog;
    /**
     * Always returns true once the dialog has been handed to show().
     */
    public static boolean show(final androidx.fragment.app.FragmentActivity fm, final Listener callback) {
        pendingCallback = callback;
        BaseMessageDialog d = createDialog(SunsetDialog.class, SunsetListener.class, null, null, R.style.BASE_INFO_DIALOG);
        show(d, TAG, fm, null);
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Dialog is built once per view lifecycle and reused on later calls until the view is destroyed.
        if (dialog == null) {
            // Back presses go to checkExitOrDismiss instead of the Dialog's default cancel, so
            // Back can exit the app or start the auth flow rather than only close.
            dialog = new Dialog(getActivity(), getTheme()) {

                @Override
                public void onBackPressed() {
                    checkExitOrDismiss();
                }
            };
            Window window = dialog.getWindow();
            // requestFeature must run before any content is placed on the window, which holds here
            // because the Dialog has just been created.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(R.color.base_info_dialog_overlay);
            window.setGravity(Gravity.TOP | Gravity.START);
            WindowManager.LayoutParams params = window.getAttributes();
            // Clearing FLAG_DIM_BEHIND and using MATCH_PARENT at offset 0,0 from the top-start
            // corner makes the window cover the screen, with the overlay colour as its only
            // backdrop.
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.x = 0;
            params.y = 0;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
        return dialog;
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.sunset_dialog, null);
    }


    /**
     * Phase 5, phase 4 while signed in, or an authorized user at phase 2 or above finishes every
     * task of the app and ends the process. Phase 4 while signed out finishes the tasks and starts
     * the auth flow with 2. Anything else just dismisses, so phase 3 authorized exits while phase
     * 3 unauthorized dismisses.
     */
    public final void checkExitOrDismiss() {
        int sunsetPhase = SunsetPhase.current();
        if (sunsetPhase == 5 || (sunsetPhase == 4 && AuthManager.getInstance().isAuthenticated()) || (AuthManager.getInstance().isAuthorized() && sunsetPhase >= 2)) {
            getActivity().finishAffinity();
            System.exit(0);
        } else if (sunsetPhase == 4 && !AuthManager.getInstance().isAuthenticated()) {
            getActivity().finishAffinity();
            AuthFlowLauncher.startFlow(this, 2);
        } else
            dismiss();
    }
    /**
     * With a pending callback, this finishes it with result true unless the exit rule holds. That
     * rule mirrors checkExitOrDismiss but tests phase 5 through AppConfig. Without a callback, the
     * decision is left to checkExitOrDismiss.
     */
    public final void proceedOrExit() {
        if (pendingCallback != null) {
            AuthenticationActivity a = (AuthenticationActivity) pendingCallback;
            if (AppConfig.getInstance().getSunsetPhase().intValue() != 5
                    && (SunsetPhase.current() != 4 || !AuthManager.getInstance().isAuthenticated())
                    && (!AuthManager.getInstance().isAuthorized() || SunsetPhase.current() < 2)) {
                a.finishWithResult(true);
            } else {
                a.finishAffinity();
                System.exit(0);
            }
        } else {
            checkExitOrDismiss();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().addOnLayoutChangeListener(layoutChangeListener);
        sunsetImage = (ImageView) view.findViewById(R.id.sunset_image);
        view.findViewById(R.id.close).setOnClickListener(this);
        sunsetImage.setOnClickListener(this);

        boolean dev = AppUtils.isDebug;
        // Only a query value of "en-US" gives "en"; every other language gives "es".
        String lang = LocaleManager.instance.getLanguage().asQueryValue().equals("en-US") ? "en" : "es";
        UserAccount account = UserCache.getInstance().userInfo.getData().getUserAccount();
        String platform;
        // The platform is the current provider, falling back to the previous provider when empty
        // and then to "Google" when still null. When DebugSettingsManager.instance exists, its
        // sunset platform replaces all of these.
        if (!TextUtils.isEmpty(account.provider))
            platform = account.provider;
        else
            platform = account.providerPrevious;

        if(platform == null)
            platform = "Google";
        DebugSettingsManager debugSettings = DebugSettingsManager.instance;
        if (debugSettings != null)
            platform = debugSettings.getSunsetPlatform();

        String sunsetImageUrl;
        // Signed in without access: the image depends on the billing platform
        if (AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isAuthorized()) {
            String plat = "google";
            // Matches are exact and case-sensitive; anything unlisted, including "Google", keeps
            // "google". "Apple" and "iTunes" both give "ios".
            switch (platform) {
                case "Roku":
                    plat = "roku";
                    break;
                case "Samsung":
                    plat = "samsung";
                    break;
                case "Amazon":
                    plat = "firetv";
                    break;
                case "iTunes":
                case "Apple":
                    plat = "ios";
                    break;
                case "Recurly":
                    plat = "web";
                    break;
                default:
                    break;
            }
            // The file name joins the platform key and the language under the auth folder for the
            // phase, so Roku with en-US gives mobile_roku_en.jpg.
            sunsetImageUrl = "https://images.example/Backgrounds/android/AppSunset/auth/phase" + AppConfig.getInstance().getSunsetPhase() + "/" + "mobile" + "_" + plat + "_" + lang + ".jpg";
        } else if (AuthManager.getInstance().isAuthorized()) {
            // Subscriptions billed outside Google or Amazon get the "_op_" variant
            if (platform.equalsIgnoreCase("google") || platform.equalsIgnoreCase("amazon")) {
                sunsetImageUrl = "https://images.example/Backgrounds/android/AppSunset/winback/phase" + AppConfig.getInstance().getSunsetPhase() + "/" + "mobile" + "_" + lang + ".jpg";
            } else {
                sunsetImageUrl = "https://images.example/Backgrounds/android/AppSunset/winback/phase" + AppConfig.getInstance().getSunsetPhase() + "/" + "mobile" + "_op_" + lang + ".jpg";
            }
        } else {
            // Signed-out users get the unauth image for the phase, with only the language in the
            // file name.
            sunsetImageUrl = "https://images.example/Backgrounds/android/AppSunset/unauth/phase" + AppConfig.getInstance().getSunsetPhase() + "/" + "mobile" + "_" + lang + ".jpg";
        }
        // When the sunset phase is 5, a bundled drawable is shown and no URL is loaded.
        if (sunsetImageUrl == null || SunsetPhase.current() == 5) {
            String locale =  Locale.getDefault().getLanguage();
            sunsetImage.setImageResource( locale == "en" ? R.drawable.sunset_default_en : R.drawable.sunset_default_es );
        } else {
            ImageHelper.loadImage(com.bumptech.glide.Glide.with(this), sunsetImageUrl).into(sunsetImage);
        }

        // Once the instance is retained, getRetainInstance() is true in onDismiss, so later
        // dismissals reach proceedOrExit only on non-tablet devices.
        setRetainInstance(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close) {
            // Close goes on through proceedOrExit only when no exit condition holds: phase below
            // 5, not phase 4 while signed in, and not authorized at phase 2 or above. Otherwise it
            // exits at once, so phase 2 while signed out proceeds and phase 2 authorized exits.
            if (SunsetPhase.current() < 5
                    && (SunsetPhase.current() != 4 || !AuthManager.getInstance().isAuthenticated())
                    && (!AuthManager.getInstance().isAuthorized() || SunsetPhase.current() < 2)) {
                proceedOrExit();
                return;
            }
            getActivity().finishAffinity();
            System.exit(0);
        } else if (id != R.id.sunset_image) {
            return;
        }
        // On an image tap, a signed-in Apple-managed subscriber exits at phase 4 or above and
        // proceeds below it; everyone else is sent to subscription management.
        if( AuthManager.getInstance().isAuthenticated()  && UiHelpers.isAppleManagedSubscription() ) {
            if (SunsetPhase.current() >= 4) {
                getActivity().finishAffinity();
                System.exit(0);
            }
            else
                proceedOrExit();
        } else
            UiHelpers.openManageSubscription(getContext());

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // On phones proceedOrExit runs on every dismiss. On tablets it runs only when the instance is not retained.
        if (!getRetainInstance() || !AppUtils.isTabletDevice(getContext()))
            proceedOrExit();
    }

    @Override
    public int getBackgroundRes() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached Dialog makes the next onCreateDialog build a new one for the new
        // view.
        dialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is cleared only when it is this dialog's own activity, so a callback stored
        // later by show() from another activity is kept.
        if (pendingCallback == getActivity())
            pendingCallback = null;
    }
}

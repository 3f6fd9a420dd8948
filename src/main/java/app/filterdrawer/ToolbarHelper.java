/*
 * Configures the app's main toolbar from a set of public flags and then renders them in one pass.
 * A caller builds a helper from an activity or fragment, which looks up the toolbar view and, with
 * bar true, fills in defaults. The caller then adjusts the public fields or calls
 * setBackgroundColor, and finally calls applyToolbar. applyToolbar reads every field at call time,
 * shows or hides each button, wires click listeners that receive this helper, and optionally
 * animates the background color and title. Visibility of login, signup and profile also depends on
 * authentication, device type, orientation and offline mode.
 */
package app.filterdrawer;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;

import app.account.UserProfile;
import app.config.AuthManager;
import app.config.UserCache;
import app.dialog2.DialogActionListener;
import app.dialog2.MenuActionListener;
import app.dialog2.NavClickListener;
import app.dialog2.SettingsActionListener;
import app.dialog2.SubscriptionClickListener;
import app.login.CloseClick;
import app.login.ProfileClick;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;

import androidx.appcompat.app.AppCompatActivity;

public class ToolbarHelper {
    public interface ShareListener {
        void onShare();
    }

    public interface SkipListener {
    }

    public static final int NONE = 0;

    public AppCompatActivity activity;
    public int color;
    public boolean animateBackground = false;
    /**
     * Animation lengths in milliseconds, used by applyToolbar only when the matching animate flag
     * is set.
     */
    public int backgroundDuration = 500;
    public boolean titleAnimated = false;
    public int titleDuration = 500;

    public boolean showBack;
    public boolean showClose;
    public boolean showLogo;
    public boolean showLogin;
    public boolean showProfile;
    public boolean showSignup;
    public boolean showSkip;
    public boolean showShare;
    public boolean showToolbar;
    public String title;

    /**
     * Start color of the background animation; setBackgroundColor moves the old color here before
     * storing the new one.
     */
    public int previousColor;

    /**
     * Always takes the defaults path (bar = true) and casts the fragment's getActivity() result to AppCompatActivity.
     */
    public ToolbarHelper(Fragment fragment) {
        this((AppCompatActivity) fragment.getActivity(), true);
    }

    /**
     * When bar is false only activity and toolbar are set, so all show flags stay false, color and
     * previousColor stay 0 and title stays null until the caller sets them.
     */
    public ToolbarHelper(AppCompatActivity activity, boolean bar) {
        this.activity = activity;
        // The lookup yields null if the activity's layout has no main_toolbar; applyToolbar then
        // does nothing and returns null.
        this.toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);

        if (bar) {
            // Both colors start transparent, so an animated apply without a prior
            // setBackgroundColor call has no visible fade.
            previousColor = color = activity.getResources().getColor(android.R.color.transparent);
            showToolbar = true;
            showBack = true;
            showLogo = false;
            title = null;
            showSignup = false;
            showLogin = false;
            showProfile = true;

            titleAnimated = animateBackground = false;
            showSkip = showShare = false;
        }
    }

    public ToolbarHelper setBackgroundColor(int color) {
        // Calling this twice before applying, e.g. red then blue, leaves previousColor red and
        // color blue, so the fade runs from red to blue rather than from the starting color.
        this.previousColor = this.color;
        this.color = color;
        return this;
    }

    public Toolbar toolbar;
    public ShareListener shareListener;
    public SkipListener skipListener;

    public Toolbar applyToolbar() {
        if (toolbar != null) {
            // Clears the framework title and subtitle so that only the custom toolbar_title view
            // shows text.
            toolbar.setTitle("");
            toolbar.setSubtitle("");

            if (showToolbar) {

                if (animateBackground) {
                    // ArgbEvaluator interpolates each channel between the two packed ARGB ints,
                    // producing the in-between colors that the update listener applies.
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), previousColor, color);
                    colorAnimation.setDuration(backgroundDuration);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            toolbar.setBackgroundColor((int) animator.getAnimatedValue());
                        }
                    });
                    colorAnimation.start();
                } else {
                    toolbar.setBackgroundColor(color);
                }

                // The child views below are looked up without null checks, so the toolbar layout
                // must contain each of these ids.
                final ImageView backButton = (ImageView) toolbar.findViewById(R.id.toolbar_back_button);
                backButton.setVisibility(showBack ? View.VISIBLE : View.GONE);
                backButton.setOnClickListener(new NavClickListener(this, 4));

                ImageView logoView = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
                logoView.setVisibility(showLogo ? View.VISIBLE : View.GONE);

                final TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
                if (titleAnimated) {
                    // With an empty title the current text fades out first and is replaced only
                    // when the fade ends; with a non-empty title the new text is set at once and
                    // faded in.
                    if (TextUtils.isEmpty(title)) {
                        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                        anim.setDuration(titleDuration);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                // Reads the title field when the fade finishes, so a title changed
                                // in the meantime is the one shown.
                                titleView.setText(title);
                                titleView.setVisibility(!TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
                            }
                        });
                        titleView.startAnimation(anim);

                    } else {
                        titleView.setText(title);
                        titleView.setVisibility((!TextUtils.isEmpty(title)) ? View.VISIBLE : View.GONE);

                        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                        anim.setDuration(titleDuration);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                        titleView.startAnimation(anim);
                    }
                } else {
                    titleView.setText(title);
                    titleView.setVisibility((!TextUtils.isEmpty(title)) ? View.VISIBLE : View.GONE);
                }

                ViewGroup profileButton = (ViewGroup) toolbar.findViewById(R.id.toolbar_profile);
                if (showProfile) {

                    UserProfile profile = UserCache.getInstance().getCurrentProfile();
                    // The profile chip appears only on tablets, outside offline mode, and when a
                    // current profile exists; otherwise it is hidden even if showProfile is true.
                    if (profile != null && AppUtils.isTabletDevice(activity) && !AppUtils.isOfflineMode()) {
                        profileButton.findViewById(R.id.profile_icon).setVisibility(TextUtils.isEmpty(profile.getIconUrl()) ? View.GONE : View.VISIBLE);
                        profileButton.findViewById(R.id.profile_name).setVisibility(TextUtils.isEmpty(profile.name) ? View.GONE : View.VISIBLE);

                        ((TextView) profileButton.findViewById(R.id.profile_name)).setText(profile.name);

                        if (!TextUtils.isEmpty(profile.getIconUrl())) {
                            // The icon is loaded only when a URL exists, into the same
                            // profile_icon view whose visibility was set above.
                            ImageHelper.loadImageWithTransform(com.bumptech.glide.Glide.with(profileButton), profile.getIconUrl(), true).apply(
                                    new com.bumptech.glide.request.RequestOptions()
                                            .skipMemoryCache(false)
                            ).into((ImageView) profileButton.findViewById(R.id.profile_icon));
                        }

                        profileButton.setOnClickListener(new ProfileClick(this, 6));
                        profileButton.setVisibility(View.VISIBLE);
                    } else {
                        profileButton.setVisibility(View.GONE);
                    }
                } else {
                    profileButton.setVisibility(View.GONE);
                }

                View loginButton = toolbar.findViewById(R.id.toolbar_login);
                // Login shows only for unauthenticated users on tablets, and on small tablets only
                // in landscape; showLogin alone is not enough.
                if (!AuthManager.getInstance().isAuthenticated() && showLogin && AppUtils.isTabletDevice(activity) && (!AppUtils.isSmallTablet(activity) || AppUtils.isActivityLandscape(activity))) {
                    loginButton.setVisibility(View.VISIBLE);

                    loginButton.setOnClickListener(new DialogActionListener(this, 5));
                } else {
                    loginButton.setVisibility(View.GONE);
                }

                ImageView shareButton = (ImageView) toolbar.findViewById(R.id.toolbar_share);
                shareButton.setVisibility(showShare ? View.VISIBLE : View.GONE);
                // Without a shareListener the button can still be visible, but its click listener
                // is cleared, which also removes one set by an earlier apply on the same view.
                if (showShare && shareListener != null) {
                    shareButton.setOnClickListener(new MenuActionListener(this, 6));
                } else {
                    shareButton.setOnClickListener(null);
                }

                ImageView closeButton = (ImageView) toolbar.findViewById(R.id.toolbar_close);
                closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
                if (showClose) {
                    closeButton.setOnClickListener(new CloseClick(this, 8));
                }

                Button signupButton = (Button) toolbar.findViewById(R.id.toolbar_signup);
                // Signup is hidden for authenticated users regardless of showSignup.
                if (showSignup && !AuthManager.getInstance().isAuthenticated()) {
                    signupButton.setVisibility(View.VISIBLE);

                    signupButton.setOnClickListener(new SettingsActionListener(this, 5));
                } else {
                    signupButton.setVisibility(View.GONE);
                }

                Button skipButton = (Button) toolbar.findViewById(R.id.toolbar_skip);
                skipButton.setVisibility(showSkip ? View.VISIBLE : View.GONE);
                // Same rule as share: a visible skip button gets a click listener only when
                // skipListener is set.
                if (showSkip && skipListener != null) {
                    skipButton.setOnClickListener(new SubscriptionClickListener(this, 4));
                } else {
                    skipButton.setOnClickListener(null);
                }

                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        // Returns the toolbar found at construction, or null when none was found.
        return toolbar != null ? toolbar : null;
    }

    /**
     * Implemented by objects that can supply a ToolbarHelper on request.
     */
    public interface ToolbarProvider {
        ToolbarHelper getToolbarBuilder();
    }
}

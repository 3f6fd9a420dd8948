/*
 * Controls the bottom navigation bar of a hosting activity. It records the tapped tab and forwards
 * it to BottomNavCallbacks, and saves the selection to a Bundle or Intent under
 * "selected_item_id". restoreSelectedItem reads that key back, reselects the tab, and shows or
 * hides a subscription banner based on sign-in, entitlement and billing state. Download manager
 * callbacks, registered in the constructor, keep a MorePill badge on the More tab up to date. When
 * the activity has no bottom nav view, bottomNav is null and most methods return without touching
 * any view.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.specialcomponent.MorePill;

import java.text.SimpleDateFormat;
import java.util.List;

import app.account.DownloadItem;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.SunsetPhase;
import app.config.UserCache;
import app.dialog2.DismissOrClearClickListener;
import app.dialog2.BannerActionListener;
import app.download.BaseDownloadManager;
import app.login.ProfileClick;
import app.subscription.SubscriptionViewModel;
import app.tasks.UpdateMorePillTask;
import app.update.AppPrefs;

/**
 * Receives both refresh and expiring-download callbacks from BaseDownloadManager.instance. Both
 * paths end in setMorePillStatus or in removing the More tab's pill.
 */
public class MainBottomNavController implements BaseDownloadManager.DownloadRefreshListener, BaseDownloadManager.ExpiringDownloadsListener {
    public final  String                  logTag;
    public final  BottomNavigationView    bottomNav;
    public        FragmentActivity        activity;
    public final  BottomNavCallbacks      callbacks;
    /**
     * Set by selectItem just before a programmatic selection, so the flag is in effect while the
     * selection listener and onItemSelected run.
     */
    public        boolean                 selectionAnimated = true;
    /**
     * True when the last expiring-downloads list was non-empty. updateMorePill uses it as the
     * third choice, giving pill status 3.
     */
    public        boolean                 hasPendingItems   = false;
    public        View                    bannerCloseButton;
    public        View                    bannerLayout;
    public        TextView                bannerText;
    public        android.widget.FrameLayout navContainer;
    /**
     * Last tab id that was tapped or passed to restoreSelectedItem. A value of 0 counts as unset,
     * so restoreSelectedItem falls back to action_home.
     */
    public        int                     selectedItemId;
    /**
     * A host that can no longer hold fragments rejects the tap, and returning false leaves the
     * previous tab highlighted. Any other tap is recorded before the host switches. selectionAnimated is reset to true only when
     * onItemSelected returns true.
     */
    public        BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if (!isSafe()) {
                return false;
            }
            selectedItemId = item.getItemId();
            if (!callbacks.onItemSelected(item.getItemId())) {
                return true;
            }
            selectionAnimated = true;
            return true;
        }
    };
    /**
     * Shared by every instance. When true, restoreSelectedItem hides the banner instead of showing
     * it.
     */
    public static boolean suppressBanner;

    /**
     * isBlocked is checked before any banner is shown. onItemSelected handles a tab switch and
     * reports whether selectionAnimated should be reset.
     */
    public interface BottomNavCallbacks {
        boolean isBlocked();
        boolean onItemSelected(int itemId);
    }

    public MainBottomNavController(FragmentActivity activity, BottomNavCallbacks callbacks) {
        // the activity class name keeps the tag distinct per hosting activity
        logTag = MainBottomNavController.class.getSimpleName() + "-" + activity.getClass().getSimpleName();

        // The banner views are looked up only when the bottom nav exists. The close button must
        // then be present too, because a listener is set on it with no null check.
        bottomNav = activity.findViewById(R.id.bnvBottomNav);
        if (bottomNav != null) {
            bottomNav.setOnNavigationItemSelectedListener(navigationListener);
            bannerCloseButton = activity.findViewById(R.id.btnBannerClose);
            bannerLayout = activity.findViewById(R.id.lytBanner);
            bannerText = activity.findViewById(R.id.tvBannerText);

            bannerCloseButton.setOnClickListener(new DismissOrClearClickListener(this, 3));
        }
        this.activity = activity;
        this.callbacks = callbacks;
        // Registration happens after activity and callbacks are assigned, because a download
        // callback can call updateMorePill, which reads activity.
        BaseDownloadManager.instance.addListener(this, null);
    }


    private static final String HOME = "HOME";
    private static final String SEARCH = "SEARCH";
    private static final String MOVIES = "MOVIES";
    private static final String SERIES = "SERIES";
    private static final String MORE = "MORE";
    /**
     * Maps a menu item id to a fixed label. A null id or any id outside the five tabs gives "NA";
     * for example, R.id.action_series gives "SERIES".
     */
    public static String labelForItem(Integer id) {

        if (id == null)
            return "NA";

        switch (id) {
            case R.id.action_home: {
                return HOME;
            }
            case R.id.action_movies: {
                return MOVIES;
            }
            case R.id.action_series: {
                return SERIES;
            }
            case R.id.action_search: {
                return SEARCH;
            }
            case R.id.action_more: {
                return MORE;
            }
        }
        return "NA";
    }

    @Override
    //When items are loaded:
    public void onExpiringDownloads(final List<DownloadItem> downloadItems, long refreshTimesep) {
        // An empty list clears the flag, and no pill is added on this path.
        hasPendingItems = downloadItems.size() > 0;
        boolean matchFound = false;
        if (bottomNav != null) {
            ViewGroup moreTab = bottomNav.findViewById(R.id.action_more);
            // matchFound is true only when the More tab exists and already holds a pill. A missing
            // tab leaves it false.
            matchFound = (moreTab != null) ? moreTab.findViewById(R.id.more_pill) != null : matchFound;
        }
        // An existing pill is left with its current status; a status 3 pill is created only when
        // none is present and items are pending.
        if (!matchFound && hasPendingItems) {
            setMorePillStatus(R.id.action_more, 3);
        }
    }

    //When downloads are refreshed:
    @Override
    public void refreshDownloads() {
        updateMorePill();
    }

    //Figure out what pill notification should be displayed based on downloads status and AppPrefs data:
    public void updateMorePill() {
        // The status is chosen in priority order: 0 for signed in with pending downloads in the
        // manager, 1 for signed in with unseen completed downloads, 3 for pending expiring items,
        // otherwise the pill is removed. A null pendingDownloads counts as false.
        final Boolean pendingDownloads = BaseDownloadManager.instance.hasPendingItems;
        if (AuthManager.getInstance().isAuthenticated() && pendingDownloads != null && pendingDownloads) {
            setMorePillStatus(R.id.action_more, 0);
        } else {
            boolean pref = false;
            if (AuthManager.getInstance().isAuthenticated()) {
                // Unseen downloads are consulted only when this preference is set, and it defaults
                // to false when the key is absent.
                if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("com.alroto.mobile.downloads.display.complete", false)) {
                    String[] unseenDownloads = AppPrefs.getUnseenDownloads(activity);
                    pref = unseenDownloads != null && unseenDownloads.length > 0;
                }
            }
            if (pref) {
                setMorePillStatus(R.id.action_more, 1);
            } else {
                if (hasPendingItems) {
                    setMorePillStatus(R.id.action_more, 3);
                } else {
                    if (bottomNav != null) {
                        ViewGroup moreTab = bottomNav.findViewById(R.id.action_more);
                        moreTab.removeView(moreTab.findViewById(R.id.more_pill));
                    }
                }
            }
        }
    }

    public void saveSelectionToIntent(Intent intent) {
        // Uses the same key that restoreSelectedItem reads from a Bundle.
        intent.putExtra("selected_item_id", selectedItemId);
    }

    public void saveSelection(Bundle outState) {
        // A null bundle is ignored, so nothing is saved.
        if (outState == null)
            return;

        outState.putInt("selected_item_id", selectedItemId);
    }

    //Finds the tab of the given item and updates its pill, or creates a pill in the tab if it has none.
    public void setMorePillStatus(final int item, int status) {
        if (bottomNav == null)
            return;

        ViewGroup toAdd = null;
        // Each case looks up the tab with the same id, so the switch only admits the five known
        // tabs. Any other id leaves toAdd null and returns.
        switch (item) {
            case R.id.action_home:
                toAdd = bottomNav.findViewById(R.id.action_home); break;
            case R.id.action_movies:
                toAdd = bottomNav.findViewById(R.id.action_movies); break;
            case R.id.action_series:
                toAdd = bottomNav.findViewById(R.id.action_series); break;
            case R.id.action_search:
                toAdd = bottomNav.findViewById(R.id.action_search); break;
            case R.id.action_more:
                toAdd = bottomNav.findViewById(R.id.action_more); break;
        }

        if (toAdd == null)
            return;

        // Both branches place the pill the same way, at half the tab's width and 5dp from the top.
        // An existing pill is moved and updated instead of being duplicated.
        if (toAdd.findViewById(R.id.more_pill) != null) {
            MorePill morePill = toAdd.findViewById(R.id.more_pill);
            // Integer division truncates the result; for example, a tab 161px wide puts the pill
            // at x = 80.
            morePill.setX((toAdd.getWidth() / 2));
            morePill.setY(AppUtils.dpToPx(5.0F, bottomNav.getResources()));
            morePill.setStatus(status);
        } else {
            // A new pill is built with the bottom nav's context and gets its status before it is
            // added to the tab.
            MorePill morePill = new MorePill(bottomNav.getContext());
            morePill.setStatus(status);
            morePill.setX((toAdd.getWidth() / 2));
            morePill.setY(AppUtils.dpToPx(5.0F, bottomNav.getResources()));
            toAdd.addView(morePill);
        }
    }

    public int restoreSelectedItem(Bundle savedInstanceState, boolean withAnimation, boolean bannerEnabled) {
        // The default is the stored selection, or action_home when none is stored. A bundle value
        // overrides it, so with selectedItemId 0 and no bundle the result is action_home.
        int defaultId = selectedItemId > 0 ? selectedItemId : R.id.action_home;
        int itemId = savedInstanceState != null ? savedInstanceState.getInt("selected_item_id", defaultId) : defaultId;
        // The view is touched only while the fragment host is alive. Otherwise the id is kept for
        // a later call and -1 is returned.
        if (bottomNav != null && AppUtils.isFragmentHostAlive(activity)) {
            // A saved value of 0 or less also falls back to action_home.
            int selectedId = itemId > 0 ? itemId : R.id.action_home;
            selectItem(selectedId, withAnimation);
            if (bannerEnabled) {
                // && binds tighter than ||, so this reads: signed out, or (not entitled and
                // subscription inactive: paused, on hold or expired). It is also gated on no suppression, no block and billing
                // being available.
                if (!suppressBanner && !callbacks.isBlocked() && SubscriptionViewModel.ensureAnyBilling(activity, true)
                        && (!AuthManager.getInstance().isAuthenticated() || !AuthManager.getInstance().isEntitled(false) && AuthManager.getInstance().isSubscriptionInactive())) {
                    // Three banner variants follow, each shown only when the banner is not already
                    // visible, so a banner that is already showing keeps its text and click
                    // listener.
                    if (AuthManager.getInstance().isPremium(false)) {
                        // The resume date is formatted like "MMM. dd yyyy". An empty result skips
                        // the banner.
                        final String date = UserCache.getInstance().accountDetails.getData().getResumeDateText(new SimpleDateFormat("MMM. dd yyyy"));
                        if (!TextUtils.isEmpty(date) && bannerLayout != null && bannerLayout.getVisibility() != View.VISIBLE) {
                            String newTitle = activity.getString(R.string.resume_subscription);
                            bannerText.setText(newTitle);
                            bannerLayout.setOnClickListener(new SubscriptionPausedClickListener(this, date));
                            bannerLayout.setVisibility(View.VISIBLE);
                        }

                    } else if (!AuthManager.getInstance().isAuthenticated()) {
                        // A signed-out user gets a banner only while SunsetPhase.current() is
                        // below 2. The configured contact text is used when non-empty, otherwise
                        // the subscribe string.
                        if (SunsetPhase.current() < 2 && bannerLayout != null && bannerLayout.getVisibility() != View.VISIBLE) {
                            String prospectTitle = TextUtils.isEmpty(AppConfig.getInstance().getContactEmailText()) ? activity.getString(R.string.subscribe) : AppConfig.getInstance().getContactEmailText();
                            bannerText.setText(prospectTitle);
                            bannerLayout.setOnClickListener(new ProfileClick(this, 3));
                            bannerLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // This branch is reached only for a user who is signed in, not entitled,
                        // has an inactive subscription and is not premium.
                        if (bannerLayout != null && bannerLayout.getVisibility() != View.VISIBLE) {
                            String prospectTitle;
                            if (SunsetPhase.current() >= 2) {
                                prospectTitle = activity.getResources().getString(R.string.sign_up_on_vix);
                            } else {
                                // Text is chosen as follows: a special plan uses the configured
                                // contact text or the subscribe string; any other plan uses the
                                // configured banner text or the reactivate string. Each falls back
                                // only when the configured text is empty.
                                prospectTitle = AuthManager.getInstance().isSpecialPlan() ? TextUtils.isEmpty(AppConfig.getInstance().getContactEmailText()) ? activity.getString(R.string.subscribe) : AppConfig.getInstance().getContactEmailText() : TextUtils.isEmpty(AppConfig.getInstance().getBannerAnalyticsText()) ? activity.getString(R.string.reactivate) : AppConfig.getInstance().getBannerAnalyticsText();
                            }
                            bannerText.setText(prospectTitle);
                            bannerLayout.setOnClickListener(new BannerActionListener(this, 2));
                            bannerLayout.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    // The banner is hidden when it is suppressed, blocked, billing is unavailable,
                    // or the user is entitled with an active subscription.
                    if (bannerLayout != null && bannerLayout.getVisibility() != View.GONE) {
                        bannerLayout.setVisibility(View.GONE);
                    }
                }
            }
            // The task is posted to the view's queue, so it runs after this method returns rather
            // than right away.
            bottomNav.post(new UpdateMorePillTask(this, 8));
            return selectedId;

        } else {
            // Stores the requested id so it becomes the default the next time this is called.
            this.selectedItemId = itemId;
            return -1;
        }
    }

    //Programmatically selects the given bottom navigation item.
    public void selectItem(int item, boolean shouldAnimate) {
        // Does nothing while the host is dead or there is no bottom nav, and in that case
        // selectionAnimated is left unchanged.
        if (!AppUtils.isFragmentHostAlive(activity) || bottomNav == null)
            return;
        selectionAnimated = shouldAnimate;
        // setSelectedItemId fires the selection listener, which records the id and calls
        // onItemSelected.
        bottomNav.setSelectedItemId(item);
    }

    @Override
    public boolean isSafe() {
        return AppUtils.isFragmentHostAlive(activity);
    }
}

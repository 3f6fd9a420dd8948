/*
 * Shows the settings rows and a footer with the version, legal links and the support address.
 * buildItems fills items from string arrays and section ids, and refreshContent copies items into
 * the adapter and updates the footer. Both run when user info is already loaded at creation, and
 * again each time settingsObserver sees a loaded result. Clicks on rows and footer links go to the
 * parent SettingsFragment, which also supplies selectedId for the focused row.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.account.UserInfo;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.ColoredClickableSpan;
import app.dialog.PanelVisibilityListener;
import app.dialog2.NavClickListener;
import app.filterdrawer.UiHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SettingsListFragment extends Fragment {
    public static final String TAG = SettingsListFragment.class.getSimpleName();

    /**
     * Master row list, guarded by its own lock whenever it is rebuilt or copied into the adapter.
     */
    public final List<SettingsListAdapter.SettingsItem> items = new ArrayList<>();
    public ListView listView;
    public SettingsListAdapter adapter;
    public TextView versionText;
    public TextView termsText, privacyText, emailText, impressumText, doNotSellText;
    public ViewGroup termsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.settings_fragment_list, null);
        this.adapter = new SettingsListAdapter(getActivity());
        // Footer views come from the separately inflated footer, not from viewGroup.
        View footer = inflater.inflate(R.layout.settings_list_footer, null);
        this.listView = (ListView) viewGroup.findViewById(R.id.main_settings_list);
        this.versionText = (TextView) footer.findViewById(R.id.version_text);
        this.termsText = (TextView) footer.findViewById(R.id.terms_text_tv);
        this.privacyText = (TextView) footer.findViewById(R.id.privacy_text_tv);
        this.doNotSellText = (TextView) footer.findViewById(R.id.do_not_sell_text_tv);
        this.termsLayout = (ViewGroup) footer.findViewById(R.id.terms_text_ll);
        this.emailText = (TextView) footer.findViewById(R.id.email_tv);

        emailText.setText(AppConfig.getInstance().getSupportEmail() != null ? AppConfig.getInstance().getSupportEmail() : getString(R.string.help_brand_com));

        // The imprint link is shown only when its URL is non-empty.
        if (!TextUtils.isEmpty(AppConfig.getInstance().getImpressumUrl())) {
            ColoredClickableSpan coloredClickableSpan = new ColoredClickableSpan(getResources().getColor(R.color.color06), 0);
            coloredClickableSpan.clickListener = new NavClickListener(this, 2);
            this.impressumText = (TextView) footer.findViewById(R.id.view_our_impressum);
            this.impressumText.setVisibility(View.VISIBLE);
            UiHelpers.setImprintLink(getActivity(), this.impressumText, coloredClickableSpan);
        }
        this.listView.setAdapter(this.adapter);
        this.listView.addFooterView(footer);
        // All of these casts require getParentFragment() to be a SettingsFragment.
        this.listView.setOnItemClickListener((SettingsFragment) getParentFragment());
        this.termsText.setOnClickListener((SettingsFragment) getParentFragment());
        this.privacyText.setOnClickListener((SettingsFragment) getParentFragment());
        this.emailText.setOnClickListener((SettingsFragment) getParentFragment());
        // The do-not-sell link gets its listener only when a URL is configured.
        if (AppConfig.getInstance().getDoNotSellUrl() != null) {
            doNotSellText.setVisibility(View.VISIBLE);
            doNotSellText.setOnClickListener((SettingsFragment) getParentFragment());
        }
        return viewGroup;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {

        // The observer is tied to this fragment's lifecycle.
        UserCache.getInstance().userInfo.observe(this, this.settingsObserver);
        // The direct build covers data already present at first creation; with a saved state or
        // pending data, the rows wait for settingsObserver.
        if (!UserCache.getInstance().userInfo.isPending() && UserCache.getInstance().userInfo.getData() != null && bundle == null) {
            buildItems();
            refreshContent();
        }
    }

    public Observer<ContentState.Result> settingsObserver = new Observer() {
        @Override
        public void onChanged(Object obj) {
            ContentState.Result result = (ContentState.Result) obj;
            Objects.toString(result);
            VolleyError error = result.error;
            // Only loaded results rebuild the rows; other results leave the list unchanged.
            if (result.isLoaded()) {
                SettingsListFragment.this.buildItems();
                SettingsListFragment.this.refreshContent();
            }
        }
    };

    /**
     * Must run after buildItems, since it only copies items. The terms layout is visible only for
     * an authenticated user, and the activity is told the panel is shown when it implements
     * PanelVisibilityListener.
     */
    public final void refreshContent() {
        TextView textView = this.versionText;
        if (textView != null) {
            textView.setText("v4.16.3 (3074)");
        }
        synchronized (this.items) {
            this.adapter.items.clear();
            this.adapter.items.addAll(this.items);
            this.adapter.notifyDataSetChanged();
        }
        this.termsLayout.setVisibility(AuthManager.getInstance().isAuthenticated() ? View.VISIBLE : View.GONE);
        if ((getActivity() instanceof PanelVisibilityListener)) {
            ((PanelVisibilityListener) getActivity()).onShown();
        }
    }

    /**
     * Example: in settings_list with selectedId 105 only the subscription row is focused; in
     * subsetting no row is.
     */
    public void syncSelection() {
        SettingsFragment settingsFragment = (SettingsFragment) getParentFragment();
        Objects.requireNonNull(settingsFragment);
        // Focus is marked only when getId() equals settings_list; -1 matches no row.
        int selectedId = getId() == R.id.settings_list ? settingsFragment.selectedId : -1;
        for (SettingsListAdapter.SettingsItem settingsItem : this.items) {
            settingsItem.focused = settingsItem.id == selectedId;
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * True only for an authenticated OTT user who is not on the special plan; userInfo is
     * dereferenced, so user data must be loaded.
     */
    public final boolean canManageSubscription() {
        UserInfo userInfo = UserCache.getInstance().userInfo.getData();
        AuthManager authManager = AuthManager.getInstance();
        Objects.toString(userInfo.subscriptionType);
        AuthManager.getInstance().isAuthenticated();
        userInfo.toString();
        if (!authManager.isAuthenticated() || !userInfo.isOtt() || authManager.isSpecialPlan()) {
            return false;
        }
        return true;
    }

    public final void buildItems() {
        int iconId;
        FragmentActivity activity = getActivity();
        Resources resources = AppUtils.getResourcesFor(this);
        // Rows are built only while the fragment is alive and has an activity and resources.
        if (activity == null || resources == null || !AppUtils.isFragmentAlive(this)) {
            Objects.toString(resources);
            Objects.toString(activity);
            return;
        }
        // titles, itemIds and descriptions are read by the same index, so each array must have at
        // least as many entries as there are ids.
        ArrayList titles = new ArrayList();
        titles.addAll(Arrays.asList(resources.getStringArray(R.array.setting_list)));
        if (canManageSubscription()) {
            // The subscription title and description go in at index 2 to line up with 105, which
            // follows 111 and 108. This holds because canManageSubscription needs authentication,
            // which also adds 108.
            titles.add(2, resources.getString(R.string.subscription_management));
        }
        titles.toString();
        ArrayList itemIds = new ArrayList();
        itemIds.add(111);
        if (AuthManager.getInstance().isAuthenticated()) {
            itemIds.add(Integer.valueOf(108));
        }
        if (canManageSubscription()) {
            itemIds.add(Integer.valueOf(105));
        }
        // Example: an authenticated user who can manage the subscription gets 111, 108, 105, 117
        // and 118; a signed-out user gets 111 alone, which uses only the first title and
        // description.
        if (AuthManager.getInstance().isAuthenticated()) {
            itemIds.add(Integer.valueOf(117));
            itemIds.add(Integer.valueOf(118));

        }
        itemIds.toString();
        ArrayList descriptions = new ArrayList();
        descriptions.addAll(Arrays.asList(resources.getStringArray(R.array.setting_descriptions)));
        if (canManageSubscription()) {
            descriptions.add(2, resources.getString(R.string.manage_or_cancel_your_subscription));
        }
        descriptions.toString();
        SettingsFragment settingsFragment = (SettingsFragment) getParentFragment();
        Objects.requireNonNull(settingsFragment);
        // Same focus rule as syncSelection.
        int selectedId = getId() == R.id.settings_list ? settingsFragment.selectedId : -1;
        synchronized (this.items) {
            this.items.clear();
            for (int index = 0; index < itemIds.size(); index++) {
                // 111 and 105 open in-app pages and get the arrow icon; every other id starts
                // another screen or flow and gets the new-window icon.
                if (((Integer) itemIds.get(index)).intValue() != 111 && ((Integer) itemIds.get(index)).intValue() != 105) {
                    iconId = R.drawable.ic_new_window;
                } else {
                    iconId = R.drawable.ic_arrow_right;
                }
                this.items.add(new SettingsListAdapter.SettingsItem((String) titles.get(index), (String) descriptions.get(index), resources.getDrawable(iconId), selectedId == ((Integer) itemIds.get(index)).intValue(), ((Integer) itemIds.get(index)).intValue()));
            }
        }
    }
}

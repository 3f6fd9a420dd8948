/*
 * A debug settings screen that shows device, account, ratings and language details and lets a
 * tester change stored debug options. onCreateView inflates the layout and binds the fixed chips,
 * edits and the offer row. onViewCreated then fills the read-only text, builds chip groups from
 * DebugSettingsManager data, marks each group's stored selection, and attaches the listeners. Each
 * listener gets this fragment, and most also get an integer that selects their action; they reach
 * back into the public fields, so those fields must be bound before any listener fires.
 * onViewCreated also starts a SKU list fetch, and onChanged fills the SkuSelector when a success
 * state arrives.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.account.Subscription;
import app.account.UserAccount;
import app.callbacks.CountryChangeListener;
import app.callbacks.DelegatingCallback;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.UserCache;
import app.debugsettings.DebugSettingsManager;
import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog2.DismissOrClearClickListener;
import app.dialog2.AlertDialogFragment;
import app.dialog2.DialogActionListener;
import app.dialog2.MenuActionListener;
import app.dialog2.SettingsActionListener;
import app.filterdrawer.UiHelpers;
import app.login.ClickDispatcher;
import app.login.ProfileClick;
import app.norvefen.catalog.StreamingService;
import app.subscription.SubscriptionViewModel;
import app.update.AppPrefs;
import app.update.LocaleManager;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ui.specialcomponent.SkuSelector;
import com.alroto.handheld.util.FirebaseABTest;
import player.CodecName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the debug screen for MiscActivity and as the callback target for subscription state
 * changes, alert dialog results and SKU selector events.
 */
public class DebugFragment extends Fragment
        implements MiscActivity.FragmentIdProvider,
        Observer,
        AlertDialogFragment.AlertCallback,
        SkuSelector.SkuSelectorListener {

    public static final String TAG = DebugFragment.class.getSimpleName();

    /**
     * Assigned in onViewCreated; onChanged reads its skuList once the SKU fetch succeeds.
     */
    public SubscriptionViewModel skuStore;

    public Chip fakeCrashChip;
    public Chip unlinkGoogleChip;

    /**
     * These groups start empty in the layout, and onViewCreated adds one chip per
     * DebugSettingsManager entry.
     */
    public ChipGroup environmentsGroup;
    public ChipGroup countriesGroup;
    public CheckBox applyResidencyCheckBox;

    public ChipGroup flagsGroup;
    /**
     * Holds one chip per StreamingService apart from NA and Tribeca; several can be checked at
     * once.
     */
    public ChipGroup lockContentGroup;
    public ChipGroup ga360CampaignGroup;

    public ChipGroup autoplayGroup;
    public Chip browseShowFreeOnlyChip;

    public Chip clearCacheChip;
    public Chip clearDataChip;
    public Chip forceStopChip;
    public Chip sftRestoreChip;
    public Chip ratingsPromptChip;
    public Chip downloadServiceChip;

    public Chip forceShowGdprChip;
    public Chip forceShowGdprAlwaysChip;

    public Chip resetTooltipChip;
    public Chip offersAlwaysOffChip;
    public Chip resetRatingChip;

    public Chip showWelcomeScreenChip;

    public Chip videoCaptureChip;
    public Chip videoLogChip;
    public Chip videoToastChip;
    public Chip videoGraphChip;
    public Chip videoTrackChip;

    public Chip ga360Chip;

    public ChipGroup chromecastGroup;

    public EditText expirationAfterDownloadEdit;
    public EditText expirationAfterPlaybackEdit;
    public Chip updateExpirationChip;

    public Chip simulateBadBatteryChip;
    public Chip simulateBadSpaceChip;

    public Chip ga360StartPreviewChip;
    public Chip ga360StopPreviewChip;
    public View ga360PreviewModeContainer;

    public Chip simulateInappCardLinkChip;
    public EditText inappCardLinkEdit;

    /**
     * Stays empty until onChanged receives a successful SKU list state.
     */
    public SkuSelector skuSelector;
    public SwitchCompat skuShowInSelectorSwitch;
    public TextView skuIdView;


    /**
     * The dialog contract requires this callback; a dismissal changes nothing here.
     */
    @Override
    public void onDismissed( BaseMessageDialog baseDialog) {

    }

    /**
     * The switch shows whether DebugSettingsManager.hasObserver reports this SKU, and the id view
     * shows its productId. If onChanged has already attached SkuCheckListener, setChecked notifies
     * it whenever the state actually flips.
     */
    @Override
    public void onPlanSelected( Subscription sku) {

        skuShowInSelectorSwitch.setChecked(DebugSettingsManager.instance.hasObserver(sku));
        skuIdView.setText(sku.productId);
    }

    /**
     * Not used; the SKU list arrives through onChanged instead.
     */
    @Override
    public void onSkusLoaded( int result) {

    }


    /**
     * Opens a Tag Manager preview page for this app's container. With an empty gtm_container_id
     * nothing happens, which matches onCreateView hiding the preview controls in that case.
     */
    public final void openGtmPreview( boolean withAuth) {

        final String containerId = getResources().getString(R.string.gtm_container_id);
        if (!TextUtils.isEmpty(containerId)) {

            final String authToken = getResources().getString(R.string.gtm_auth_token);
            final String previewVersion = getResources().getString(R.string.gtm_preview_version);

            // Without auth the gtm_preview parameter is left with an empty value.
            String uri = "https://tagmanager.google.com/mcpr/com.lionsgate.norvefen?id=" +
                    containerId + "&gtm_preview=";
            if (withAuth) {
                // Puts the auth token in front of the preview parameter and fills that parameter
                // in. For example, "...id=C&gtm_preview=" becomes
                // "...id=C&gtm_auth=T&gtm_preview=V", where T and V are the two string resources.
                uri = uri.replace("&gtm_preview=", "&gtm_auth=" + authToken + "&gtm_preview=" + previewVersion);
            }

            UiHelpers.openUrl(getContext(), uri);
        }
    }

    /**
     * Returns the fixed id 125 that MiscActivity asks its fragments for.
     */
    @Override
    public int getFragmentId() {

        return 125;
    }

    /**
     * Binds only the views that need no external data. The rest of the screen waits until
     * onViewCreated, where getView() is available.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null root means the layout root's params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.debug_ui_fragment, null);

        unlinkGoogleChip = view.findViewById(R.id.unlink_google_chip);
        fakeCrashChip = view.findViewById(R.id.btn_fake_crash);

        clearCacheChip = view.findViewById(R.id.clear_cache_chip);
        clearDataChip = view.findViewById(R.id.clear_data_chip);
        downloadServiceChip = view.findViewById(R.id.btn_download_service);
        forceStopChip = view.findViewById(R.id.force_stop_chip);
        forceShowGdprChip = view.findViewById(R.id.force_show_gdpr_chip);
        forceShowGdprAlwaysChip = view.findViewById(R.id.force_show_gdpr_always_chip);

        resetRatingChip = view.findViewById(R.id.reset_rating_chip);
        ratingsPromptChip = view.findViewById(R.id.ratings_prompt_chip);
        sftRestoreChip = view.findViewById(R.id.sft_restore_chip);
        resetTooltipChip = view.findViewById(R.id.reset_tooltip_chip);
        offersAlwaysOffChip = view.findViewById(R.id.offers_always_off_chip);
        ga360StartPreviewChip = view.findViewById(R.id.ga360_start_preview_chip);
        ga360StopPreviewChip = view.findViewById(R.id.ga360_stop_preview_chip);
        ga360PreviewModeContainer = view.findViewById(R.id.ga360_preview_mode_container);

        inappCardLinkEdit = view.findViewById(R.id.edit_inapp_card_link);
        // Prefills the card link field with the lowercased app_name followed by "://", so the
        // tester only types the rest of the link.
        inappCardLinkEdit.setText(getString(com.leanplum.fcm.R.string.app_name).toLowerCase() + "://");

        // Keeps the preview controls hidden whenever openGtmPreview would do nothing.
        if (TextUtils.isEmpty(getResources().getString(R.string.gtm_container_id))) {
            ga360PreviewModeContainer.setVisibility(View.GONE);
        }

        showWelcomeScreenChip = view.findViewById(R.id.show_welcome_screen);
        // Reads the default shared preferences; a missing key counts as false.
        showWelcomeScreenChip.setChecked(PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getBoolean("com.alroto.after.splash.unauth.welcome", false));
        browseShowFreeOnlyChip = view.findViewById(R.id.browse_show_free_only_chip);

        expirationAfterDownloadEdit = view.findViewById(R.id.expiration_after_download);
        expirationAfterPlaybackEdit = view.findViewById(R.id.expiration_after_playback);
        updateExpirationChip = view.findViewById(R.id.btn_update_expiration);
        simulateInappCardLinkChip = view.findViewById(R.id.btn_simulate_inapp_card_link);

        skuSelector = view.findViewById(R.id.sku_selector);
        skuShowInSelectorSwitch = view.findViewById(R.id.sku_show_in_selector);
        skuIdView = view.findViewById(R.id.sku_id);

        simulateBadBatteryChip = view.findViewById(R.id.simulate_download_bad_battery);
        // A Chip ignores setChecked unless it is checkable, so checkable is set before the stored
        // state is applied.
        simulateBadBatteryChip.setCheckable(true);

        simulateBadSpaceChip = view.findViewById(R.id.simulate_download_bad_space);
        simulateBadSpaceChip.setCheckable(true);

        simulateBadBatteryChip.setChecked(PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getBoolean("download_simulate_bad_battery", false));
        simulateBadSpaceChip.setChecked(PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getBoolean("download_simulate_bad_space", false));

        Chip resetOfferChip = view.findViewById(R.id.btn_clear_offer);
        TextView offerText = view.findViewById(R.id.offer_text);

        // Resolves the SKU with no extra argument and -1. The offer row is filled only when an
        // offer link exists and a SKU was found; otherwise the reset chip is disabled.
        Subscription offerSku = SubscriptionViewModel.resolveSkuForPurchase(getActivity(), null, -1);
        if (SubscriptionViewModel.hasOfferLink(getActivity(), null) && offerSku != null) {

            offerText.setText(offerSku.getName() + " => " + offerSku.productId + " , " + IntegrationActivity.getOfferLink(getActivity(), null));
            // Action 2 of SettingsClickListener handles the offer reset.
            resetOfferChip.setOnClickListener(new SettingsClickListener(this, 2));
        }
        else {

            resetOfferChip.setEnabled(false);
        }

        return view;
    }

    /**
     * Clears the View selected flag on every child; an empty group is left as it is. This selected
     * flag is separate from the checked chip a ChipGroup tracks.
     */
    public final void clearChipSelection(ChipGroup chipGroup) {

        for (int i = 0; i < chipGroup.getChildCount(); i++ ) {

            chipGroup.getChildAt(i).setSelected(false);
        }
    }

    /**
     * Runs after onCreateView, so the fields bound there are non-null here. The SKU fetch starts
     * first so its result can arrive through onChanged while the rest of the screen is built.
     */
    @Override
    public void onViewCreated( View v, Bundle savedInstanceState) {

        // Passes this fragment twice. onChanged later removes this fragment as an observer of the
        // state live data.
        skuStore = SubscriptionViewModel.obtain(this, this);
        skuStore.startOperation(SubscriptionViewModel.Operation.GET_SKU_LIST_STORE, null, null, false);

        // The account configuration and device id come from AppConfig's cached data holders.
        app.account.AppConfig accountConfig = AppConfig.getInstance().configuration.getData();
        String deviceId = AppConfig.getInstance().deviceId.getData().getDeviceId(getContext());

        ((TextView) getView().findViewById(R.id.device_id_value)).setText(deviceId);
        ((TextView) getView().findViewById(R.id.device_model_value)).setText(AppUtils.getDeviceDescription(true));
        ((TextView) getView().findViewById(R.id.purchase_allowed_value)).setText(accountConfig.canPurchase() ? "True" : "False");
        ((TextView) getView().findViewById(R.id.partner_value)).setText(accountConfig.getPartnerServiceUrl());

        // Shows the catalog country and the AuthManager token, joined by ", ".
        String catalogResidency = accountConfig.catalogCountry + ", " + AuthManager.getInstance().getToken();
        ((TextView) getView().findViewById(R.id.catalog_residency_value)).setText(catalogResidency);

        ((TextView) getView().findViewById(R.id.device_ip_value)).setText(AppUtils.getLocalIpAddress());
        ((TextView) getView().findViewById(R.id.account_details)).setText(UserCache.getInstance().accountDetails.getData().getEmail());

        // The ratings counters are shown as current/threshold, for example 3 launches of 5
        // required reads "3/5".
        final int FS_CONTENT_COUNT = AppPrefs.getContentCount(getActivity());
        final int FS_LAUNCH_COUNT = AppPrefs.getLaunchCount(getActivity());
        final boolean FS_ALREADY_RATED = AppPrefs.getBool(getActivity(), null, "com.lg.ratings.already.rated", false);

        ((TextView) getView().findViewById(R.id.watch_pct_value)).setText("" + AppConfig.getInstance().getRatingsContentPercentage());
        ((TextView) getView().findViewById(R.id.app_starts_value)).setText(FS_LAUNCH_COUNT + "/" + AppConfig.getInstance().getRatingsAppLaunchNumber());
        ((TextView) getView().findViewById(R.id.content_played_value)).setText(FS_CONTENT_COUNT + "/" + AppConfig.getInstance().getRatingsContentViewedNumber());
        ((TextView) getView().findViewById(R.id.rate_dialog_value)).setText("" + FS_ALREADY_RATED);

        // Wrapping the context in ChipStyle styles chips created in code, since they have no XML
        // attributes.
        ContextThemeWrapper environmentContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);
        environmentsGroup = getView().findViewById(R.id.environments_chip_group);
        for(DebugSettingsManager.AuthEnvironment env : DebugSettingsManager.instance.authEnvironments.values()){

            // Each chip is tagged with its environment object so findViewWithTag can find the
            // current one later. Each also gets a generated id, because ChipGroup.check works by
            // id.
            Chip chip = new Chip(environmentContext, null);
            chip.setChipBackgroundColorResource(R.color.debug_chip_background);
            chip.setTag(env);
            chip.setCheckable(true);
            chip.setText(env.title);
            chip.setId(View.generateViewId());
            chip.setOnClickListener(new FilterChipClickListener(this, chip));

            environmentsGroup.addView(chip);
        }

        DebugSettingsManager.AuthEnvironment env = DebugSettingsManager.instance.getAuthEnvironment();

        // The current environment must be one of authEnvironments' values. findViewWithTag
        // compares tags with equals and returns null when no chip matches.
        environmentsGroup.setSingleSelection(true);
        environmentsGroup.setSelectionRequired(true);
        // check the chip of the current environment
        environmentsGroup.check(environmentsGroup.findViewWithTag(env).getId());
        environmentsGroup.setOnCheckedChangeListener(new EnvironmentChangeListener(this));

        // Country proxies follow the same pattern as environments: tagged chips, required single
        // selection, then the stored proxy is checked before the listener is added.
        ContextThemeWrapper countriesContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);
        countriesGroup = getView().findViewById(R.id.countries_chip_group);
        applyResidencyCheckBox = getView().findViewById(R.id.chk_apply_residency);

        for(DebugSettingsManager.ProxyEntry proxy : DebugSettingsManager.instance.ipProxies.values()){

            Chip chip = new Chip(countriesContext, null);
            chip.setChipBackgroundColorResource(R.color.debug_chip_background);
            chip.setTag(proxy);
            chip.setCheckable(true);
            chip.setText(proxy.name);
            chip.setId(View.generateViewId());
            chip.setOnClickListener(new SortChipClickListener(this, chip));

            countriesGroup.addView(chip);
        }

        DebugSettingsManager.ProxyEntry proxy = DebugSettingsManager.instance.getIpProxy();

        countriesGroup.setSingleSelection(true);
        countriesGroup.setSelectionRequired(true);
        countriesGroup.check(countriesGroup.findViewWithTag(proxy).getId());
        countriesGroup.setOnCheckedChangeListener(new CountryChangeListener(this));
        // Residency defaults to false when the preference is absent; the listener with action 0
        // handles later changes.
        applyResidencyCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getBoolean("pref_int_ip_residency", false));
        applyResidencyCheckBox.setOnCheckedChangeListener(new PreferenceChangeListener(this,0));

        // Campaign chips use the same tagged, single-required pattern. The stored campaign must be
        // among the campaigns values for the lookup to find a chip.
        ContextThemeWrapper campaignContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);
        ga360CampaignGroup = getView().findViewById(R.id.ga360_campaign_chip_group);

        for(DebugSettingsManager.CampaignEntry campaign : DebugSettingsManager.instance.campaigns.values()){

            Chip chip = new Chip(campaignContext, null);
            chip.setChipBackgroundColorResource(R.color.debug_chip_background);
            chip.setTag(campaign);
            chip.setCheckable(true);
            chip.setText(campaign.label);
            chip.setId(View.generateViewId());
            chip.setOnClickListener(new ChipClickListener(this, chip));

            ga360CampaignGroup.addView(chip);
        }

        DebugSettingsManager.CampaignEntry campaign = DebugSettingsManager.instance.getCampaign();

        ga360CampaignGroup.setSingleSelection(true);
        ga360CampaignGroup.setSelectionRequired(true);
        ga360CampaignGroup.check(ga360CampaignGroup.findViewWithTag(campaign).getId());
        ga360CampaignGroup.setOnCheckedChangeListener(new CampaignOrUpdateListener(this));

        lockContentGroup = getView().findViewById(R.id.lock_content_chip_group);
        ContextThemeWrapper lockContentContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);

        // The checked state of each content chip comes from this set of permitted products.
        final Set<StreamingService> permittedSet = DebugSettingsManager.instance.getPermittedProducts();

        for (StreamingService productEntry: StreamingService.values()) {

            // NA and Tribeca get no chip, so they cannot be toggled here.
            if (productEntry != StreamingService.NA && productEntry != StreamingService.Tribeca) {
                Chip chip = new Chip(lockContentContext, null);
                chip.setChipBackgroundColorResource(R.color.debug_chip_background);
                // The tag is the enum name string, not the enum value.
                chip.setTag(productEntry.name());
                chip.setText(productEntry.name());
                chip.setCheckable(true);
                chip.setId(View.generateViewId());
                // Checked before the listener is attached, so the initial state does not fire
                // LabelToggleListener.
                chip.setChecked(permittedSet.contains(productEntry));
                // LabelToggleListener mode 1 handles products; mode 0 below handles badge labels.
                chip.setOnCheckedChangeListener(new LabelToggleListener(this, productEntry, 1));
                lockContentGroup.addView(chip);
            }
        }

        // Allows any number of products, including none, to be checked.
        lockContentGroup.setSingleSelection(false);
        lockContentGroup.setSelectionRequired(false);

        flagsGroup = getView().findViewById(R.id.flags_chip_group);
        ContextThemeWrapper flagsContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);

        // Every known badge label gets a chip, checked when it appears in the active flag set.
        List<String> allBadgeLabels = DebugSettingsManager.instance.badgeLabels;
        Set<String> activeLabelSet = DebugSettingsManager.instance.getBadgeFlags();

        for (String k: allBadgeLabels) {

            Chip chip = new Chip(flagsContext, null);
            chip.setChipBackgroundColorResource(R.color.debug_chip_background);
            chip.setTag(k);
            chip.setText(k);
            chip.setCheckable(true);
            chip.setId(View.generateViewId());
            chip.setChecked(activeLabelSet.contains(k));

            chip.setOnCheckedChangeListener(new LabelToggleListener(this, k, 0));
            flagsGroup.addView(chip);
        }

        // The video debug chips come from the layout and are made checkable before their stored
        // states are applied.
        videoCaptureChip = getView().findViewById(R.id.video_capture_chip);
        videoLogChip = getView().findViewById(R.id.video_log_chip);
        videoToastChip = getView().findViewById(R.id.video_toast_chip);
        videoGraphChip = getView().findViewById(R.id.video_graph_chip);

        videoToastChip = getView().findViewById(R.id.video_toast_chip);
        videoTrackChip = getView().findViewById(R.id.video_track_chip);

        videoCaptureChip.setCheckable(true);
        videoLogChip.setCheckable(true);
        videoToastChip.setCheckable(true);
        videoGraphChip.setCheckable(true);
        videoTrackChip.setCheckable(true);

        // Each chip mirrors a DebugSettingsManager flag; their listeners are attached further
        // down, after these initial values.
        videoGraphChip.setChecked(DebugSettingsManager.instance.isGraphEnabled());
        videoLogChip.setChecked(DebugSettingsManager.instance.isOnscreenLogEnabled());
        videoTrackChip.setChecked(DebugSettingsManager.instance.isTrackSelectEnabled());
        videoToastChip.setChecked(DebugSettingsManager.instance.isToastEnabled());
        videoCaptureChip.setChecked(DebugSettingsManager.instance.isVideoCaptureEnabled());

        TextView abTestFocusTextView = getView().findViewById(R.id.abtest_focus);
        // The text starts with a newline and adds one "key = value" line per concern. For example,
        // {a=b} gives "\na = b\n". The line order follows the map's iteration order.
        String abTestConcerns = "\n";
        Map<String, String> concerns = FirebaseABTest.getInstance().getConcerns();
        for (Map.Entry<String, String> stringStringEntry : concerns.entrySet()) {

            abTestConcerns += stringStringEntry.getKey() + " = ";
            abTestConcerns += stringStringEntry.getValue() + "\n";
        }

        abTestFocusTextView.setText(abTestConcerns);

        ga360Chip = getView().findViewById(R.id.ga360_chip);
        ga360Chip.setCheckable(true);
        // GA360 logging defaults to off when the preference is absent.
        ga360Chip.setChecked(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.alroto.mobile.debug.logging.ga360", false));

        chromecastGroup = getView().findViewById(R.id.chromecast_group);
        chromecastGroup.setSingleSelection(true);
        chromecastGroup.setSelectionRequired(true);

        // Every child of the cast group must be a Chip for this cast to succeed.
        for(int i = 0; i < chromecastGroup.getChildCount(); i++){

            Chip chip = (Chip) chromecastGroup.getChildAt(i);
            chip.setCheckable(true);
        }

        // Picks the prod or debug chip from the stored cast preference before the listener is
        // attached, so this initial check is not reported.
        chromecastGroup.check(AppPrefs.isCastUseRelease(getContext()) ? R.id.chromecast_prod : R.id.chromecast_debug);
        chromecastGroup.setOnCheckedChangeListener(new ChromecastToggleListener(this));

        DebugSettingsManager settings = DebugSettingsManager.instance;
        // The delete-account controls are shown only when the current environment's title equals
        // "Client Dev"; otherwise they keep their layout visibility.
        if (settings.getAuthEnvironment().title.equals("Client Dev")){

            getView().findViewById(R.id.delete_account_container).setVisibility(View.VISIBLE);

            Chip delete = getView().findViewById(R.id.btn_delete_me);
            delete.setCheckable(false);
            // ProfileClick action 4 handles the delete request.
            delete.setOnClickListener(new ProfileClick(this, 4));
        }

        Locale systemLocale = LocaleManager.instance.getSystemLocale();
        CodecName appLanguage = LocaleManager.instance.getLanguage();
        CodecName backendLanguage = LocaleManager.instance.getLanguage();
        app.account.AppConfig languageConfig = AppConfig.getInstance().configuration.getData();
        // Converts the configured language list to its string form.
        String configLanguages = "" + languageConfig.localizationAvailableLanguages;

        // Each supported language adds a leading comma, so English and French give ",en,fr".
        String localeList = "";
        final List<CodecName> supportedLanguages = LocaleManager.instance.getSupportedLanguages();
        for (CodecName codec : supportedLanguages) {
            localeList += "," + codec.getBaseName();
        }

        // Shows the preference's key, not a stored value.
        String communicationPref = UserAccount.Preference.CommunicationLanguage.key;

        ((TextView) getView().findViewById(R.id.app_lang)).setText(appLanguage.getBaseName());
        ((TextView) getView().findViewById(R.id.backend_lang)).setText(backendLanguage.getBaseName());
        ((TextView) getView().findViewById(R.id.device_lang)).setText(systemLocale + "[" + LocaleManager.instance.systemLocale +"]");
        ((TextView) getView().findViewById(R.id.config_languages)).setText(configLanguages);
        ((TextView) getView().findViewById(R.id.app_languages)).setText(localeList);
        ((TextView) getView().findViewById(R.id.communication_language)).setText(communicationPref);
        ((TextView) getView().findViewById(R.id.resources_languages)).setText(LocaleManager.instance.getLanguageTag(getActivity()));

        // Shows the current expiry values; updateExpirationChip's listener handles edits.
        expirationAfterDownloadEdit.setText(String.valueOf(DebugSettingsManager.instance.getDownloadExpiryAfterDownload()));
        expirationAfterPlaybackEdit.setText(String.valueOf(DebugSettingsManager.instance.getDownloadExpiryAfterPlay()));

        // -1 is the default when no autoplay flag is stored.
        final int AUTOPLAY_FLAG = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getInt("com.alroto.force.autoplay.flag", -1);
        autoplayGroup = getView().findViewById(R.id.autoplay_group);
        autoplayGroup.setSingleSelection(true);
        autoplayGroup.setSelectionRequired(false);
        // Autoplay chips are tagged with strings, so the flag is turned into text before the
        // lookup; a flag of 2 looks for tag "2".
        View autoplayView = autoplayGroup.findViewWithTag("" + AUTOPLAY_FLAG);
        // If no chip has that tag, check(-1) leaves the group with nothing checked, which is
        // allowed because selection is not required here.
        autoplayGroup.check(autoplayView != null ? autoplayView.getId() : -1);
        autoplayGroup.setOnCheckedChangeListener(new DelegatingCallback(this));

        sftRestoreChip.setCheckable(true);
        ratingsPromptChip.setCheckable(true);
        browseShowFreeOnlyChip.setCheckable(true);

        forceShowGdprChip.setCheckable(true);
        forceShowGdprAlwaysChip.setCheckable(true);
        forceShowGdprChip.setChecked(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("gdpr_force_show", false));
        forceShowGdprAlwaysChip.setChecked(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("gdpr_force_show_always", false));

        resetRatingChip.setCheckable(true);
        resetTooltipChip.setChecked(false);
        // Unchecked first, then checkable only when a cached account id is not empty.
        resetTooltipChip.setCheckable(!TextUtils.isEmpty(UserCache.getInstance().getAccountId()));

        offersAlwaysOffChip.setCheckable(true);
        offersAlwaysOffChip.setChecked(DebugSettingsManager.instance.isOffersAlwaysOff());
        offersAlwaysOffChip.setOnCheckedChangeListener(new FragmentToggleListener(this, 0));

        sftRestoreChip.setChecked(DebugSettingsManager.instance.isAutorestoreEnabled());
        ratingsPromptChip.setChecked(AppPrefs.isRatingsTestEnabled(getContext()));
        browseShowFreeOnlyChip.setChecked(AppPrefs.isRestrictFreeOnly(getActivity()));

        // Clear data and download service stay non-checkable, so they act as plain buttons through
        // their click listeners.
        clearCacheChip.setCheckable(true);
        forceStopChip.setCheckable(true);
        clearDataChip.setCheckable(false);
        downloadServiceChip.setCheckable(false);

        // Listeners are attached only after every chip has its initial state, so setting up the
        // screen triggers none of them. Each listener class uses its integer to pick which option
        // it changes.
        videoTrackChip.setOnCheckedChangeListener(new PreferenceChangeListener(this, 1));
        videoToastChip.setOnCheckedChangeListener(new OptionCheckListener(this,1));
        videoGraphChip.setOnCheckedChangeListener(new SettingsCheckListener(this, 1));
        videoCaptureChip.setOnCheckedChangeListener(new VideoOptionsListener(this));
        videoLogChip.setOnCheckedChangeListener(new VideoLogChipListener(this));

        forceShowGdprChip.setOnCheckedChangeListener(new PreferenceChangeListener(this, 2));
        forceShowGdprAlwaysChip.setOnCheckedChangeListener(new FragmentToggleListener(this, 1));

        resetRatingChip.setOnCheckedChangeListener(new SettingToggleListener(this,2));
        ratingsPromptChip.setOnCheckedChangeListener(new ToggleListener(this,2));
        sftRestoreChip.setOnCheckedChangeListener(new SettingToggleListener(this,0));
        resetTooltipChip.setOnCheckedChangeListener(new ToggleListener(this,0));
        browseShowFreeOnlyChip.setOnCheckedChangeListener(new FreeOnlyCheckListener(this));

        // The remaining controls are buttons. Each click listener's integer picks the action, and
        // the same action number appears under different listener classes.
        clearCacheChip.setOnClickListener(new DismissOrClearClickListener(this, 4));
        clearDataChip.setOnClickListener(new SettingsClickListener(this, 0));
        downloadServiceChip.setOnClickListener(new ActionClickListener(this, 1));

        forceStopChip.setOnCheckedChangeListener(new OptionCheckListener(this, 0));
        showWelcomeScreenChip.setOnCheckedChangeListener(new SettingsCheckListener(this, 0));

        unlinkGoogleChip.setOnClickListener(new DialogActionListener(this, 3));
        fakeCrashChip.setOnClickListener(new MenuActionListener(this, 2));

        updateExpirationChip.setOnClickListener(new SettingsActionListener(this, 2));
        simulateBadBatteryChip.setOnCheckedChangeListener(new SettingToggleListener(this, 1));
        simulateBadSpaceChip.setOnCheckedChangeListener(new ToggleListener(this,1));
        simulateInappCardLinkChip.setOnClickListener(new ClickDispatcher(this, 6));

        ga360Chip.setOnCheckedChangeListener(new Ga360LoggingListener(this));
        // The start and stop preview chips go to different listener classes: action 1 of
        // SettingsClickListener and action 2 of ActionClickListener.
        ga360StartPreviewChip.setOnClickListener(new SettingsClickListener(this, 1));
        ga360StopPreviewChip.setOnClickListener(new ActionClickListener(this, 2));
    }

    /**
     * Handles one delivered state and then stops observing. Success is recognised when the
     * delivered state is the idle state and the idle state equals successSkuListRetrieval. An
     * unlink operation shows a toast instead.
     */
    @Override
    public void onChanged( Object authState) {

        // The state object carries its owning live data, which is used both for the comparisons
        // and for the observer removal below.
        SubscriptionViewModel.AuthStateLiveData stateLiveData = ((SubscriptionViewModel.AuthState) authState).owner;
        if (authState == stateLiveData.idle &&
                stateLiveData.getIdleState() == stateLiveData.successSkuListRetrieval) {

            final List<Subscription> skuList = skuStore.skuList;

            // The selector is populated first and the id view cleared, and only then is the switch
            // listener attached, so the setup steps do not go to SkuCheckListener.
            skuSelector.setListener(this);
            skuSelector.setIncludedInABTest(false);
            skuSelector.populate(skuList, null);
            skuIdView.setText("");

            skuShowInSelectorSwitch.setOnCheckedChangeListener(new SkuCheckListener(this));

        }
        else if (stateLiveData.getOperation() == SubscriptionViewModel.Operation.CONNECT_ACCOUNT_UNLINK) {

            // Only connectAccountUnlink counts as success. Any other unlink state shows the error text.
            Toast.makeText(getContext(), authState == stateLiveData.connectAccountUnlink ? "UNLINK SUCCESS" : "UNLINK ERROR",
                    Toast.LENGTH_LONG).show();
        }

        // Runs on every path, including states that match neither branch.
        stateLiveData.removeObserver(this);
    }

    /**
     * Confirm callback for the clear data dialog. User data is cleared only in debug builds;
     * clearApplicationUserData also kills the app process. The snackbar call comes after it in
     * either case.
     */
    @Override
    public void onPositive( ConfirmDialog dialog) {

        if (AppUtils.isDebug) {

            ActivityManager manager = (ActivityManager) AppUtils.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            manager.clearApplicationUserData();
        }

        showSnackbar("Clear Data", false, false);
    }

    /**
     * A negative answer leaves everything unchanged.
     */
    @Override
    public void onNegative(ConfirmDialog confirmDialog) {

    }

    /**
     * Needs the fragment's view to exist with a view whose id is container. Messages are
     * uppercased. longDelay keeps the snackbar until dismissed, and restart adds an action routed
     * to ActionClickListener action 0.
     */
    public final void showSnackbar(String message, boolean restart, boolean longDelay) {

        View v = getView().findViewById(R.id.container);
        Snackbar snack = Snackbar.make(v, message.toUpperCase(), longDelay ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        if (restart) snack.setAction("APPLY & RESTART", new ActionClickListener(this, 0));
        // The first child of the snackbar view is taken to be its SnackbarContentLayout, which
        // gives access to the message and action text for coloring.
        snack.getView().setBackgroundColor(getResources().getColor(R.color.color07));
        ((SnackbarContentLayout) ((ViewGroup) snack.getView()).getChildAt(0)).getMessageView().setTextColor(getResources().getColor(R.color.color05));
        ((SnackbarContentLayout) ((ViewGroup) snack.getView()).getChildAt(0)).getActionView().setTextColor(getResources().getColor(R.color.color06));
        snack.show();
    }
}

/*
 * Coordinates a settings list with a detail page. The layout decides the mode: when it contains
 * settings_list the list sits there and pages go into subsetting; otherwise both share subsetting
 * and swap. Entry comes through onViewCreated, which maps an openAt argument to a section, and
 * through list clicks, which go to openSection. restoreSettingsList moves the list to the right
 * container after recreation or back navigation, and isEligible chains the back checks.
 * Device-check operations started here report to onChanged, which may open an account URL.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.DeviceCheckOperation;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;

import app.account.BridgeToken;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AppConfig;
import app.events.TaskRunnable;
import app.filterdrawer.ToolbarHelper;
import app.filterdrawer.UiHelpers;
import app.login.BaseStarzActivity;
import app.ui.DeferredCall;
import app.update.EligibilityCheck;
import app.update.PausableExecutor;

import java.util.Objects;

/**
 * Hosts the settings list and the section page beside or in place of it. selectedId is the section
 * id shown as focused in the list. Transactions and callbacks go through pendingActions rather
 * than running directly; onResume resumes it and onPause marks it paused.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, EligibilityCheck, PausableExecutor.PausableExecutorOwner, MiscActivity.FragmentIdProvider, ToolbarHelper.ToolbarProvider, Observer<OperationViewModel.OperationStateItem> {
    public static final String TAG = SettingsFragment.class.getSimpleName();
    public static final String DETAIL_TAG = SettingsFragment.class.getSimpleName();
    public static final String LIST_TAG = SettingsListFragment.class.getSimpleName();
    public int selectedId;
    public PausableExecutor pendingActions;

    /**
     * True only when a live SettingsFragment exists in the provider's activity and its view has
     * the settings_list pane, i.e. the two-pane layout; the provider must be a Fragment for the
     * cast.
     */
    public static boolean isSettingsVisible(MiscActivity.FragmentIdProvider fragmentIdProvider) {
        SettingsFragment settingsFragment = (SettingsFragment) AppUtils.findFragmentOfType(((Fragment) fragmentIdProvider).getActivity(), SettingsFragment.class);
        if (!AppUtils.isFragmentAlive(settingsFragment)) {
            Objects.toString(settingsFragment);
            return false;
        }
        return settingsFragment.getView().findViewById(R.id.settings_list) != null;
    }

    public SettingsFragment() {
        PausableExecutor pausableExecutor = new PausableExecutor(this);
        this.pendingActions = pausableExecutor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.settings_fragment_main, (ViewGroup) null);
        // savedInstanceState is null only on first creation; after recreation the child manager
        // brings back its own fragments, and restoreSettingsList fixes their placement.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // In the two-pane layout the list takes settings_list; in single-pane it fills
            // subsetting, where a page later replaces it.
            transaction.replace(viewGroup.findViewById(R.id.settings_list) != null ? R.id.settings_list : R.id.subsetting, new SettingsListFragment(), LIST_TAG);
            transaction.commit();
        }
        return viewGroup;
    }

    /**
     * A sectionId of zero or less means reuse selectedId, so onViewCreated sets selectedId and
     * passes -1. Only 111 and 105 build a page that goes into subsetting and becomes selectedId.
     * 117, 118, 108 and 124 start other screens or flows and leave selectedId as is, and any other
     * id only calls updateHostTitle.
     */
    public final void openSection(Bundle openDetail, int sectionId) {
        int currentId = this.selectedId;
        if (sectionId <= 0) {
            sectionId = currentId;
        }
        Fragment fragment = null;
        if (sectionId == 111) {
            fragment = new SettingsPageProvider();
        } else if (sectionId != 117) {
            if (sectionId == 118) {
                UiHelpers.openContactUs(getContext());
            } else if (sectionId == 108) {
                // Starts the device check with this fragment as observer; its result arrives in
                // onChanged.
                OperationViewModel.launchWithParam(this, this, DeviceCheckOperation.class, null);
            } else if (sectionId == 105) {
                fragment = new SubscriptionTabsHost();
            } else if (sectionId == 124) {
                EventStream.getInstance().sendSwitchedPlanEvent();
                AuthFlowLauncher.startFlow(this, 4);
            } else {
                updateHostTitle();
                return;
            }
        } else {
            // Sending the FAQ event to the event stream.
            EventStream.getInstance().sendNavigatedSettingsEvent(EventStreamProperty.settings_navigation_item_faq);

            // The FAQ URL is the FAQ data (FaqRequest); the FAQ screen, MiscActivity 117, shows it.
            MiscActivity.launch(117, null, getActivity());
        }

        if (fragment != null) {
            // selectedId changes only when a page is actually placed, so the focused row matches
            // the visible page.
            this.selectedId = sectionId;
            if (openDetail != null) {
                fragment.setArguments(openDetail);
            }
            fragment.toString();
            AppUtils.bundleToMap(fragment.getArguments()).toString();
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // DETAIL_TAG is the tag that restoreSettingsList and isEligible use to find the page
            // in subsetting.
            transaction.replace(R.id.subsetting, fragment, DETAIL_TAG);
            transaction.commit();
            PausableExecutor pausableExecutor = this.pendingActions;
            // The host title is refreshed through pendingActions after the page is placed.
            pausableExecutor.dispatch(this::updateHostTitle, pausableExecutor.owner, true, -1L);
        }
    }

    /**
     * Puts the list in the container the current layout needs and queues the transaction on
     * pendingActions instead of committing it now. Returns true only in the single-pane case when
     * showList is set and a page was present, meaning the list has replaced that page; every other
     * path returns false.
     */
    public final boolean restoreSettingsList(boolean showList) {
        boolean handled = false;
        SettingsListFragment settingsListFragment = (SettingsListFragment) AppUtils.findChildFragmentMatching(this, SettingsListFragment.class, LIST_TAG, -1);
        Fragment detailFragment = AppUtils.findChildFragmentMatching(this, null, DETAIL_TAG, R.id.subsetting);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        boolean hasListPane = this.getView().findViewById(R.id.settings_list) != null;
        getChildFragmentManager().getBackStackEntryCount();
        // First case: the layout has settings_list, but the list is missing or its getId() equals
        // subsetting, so a new list goes into settings_list.
        if (hasListPane && (settingsListFragment == null || settingsListFragment.getId() == R.id.subsetting)) {
            if (settingsListFragment != null) {
                transaction.remove(settingsListFragment);
            }
            transaction.replace(R.id.settings_list, new SettingsListFragment(), LIST_TAG);
            // With getChildFragmentManager().getBackStackEntryCount() at 0 and no page, section 111 opens so the detail side is never left
            // empty; 111 is always the first row.
            if (getChildFragmentManager().getBackStackEntryCount() == 0 && detailFragment == null) {
                this.selectedId = 111;
                // openSection commits its own page transaction right away, while the list
                // transaction above waits in pendingActions.
                openSection(null, -1);
            }
        } else if (this.getView().findViewById(R.id.settings_list) == null && (settingsListFragment == null || settingsListFragment.getId() == R.id.settings_list) && getChildFragmentManager().getBackStackEntryCount() == 0 && (detailFragment == null || detailFragment.getChildFragmentManager().getBackStackEntryCount() == 0)) {
            boolean closesDetail = showList && detailFragment != null;
            if (settingsListFragment != null) {
                transaction.remove(settingsListFragment);
            }
            // With showList false an existing page stays and selectedId is read from it, so the
            // page must implement FragmentIdProvider; otherwise the list replaces whatever
            // subsetting holds. Example: going back in single-pane with a page shown arrives here
            // with showList true, the list replaces the page and true is returned.
            if (!showList && detailFragment != null) {
                this.selectedId = ((MiscActivity.FragmentIdProvider) detailFragment).getFragmentId();
            } else {
                transaction.replace(R.id.subsetting, new SettingsListFragment(), LIST_TAG);
                handled = closesDetail;
            }
        }
        PausableExecutor pausableExecutor = this.pendingActions;
        // The transaction is dispatched even when no step was added to it.
        pausableExecutor.dispatch(new TaskRunnable(this, transaction, 9), pausableExecutor.owner, true, -1L);
        return handled;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        AppUtils.bundleToMap(this.getArguments()).toString();
        AppUtils.bundleToMap(bundle).toString();
        // On first creation, openAt picks the start section. Sub-page ids map to their section:
        // 112 to 116 go to 111, 109 and 110 to 108, and 106 and 107 to 105; other positive ids are
        // used as they are. Example: openAt 113 sets selectedId 111, and openSection places that
        // page with a copy of the arguments, so the page still sees openAt 113.
        if (bundle == null) {
            Bundle arguments = this.getArguments();
            if (arguments != null) {
                int openAt = arguments.getInt("openAt", 0);
                this.selectedId = openAt;
                if (openAt > 0) {
                    boolean isSettingsPage = openAt == 115 || openAt == 113 || openAt == 114 || openAt == 112 || openAt == 116;
                    if (isSettingsPage) {
                        this.selectedId = 111;
                    } else if (openAt == 110 || openAt == 109) {
                        this.selectedId = 108;
                    } else if (openAt == 106 || openAt == 107) {
                        this.selectedId = 105;
                    }
                    openSection(new Bundle(this.getArguments()), -1);
                    OperationViewModel.launch(this, this, DeviceCheckOperation.class);
                    // Returning here skips the two-pane default below and the final launch.
                    return;
                }
            }
            // Without openAt, the two-pane layout opens section 111 so the detail pane has a page;
            // single-pane shows only the list.
            if (view.findViewById(R.id.settings_list) != null) {
                this.selectedId = 111;
                openSection(null, -1);
            }
        } else {
            // After recreation, false keeps an open page in single-pane rather than swapping the
            // list back in.
            restoreSettingsList(false);
        }
        OperationViewModel.launch(this, this, DeviceCheckOperation.class);
    }

    @Override
    public void onChanged(OperationViewModel.OperationStateItem operationStateItem) {
        OperationViewModel.OperationState operationState = operationStateItem.owner;
        operationState.owner.logState(TAG, "onOperationStep");
        // An error prompt is answered with FALSE, and nothing else happens.
        if (operationStateItem == operationState.errorPrompt) {
            operationState.transition(Boolean.FALSE, null, this, false);
            return;
        }
        // Acts only on the step back to idle straight after success, while getActivity() is non-null.
        if (operationStateItem == operationState.idle && getActivity() != null && operationState.getPreviousState() == operationState.success) {
            OperationViewModel operationViewModel = operationState.owner;
            if (operationViewModel instanceof DeviceCheckOperation) {
                DeviceCheckOperation deviceCheckOperation = (DeviceCheckOperation) operationViewModel;
                BridgeToken bridgeToken = deviceCheckOperation.device;
                // device is cleared before use so a later idle step does not open the page again.
                // Example: a template ending in /{language}/account with preferred language en and
                // token abc becomes .../en/account?token=abc.
                deviceCheckOperation.device = null;
                if (bridgeToken != null) {
                    String url = bridgeToken.mobileUrlSettings.replace("{language}", bridgeToken.preferredLanguage) + "?token=" + bridgeToken.bridgeToken;
                    UiHelpers.openUrl(getContext(), url);
                }
            }
        }
        // Every other step, including handled successes, is answered with TRUE.
        operationState.transition(Boolean.TRUE, null, this, false);
    }

    @Override
    public void onClick(View view) {
        String str;
        // Footer clicks are matched by identity against the list's footer views; without a list
        // fragment nothing happens.
        SettingsListFragment settingsListFragment = (SettingsListFragment) AppUtils.findChildFragmentMatching(this, SettingsListFragment.class, LIST_TAG, -1);
        Objects.toString(view);
        Objects.toString(settingsListFragment);
        if (settingsListFragment == null) {
            return;
        }
        if (view == settingsListFragment.emailText) {
            // 9000 matches no list row id, so no row is shown focused after the email action.
            this.selectedId = 9000;
            // Uses the configured support address and falls back to the help address string
            // resource, the same choice the footer shows.
            if (AppConfig.getInstance().getSupportEmail() != null) {
                str = AppConfig.getInstance().getSupportEmail();
            } else {
                str = getString(R.string.help_brand_com);
            }
            Intent intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", str, null));
            intent.putExtra("android.intent.extra.SUBJECT", getString(R.string.brand_android_app_version_support, getString(com.leanplum.fcm.R.string.app_name), "v4.16.3 (3074)"));
            intent.putExtra("android.intent.extra.TEXT", getString(R.string.please_describe_your_issue));
            startActivity(Intent.createChooser(intent, "Send email..."));
        } else if (view == settingsListFragment.termsText) {
            UiHelpers.openUrl(getContext(), AppConfig.getInstance().configuration.getData().termsUrl);
        } else if (view == settingsListFragment.privacyText) {
            UiHelpers.openUrl(getContext(), AppConfig.getInstance().configuration.getData().privacyUrl);
        } else if (view == settingsListFragment.doNotSellText) {
            UiHelpers.openUrl(getContext(), AppConfig.getInstance().getDoNotSellUrl());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingsListFragment settingsListFragment = (SettingsListFragment) AppUtils.findChildFragmentMatching(this, SettingsListFragment.class, LIST_TAG, -1);
        // Row ids are section ids; non-positive ids are ignored.
        if (settingsListFragment != null && id > 0) {
            openSection(null, (int) id);
        } else {
            Objects.toString(view);
            Objects.toString(settingsListFragment);
        }
    }

    @Override
    public PausableExecutor getExecutor() {
        return this.pendingActions;
    }

    @Override
    public ToolbarHelper getToolbarBuilder() {
        Fragment childFragment = (Fragment) AppUtils.findChildFragmentMatching(this, MiscActivity.FragmentIdProvider.class, null, 0);
        String title = getString(R.string.settings);
        // In two-pane the toolbar always shows the settings title; in single-pane a page that
        // provides its own toolbar wins, and otherwise the title follows the page type.
        boolean hasListPane = this.getView().findViewById(R.id.settings_list) != null;
        if (!hasListPane) {
            if (childFragment instanceof ToolbarHelper.ToolbarProvider) {
                return ((ToolbarHelper.ToolbarProvider) childFragment).getToolbarBuilder();
            }
            if (childFragment instanceof SubscriptionDetailFragment) {
                title = getString(R.string.subscription_details);
            } else if (childFragment instanceof SubscriptionResumeFragment) {
                title = getString(R.string.subscription_resume);
            }
        }
        ToolbarHelper toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.title = title;
        return toolbarHelper;
    }

    @Override
    public void onResume() {
        // Sends the screen-view events on every onResume, then resumes pendingActions.
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.settings_menu);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.settings_menu, true);
        this.pendingActions.resume();
    }

    @Override
    public void onPause() {
        // paused is set before super.onPause, so work dispatched from here on waits for the resume
        // call in onResume.
        this.pendingActions.paused = true;
        super.onPause();
    }

    /**
     * Order matters. First, a page that handles the check itself. Next, when getChildFragmentManager().getBackStackEntryCount() > 0, a0 runs
     * and the list is re-placed. Only then is the restoreSettingsList(true) result returned.
     */
    @Override
    public boolean isEligible() {
        Fragment findChildFragment = AppUtils.findChildFragmentMatching(this, null, DETAIL_TAG, R.id.subsetting);
        Objects.toString(findChildFragment);
        if ((findChildFragment instanceof EligibilityCheck) && ((EligibilityCheck) findChildFragment).isEligible()) {
            updateHostTitle();
            return true;
        }
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            restoreSettingsList(false);
            updateHostTitle();
            return true;
        }
        // Returns false when there is nothing to close, for example in two-pane or in single-pane
        // showing just the list.
        boolean restored = restoreSettingsList(true);
        updateHostTitle();
        return restored;
    }

    public final void updateHostTitle() {
        // Only an activity of that type is asked to reload, with this class name as the caller
        // tag; any other host is left alone.
        if ((getActivity() instanceof BaseStarzActivity)) {
            ((BaseStarzActivity) getActivity()).reloadForUser("SettingsFragment", true);
        }
    }

    @Override // com.alroto.handheld.MiscActivity.FragmentIdProvider
    public int getFragmentId() {
        // 101 is this screen's id for FragmentIdProvider lookups.
        return 101;
    }
}

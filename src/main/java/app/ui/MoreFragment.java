/*
 * Builds the menu screen: a settings list with a footer for login, free trial and version, plus a
 * profile tray and an affiliate logo. onViewCreated registers two download listeners and starts an
 * AccountMenuFragment view model whose state machine this fragment follows in onChanged. onChanged
 * answers each handled state with a call that moves the machine on, and its populate state fills
 * the adapter and every header and footer view. onPause and onResume set the pause state of the
 * PausableExecutor that reset uses to run a deferred child transaction. List taps go through
 * onItemClick, which onChanged also calls once for an item requested by the FragmentId argument.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import app.account.Affiliate;
import app.account.DownloadItem;
import app.account.UserProfile;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.SunsetPhase;
import app.config.UserCache;
import app.detail.AccountMenuFragment;
import app.dialog.BaseViewModel;
import app.dialog.PanelVisibilityListener;
import app.download.Dispatcher;
import app.download.BaseDownloadManager;
import app.dialog2.DialogActionListener;
import app.dialog2.DrawableDialog;
import app.dialog2.MenuActionListener;
import app.dialog2.SettingsActionListener;
import errors.ErrorDescriber;
import app.filterdrawer.UiHelpers;
import app.login.BaseStarzActivity;
import app.login.CloseClick;
import app.subscription.SubscriptionViewModel;
import app.tune.TuneEventHelper;
import app.update.PausableExecutor;
import com.bumptech.glide.Glide;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.FirebaseABTest;
import facebook.FacebookAnalytics;

import java.util.List;

public class MoreFragment
		extends Fragment
		implements AdapterView.OnItemClickListener, Observer, PausableExecutor.PausableExecutorOwner,
		SpecialExceptionHandler.ExceptionListener, LandingActivity.Resettable {

	public static final String TAG = MoreFragment.class.getSimpleName();

	/**
	 * Returned by getExecutor, and used by reset to dispatch its deferred work.
	 */
	public final PausableExecutor loaderHelper = new PausableExecutor(this);
	public SettingsAdapter adapter;
	public AccountMenuFragment viewModel;
	/**
	 * Id of a settings item to open after the menu is populated: -1 when no argument asks for one,
	 * and 0 once the first populate has run.
	 */
	public int pendingFragmentId = -1;

	public TextView profileNameText;
	public TextView emailText;
	public ImageView profileIcon;
	public ImageView affiliateLogo;
	public TextView versionText;
	public ViewGroup profileContainer;
	public View profileNameContainer;
	public Button startFreeTrialButton;
	public View startFreeTrialContainer;
	public SubscriptionViewModel subscriptionManager;
	public ListView settingsList;

	@Override
	public String getScreenName() {
		return "MoreFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with a null parent, so the inflater does not apply the root's XML layout
		// parameters.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_more, null);

		adapter = new SettingsAdapter(getActivity());

		settingsList = (ListView) v.findViewById(R.id.main_settings_list);
		View footer = inflater.inflate(R.layout.more_list_footer, null);

		// addFooterView precedes setAdapter, which older Android versions require for footers.
		settingsList.addFooterView(footer);
		settingsList.setAdapter(adapter);
		settingsList.setOnItemClickListener(this);
		if (getArguments() != null) {
			pendingFragmentId = getArguments().getInt("FragmentId", -1);
		}

		// Profile Trays
		profileContainer = (ViewGroup) v.findViewById(R.id.action_profile);
		profileNameText = (TextView) v.findViewById(R.id.profile_name);
		profileIcon = (ImageView) v.findViewById(R.id.profile_icon);
		profileNameContainer = v.findViewById(R.id.profile_name_container);

		profileIcon.setOnClickListener(new DialogActionListener(this, 4));

		profileNameContainer.setOnClickListener(new MenuActionListener(this, 3));

		// Initial state is to not show the profile trays.
		profileContainer.setVisibility(View.GONE);

		emailText = (TextView) v.findViewById(R.id.email);

		// Login link in the footer
		UiHelpers.setLoginPrompt(getContext(), (TextView) footer.findViewById(R.id.login_link), new CloseClick(this, 5));

		startFreeTrialContainer = footer.findViewById(R.id.start_free_trial);
		startFreeTrialButton = footer.findViewById(R.id.sft_start_free_trial);
		// The trial button shows the configured contact phone in upper case when one exists,
		// otherwise the start_free_trial string.
		if(startFreeTrialButton != null) {
			String phoneNumber = AppConfig.getInstance().getContactPhone();
			if (TextUtils.isEmpty(phoneNumber)) {
				startFreeTrialButton.setText(getResources().getString(R.string.start_free_trial));
			} else {
				startFreeTrialButton.setText(phoneNumber.toUpperCase());
			}
			startFreeTrialButton.setOnClickListener(new SettingsActionListener(this, 3));
		}
		// Kept hidden until onChanged reaches the populate state and knows whether the user is
		// signed in.
		startFreeTrialContainer.setVisibility(View.GONE);

		affiliateLogo = (ImageView) v.findViewById(R.id.affiliate_logo);
		versionText = (TextView) footer.findViewById(R.id.version_text);

		if(getArguments() != null) {
			pendingFragmentId = getArguments().getInt("FragmentId", -1);
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		BaseDownloadManager.instance.removeListener(authCallback);
		BaseDownloadManager.instance.removeListener(dataCallback);

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Marks the executor paused; onResume lifts the pause with resume().
		loaderHelper.paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		loaderHelper.resume();

		EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.mobile_menu);
		AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.mobile_menu, true);
		// viewModel is assigned in onViewCreated, which runs before onResume, so it is set here;
		// the adapter is filled from current data before a reload is requested.
		viewModel.populateAdapter(adapter);
		viewModel.requestReload(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// These registrations must stay paired with the removals in onDestroyView.
		BaseDownloadManager.instance.addListener(authCallback, null);
		BaseDownloadManager.instance.addListener(dataCallback, null);

		viewModel = BaseViewModel.getViewModel(this, this, AccountMenuFragment.class);
		// start is told whether the view is being restored from saved state.
		viewModel.start(savedInstanceState != null, this);
		AppConfig.getInstance().ottProduct.refresh(null, null, false);
	}

	@Override
	public void onChanged(Object arg) {
		// arg must be a BaseViewModel.State; states other than the four compared below are only
		// logged.
		BaseViewModel.State state = (BaseViewModel.State)arg;
		BaseViewModel.StateMachine machine = state.machine;

		machine.logStateChange(TAG, "loadObserver");
		// Each branch ends with a machine call (onErrorPromptDone, resumeAuth, startPopulate or
		// resetIdle) that moves it past the state just handled.
		if (state == machine.errorPromptNeeded) {
			String title = ErrorDescriber.getTitle(machine.getVolleyError(), getResources());
			final String text = ErrorDescriber.getMessage(machine.getVolleyError(), getResources());
			DrawableDialog.showTypedMessage(title, text, null, this);
			machine.onErrorPromptDone(this);

		} else if (state == machine.authLoginNeeded) {
			machine.resumeAuth(this);

		} else if (state == machine.populatePresentersNeeded) {
			machine.startPopulate(this);

		} else if (state == machine.populateNeeded) {
			viewModel.populateAdapter(adapter);

			app.account.AppConfig cfgModel = AppConfig.getInstance().configuration.getData();
			AuthManager authManager = AuthManager.getInstance();

			// Two A/B flags append suffixes: purchase selector off and purchase-after-create on
			// gives "(A)(B)"; debug builds also append config, token and language details.
			String appVersion = "v4.16.3 (3074)";
			appVersion += '(' + (!FirebaseABTest.getInstance().isShowPurchaseSelector() ? "A" : "B") + ')';
			appVersion += '(' + (!FirebaseABTest.getInstance().isPurchaseAfterCreate() ? "C" : "B") + ')';

			if (AppUtils.isDebug) {
				appVersion += " Config[ " + cfgModel.catalogCountry + "/" + cfgModel.getPartnerServiceUrl() + "/" +
						cfgModel.hasChangedUrls() + " ] - User[ " + authManager.getToken() + " ]";
				appVersion += " Languages[" + cfgModel.localizationAvailableLanguages + "]";
			}

			if (versionText != null) {
				versionText.setText(appVersion);
			}

			if (authManager.isAuthenticated()) {
				UserProfile profile = UserCache.getInstance().getCurrentProfile();
				// The tray appears only when signed in with a current profile; the icon and the
				// name inside it are hidden individually when empty.
				profileContainer.setVisibility(profile == null ? View.GONE : View.VISIBLE);

				String email = UserCache.getInstance().userInfo.getData().getUserAccount().getEmail();
				if (!TextUtils.isEmpty(email)) {
					emailText.setText(email);
				}
				// With no email the text is left as it was but the view is hidden, so no stale
				// address shows.
				emailText.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);

				if (profile != null) {
					profileIcon.setVisibility(TextUtils.isEmpty(profile.getIconUrl()) ? View.GONE : View.VISIBLE);
					profileNameText.setVisibility(TextUtils.isEmpty(profile.name) ? View.GONE : View.VISIBLE);
					profileNameText.setText(profile.name);

					if (!TextUtils.isEmpty(profile.getIconUrl())) {
						ImageHelper.loadImageWithTransform(Glide.with(profileContainer), profile.getIconUrl(), true).into(profileIcon);
					}
				}
			} else {
				profileContainer.setVisibility(View.GONE);
			}

			// The trial container is shown only to signed-out users; the button inside it also
			// needs a billing option and a SunsetPhase below 2.
			startFreeTrialContainer.setVisibility(AuthManager.getInstance().isAuthenticated() ? View.GONE : View.VISIBLE);

			boolean billingAvailable = SubscriptionViewModel.ensureAnyBilling(getActivity(), true)
					&& SunsetPhase.current() < 2;
			startFreeTrialButton.setVisibility(billingAvailable ? View.VISIBLE : View.GONE);

			Affiliate affiliate = UserCache.getInstance().userInfo.getData().affiliate;
			String logo = null;
			// The logo prefers the affiliate's imageUrl and falls back to its title; it shows only
			// when there is no payment info and the value is not blank.
			if (affiliate != null) {
				if (!TextUtils.isEmpty(affiliate.imageUrl)) {
					logo = affiliate.imageUrl;
				} else {
					logo =  affiliate.getTitle();
				}
			}

			if (!UserCache.hasPaymentInfo() && logo != null && ! logo.trim().equals("")) {
				affiliateLogo.setVisibility(View.VISIBLE);
				ImageHelper.loadImage(Glide.with(this), logo).into(affiliateLogo);
			} else {
				affiliateLogo.setVisibility(View.GONE);
			}

			// A requested item opens through the same path as a tap, and only if the adapter has
			// it; resetting to 0 stops later populates from opening it again. For example,
			// FragmentId 117 launches the FAQ screen on the first populate.
			if (pendingFragmentId > 0 && adapter.findPositionById(pendingFragmentId) >= 0) {
				onItemClick(null, null, adapter.findPositionById(pendingFragmentId), pendingFragmentId);
			}
			pendingFragmentId = 0;
			BaseDownloadManager.instance.scheduleExpirationWarning();

			machine.resetIdle();
		}
	}

	@Override
	public PausableExecutor getExecutor() {
		return loaderHelper;
	}

	@Override
	public void reset() {
		// reset clears the view padding and prepares a child transaction that shows an all-titles
		// BrowseViewAllFragment in R.id.container.
		if (getView() != null) {
			getView().setPadding(0, 0, 0, 0);
		}

		BrowseViewAllFragment myContent = BrowseViewAllFragment.newInstance(null, getString(R.string.all_titles));

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container,
				myContent,
				null
		);
		ft.addToBackStack(null);

		// The transaction is not committed here; it is wrapped in ActionRunnable and passed to
		// loaderHelper.dispatch, followed by a Dispatcher task, so both go through the executor
		// whose pause state onPause and onResume set.
		loaderHelper.dispatch(new ActionRunnable(ft,
				2), loaderHelper.owner, false, -1);
		loaderHelper.dispatch(new Dispatcher(this, 4),
				loaderHelper.owner, true, -1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// A position for which getItem returns null is ignored; otherwise the item's itemId, not
		// its position, picks the action, and ids not listed open MiscActivity with that id.
		SettingsAdapter.SettingsItem item = adapter.getItem(position);
		if (item == null)
			return;

		int category = item.itemId;

		adapter.notifyDataSetChanged();

		item.toString();

		switch (category) {

			case 117:
				EventStream.getInstance().sendNavigatedSettingsEvent(EventStreamProperty.settings_navigation_item_faq);

				// The FAQ URL is the FAQ data (FaqRequest); the FAQ screen, MiscActivity 117, shows it.
				MiscActivity.launch(category, ((BaseStarzActivity) getActivity()).navigator, getActivity());
				return;

			case 119:
				UiHelpers.openAccountPage(getContext());
				return;

			case 122: {
				// For logout the host activity must implement PanelVisibilityListener; it is told
				// the panel is hidden here and shown again by subscriptionObserver on
				// successLogout.
				PanelVisibilityListener mListener = (PanelVisibilityListener) getActivity();
				mListener.onHidden();

				if (getActivity() instanceof OptionCallback) {
					((OptionCallback) getActivity()).onCancel();
				}

				// The SubscriptionViewModel is obtained on the first logout and reused afterwards,
				// with subscriptionObserver receiving its states.
				if (subscriptionManager == null) {
					subscriptionManager = SubscriptionViewModel.obtain(
							this, subscriptionObserver);
				}
				subscriptionManager.startOperation(
						SubscriptionViewModel.Operation.LOGOUT, null, null, false);
				return;
			}

			case 123:
				// Starting a trial reports to each analytics tracker before the auth flow is
				// launched.
				EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.renew.getTag());
				FirebaseTracker.getInstance().sendStarzAppStartFreeTrialEvent();
				TuneEventHelper.getInstance().sendFreeTrialStarzEvent();
				AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
				FacebookAnalytics.getInstance().sendStartFreeTrialEvent();
				FacebookAnalytics.getInstance().sendAddedToCartEvent();

				AuthFlowLauncher.startFlow(this, 4);
				return;

			case 120:
				UiHelpers.openSupportPage(getContext());
				return;

			default:
				MiscActivity.launch(category, ((BaseStarzActivity) getActivity()).navigator, getActivity());
				return;
		}
	}

	public final void openProfile() {
		EventStream.getInstance().sendNavigatedEvent(EventStreamProperty.navigation_item_profiles);
		ProfileActivity.launch(getContext(), 7,
				((BaseStarzActivity) getActivity()).navigator,
				null, false, -1);
	}

	/**
	 * Shows an error dialog for the error state and shows the panel again after logout;
	 * resolveStep runs last for every state, handled or not, to advance the operation.
	 */
	public Observer<SubscriptionViewModel.AuthState> subscriptionObserver = new Observer<SubscriptionViewModel.AuthState>() {
		@Override
		public void onChanged(SubscriptionViewModel.AuthState arg) {
			final SubscriptionViewModel.AuthStateLiveData state = arg.owner;

			state.logTransition(TAG, "onSubscriptionState");
			if (arg == state.errorState) {
				final String text = state.getErrorMessage(getResources());
				state.getErrorCode();
				state.getVolleyError();

				DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(state.error, getResources()), text, null, MoreFragment.this);

			} else if (arg == state.successLogout) {
				((PanelVisibilityListener) getActivity()).onShown();
			}

			state.resolveStep(MoreFragment.this);
		}
	};

	/**
	 * Calls refreshPresenters only while isSafe reports the host alive.
	 */
	public BaseDownloadManager.DownloadRefreshListener authCallback = new BaseDownloadManager.DownloadRefreshListener() {
		@Override
		public boolean isSafe() {
			return AppUtils.isFragmentHostAlive(getActivity());
		}

		@Override
		public void refreshDownloads() {
			viewModel.refreshPresenters();
		}
	};

	/**
	 * Tracks expiring downloads to flag the menu; like authCallback, it acts only while the host
	 * activity is alive.
	 */
	public BaseDownloadManager.ExpiringDownloadsListener dataCallback = new BaseDownloadManager.ExpiringDownloadsListener() {
		@Override
		public boolean isSafe() {
			return AppUtils.isFragmentHostAlive(getActivity());
		}

		@Override
		public void onExpiringDownloads(List<DownloadItem> downloadItems, long expireOnSeconds) {
			// Any expiring item turns the adapter warning on and an empty list turns it off: 2
			// items give true, 0 give false.
			adapter.showWarning = downloadItems.size() > 0;
			adapter.notifyDataSetChanged();
		}
	};
}

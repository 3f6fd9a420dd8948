/*
 * Acts as the launcher entry screen: it first checks that it was started with the launcher
 * category and the main action, and otherwise relaunches itself through launchSplash and finishes.
 * On a launcher start with a network connection, no offline extra and usable Google Play services,
 * it observes the session view model's sessionState, seeds stepDone for every LoadStep and starts
 * the load chain at DEVICE_ID. onChanged then turns the session outcome into an error dialog or
 * the next screen, which can be LandingActivity, the login flow, an offline relaunch or a SKU list
 * fetch that subscriptionListener finishes. Without a connection it shows the offline dialog
 * instead, and provideListener hands each dialog a listener that relaunches, opens OfflineActivity
 * or finishes this activity.
 */
package com.alroto.handheld;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GoogleApiAvailability;
import app.config.SunsetPhase;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.integration.ChannelHelper;
import com.alroto.handheld.integration.InitializeChannelJob;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.config.AppConfig;
import app.config.AppSessionManager;
import app.config.AuthManager;
import app.config.ContentLoaders;
import app.config.UserCache;
import app.debugsettings.DebugSettingsManager;
import app.dialog.BaseMessageDialog;
import app.dialog2.DrawableDialog;
import app.dialog2.OfflineDialogFragment;
import app.dialog2.SunsetDialog;
import errors.ErrorDescriber;
import app.filterdrawer.UiHelpers;
import app.login.BaseStarzActivity;
import startup.LeanplumInitializer;
import app.subscription.SubscriptionViewModel;
import app.update.AppPrefs;
import app.update.CancelFinishListener;
import app.update.LocaleManager;
import app.update.PausableExecutor;

/**
 * Application entry point: checks how it was started, runs the start-up
 * loaders and moves on to the next screen.
 */
public class SplashActivity extends BaseStarzActivity
	implements Observer<AppSessionManager.SessionResult>
{
	/**
	 * The hashCode suffix lets log lines from different instances be told apart, such as a
	 * replaced instance and its relaunched successor.
	 */
	public final String logTag = "SplashActivity" + "@" + hashCode();

	/**
	 * Static, so it is shared by every instance. It is set true only when the user chooses
	 * downloads in the offline dialog, and reset to false by each onCreate that passes the
	 * launcher check.
	 */
	public static boolean offlineMode = false;

	/**
	 * Obtained only on the unauthenticated-welcome paths. Its state changes reach
	 * subscriptionListener.
	 */
	public SubscriptionViewModel billingManager;

	/**
	 * Paused in onPause, resumed in onResumeFragments and handed out through getExecutor.
	 */
	public final PausableExecutor presenter = new PausableExecutor(this);
	public Observer<SubscriptionViewModel.AuthState> subscriptionListener = new Observer<SubscriptionViewModel.AuthState>()
	{
		@Override
		public void onChanged(@Nullable SubscriptionViewModel.AuthState authState)
		{
			SubscriptionViewModel.AuthStateLiveData stateLiveData = authState.owner;
			stateLiveData.logTransition(logTag, "onSubscriptionState");

			// The state is matched by identity against the live data's own success instance, and
			// the active operation must be the store SKU list fetch. Any other state launches
			// nothing and leaves the activity open; unregister is still called after it.
			if (authState == stateLiveData.successSkuListRetrieval && stateLiveData.getActiveOperation() == SubscriptionViewModel.Operation.GET_SKU_LIST_STORE)
			{
				Boolean isEligible = billingManager.checkTrialEligibility(true, false);
				// Only an explicit false with no authenticated user leads to LandingActivity. For
				// example, a null eligibility result goes to WelcomeActivity.
				if (isEligible != null && !isEligible && !AuthManager.getInstance().isAuthenticated())
				{
					SplashActivity.this.startActivity(new Intent(SplashActivity.this, LandingActivity.class));
				}
				else
				{
					SplashActivity.this.startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
				}

				finish();
			}
			stateLiveData.unregister(SplashActivity.this);
		}
	};

	/**
	 * Returned by provideListener for OfflineDialogFragment.
	 */
	public OfflineDialogFragment.OfflineDialogCallback offlineListener = new OfflineDialogFragment.OfflineDialogCallback()
	{
		@Override
		public void onReconnect(OfflineDialogFragment dialog)
		{
			// Relaunches without the offline extra, so the new instance tries the network path
			// again. The clear-task flag drops this instance's task.
			SplashActivity.launchSplash(SplashActivity.this, false);
		}

		@Override
		public void onViewDownloads(OfflineDialogFragment dialog)
		{
			offlineMode = true;

			Intent intent = new Intent(SplashActivity.this, OfflineActivity.class);
			SplashActivity.this.startActivity(intent);
			finish();
		}

		@Override
		public void onDismissed(OfflineDialogFragment dialog)
		{
			SplashActivity.this.finish();
		}
	};

	public static String getLauncherCategory()
	{
		// The intent built by launchSplash carries exactly this one category plus ACTION_MAIN,
		// which is what isLaunchedFromLauncher requires, so the relaunch is accepted.
		return AppUtils.isTv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER;
	}

	/**
	 * Starts from the application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is
	 * needed. CLEAR_TASK removes the activities already in the task. With offline true the extra
	 * makes the next onCreate skip loading and show the offline dialog. The package is pinned only
	 * when AppUtils.isPortal is false.
	 */
	public static void launchSplash(@NonNull Context context, boolean offline)
	{
		Context appContext = context.getApplicationContext();
		Intent launchIntent = new Intent(appContext, SplashActivity.class);
		launchIntent.addCategory(getLauncherCategory());
		launchIntent.setAction(Intent.ACTION_MAIN);

		if (!AppUtils.isPortal)
		{
			launchIntent.setPackage(appContext.getPackageName());
		}
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (offline)
		{
			launchIntent.putExtra(OFFLINE_EXTRA, offline);
		}
		appContext.startActivity(launchIntent);
	}

	/**
	 * The branches are checked in order, and the first match wins. A network error gives the
	 * connection dialog, error code 1106 gives the brand-not-available dialog with an uppercased
	 * title, and a sunset phase above 1 gives SunsetDialog. Anything else gives the generic
	 * start-up error.
	 */
	public final void handleError(VolleyError volleyError)
	{
		if (ErrorDescriber.isNetworkError(volleyError))
		{
			showErrorDialog(getResources().getString(R.string.network_problem), getString(R.string.please_check_your_internet__connection_and_try_again));
		}
		else if (ErrorDescriber.getErrorCode(volleyError) == 1106)
		{
			showErrorDialog(getString(R.string.brand_not_available, getString(com.leanplum.fcm.R.string.app_name)).toUpperCase(), getString(R.string.brand_online_streaming_services_are_only_available_through, getString(com.leanplum.fcm.R.string.app_name)));
		}
		else if (SunsetPhase.current() > 1)
		{
			SunsetDialog.show(SplashActivity.this, null);
		}
		else
		{
			showErrorDialog("", getString(R.string.error_starting_application_please_try_again));
		}
	}

	/**
	 * Compares the result by identity with its owner's failState and successState, and ignores
	 * every other state. It is registered against this activity's lifecycle in onCreate.
	 */
	@Override
	public void onChanged(@Nullable AppSessionManager.SessionResult sessionResult)
	{
		AppSessionManager.ResultLiveData resultLiveData = sessionResult.owner;
		if (sessionResult == resultLiveData.failState)
		{
			handleError(resultLiveData.error);
		}
		else if (sessionResult == resultLiveData.successState)
		{
			// Keeps an activity that is already going away from starting another screen.
			if (isFinishing() || isDestroyed())
			{
				return;
			}
			UserCache.getInstance().profileList.getData();
			// With catalog country "ZZ", an authenticated user is relaunched with the offline
			// extra and lands on the offline dialog. finish still runs below in both cases.
			if (TextUtils.equals(AppConfig.getInstance().configuration.getData().catalogCountry, "ZZ"))
			{
				AuthManager authManager = AuthManager.getInstance();
				if (!authManager.isAuthenticated())
				{
					// Outside a served region only the login flow is offered.
					AuthFlowLauncher.startFlow(this, 2);
				}
				else
				{
					launchSplash(this, true);
				}
			}
			else
			{
				// This branch returns before finish, so the activity stays open while the SKU list
				// loads, and subscriptionListener launches the next screen and finishes it.
				if (UiHelpers.shouldShowUnauthWelcome(this) && !AuthManager.getInstance().isAuthenticated() && !IntegrationActivity.isIntegrationPending())
				{
					billingManager = SubscriptionViewModel.obtain(this, subscriptionListener);
					billingManager.startOperation(SubscriptionViewModel.Operation.GET_SKU_LIST_STORE, null, null, false);
					return;
				}
				else
				{
					startActivity(new Intent(this, LandingActivity.class));
				}
			}

			// Reached by every success path except the SKU list fetch.
			finish();
		}
	}

	/**
	 * Checks that the activity was started from the launcher with the main
	 * action and, if the intent names a package, that it is this one.
	 * 
	 * @return true if the user did actually start us from the launcher.
	 */
	public final boolean isLaunchedFromLauncher()
	{
		// Requires exactly one category. For example, an intent with both the launcher and default
		// categories fails the size check.
		boolean properIntent = (getIntent() != null && getIntent().getCategories() != null && getIntent().getCategories().size() == 1 && getIntent().getCategories().contains(getLauncherCategory()) && Intent.ACTION_MAIN.equals(getIntent().getAction()));
		// A missing package is accepted; a different one, compared without regard to case, rejects
		// the start.
		String intentPackage = getIntent().getPackage();
		if (intentPackage != null && !intentPackage.equalsIgnoreCase(getPackageName()))
			properIntent = false;
		AppUtils.describeIntent(getIntent());
		return properIntent;
	}

	public final void showErrorDialog(String errorTitle, String errorMessage)
	{
		// Hides the waiting view before the dialog appears, so the splash layout must already be
		// set. Dismissing the dialog reaches dialogListener through provideListener, which
		// finishes the activity.
		View v = findViewById(R.id.wait_layout);
		v.setVisibility(View.GONE);

		DrawableDialog.showTypedMessage(errorTitle, errorMessage, null, this);
	}

	/**
	 * Boolean extra read in onCreate; when it is true the network path is skipped.
	 */
	private static final String OFFLINE_EXTRA = "com.alroto.Splash.OFFLINE";

	@Override
	public void onResumeFragments()
	{
		super.onResumeFragments();
		// Runs after the fragments have resumed. It undoes the pause set in onPause.
		presenter.resume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppUtils.describeIntent(getIntent());
		super.onCreate(savedInstanceState);
		// Check the intent we were started by, and bypass if need be.
		if (!isLaunchedFromLauncher())
		{
			AppUtils.describeIntent(getIntent());
			// Any other start is replaced by a launcher-style relaunch. This instance returns
			// without a layout and finishes itself.
			launchSplash(this, false);
			finish();
			return;
		}

		// Only launcher starts get a layout.
		setContentView(R.layout.splash);

		View v = findViewById(R.id.wait_layout);
		v.setVisibility(View.VISIBLE);

		String versionCodeText = "";

		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// For example, versionName 3.2 and versionCode 41 give "Version: 3.2.41". On
			// NameNotFoundException the text stays empty, and the view is visible only in debug
			// builds.
			versionCodeText = "Version: " + packageInfo.versionName + "." + packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		TextView versionCodeView = ((TextView) findViewById(R.id.version_code_splash));
		versionCodeView.setText(versionCodeText);
		versionCodeView.setVisibility(AppUtils.isDebug ? View.VISIBLE : View.GONE);

		if (savedInstanceState == null)
		{
			int launchCount = AppPrefs.getLaunchCount(this);
			// Counts only fresh creations, not recreation from saved state. For example, a stored
			// 4 becomes 5.
			AppPrefs.getPrefs(this, null).edit().putInt("com.lg.ratings.app.launch.count", ++launchCount).apply();
		}

		final DebugSettingsManager debug = DebugSettingsManager.instance;
		if (debug != null && savedInstanceState == null)
		{
			debug.showEnvironmentToast(this, null);
		}

		// Used below to tell a recreated activity from a fresh start when no connected account
		// exists.
		boolean reconfigured = savedInstanceState != null;

		// Formats a sample date and price; the results are not used
		Date now = new Date();
		DateUtils.formatDateTime(this, now.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);

		Locale currentLocale = LocaleManager.instance.getActivityLocale(this);
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale);

		dateFormat.format(now);
		String priceString = "CHF 6.90";
		String currency = priceString.replaceAll("[^0-9\\.]", "");
		Double.parseDouble(currency);

		AppUtils.dpToPx(16.0F, getResources());

		offlineMode = false;
		// Removes any earlier post before posting again, so repeated creations leave a single
		// pending job, which runs 5 seconds later and only when channels are supported.
		AppUtils.mainHandler.removeCallbacks(channelJobRunnable);
		if (ChannelHelper.isChannelSupported(getApplicationContext()))
			AppUtils.runOnMainThreadDelayed(channelJobRunnable, DateUtils.SECOND_IN_MILLIS * 5, false);

		// An offline extra forces the offline dialog even when a network is available.
		if (AppUtils.isNetworkConnected() && (!getIntent().getBooleanExtra(OFFLINE_EXTRA, false)))
		{
			boolean servicesOk = false;
			final int servicesCode = RequestCodes.of(7);
			final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			int status = api.isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
			// Only status 0 or 9 lets loading start. Otherwise a resolvable status shows the Play
			// services dialog with CancelFinishListener, and no session is observed.
			if (status == 0 || status == 9)
			{
				servicesOk = true;
			}
			else
			{
				api.isUserResolvableError(status);
				if (api.isUserResolvableError(status))
				{
					api.getErrorDialog(this, status, servicesCode, new CancelFinishListener(true, this)).show();
				}
			}

			if (servicesOk)
			{
				ViewModelProvider provider;
				if ((Object) this instanceof Fragment)
				{
					provider = new ViewModelProvider((Fragment) (Object) this);
				}
				else
				{
					provider = new ViewModelProvider(this);
				}
				// The view model is scoped to the activity, so its stepDone survives recreation.
				// Observing with this activity as owner delivers results to onChanged only while
				// the activity is started.
				AppSessionManager sm = provider.get(LeanplumInitializer.class);
				sm.sessionState.observe(this, this);

				// Stays null without a debug manager. Otherwise it holds the chosen environment's
				// endpoint, or the urlBaseAuth resource when no environment is chosen or its title
				// is "NONE".
				String baseUrlOverride = null;
				DebugSettingsManager authDebug = DebugSettingsManager.instance;
				if (authDebug != null)
				{
					DebugSettingsManager.AuthEnvironment env = authDebug.getAuthEnvironment();
					if (env != null && !env.title.equals("NONE"))
					{
						baseUrlOverride = env.endpoint;
					}
					else
					{
						baseUrlOverride = AppUtils.appContext.getString(R.string.urlBaseAuth);
					}
				}

				ArrayList<AppSessionManager.LoadStep> blockingSteps = new ArrayList<>();
				ArrayList<AppSessionManager.LoadStep> pendingSteps = new ArrayList<>();
				// Only start the loaders when no step has been recorded yet
				boolean started = true;
				// Stops at the first step already present in stepDone, so any recorded step, such
				// as one from before a recreation, blocks a second start.
				for (AppSessionManager.LoadStep state : AppSessionManager.LoadStep.values())
				{
					if (sm.stepDone.get(state) != null)
					{
						started = false;
						break;
					}

					if (state.loader != null && !state.loader.isAsynchronous())
					{
						blockingSteps.add(state);
					}

					// Steps whose loader reports pending are handed to the session as
					// pendingSteps.
					if (state.loader != null && state.loader.isPending())
					{
						pendingSteps.add(state);
					}
				}

				if (started)
				{
					for (AppSessionManager.LoadStep state : AppSessionManager.LoadStep.values())
					{
						// Marking each step false records that loading has begun, so a later
						// instance sharing this view model skips the start.
						sm.stepDone.put(state, false);
					}

					// Apply the debug auth endpoint; on a change, drop what was loaded from the old one
					boolean authUrlChanged = false;
					if (DebugSettingsManager.instance != null)
					{
						app.account.AppConfig configData = AppConfig.getInstance().configuration.getData();
						boolean urlChanged = false;
						if (DebugSettingsManager.instance != null)
						{
							String currentUrl = configData.authUrl;
							// On a real change the auth URL of the in-memory configuration is replaced.
							if (baseUrlOverride != currentUrl && !baseUrlOverride.equals(currentUrl))
							{
								configData.authUrl = baseUrlOverride;
								urlChanged = true;
							}
						}
						// After an endpoint change the cached device id, partner properties,
						// affiliates, configuration and product are invalidated, and user data is
						// cleared so they reload from the new URL. Credentials are cleared as
						// well, since a debug manager is present here.
						if (urlChanged)
						{
							AppConfig.getInstance().deviceId.invalidate();
							AppConfig.getInstance().partnerProperties.invalidate();
							AppConfig.getInstance().affiliateList.invalidate();
							AppConfig.getInstance().configuration.invalidate(true);
							AppConfig.getInstance().ottProduct.invalidate();
							UserCache.clearUserData(false);
							AuthManager authManager = AuthManager.getInstance();
							if (AppUtils.isDebug || DebugSettingsManager.instance != null)
							{
								authManager.clearCredentials();
							}
							authUrlChanged = true;
						}
					}

					if (authUrlChanged)
					{
						// Resets every step again and deactivates the content loaders after the
						// endpoint switch.
						for (AppSessionManager.LoadStep state : AppSessionManager.LoadStep.values())
						{
							sm.stepDone.put(state, false);
						}
						ContentLoaders.instance.setActive(false);
					}

					// These two are invalidated on every fresh start, whether or not the URL
					// changed.
					AppConfig.getInstance().ottProduct.invalidate();
					AppConfig.getInstance().affiliateList.invalidate();

					sm.startTime = System.currentTimeMillis();
					sm.pendingSteps = pendingSteps;

					// Force the GDPR prompt when the debug setting asks for it
					DebugSettingsManager dbgMgr = DebugSettingsManager.instance;
					if (dbgMgr != null)
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
						boolean isForceGdpr = prefs.getBoolean("gdpr_force_show_always", false);
						if (isForceGdpr)
						{
							dbgMgr.setForceShowGdpr(AppUtils.appContext, true);
						}
					}

					// Start the loading chain from the device id step
					AppSessionManager.LoadStep.requestLoad(AppSessionManager.LoadStep.DEVICE_ID, sm);
				}

				sm.hasConnectedAccount();
				// Loading was begun by an earlier instance, no account is connected and this is
				// not a recreation, so the generic path of handleError is shown and setup stops.
				if (!started && !sm.hasConnectedAccount() && !reconfigured)
				{
					handleError(null);
					return;
				}

				// After a recreation, an unauthenticated user who should see the campaign welcome
				// gets billingManager obtained again with subscriptionListener.
				if (reconfigured && sm.hasConnectedAccount())
				{
					final AuthManager authMgr = AuthManager.getInstance();
					if (!authMgr.isAuthenticated())
					{
						// check if we need to show unauth welcome page for
						// campaign flows
						if (UiHelpers.shouldShowUnauthWelcome(this))
						{
							billingManager = SubscriptionViewModel.obtain(this, subscriptionListener);
						}
					}
				}
			}
		}
		else
		{
			AppUtils.isNetworkConnected();
			AppUtils.describeIntent(getIntent());
			// The dialog's buttons are served by offlineListener through provideListener.
			OfflineDialogFragment.show(this, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes the search key so it has no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		AppUtils.isNetworkConnected();
		AppUtils.describeIntent(getIntent());
		AppUtils.describeIntent(intent);

	}

	@Override
	public void onPause()
	{
		super.onPause();

		// onResumeFragments resumes the executor.
		presenter.paused = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Application application = getApplication();
		// Activates the app-events logger on each resume.
		AppEventsLogger.activateApp(application, null);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		isLaunchedFromLauncher();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Posted from onCreate with a 5 second delay and removed first there. It schedules the channel
	 * job.
	 */
	public Runnable channelJobRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			InitializeChannelJob.scheduleChannelJob(SplashActivity.this, RequestCodes.of(17));

		}
	};

	@NonNull
	@Override
	public PausableExecutor getExecutor()
	{
		return presenter;
	}

	/**
	 * Finishes the activity when an error dialog is dismissed, so the app does not stay on a dead
	 * splash.
	 */
	public DrawableDialog.DrawableDialogListener dialogListener = new DrawableDialog.DrawableDialogListener()
	{
		@Override
		public void onDismissed(DrawableDialog dialog)
		{
			SplashActivity.this.finish();
		}
	};

	@Override
	public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog)
	{
		// Other dialog types get no listener.
		if (dialog instanceof DrawableDialog)
		{
			return dialogListener;
		}
		else if (dialog instanceof OfflineDialogFragment)
		{
			return offlineListener;
		}
		return null;
	}
}

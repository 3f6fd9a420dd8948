/*
 * Owns the app's sign-in state. Each query reads the single UserToken from ContentRegistry and
 * derives authenticated, authorized and plan answers from the token's validity, usability and
 * status. For partner users it can fall back to the account's receiptStatus. requestRefresh starts
 * a UserTokenRequest under lock with an AuthCallback that later updates user data. saveState
 * persists two flags to the default SharedPreferences for reads made when the token cache is not
 * valid. ContentState fields wrap the activation-code and bridge-token requests, and their data is
 * loaded through BaseModel.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.account.BaseModel;
import app.account.BridgeToken;
import app.account.ContentRegistry;
import app.account.UserActivation;
import app.account.UserToken;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import callbacks.CallbackTask;
import errors.ErrorDescriber;
import events.ObserveTask;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.util.AppUtils;

import com.android.volley.toolbox.RequestFuture;

import user.ActivationCodeRequest;
import user.BridgeTokenRequest;
import user.UserTokenRequest;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Primary Auth owner, responsible for app authentication/login/logout
 */
public class AuthManager {
	/**
	 * lock on the request control
	 */
	public final Object lock = new Object();
	/**
	 * Written under lock in requestRefresh. While it holds a request that is not synchronous, new
	 * refreshes are refused.
	 */
	public UserTokenRequest request = null;

	/**
	 * Assigned by getInstance and read directly by the auth callbacks, so it stays null until
	 * getInstance has run.
	 */
	public static AuthManager instance;

	static {
		boolean debugEnabled = AppUtils.isDebug;
	}

	public AuthManager() {
	}

	/**
	 * Reloads the configuration when a partner is set and waits for the result
	 */
	public static void refreshAuthState(AuthManager me, boolean forceNetworkReload) {
		// Does nothing without a partner. Otherwise it blocks the calling thread on
		// futureResponse.get() until the configuration request completes; an execution failure or
		// interrupt ends the wait without an error.
		if (AppConfig.getInstance().configuration.getData().hasPartner()) {
			try {
				final RequestFuture<app.account.AppConfig> futureResponse = RequestFuture.newFuture();
				// The request receives !forceNetworkReload, so a forced reload passes false.
				RequestManager.instance.enqueue(null, new user.ConfigurationRequest(AppUtils.appContext, futureResponse, !forceNetworkReload));
				futureResponse.get();
				AppsFlyerTracker.getInstance().finishPrepare();
			} catch (ExecutionException | InterruptedException e) {}
		}
	}

	public static synchronized AuthManager getInstance() {
		if (instance == null) {
			instance = new AuthManager();
		}
		return instance;
	}

	/**
	 * commit writes synchronously. The authN.not.authZ key stores isAuthorized(), which
	 * AuthCallback reads back as wasAuthorized.
	 */
	public static void saveState(AuthManager me, Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean("com.alroto.tv.auth.state.is.authN", me.isAuthenticated())
				.putBoolean("com.alroto.tv.auth.state.is.authN.not.authZ", me.isAuthorized())
				.commit();
	}

	/**
	 * Primary hook for app to subscribe for any auth-related ux-updates
	 */
	public boolean subscribeAndRefresh(Observer<ContentState.Result> observer, LifecycleOwner lifecycleOwner, boolean forceNetworkReload) {
		// forceNetworkReload becomes a hard refresh that clears credentials first. retryOnError is
		// true, so error code 10001 is reported to the observer instead of logging out.
		return requestRefresh(observer, lifecycleOwner, null, false, forceNetworkReload, true);
	}

	/*
	 * Use Builders for Synchronous usage of the call
	 */
	public final boolean requestRefresh(final Observer<ContentState.Result> observer,
								   LifecycleOwner lifecycleOwner,
								   final RequestFuture<UserToken> builder,
								   final boolean disableCurrent, final boolean hardRefresh, final boolean retryOnError) {
		// Returns false with no side effects while an asynchronous request is held; a synchronous
		// one can be replaced.
		synchronized (lock) {
			if (request != null && !request.synchronous) {
				return false;
			}
			if (hardRefresh) {
				// Runs before the AuthCallback is built, so its snapshot sees the reset token.
				// hardRefresh also reaches the callback as forceRefresh.
				clearCredentials();
			}
			if (observer != null) {
				if (lifecycleOwner != null) {
					// With an owner, the observer follows that lifecycle. Without one, it is
					// attached on the main thread through ObserveTask.
					UserCache.getInstance().userInfo.observe(lifecycleOwner, observer);
				} else {
					LiveData liveData = UserCache.getInstance().userInfo;
					AppUtils.trace();
					Objects.toString(liveData.getValue());
					Objects.toString(observer);
					AppUtils.runOnMainThread(new ObserveTask(liveData, observer, 5));
				}
			}
			// With a future, the response completes into it and this method waits on it after
			// leaving the lock. Without a future, the result reaches only the callback.
			if (builder != null) {
				Context context = AppUtils.appContext;
				Observer stateListener = new AuthStateListener(this);
				ResponseListener callback = new AuthCallback(this, hardRefresh, stateListener, retryOnError, observer);
				UserTokenRequest.UserTokenParams params = new UserTokenRequest.UserTokenParams(disableCurrent);
				// Before returning null, a delete that fails with error code 10002 forces an
				// auth-state refresh from the network.
				request = new UserTokenRequest(context, builder, callback, params) {
					@Override
					public VolleyError createCustomError(String userToken, int i, Map map, VolleyError volleyError) {
						int err;
						if (((UserTokenRequest.UserTokenParams) params).delete) {
							err = ErrorDescriber.getCode(volleyError);
							if (err == 10002) {
								refreshAuthState(AuthManager.this, true);
							}
						}
						return null;
					}
				};
			} else {
				Context context = AppUtils.appContext;
				Observer stateListener = new AuthStateListener(this);
				ResponseListener callback = new AuthCallback(this, hardRefresh, stateListener, retryOnError, observer);
				UserTokenRequest.UserTokenParams params = new UserTokenRequest.UserTokenParams(disableCurrent);
				request = new UserTokenRequest(context,
						callback, params) {
					@Override
					public VolleyError createCustomError(String userToken, int i, Map map, VolleyError volleyError) {
						int err;
						if (((UserTokenRequest.UserTokenParams) params).delete) {
							err = ErrorDescriber.getCode(volleyError);
							if (err == 10002) {
								refreshAuthState(AuthManager.this, true);
							}
						}
						return null;
					}
				};
			}
			// Enqueued while still holding lock, so assigning request and adding it happen
			// together with respect to other callers.
			RequestManager.instance.add(request);
		}
		// The wait happens outside the synchronized block, so other threads can check request
		// meanwhile. Failures are ignored and true is still returned.
		if (builder != null) {
			try {
				builder.get();
			} catch (InterruptedException | ExecutionException e) {
			}
		}
		return true;
	}

	/**
	 * Cancels when not authenticated, otherwise refreshes the user token
	 */
	public boolean cancelOrRefresh(RequestFuture<UserToken> builder, Observer<ContentState.Result> observer) {
		// A signed-out caller gets a CallbackTask posted to the observer and the future cancelled,
		// and true is returned. Otherwise the token is refreshed with disableCurrent set and no
		// hard refresh or retry.
		if (!isAuthenticated()) {
			if (observer != null) {
				AppUtils.runOnMainThread(new CallbackTask(observer, 3));
			}
			if (builder != null) {
				builder.cancel(true);
			}
		} else {
			return requestRefresh(observer, null, builder, true, false, false);
		}
		return true;
	}

	/**
	 * Detaches the observer from registrationCode and the three affiliate states; bridgeToken is
	 * not touched.
	 */
	public void removeObservers(Observer<ContentState.Result> renewable_info_observer) {
		registrationCode.removeObserver(renewable_info_observer);
		affiliateInit.removeObserver(renewable_info_observer);
		affiliateFinal.removeObserver(renewable_info_observer);
		affiliateInitRetry.removeObserver(renewable_info_observer);
	}


	/**
	 * token ops:
	 * invalidate credentials
	 */
	public final void clearCredentials() {
		// With no stored token there is nothing to reset.
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		if (token != null) {
			token.reset(AppUtils.appContext);
		}
	}

	public String getSessionToken() {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		if (token != null && token.hasValidToken(this)) {
			return token.sessionToken;
		}
		return null;
	}

	/**
	 * return User Token
	 */
	public String getToken() {
		return getTokenFiltered(false);
	}

	/**
	 * return User Token
	 */
	public String getTokenFiltered(boolean showPremiumAsUnauthorized) {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		// With showPremiumAsUnauthorized, a valid token whose status is 22 yields null; any other
		// status returns the session token.
		if (token != null && token.hasValidToken(this)) {
			if (showPremiumAsUnauthorized) {
				if (!token.hasValidToken(this) || token.status != 22) {
					return token.sessionToken;
				}
			} else {
				return token.sessionToken;
			}
		}
		return null;
	}

	/**
	 * The residency country of the signed-in account's token; null when signed out.
	 */
	public String getResidencyCountry() {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		return token != null && token.hasValidToken(this) ? token.residencyCountry : null;
	}

	public boolean isAuthenticated() {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		return token != null && token.hasValidToken(this);
	}

	public boolean isSpecialPlan() {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		return token != null && (token.hasValidToken(this) && token.status == 22);
	}

	public boolean isAuthorized() {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		return token != null && token.isUsable(this);
	}

	/**
	 * True when the user id stored at logout differs from the current account
	 */
	public boolean isUserChanged(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		final String logoutUserId = prefs.getString("com.alroto.tv.auth.state.logout.userId", null);
		// Returns false when no logout id was stored. Otherwise it is true only if signed in under
		// a different account name, compared ignoring case. Example: stored "ab12" and current
		// "AB12" gives false.
		return TextUtils.isEmpty(logoutUserId) ? false : (isAuthenticated() && !logoutUserId.equalsIgnoreCase(UserCache.getInstance().getAccountName()));
	}

	public boolean isAuthenticatedCached(Context ctx) {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		// Uses the same fallback as AuthCallback: the live token when its cache is valid, else the
		// authN flag from saveState, or false if that was never saved.
		return (token != null && token.isCacheValid(Long.MAX_VALUE)) ? token.hasValidToken(this) : PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("com.alroto.tv.auth.state.is.authN", false);
	}

	public boolean isEntitled(boolean activeEntitlement) {
		// Only partner-authenticated users are entitled. With activeEntitlement, the account's
		// receiptStatus must also be 999.
		return isPartnerAuthenticated() ? (activeEntitlement ? UserCache.getInstance().accountDetails.getData().receiptStatus == 999 : true) : false;
	}

	/**
	 * Are we premium user or not. Status 37 is the paused plan (the screens show it as paused,
	 * with a resume date).
	 */
	public boolean isPremium(boolean s_plusPartner) {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		// The second path applies only when s_plusPartner is set: a partner-authenticated account
		// whose receiptStatus is 37.
		return
				(token != null && token.isUsable(this) && (token.hasValidToken(this) && token.status == 37)) ? true :
						(s_plusPartner && isPartnerAuthenticated() && UserCache.getInstance().accountDetails.getData().receiptStatus == 37) ?
								true : false;
	}

	/** Status 32: the plan is on hold (suspended) until the payment method is updated. */
	public boolean isLegacyUser(boolean includePartner) {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		// Uses the same two-path check as isPremium, with status 32 and includePartner.
		return (token != null && token.isUsable(this) && (token.hasValidToken(this) && token.status == 32)) ? true : (includePartner && isPartnerAuthenticated() && UserCache.getInstance().accountDetails.getData().receiptStatus == 32) ? true : false;
	}

	public boolean isPendingActivation(boolean includePartner) {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		// The direct path is a usable, valid token with status 3 or 22.
		if (token != null && token.isUsable(this) &&
				(token.hasValidToken(this) && (token.status == 3 || token.status == 22))) {
			return true;
		}
		if (includePartner) {
			UserToken current = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
			// The partner path needs receiptStatus 3 and excludes a valid token whose status is
			// 36.
			return isPartnerAuthenticated() && UserCache.getInstance().accountDetails.getData().receiptStatus == 3 &&
					!(current.hasValidToken(this) && current.status == 36);
		}
		return false;
	}

	/**
	 * True unless the user holds a usable plan that is neither paused, on hold nor expired; a
	 * signed-out user counts as inactive.
	 */
	public boolean isSubscriptionInactive() {
		// Example: a usable, valid token with status 37 makes isPremium true, so the result is
		// true. A usable, valid token with status 1 fails every clause and gives false, because
		// the partner checks need a token that is not usable.
		return !isAuthorized() || isPremium(true) || isLegacyUser(true) || isPendingActivation(true);
	}

	/**
	 * True when the user holds no plan at all: signed out, or inactive without a paused or on-hold
	 * plan to come back to.
	 */
	public boolean isUnsubscribed(boolean includePartner) {
		// && binds tighter than ||, so this reads as signed out, or inactive with neither a
		// status-37 nor a status-32 plan. Example: signed in with a usable status-3 token gives
		// inactive, not premium and not legacy, so the result is true.
		return !isAuthenticated() || isSubscriptionInactive() && !isPremium(includePartner) && !isLegacyUser(includePartner);
	}

	/** A signed-in user whose account names no current or previous store plan. */
	public boolean isNewSubscriber() {
		final app.account.UserAccount account = UserCache.getInstance().accountDetails.getData();
		return isAuthenticated() && account != null && TextUtils.isEmpty(account.sku) && TextUtils.isEmpty(account.skuPrevious);
	}

	public final boolean isPartnerAuthenticated() {
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		// A partner user holds a valid but not usable token, and userInfo data whose isOtt() is
		// true.
		return token != null && token.hasValidToken(this) && !token.isUsable(this) && UserCache.getInstance().userInfo.getData().isOtt();
	}

	/**
	 * State fields
	 */
	public final ContentState<UserActivation, ActivationCodeRequest> registrationCode = new ContentState("RegistrationCode") {
		@Override
		public ContentRequest createRequest(ResponseListener responseListener, BaseApiRequest.RequestParams requestParams, ContentRequest contentRequest) {
			return new ActivationCodeRequest(AppUtils.appContext, responseListener, new ActivationCodeRequest.ActivationCodeKey(null, null, null));
		}

		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public Object getData() {
			return BaseModel.loadInstance(UserActivation.class, false, null, null);
		}

		@Override
		public long getMaxAge() {
			return 1000 * 60; // 1 minute
		}
	};

	/**
	 * The bridge token is fetched without params and read back through BaseModel, never persisted.
	 */
	public final ContentState<BridgeToken, BridgeTokenRequest> bridgeToken = new ContentState("BridgeToken") {
		@Override
		public ContentRequest createRequest(ResponseListener responseListener, BaseApiRequest.RequestParams requestParams, ContentRequest contentRequest) {
			return new BridgeTokenRequest(AppUtils.appContext, responseListener);
		}

		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public Object getData() {
			return BaseModel.loadInstance(BridgeToken.class, false, null, null);
		}
	};

	/**
	 * Callers must pass ActivationCodeKey params; the cast fails on any other type.
	 */
	public final ContentState<UserActivation, ActivationCodeRequest> affiliateInit = new ContentState("AffiliateInit") {
		@Override
		public ContentRequest createRequest(ResponseListener responseListener, BaseApiRequest.RequestParams params, ContentRequest contentRequest) {
			return new ActivationCodeRequest(AppUtils.appContext, responseListener, (ActivationCodeRequest.ActivationCodeKey) params);
		}

		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public Object getData() {
			return BaseModel.loadInstance(UserActivation.class, false, null, null);
		}
	};

	/**
	 * Shares the "AffiliateInit" name with affiliateInit but overrides shouldLoad to return true
	 * unconditionally.
	 */
	public final ContentState<UserActivation, ActivationCodeRequest> affiliateInitRetry = new ContentState("AffiliateInit") {
		@Override
		public ContentRequest createRequest(ResponseListener responseListener, BaseApiRequest.RequestParams params, ContentRequest contentRequest) {
			return new ActivationCodeRequest(AppUtils.appContext, responseListener, (ActivationCodeRequest.ActivationCodeKey) params);
		}

		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public boolean shouldLoad() {
			return true;
		}

		@Override
		public Object getData() {
			return BaseModel.loadInstance(UserActivation.class, false, null, null);
		}
	};

	public final ContentState<UserActivation, ActivationCodeRequest> affiliateFinal = new ContentState("AffiliateFinal") {
		@Override
		public ContentRequest createRequest(ResponseListener responseListener, BaseApiRequest.RequestParams params, ContentRequest contentRequest) {
			// Builds the key from the affiliate of the stored UserActivation, so one must already
			// be stored.
			return new ActivationCodeRequest(AppUtils.appContext, responseListener, new ActivationCodeRequest.ActivationCodeKey(((UserActivation) BaseModel.loadInstance(UserActivation.class, false, null, null)).affiliate, null, null));
		}

		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public Object getData() {
			return BaseModel.loadInstance(UserActivation.class, false, null, null);
		}
	};
}

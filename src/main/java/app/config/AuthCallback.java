/*
 * Applies the result of a user-token request to the app's sign-in state. The constructor snapshots
 * whether the user was authenticated, whether the cached state said so, and whether the token was
 * usable. onSuccess and onResult compare the returned token against that snapshot to decide
 * whether user data is reloaded normally, force-loaded, or cleared and reloaded. onError turns
 * certain error codes into a logout, with or without wiping stored per-user data, and sends other
 * errors to the error observer. logout clears credentials and cached user data, persists the new
 * auth flags and notifies the listener on the main thread.
 */
package app.config;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;

import app.account.BaseModel;
import app.account.ContentRegistry;
import model.PlaySession;
import app.account.UserToken;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.download.BaseDownloadManager;
import app.tasks.ActionRunnable;
import app.tasks.EventRunnable;
import app.update.AppPrefs;

import errors.ErrorDescriber;

import user.UserTokenRequest;

import java.util.HashSet;
import java.util.Objects;

public class AuthCallback implements ResponseListener {
	public final AuthManager authManager;
	public final boolean forceRefresh;
	public final Observer listener;
	public final boolean retryOnFailure;
	public final Observer errorListener;

	/**
	 * Taken at construction, before the request completes. The callbacks compare the returned
	 * token against these values to detect a change in sign-in or usability.
	 */
	public boolean wasAuthenticated, wasCached, wasAuthorized;

	public AuthCallback(AuthManager me, boolean forceRefresh, Observer listener, boolean retryOnFailure, Observer errorListener) {
		this.authManager = me;
		this.forceRefresh = forceRefresh;
		this.listener = listener;
		this.retryOnFailure = retryOnFailure;
		this.errorListener = errorListener;
		wasAuthenticated = authManager.isAuthenticated();
		wasCached = authManager.isAuthenticatedCached(AppUtils.appContext);
		Context ctx = AppUtils.appContext;
		UserToken token = ContentRegistry.getInstance().getByIdString(UserToken.class, null);
		// Uses the live token when its cache is valid with Long.MAX_VALUE as the allowed age.
		// Otherwise it falls back to the flag that AuthManager.saveState last stored under this
		// key, which holds isAuthorized(). If nothing was saved, the result is false.
		wasAuthorized = (token != null && token.isCacheValid(Long.MAX_VALUE)) ? token.isUsable(me) : PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("com.alroto.tv.auth.state.is.authN.not.authZ", false);
	}

	@Override
	public boolean accept(boolean force) {
		return true;
	}

	@Override
	public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
		UserToken token = BaseModel.loadInstance(UserToken.class, false, null, null);
		int err = ErrorDescriber.getCode(volleyError);
		AuthManager current = AuthManager.instance;
		Objects.toString(requestParams);
		Objects.toString(token);
		// The cast expects UserTokenParams. Error code 10002 on a delete request logs out and
		// wipes stored per-user data. Code 10001 logs out but keeps that data, unless
		// retryOnFailure is set. Any other error goes to errorListener when one was given.
		if (((UserTokenRequest.UserTokenParams) requestParams).delete && err == 10002) {
			logout(true);
		} else if (err == 10001 && !retryOnFailure) {
			logout(false);
		} else {
			if (errorListener != null) {
				AppUtils.runOnMainThread(new EventRunnable(errorListener, volleyError, 4));
			}
		}
		Objects.toString(volleyError);
	}

	@Override
	public void onSuccess(Object objectarg, boolean isEmpty, BaseApiRequest.RequestParams requestParams) {
		UserToken uToken = (UserToken) objectarg;
		AuthManager current = AuthManager.instance;
		Objects.toString(requestParams);
		Objects.toString(uToken);
		// The inner expression is true when token validity differs from wasAuthenticated, or when
		// the token is valid and its usability differs from wasAuthorized. Example:
		// wasAuthenticated is false and the new token is valid, so the negated test fails and load
		// runs with true. With no forceRefresh and no change, load runs with false.
		if (!forceRefresh && !((!uToken.hasValidToken(authManager) && wasAuthenticated) || (uToken.hasValidToken(authManager) && !wasAuthenticated) ||
				(uToken.hasValidToken(authManager) && wasAuthenticated && ((!uToken.isUsable(authManager) && wasAuthorized) || (uToken.isUsable(authManager) && !wasAuthorized))))) {
			UserCache.getInstance().userInfo.load(listener, null, false);
		} else {
			UserCache.getInstance().userInfo.load(listener, null, true);
		}
		// Persists the authN and authZ flags. The next AuthCallback constructor and
		// isAuthenticatedCached read them back whenever the token cache is not valid.
		AuthManager.saveState(authManager, AppUtils.appContext);
	}

	@Override
	public void onResult(Object objectarg, boolean isEmpty, BaseApiRequest.RequestParams requestParams) {
		UserToken uToken = (UserToken) objectarg;
		AuthManager current = AuthManager.instance;
		Objects.toString(requestParams);
		Objects.toString(uToken);
		// Null params count as a non-delete refresh.
		boolean delete = requestParams != null && ((UserTokenRequest.UserTokenParams) requestParams).delete;
		// Blocks until the configuration reload finishes when a partner is configured, passing
		// delete as forceNetworkReload.
		AuthManager.refreshAuthState(authManager, delete);
		if (delete) {
			logout(true);
		} else {
			if ((uToken.hasValidToken(authManager) || !wasCached) && (!uToken.hasValidToken(authManager) || wasCached)
					&& uToken.hasValidToken(authManager) && wasCached && (uToken.isUsable(authManager) || !wasAuthorized)) {
				uToken.isUsable(authManager);
			}
			// Uses the same change test as onSuccess. On forceRefresh, or on any change in
			// validity or usability, user data is cleared and every cache is reloaded.
			if (forceRefresh || ((!uToken.hasValidToken(authManager) && wasAuthenticated) || (uToken.hasValidToken(authManager) && !wasAuthenticated) ||
					(uToken.hasValidToken(authManager) && wasAuthenticated && ((!uToken.isUsable(authManager) && wasAuthorized) || (uToken.isUsable(authManager) && !wasAuthorized))))) {
				UserCache.clearUserData(false);
				UserCache.reloadAll(false, false);
			}
		}
	}

	/**
	 * With removeStoredCredentials the method does extra work: it records the departing account
	 * name for AuthManager.isUserChanged, clears downloads, reloads PlaySession entries, empties
	 * the new-profile-welcome set and sets the no-resplash flag. Both paths stop playback, clear
	 * the token, reload and clear user data, and persist the auth flags.
	 */
	public final void logout(boolean removeStoredCredentials) {
		if (removeStoredCredentials) {
			final Context ctx = AppUtils.appContext;
			final String currentUserId = UserCache.getInstance().getAccountName();
			// An empty account name is not written, so any id stored by an earlier logout stays in
			// place.
			if (!TextUtils.isEmpty(currentUserId)) {
				PreferenceManager.getDefaultSharedPreferences(ctx).edit()
						.putString("com.alroto.tv.auth.state.logout.userId", currentUserId)
						.commit();
			}
			BaseDownloadManager downloads = BaseDownloadManager.instance;
			if (downloads != null) {
				downloads.clearOnLogout();
			}
			ContentRegistry.getInstance().reloadTypes(AppUtils.appContext, PlaySession.class);
			int prefsMode = AppPrefs.NONE;
			PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit()
					.putStringSet("com.alroto.isShowNewProfileWelcome", new HashSet<String>()).commit();
			AppPrefs.putBool(AppUtils.appContext, null, "com.alroto.logout.no.resplash", true);
		}

		AppUtils.runOnMainThread(LogoutTask.INSTANCE);
		// Read before credentials are cleared. For a full logout, a partner configuration with
		// changed URLs also resets the app session.
		final app.account.AppConfig config = AppConfig.getInstance().configuration.getData();
		authManager.clearCredentials();
		UserCache.reloadAll(false, false);
		UserCache.clearUserData(false);
		AuthManager.saveState(authManager, AppUtils.appContext);
		if (removeStoredCredentials && (config != null && config.hasPartner() && config.hasChangedUrls())) {
			AppSessionManager.clearAndReset(AppUtils.appContext, false);
		}
		// Notifying listener on the main thread is the last step, after the state has been saved.
		AppUtils.runOnMainThread(new ActionRunnable(listener, 1));
	}
}

/*
 * Holds one UserCache object that groups the user's account, profile and personal-list data as
 * ContentState fields. Each field builds its own network request and decides how a failed load
 * ends. Four list states (favorites, queue, historyMiv, continueWatching) are also registered in
 * loaders, so clearUserData and reloadAll can clear them in one loop under the loaders lock. Some
 * states depend on others: accountSkus waits for accountDetails, parentalControls reports pending
 * while profileList is pending and builds its map from the profiles, and a userInfo refresh flags
 * accountDetails. clearUserData drops user entries from ContentRegistry, clears states and resets
 * profiles, while reloadAll and reloadProfiles clear wider or narrower sets and can call isPending
 * or refresh afterwards.
 */
package app.config;

import android.text.TextUtils;

import app.account.Artist;
import app.account.ArtistEntry;
import app.account.BaseModel;
import app.account.CatalogContent;
import app.account.ContentRegistry;
import app.account.OrderedItem;
import app.account.ParentalControl;
import app.account.ScoredItem;
import app.account.Subscription;
import app.account.UserAccess;
import app.account.UserAccount;
import app.account.UserInfo;
import app.account.UserProfile;
import app.account.WatchProgress;
import app.api.BaseApiRequest;
import app.api.CategoryListRequest;
import app.api.ParentalControlRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.api.UserProfileRequest;
import app.norvefen.catalog.AccountType;
import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;
import errors.ErrorDescriber;
import user.AccountDetailsRequest;
import user.OttProviderRequest;
import user.PlaylistRequest;
import user.UserAccessRequest;
import user.UserHistoryRequest;
import user.UserInfoRequest;
import user.UserRecommendationsRequest;
import user.UserWishListRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UserCache {

	/**
	 * Shared instance, created lazily by getInstance; every static method below reaches the states
	 * through it.
	 */
	public static UserCache instance;

	/**
	 * Holds the four user list states added by the constructor; each access in this class
	 * synchronizes on the list itself, so a bulk clear and a late registration do not interleave.
	 */
	public final List<ContentState> loaders = new ArrayList<>();

	/**
	 * Appends under the lock on loaders; registering the same state twice makes each bulk clear
	 * visit it twice.
	 */
	public void registerLoader(ContentState loader) {
		synchronized (loaders) {
			loaders.add(loader);
		}
	}

	/**
	 * Synchronized on the class, so concurrent first calls create a single instance.
	 */
	public static synchronized UserCache getInstance() {
		if (instance == null)
			instance = new UserCache();
		return instance;
	}

	/**
	 * Access state for the user; not persistent, and the only state here that keeps the inherited
	 * maximum age.
	 */
	public final ContentState<UserAccess,UserAccessRequest> userAccess = new ContentState<UserAccess,UserAccessRequest>("User-Access") {
		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public UserAccessRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new UserAccessRequest(AppUtils.appContext, listener);
		}

		@Override
		public UserAccess getData() {
			// Reads the UserAccess model through BaseModel.loadInstance rather than the stored
			// value.
			return BaseModel.loadInstance(UserAccess.class,false,null,null);
		}
	};

	/**
	 * Account-level user info; getCurrentProfile, getAccountId, getAccountName and hasPaymentInfo
	 * all read it.
	 */
	public final ContentState<UserInfo,UserInfoRequest> userInfo = new ContentState<UserInfo,UserInfoRequest>("User-Info") {
		@Override
		public boolean isPersistent() {
			return false;
		}
		@Override
		public void onRefreshRequested() {
			// A refresh request on user info also flags accountDetails for refresh.
			accountDetails.setRefreshRequested(true);
		}

		@Override
		public void onValueChanged(UserInfo oldValue, UserInfo value, BaseApiRequest.RequestParams reqParams, boolean isFromNetwork) {
			Objects.toString(oldValue);
		}

		@Override
		public UserInfoRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new UserInfoRequest(AppUtils.appContext, listener);
		}

		@Override
		public UserInfoRequest createRequest(RequestFuture builder, BaseApiRequest.RequestParams reqParams) {
			return new UserInfoRequest(AppUtils.appContext, builder);
		}

		@Override
		public UserInfo getData() {
			return BaseModel.loadInstance(UserInfo.class,false,null,null);
		}

		@Override
		public long getMaxAge() {
			// Uses the largest long as maximum age; every state here except userAccess returns
			// this same value.
			return Long.MAX_VALUE;
		}

		// A connection error marks the data updated and returns false, after clearing all user
		// data when it is also an auth error. A server error re-selects the master profile. Any
		// other non-null error returns true.
		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			BaseModel.loadInstance(UserInfo.class,false,null,null);
			if(ErrorDescriber.isConnectionError(error)) {
				// network connectivity issues
				if(ErrorDescriber.isAuthError(error)) {
					// Passing false means clearUserData finishes by clearing and resetting the
					// profiles again through reloadProfiles.
					UserCache.clearUserData(false);
				}
				getData().markUpdated();
				return false;
			}else if(ErrorDescriber.isServerError(error)) {
				// The select request is sent only when profileList holds a primary profile; it is
				// enqueued with no listener, so its outcome is not seen here.
				UserProfile profile = getMasterProfile();
				if(profile!=null) {
					RequestManager.instance.enqueue(null, new UserProfileRequest(AppUtils.appContext,null, new UserProfileRequest.UserProfileParams(profile, UserProfileRequest.UserProfileAction.SELECT, null, null, null,null)));
				}
			}
			// Reached for server errors and for errors of any other kind; a null error gives
			// false.
			return error != null;
		}

		@Override
		public void logLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			Objects.toString(reqParams);
		}
	};

	/**
	 * Full account details; userInfo.onRefreshRequested flags this state, and accountSkus builds
	 * its request from the provider stored here.
	 */
	public final ContentState<UserAccount,AccountDetailsRequest> accountDetails = new ContentState<UserAccount,AccountDetailsRequest>("User-Account-Details") {
		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public AccountDetailsRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new AccountDetailsRequest(AppUtils.appContext, listener);
		}

		@Override
		public AccountDetailsRequest createRequest(RequestFuture builder, BaseApiRequest.RequestParams reqParams) {
			return new AccountDetailsRequest(AppUtils.appContext, builder);
		}

		@Override
		public UserAccount getData() {
			return BaseModel.loadInstance(UserAccount.class,false,null,null);
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}

		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			AccountType subscriptionType = userInfo.getData().subscriptionType;
			// Every load error ends with false and leaves the value unchanged.
			return false;
		}
	};

	@Deprecated
	public final ContentState<List<Subscription>,OttProviderRequest> accountSkus = new ContentState<List<Subscription>,OttProviderRequest>("User-Account-SKUs") {
		@Override
		public boolean isPersistent() {
			return true;
		}

		@Override
		public boolean shouldLoad() {
			// The SKU request is built from accountDetails.getData().provider, so loading waits
			// until account details are loaded.
			if(!accountDetails.isLoaded())
				return false;
			return super.shouldLoad();
		}

		@Override
		public OttProviderRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			// Both overloads read accountDetails.getData().provider when the request is built, not
			// when the state is created.
			return new OttProviderRequest(AppUtils.appContext, listener, new OttProviderRequest.OttProviderKey(accountDetails.getData().provider));
		}

		@Override
		public OttProviderRequest createRequest(RequestFuture builder, BaseApiRequest.RequestParams reqParams) {
			return new OttProviderRequest(AppUtils.appContext, builder, new OttProviderRequest.OttProviderKey(accountDetails.getData().provider));
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}

		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			// Any load error, whatever its kind, leaves an empty list and returns false.
			value = Collections.emptyList();
			return false;
		}

		@Override
		public boolean isPending() {
			// Reports pending while account details are still pending, matching the wait in
			// shouldLoad.
			if (accountDetails.isPending())
				return true;
			return super.isPending();
		}
	};

	@Deprecated
	public final ContentState<List<ScoredItem>,UserRecommendationsRequest> recommendedContent = new ContentState<List<ScoredItem>,UserRecommendationsRequest>("User Recommended Content") {
		@Override
		public boolean isPersistent() {
			return true;
		}

		@Override
		public UserRecommendationsRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new UserRecommendationsRequest(AppUtils.appContext, listener);
		}

		@Override
		public UserRecommendationsRequest createRequest(RequestFuture builder, BaseApiRequest.RequestParams reqParams) {
			return new UserRecommendationsRequest(AppUtils.appContext, builder);
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}

		@Override
		public List<ScoredItem> getData() {
			return super.getData();
		}

		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			// An auth error becomes an empty list and false; any other error gives true and keeps
			// the previous value. favorites, queue, historyMiv and continueWatching handle errors
			// the same way.
			if(ErrorDescriber.isAuthError(error)) {
				value = Collections.emptyList();
				return false;
			}
			return true;
		}
	};

	/**
	 * Favorites loaded by a PlaylistRequest for no artist; both createRequest overloads build
	 * identical parameters.
	 */
	public final ContentState<List<ArtistEntry>,PlaylistRequest> favorites = new ContentState<List<ArtistEntry>,PlaylistRequest>("User Favorites") {
		@Override
		public boolean isPersistent() {
			return true;
		}

		@Override
		public PlaylistRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new PlaylistRequest(AppUtils.appContext, listener, new PlaylistRequest.PlaylistParams((Artist) null,4));
		}

		@Override
		public PlaylistRequest createRequest(RequestFuture builder, BaseApiRequest.RequestParams reqParams) {
			return new PlaylistRequest(AppUtils.appContext, new PlaylistRequest.PlaylistParams((Artist) null,4), builder);
		}

		@Override
		public List<ArtistEntry> getData() {
			return super.getData();
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}

		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			if(ErrorDescriber.isAuthError(error)) {
				value = Collections.emptyList();
				return false;
			}
			return true;
		}
	};

	/**
	 * Wish-list queue loaded with the Get action and no content item.
	 */
	public final ContentState<List<OrderedItem>, UserWishListRequest> queue = new ContentState<List<OrderedItem>, UserWishListRequest>("User Queue") {
		@Override
		public boolean isPersistent() {
			return true;
		}

		@Override
		public UserWishListRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new UserWishListRequest(AppUtils.appContext, listener, new UserWishListRequest.WishListParams((CatalogContent) null, UserWishListRequest.WishListAction.Get));
		}

		@Override
		public UserWishListRequest createRequest(RequestFuture builder, BaseApiRequest.RequestParams reqParams) {
			return new UserWishListRequest(AppUtils.appContext, new UserWishListRequest.WishListParams((CatalogContent) null, UserWishListRequest.WishListAction.Get), builder);
		}

		@Override
		public List<OrderedItem> getData() {
			return super.getData();
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}

		@Override
		public void onValueChanged(List<OrderedItem> oldValue, List<OrderedItem> value, BaseApiRequest.RequestParams reqParams, boolean isFromNetwork) {
			if (oldValue != null)
				oldValue.size();
			// Example: old [A, B, C] and new [B, C, D] leave removed as [A], so only A is
			// unregistered; nothing is unregistered if either list is null.
			if (value != null && oldValue != null) {
				// removeAll runs on a copy of the old list, so the new value is left as it is and
				// only the entries absent from the new list are unregistered.
				List<OrderedItem> removed = new ArrayList<>(oldValue);
				removed.removeAll(value);
				for (OrderedItem item : removed)
					ContentRegistry.getInstance().unregister(item);
			}
			// Only changes that did not come from the network trigger refreshContent on
			// ContentLoaders.
			if (!isFromNetwork) {
				ContentLoaders.instance.refreshContent();
			}
		}
		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			if(ErrorDescriber.isAuthError(error)) {
				value = Collections.emptyList();
				return false;
			}
			return true;
		}
	};

	/**
	 * History list built from the same request type as continueWatching; the two differ only in
	 * the last two HistoryParams arguments (true, 2 here; false, 1 there).
	 */
	public final ContentState<List<WatchProgress>,UserHistoryRequest> historyMiv = new ContentState<List<WatchProgress>,UserHistoryRequest>("User History MIV") {
		@Override
		public boolean isPersistent() {
			return true;
		}

		@Override
		public UserHistoryRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new UserHistoryRequest(AppUtils.appContext, listener, new UserHistoryRequest.HistoryParams(null, null, true, 2));
		}

		@Override
		public UserHistoryRequest createRequest(RequestFuture builder, BaseApiRequest.RequestParams reqParams) {
			return new UserHistoryRequest(AppUtils.appContext, builder, new UserHistoryRequest.HistoryParams(null, null, true, 2));
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}

		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			if(ErrorDescriber.isAuthError(error)) {
				value = Collections.emptyList();
				return false;
			}
			return true;
		}
	};
	public final ContentState<List<WatchProgress>, UserHistoryRequest> continueWatching = new ContentState<List<WatchProgress>, UserHistoryRequest>("User ContinueWatching") {
		@Override
		public boolean isPersistent() {
			return true;
		}

		@Override
		public void onValueChanged(List<WatchProgress> oldValue, List<WatchProgress> value, BaseApiRequest.RequestParams reqParams, boolean isFromNetwork) {
			if (oldValue != null)
				oldValue.size();
			// Every value change, from the network or not, refreshes the screen saver.
			ContentLoaders.instance.refreshScreenSaver();
		}

		@Override
		public UserHistoryRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new UserHistoryRequest(AppUtils.appContext, listener, new UserHistoryRequest.HistoryParams(null, null, false,1));
		}

		@Override
		public UserHistoryRequest createRequest(RequestFuture builder, BaseApiRequest.RequestParams reqParams) {
			return new UserHistoryRequest(AppUtils.appContext, builder, new UserHistoryRequest.HistoryParams(null, null, false,1));
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}

		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			if(ErrorDescriber.isAuthError(error)) {
				value = Collections.emptyList();
				return false;
			}
			return true;
		}
	};

	/**
	 * Registers only the four list states; the account, profile and access states are cleared by
	 * name in the static methods.
	 */
	public UserCache() {
		registerLoader(favorites);
		registerLoader(queue);
		registerLoader(historyMiv);
		registerLoader(continueWatching);
	}

	/**
	 * Returns the active profile of the account in userInfo, or null when there is no account.
	 */
	public UserProfile getCurrentProfile() {
		final UserAccount account = userInfo.getData().getUserAccount();
		if(account==null)
			return null;
		return account.activeProfile;
	}

	/**
	 * Returns the id of the active profile, not a field of the account itself; null when the
	 * account or its active profile is missing.
	 */
	public String getAccountId() {
		final UserAccount account = userInfo.getData().getUserAccount();
		if(account!=null && account.activeProfile!=null)
			return account.activeProfile.id;
		return null;
	}

	/**
	 * Returns the first primary profile in list order. Example: [A, B(primary), C(primary)] gives
	 * B; an empty list or a list with no primary gives null.
	 */
	public UserProfile getMasterProfile() {
		final List<UserProfile> list = profileList.getData();
		if(list!=null && !list.isEmpty()) {
			for(UserProfile profile : list) {
				if(profile.isPrimary)
					return profile;
			}
		}
		return null;
	}

	/**
	 * Returns the account's uid, or null when there is no account.
	 */
	public String getAccountName() {
		final UserAccount account = userInfo.getData().getUserAccount();
		if(account==null)
			return null;
		return account.uid;
	}

	/**
	 * True only when user info exists, has a parental controls url and an affiliate, and that
	 * affiliate's title is non-empty; TextUtils.isEmpty treats null and an empty title alike.
	 */
	public static boolean hasPaymentInfo() {
		final UserInfo userInfo = getInstance().userInfo.getData();
		if(userInfo==null || !userInfo.hasParentalControlsUrl() || userInfo.affiliate==null)
			return false;
		if(TextUtils.isEmpty(userInfo.affiliate.getTitle()))
			return false;
		return true;
	}

	public static void clearUserData(boolean forRefresh) {
		// clear user content registry entries
		final ContentRegistry registry = ContentRegistry.getInstance();
		// Keys are gathered first and removed after the loop, so the registry map does not change
		// while its entry set is being iterated.
		ArrayList<String> keys = new ArrayList<>();
		for (Map.Entry<String, BaseModel> entry : registry.entries.entrySet()) {
			// Values of the four user-data types are removed under their own keys.
			if (entry.getValue() instanceof WatchProgress) {
				keys.add(entry.getKey());
			} else if (entry.getValue() instanceof OrderedItem) {
				keys.add(entry.getKey());
			} else if (entry.getValue() instanceof ScoredItem) {
				keys.add(entry.getKey());
			} else if (entry.getValue() instanceof ArtistEntry) {
				keys.add(entry.getKey());
			} else if (entry.getValue() instanceof CatalogContent) {
				// A CatalogContent entry itself stays in the registry. Only the user entries keyed
				// by its related ids are dropped: OrderedItem by content details id, WatchProgress
				// by series id, ScoredItem by content meta id. A key may be added twice or point
				// to no entry; removing it again or removing a missing key does nothing.
				CatalogContent item = (CatalogContent) entry.getValue();
				if (item.getContentDetails() != null)
					keys.add(registry.makeKey(OrderedItem.class, item.getContentDetails().id));
				if (item.getSeries() != null)
					keys.add(registry.makeKey(WatchProgress.class, item.getSeries().id));
				if (item.getContentMeta() != null)
					keys.add(registry.makeKey(ScoredItem.class, item.getContentMeta().id));
			} else if (entry.getValue() instanceof Artist) {
				// For an Artist, only the ArtistEntry keyed by its details id is dropped; the
				// Artist entry stays.
				Artist item = (Artist) entry.getValue();
				if (item.loadDetails() != null)
					keys.add(registry.makeKey(ArtistEntry.class, item.loadDetails().id));
			}
		}
		for (String key : keys) {
			registry.entries.remove(key);
		}

		// reset user caches and credentials
		UserInfo userInfo = ContentRegistry.getInstance().getByIdString(UserInfo.class, null);
		// Skipped when no UserInfo is registered under a null id.
		if(userInfo!=null)
			userInfo.clearState(true, forRefresh);
		// Unlike reloadAll, this leaves profileList and profileIcons alone; resetProfiles below
		// clears parentalControls and resets the profile objects.
		getInstance().userInfo.clear();
		getInstance().accountDetails.clear();
		getInstance().accountSkus.clear();
		getInstance().userAccess.clear();

		// reload user content types
		registry.reloadTypes(AppUtils.appContext, WatchProgress.class);

		synchronized (getInstance().loaders) {
			for(ContentState loader : getInstance().loaders)
				loader.clear();
		}

		// Runs while profileList still holds its profiles, so each profile object is reset before
		// reloadProfiles clears the list.
		getInstance().resetProfiles();

		// reload profiles
		if(!forRefresh) {
			reloadProfiles(false);
		}
	}

	/**
	 * Clears every state except recommendedContent, including the profile states that
	 * clearUserData leaves, but removes no registry entries and resets no profiles.
	 */
	public static void reloadAll(boolean and_pending, boolean only_pending) {
		UserCache cache = getInstance();
		cache.userInfo.clear();
		cache.accountDetails.clear();
		cache.accountSkus.clear();
		cache.profileList.clear();
		cache.profileIcons.clear();
		cache.parentalControls.clear();
		cache.userAccess.clear();

		// reload user content types
		ContentRegistry.getInstance().reloadTypes(AppUtils.appContext, WatchProgress.class);

		synchronized (getInstance().loaders) {
			for(ContentState loader : getInstance().loaders)
				loader.clear();
		}

		// Calls isPending on the six named states first and then on each registered loader, all
		// after every clear has run.
		if(and_pending) {
			getInstance().userInfo.isPending();
			getInstance().accountDetails.isPending();
			getInstance().profileList.isPending();
			getInstance().profileIcons.isPending();
			getInstance().parentalControls.isPending();
			getInstance().userAccess.isPending();

			synchronized (getInstance().loaders) {
				for(ContentState loader : getInstance().loaders)
					loader.isPending();
			}
		}
	}

	/**
	 * Always returns false. Clears the list and icons before resetProfiles, so resetProfiles works
	 * on whatever profileList.clear leaves in the list.
	 */
	public static boolean reloadProfiles(boolean and_pending) {
		getInstance().profileList.clear();
		getInstance().profileIcons.clear();
		getInstance().resetProfiles();

		// and_pending starts the reloads, so screens observing the lists get the changed profiles
		if(and_pending) {
			getInstance().profileList.refresh();
			getInstance().profileIcons.refresh();
			getInstance().parentalControls.refresh();
		}
		return false;
	}

	/**
	 * Clears parentalControls, whose map depends on the profiles, then calls reset(null) on each
	 * profile in profileList.
	 */
	public final void resetProfiles() {
		getInstance().parentalControls.clear();

		final List<UserProfile> list = profileList.getData();
		if(list==null)
			return;
		for(UserProfile profile : list)
			profile.reset(null);
	}

	/**
	 * Persistent profile list loaded with GET_LIST; getMasterProfile, resetProfiles and
	 * parentalControls all read it.
	 */
	public final ContentState<List<UserProfile>, UserProfileRequest> profileList= new ContentState<List<UserProfile>, UserProfileRequest>("UserProfile-List") {
		@Override
		public boolean isPersistent() {
			return true;
		}

		@Override
		public UserProfileRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new UserProfileRequest(AppUtils.appContext, listener, new UserProfileRequest.UserProfileParams((UserProfile)null, UserProfileRequest.UserProfileAction.GET_LIST, null, null, null, null));
		}

		@Override
		public List<UserProfile> getData() {
			final List<UserProfile> list = super.getData();
			// A null stored value comes back as an empty list, so callers such as getMasterProfile
			// and parentalControls.getData can iterate it directly.
			if(list==null)
				return Collections.emptyList();
			return list;
		}

		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			if(ErrorDescriber.isAuthError(error)) {
				value = Collections.emptyList();
				return false;
			}

			int errCode = ErrorDescriber.getErrorCode(error);
			Objects.toString(error);
			// Error code 10010 is handled like an auth error, giving an empty list and false; any
			// other error returns true.
			if(errCode==10010) {
				value = Collections.emptyList();
				return false;
			}
			return true;
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}

		@Override
		public boolean clear() {
			// Sets value to an empty list before super.clear runs.
			value = Collections.emptyList();
			return super.clear();
		}
	};
	/**
	 * Parental controls per profile; not persistent, and loaded with a GET operation with no
	 * profile given.
	 */
	public final ContentState<Map<UserProfile, List<ParentalControl>>,ParentalControlRequest> parentalControls = new ContentState<>("Profile-ParentalControls") {
		@Override
		public boolean isPending() {
			// Stays pending while the profile list is pending, since its data is built from those
			// profiles.
			if(profileList.isPending())
				return true;
			return super.isPending();
		}

		@Override
		public boolean isPersistent() {
			return false;
		}

		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			if(ErrorDescriber.isAuthError(error)) {
				value = Collections.emptyMap();
				return false;
			}
			return true;
		}

		@Override
		public ParentalControlRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new ParentalControlRequest(AppUtils.appContext, listener, new ParentalControlRequest.Operation(ParentalControlRequest.Action.GET, null, null, null));
		}

		// Built anew on each call from profileList, not from value: each profile maps to a new
		// ArrayList of its locked items. Example: P1 with 3 locked items and P2 with none give a
		// map with two keys whose lists have sizes 3 and 0.
		@Override
		public Map<UserProfile, List<ParentalControl>> getData() {
			List<UserProfile> list = profileList.getData();
			Map<UserProfile, List<ParentalControl>> ret = new HashMap<>();
			if (list != null) {
				for (UserProfile profile : list) {
					ret.put(profile, new ArrayList(profile.getLockedItems(null, false)));
				}
			}
			return ret;
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}
	};
	/**
	 * Persistent profile icon list loaded by a CategoryListRequest, with the same error handling
	 * as profileList.
	 */
	public final ContentState<List<UserProfile.ProfileIcon>, CategoryListRequest> profileIcons = new ContentState<List<UserProfile.ProfileIcon>, CategoryListRequest>("UserProfile-IconList") {
		@Override
		public boolean isPersistent() {
			return true;
		}

		@Override
		public CategoryListRequest createRequest(ResponseListener listener, BaseApiRequest.RequestParams reqParams, ContentRequest request) {
			return new CategoryListRequest(AppUtils.appContext, listener);
		}

		@Override
		public long getMaxAge() {
			return Long.MAX_VALUE;
		}

		@Override
		public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams reqParams) {
			if(ErrorDescriber.isAuthError(error)) {
				value = Collections.emptyList();
				return false;
			}

			int errCode = ErrorDescriber.getErrorCode(error);
			Objects.toString(error);
			if(errCode==10010) {
				value = Collections.emptyList();
				return false;
			}
			return true;
		}
	};

	/**
	 * Attaches the observer to all twelve states, including the eight that are not in loaders.
	 */
	public void addObserver(androidx.lifecycle.Observer<ContentState.Result> observer) {
		userInfo.addObserver(observer);
		accountDetails.addObserver(observer);
		accountSkus.addObserver(observer);
		queue.addObserver(observer);
		historyMiv.addObserver(observer);
		continueWatching.addObserver(observer);
		favorites.addObserver(observer);
		recommendedContent.addObserver(observer);
		profileList.addObserver(observer);
		profileIcons.addObserver(observer);
		parentalControls.addObserver(observer);
		userAccess.addObserver(observer);
	}

	/**
	 * Detaches the observer from all twelve loaders (the counterpart of addObserver); callers use
	 * it when they are cleared or cancelled.
	 */
	public void observeAll(androidx.lifecycle.Observer<ContentState.Result> observer) {
		userInfo.removeObserver(observer);
		accountDetails.removeObserver(observer);
		accountSkus.removeObserver(observer);
		queue.removeObserver(observer);
		historyMiv.removeObserver(observer);
		continueWatching.removeObserver(observer);
		favorites.removeObserver(observer);
		recommendedContent.removeObserver(observer);
		profileList.removeObserver(observer);
		profileIcons.removeObserver(observer);
		parentalControls.removeObserver(observer);
		userAccess.removeObserver(observer);
	}
}

/*
 * Refreshes the user's account from the server and reports the outcome once the cached user info
 * has reloaded. createRequest enqueues the account request. When it succeeds, a reload of
 * UserCache's userInfo starts with observer as the callback, and observer turns that loader's
 * status into the operation state. A request error sets errorPrompt at once, while success waits
 * until the reload yields a cached account.
 */
package com.alroto.android.starzcommon.operationhelper;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.account.UserAccount;
import app.config.ContentState;
import app.config.UserCache;
import user.UserAccountRequest;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Objects;

/**
 * Requests the user account, then reloads the cached user info.
 */
public class AccountSyncOperation extends OperationViewModel
{

  @Override
  public Object createRequest()
  {
    // The param set on the operation must be an AccountParams, or this cast throws.
    UserAccountRequest.AccountParams param = (UserAccountRequest.AccountParams)this.param;
    UserAccountRequest r = new UserAccountRequest(AppUtils.appContext, listener, param);
    RequestManager.instance.enqueue(null, r);
    return r;
  }

  public ResponseListener<UserAccount> listener = new ResponseListener<UserAccount>()
  {
    @Override
    public boolean accept(boolean fromNow)
    {
      return true;
    }

    @Override
    public void onError(VolleyError error, BaseApiRequest.RequestParams params)
    {
      // Clearing request marks the operation as no longer in flight before the error state is
      // published.
      request = null;
      Objects.toString(params);
      state.setState(error, state.errorPrompt);
    }

    @Override
    public void onResult(UserAccount result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
    }

    @Override
    public void onSuccess(UserAccount userAccount, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
      // The account in the response is not used directly; the reload of the cached user info
      // decides the final state through observer.
      UserCache.getInstance().userInfo.load(observer, null, true);
    }
  };


  @Override
  public void onCleared()
  {
    super.onCleared();
    // When the view model is cleared, observer is passed to UserCache.observeAll.
    UserCache.getInstance().observeAll(observer);
  }

  public Observer<ContentState.Result> observer = c ->
  {
    // UserCache can report results for several loaders; only results from the userInfo loader are
    // acted on.
    if ( UserCache.getInstance().userInfo == c.loader )
    {
      switch(c.status)
      {
        // An error reports the error prompt, so the operation does not stay pending.
        case ContentState.STATUS_FAILED:
          state.setState(null, state.errorPrompt);
          break;
        case ContentState.STATUS_LOADED:
          app.account.UserInfo cachedInfo = UserCache.getInstance().userInfo.getCached(true);
          UserAccount userAccount = cachedInfo == null ? null : cachedInfo.getUserAccount();
          // Success is reported only once a load yields a cached account. A load with an empty
          // cache changes nothing.
          if ( userAccount!=null )
          {
            state.setState(null, state.success);
          }
          break;
      }
    }
  };
}

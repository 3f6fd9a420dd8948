/*
 * Records the user's cookie consent for performance and advertising, either locally or on the
 * server. createRequest loads the app configuration first. For a signed-out user with CCPA enabled
 * and an action of 1, it stores both choices through CookiesCategory, reports success at once
 * without a request and returns null. In every other case it sends a CookiesRequest carrying the
 * two flags. The listener then refreshes the configuration on the result and publishes success or
 * errorPrompt.
 */
package com.alroto.android.starzcommon.operationhelper;

import com.android.volley.VolleyError;

import java.util.Objects;

import app.account.BaseModel;
import app.account.AppConfig.CookiesCategory;
import app.api.BaseApiRequest;
import app.api.CookiesRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.config.AppConfig;
import app.config.AuthManager;
import app.util.OperationAction;
import com.alroto.android.starzcommon.util.AppUtils;

public class PrivacyConsentOperation extends OperationViewModel
{

  @Override
  public Object createRequest()
  {
    CookiesRequest r = null;
    boolean isAlternate = false;
    app.account.AppConfig cfg = BaseModel.loadInstance(app.account.AppConfig.class, false, null, null);
    // Throws if no configuration instance is available.
    Objects.requireNonNull(cfg);
    // The param is considered only when CCPA is enabled and no user is signed in; otherwise it
    // counts as null here, which forces the server path below.
    Param param = cfg.ccpaEnabled && !AuthManager.getInstance().isAuthenticated() ? (Param)this.param : null;
    //action 1: store the cookie choices locally only
    if ( (param != null) && ( param.action == 1 ) )
    {
      isAlternate = true;
      CookiesCategory.setAccepted(CookiesCategory.Performance, param.performanceEnabled, AppUtils.appContext);
      CookiesCategory.setAccepted(CookiesCategory.Ads, param.advertisingEnabled, AppUtils.appContext);
    }
    // The local path finishes at once: request is cleared and success is published before
    // createRequest returns null.
    if (isAlternate)
    {
      request = null;
      state.setState(null, state.success);
    }
    else
    {
      // The server path reads this.param directly, so a param must be set even when the local path
      // was skipped.
      Param p = (Param)this.param;
      CookiesRequest.CookiesOperation objVal = new CookiesRequest.CookiesOperation(1, false, p.performanceEnabled, p.advertisingEnabled);
      r = new CookiesRequest(AppUtils.appContext, listener, objVal);
      RequestManager.instance.enqueue(null, r);
    }
    return r;
  }

  public static class Param
  {
    public final int action;
    public final boolean performanceEnabled;
    public final boolean advertisingEnabled;

    public Param(int action, boolean performanceEnabled, boolean advertisingEnabled)
    {
      this.action = action;
      this.performanceEnabled = performanceEnabled;
      this.advertisingEnabled = advertisingEnabled;
    }

    @Override
    public String toString()
    {
      // Shows the action by name through OperationAction.nameOf instead of as a number.
      return "Param{" +
          "action="+ OperationAction.nameOf(action) +", performanceEnabled=" + performanceEnabled + ", advertisingEnabled=" + advertisingEnabled + '}';
    }
  }

  public ResponseListener<Boolean> listener = new ResponseListener<Boolean>()
  {
    @Override
    public boolean accept(boolean fromNow)
    {
      return true;
    }

    @Override
    public void onError(VolleyError error, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
      request = null;
      state.setState(error, state.errorPrompt);
    }

    @Override
    public void onResult(Boolean result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
      // Each server result forces a refresh of the app configuration.
      AppConfig.getInstance().configuration.refresh(true);
    }

    @Override
    public void onSuccess(Boolean result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
      request = null;
      state.setState(null, state.success);
    }
  };
}

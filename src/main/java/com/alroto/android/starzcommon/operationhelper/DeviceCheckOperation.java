/*
 * Fetches a bridge token for this device and exposes it through device. A response counts as
 * success only if it carries a non-empty token. A null or empty response and a request error both
 * publish errorPrompt and reset device to null, so device is cleared on every failure.
 */
package com.alroto.android.starzcommon.operationhelper;

import android.text.TextUtils;

import com.android.volley.VolleyError;

import app.account.BridgeToken;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import user.BridgeTokenRequest;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Objects;

public class DeviceCheckOperation extends OperationViewModel
{

  @Override
  public Object createRequest()
  {
    BridgeTokenRequest r = new BridgeTokenRequest(AppUtils.appContext, listener);
    RequestManager.instance.enqueue(null, r);
    return r;
  }

  public ResponseListener<BridgeToken> listener = new ResponseListener<BridgeToken>()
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
      device = null;
    }

    @Override
    public void onResult(BridgeToken result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
    }

    @Override
    public void onSuccess(BridgeToken bridgeToken, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      request = null;
      // A token object whose bridgeToken string is empty is treated the same as a failure.
      if ( bridgeToken!=null && !TextUtils.isEmpty(bridgeToken.bridgeToken) )
      {
        device = bridgeToken;
        state.setState(null, state.success);
      }
      else
      {
        state.setState(null, state.errorPrompt);
        device = null;
      }
    }
  };

  public BridgeToken device;
}

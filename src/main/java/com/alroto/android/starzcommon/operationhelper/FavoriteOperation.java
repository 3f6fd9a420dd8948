/*
 * Runs a playlist request and maps its outcome to operation states, including two authentication
 * prompts. setParam accepts only a FavoriteParam and moves the state to makeRequest. createRequest
 * then enqueues a PlaylistRequest built with a null list and the value 3, whatever the param
 * holds. On error, auth-choose and login errors get their own states before the generic
 * errorPrompt.
 */
package com.alroto.android.starzcommon.operationhelper;

import com.android.volley.VolleyError;

import app.account.ArtistEntry;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import errors.ErrorDescriber;
import user.PlaylistRequest;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.List;
import java.util.Objects;

public class FavoriteOperation extends OperationViewModel
{
  @Override
  public Object createRequest()
  {
    // Throws when no FavoriteParam has been set; the param itself does not shape the request.
    Objects.requireNonNull((FavoriteParam)this.param);
    PlaylistRequest.PlaylistParams params = new PlaylistRequest.PlaylistParams((List) null, 3);
    PlaylistRequest r = new PlaylistRequest(AppUtils.appContext, listener, params);
    RequestManager.instance.enqueue(null, r);
    return r;
  }

  //specific fav param
  @Override
  public OperationViewModel setParam(Object param)
  {
    // A param of any other type fails this cast before the state changes.
    this.param = (FavoriteParam)param;
    // Each new param resets the state to makeRequest.
    state.setState(null, state.makeRequest);
    return this;
  }


  public ResponseListener<List<ArtistEntry>> listener = new ResponseListener<List<ArtistEntry>>()
  {
    @Override
    public boolean accept(boolean fromNow)
    {
      return true;
    }

    @Override
    public void onError(VolleyError error, BaseApiRequest.RequestParams params)
    {
      request = null;
      Objects.toString(params);
      // params must be the PlaylistParams of this request; null throws here.
      Objects.requireNonNull((PlaylistRequest.PlaylistParams)params);
      // The auth-choose test runs first, so an error that passes both tests leads to
      // needAuthChoose.
      if ( ErrorDescriber.isAuthChooseError(error) )
      {
        Objects.toString(FavoriteOperation.this.param);
        state.setState(null, state.needAuthChoose);
      }
      else if ( ErrorDescriber.isLoginError(error) )
      {
        Objects.toString(FavoriteOperation.this.param);
        state.setState(null, state.needAuthLogin);
      }
      else
      {
        Objects.toString(FavoriteOperation.this.param);
        state.setState(error, state.errorPrompt);
      }
      Objects.toString(params);
    }

    @Override
    public void onResult(List<ArtistEntry> result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
    }

    @Override
    public void onSuccess(List<ArtistEntry> result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      request = null;
      Objects.toString(params);
      // The same non-null PlaylistParams requirement applies on success.
      Objects.requireNonNull((PlaylistRequest.PlaylistParams)params);
      state.setState(null, state.success);
    }
  };

  /**
   * Holds no data; toString returns fixed text.
   */
  public static class FavoriteParam
  {
    @Override
    public String toString()
    {
      return "Favorite:add:false,null";
    }
  }
}

/*
 * Sends the user's comment as feedback and reports success or failure through the operation state.
 * createRequest reads the comment from a CommentParam, wraps it in a FeedbackOperation and
 * enqueues the request. The listener then clears request and publishes success or errorPrompt.
 */
package com.alroto.android.starzcommon.operationhelper;

import com.android.volley.VolleyError;

import java.util.Objects;

import app.api.BaseApiRequest;
import app.api.FeedbackRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import com.alroto.android.starzcommon.util.AppUtils;

public class CommentOperation extends OperationViewModel
{

  @Override
  public Object createRequest()
  {
    // The param must be a CommentParam; any other type makes this cast throw.
    CommentParam p = (CommentParam)param;
    FeedbackRequest.FeedbackOperation feedback = new FeedbackRequest.FeedbackOperation(p.comment);
    FeedbackRequest r = new FeedbackRequest(AppUtils.appContext, listener, feedback);
    RequestManager.instance.enqueue(null, r);
    return r;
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

    // Intermediate results are ignored; only onSuccess and onError clear request and change the
    // state.
    @Override
    public void onResult(Boolean result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
    }

    @Override
    public void onSuccess(Boolean result, boolean fromNow, BaseApiRequest.RequestParams params)
    {
      Objects.toString(params);
      request = null;
      state.setState(null, state.success);
    }
  };

  public static class CommentParam
  {
    public String comment;

    public CommentParam(String comment)
    {
      this.comment = comment;
    }

    @Override
    public String toString()
    {
      return "Param{" +
          "comment='" + comment + '\'' +
          '}';
    }
  }
}

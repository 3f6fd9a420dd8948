/*
 * Builds the user-info request from a string-resource URL and turns its JSON response body into a
 * UserInfo model, delivered either to a ResponseListener or to a Volley RequestFuture.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.account.BaseModel;
import app.account.UserInfo;
import com.android.volley.toolbox.RequestFuture;

public 
class UserInfoRequest extends ContentRequest {
	public
	UserInfoRequest( Context context, ResponseListener<UserInfo> listener ) {
		super( context, 0, BaseApiRequest.buildUrl( context.getResources(), com.lionsgate.norvefen.R.string.urlUserInfo, false ), null, listener );
	}
	
	public
	UserInfoRequest( Context context, RequestFuture<UserInfo> listener ) {
		// Same request as the listener constructor, but a RequestFuture lets the caller wait on
		// the result instead of receiving a callback.
		super( context, 0, BaseApiRequest.buildUrl( context.getResources(), com.lionsgate.norvefen.R.string.urlUserInfo, false ), null, listener );
	}
	
	@Override
	public boolean isEnabledWhileDeviceSleep() { return false; }
	
	@Override
	public int getAuthMode() { return 2; }
	
	@Override
	public Object getDebugInfo() { return null; }
	
	@Override
	public String getDescription() { return "UserInfo"; }

	
	/**
	 * Parses the HTTP response body.
	 *
	 * @param response Response data.
	 * @return The parsed value.
	 * @throws IOException When JSON parsing fails
	 */
	@Override
	public
	Object parseResponse( String response ) throws IOException {
		// The model instance is obtained first so that readObject has a target to fill from the
		// JSON; appContext is inherited.
		UserInfo result = BaseModel.loadInstance( UserInfo.class, true, appContext, null );
		JsonReader jR = new JsonReader( new StringReader( response ) );
		BaseModel.readObject( jR, result );
		jR.close();
		// Returned as Object to match the overridden signature.
		return result;
	}
}

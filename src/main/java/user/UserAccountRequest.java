/*
 * Sends a user-account call whose parameters fall back to the account stored on the device, and
 * turns the reply into that stored account object. AccountParams is built first: it loads the
 * stored UserAccount once, fills any blank name, full name, email or null contact list from it,
 * and fixes the preference map. The request then hands these params to the base class as both body
 * provider and priority provider. For type 1 the params produce the JSON body, and parseResponse
 * reuses that body when the server answers with nothing.
 */
package user;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import com.alroto.android.starzcommon.util.L;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.config.UserCache;
import app.account.BaseModel;
import app.account.UserAccount;
import app.account.UserAccount.LinkedAccount;
import app.account.UserAccount.Preference;
import app.account.UserAccount.UserField;
import app.account.UserInfo;
import reporting.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public
class UserAccountRequest extends ContentRequest {
	/**
	 * Only name, fullName, email and userId can change after construction; contacts and
	 * preferences are wrapped unmodifiable when the params are built.
	 */
	public static class AccountParams implements BaseApiRequest.BodyProvider, BaseApiRequest.PriorityProvider {
		@Override
		public String toString() { return "RequestAccount[" + AccountRequestType.name( type ) + "," + email + "," + fullName + "]"; }
		
		public final int type;
		public final List<LinkedAccount> contacts;
		public String name, fullName, email;
		public String userId;
		public final Map<Preference, Boolean> preferences;
		
		public
		AccountParams( int type, String email, String name, String fullName, List<LinkedAccount> contacts
				          , Map<Preference, Boolean> preferences
		             ) {
			final String tag = AccountParams.class.getSimpleName();
			this.type = type;
			UserAccount currentAccount = BaseModel.loadInstance( UserAccount.class, false, null, null );
			// userId always comes from the stored account, never from the caller. For type 1 a
			// blank id is only reported, and construction goes on.
			userId = currentAccount.uid;
			// type 1 is PUT
			if ( TextUtils.isEmpty( userId ) && ( type == 1 ) ) {
				UserInfo curUserInfo = UserCache.getInstance().userInfo.getData();
				ErrorReporter.getInstance().report( new L.UnExpectedBehavior( tag, "Constructor PUT Empty userId:" + userId + " !! ,, userAccount:" + currentAccount + " ,, userInfo:" + curUserInfo
										   + " ,, userInfo.userAccount:" + curUserInfo.getUserAccount()
						)
				);
			}
			// Blank values, whether null or empty, mean the stored value is used instead.
			this.name = TextUtils.isEmpty( name ) ? currentAccount.getName() : name;
			this.fullName = TextUtils.isEmpty( fullName ) ? currentAccount.getFullName() : fullName;
			this.email = TextUtils.isEmpty( email ) ? currentAccount.getEmail() : email;
			// Contacts fall back to the stored list only on null. An empty list is kept as given,
			// which makes getBody leave contactDetails out.
			this.contacts = Collections.unmodifiableList( ( contacts == null ) ? currentAccount.contacts : contacts );
			
			Map< Preference, Boolean > newPreferences = new HashMap<>();
			// Every Preference constant is checked. A key present in the caller's map wins even
			// when it maps to null; otherwise the constant's enabled default is used, and a
			// constant with a null default and no caller value is left out. Example: with an empty
			// caller map, a constant whose enabled is true ends up mapped to true.
			for ( Preference p : Preference.values() ) {
				Boolean defaultV = p.enabled;
				if ( null != preferences && preferences.containsKey( p ) ) { newPreferences.put( p, preferences.get( p ) ); }
				else if ( defaultV != null ) { newPreferences.put( p, defaultV ); }
			}
			this.preferences = Collections.unmodifiableMap( newPreferences );
		}
		
		@Override
		public int getPriority() {
			// Maps type through IntEnums.ordinal: ordinal 0 gives priority 2, and any other
			// ordinal gives 0.
			return ( IntEnums.ordinal( type ) != 0 ) ? 0 : 2;
		}
		
		@Override
		public String getBody() {
			// Only type 1 has a body; every other type returns null, which the request declares
			// allowed through isEmptyBodyAllowed.
			if ( type == 1 ) {
				try {
					JSONObject object = new JSONObject();
					UserField f = UserField.UID;
					// org.json's put removes a key whose value is null, so a missing id, name or
					// email is absent from the body rather than sent as null.
					object.put( "userID", userId );
					f = UserField.Name;
					object.put( "name", name );
					f = UserField.FullName;
					object.put( "fullName", fullName );
					f = UserField.Email;
					object.put( "emailAddress", email );
					if ( !contacts.isEmpty() ) {
						JSONArray arr = new JSONArray();
						for ( LinkedAccount linkedContact : contacts ) {
							JSONObject c = new JSONObject();
							f = UserField.Contact_Phone;
							c.put( "phoneNumber", linkedContact.phoneNumber );
							f = UserField.Contact_ZipCode;
							c.put( "zipCode", linkedContact.zipCode );
							arr.put( c );
						}
						f = UserField.Contact;
						object.put( "contactDetails", arr );
					}
					// Each entry becomes {name: preference key, enabled: value}, and HashMap
					// iteration order decides the array order.
					if ( !preferences.isEmpty() ) {
						JSONArray arr = new JSONArray();
						for ( Map.Entry< Preference, Boolean > linkedContact : preferences.entrySet() ) {
							JSONObject c = new JSONObject();
							c.put( "name", linkedContact.getKey().key );
							c.put( "enabled", linkedContact.getValue() );
							arr.put( c );
						}
						f = UserField.Preferences;
						object.put( "preferences", arr );
					}
					return object.toString();
				} catch ( JSONException j ) { return null; }
			} else { return null; }
		}
	}
	
	/**
	 * If un-specified on any Parameter, the matching field from current instance on Storage used as placeholder
	 */
	public
	UserAccountRequest( Context context, ResponseListener<UserAccount> listener
              , AccountParams a_params
	) {
		super( context, -1
				, BaseApiRequest.buildUrl( context.getResources(), com.lionsgate.norvefen.R.string.urlUserAccount, false )
				, a_params, listener
		     );
	}
	
	@Override
	public boolean isEmptyBodyAllowed() { return true; }
	
	@Override
	public boolean isEnabledWhileDeviceSleep() { return false; }
	
	@Override
	public int getAuthMode() { return 2; }
	
	/**
	 * Returns the same JSON that getBody produces, so debug output matches what is sent.
	 */
	@Override
	public Object getDebugInfo() { return ((AccountParams)params).getBody(); }
	
	
	@Override
	public String getDescription() { return "UserAccount-" + AccountRequestType.name( ((AccountParams)params).type ); }
	
	/**
	 * Parses the HTTP response body; an empty PUT response falls back to the sent body.
	 *
	 * @param response Response data.
	 * @return The parsed value.
	 * @throws IOException When JSON parsing fails
	 */
	@Override
	public
	Object parseResponse( String response ) throws IOException {
		AccountParams accountParams = ((AccountParams)this.params);
		// The stored account instance is the target of parsing, so the returned object is that
		// instance with the reply read into it.
		UserAccount result = BaseModel.loadInstance( UserAccount.class, false, appContext, null );
		if ( ( TextUtils.isEmpty( response ) ) && ( accountParams.type == 1 ) ) {
			response = accountParams.getBody();
		}
		// A null response, for a non-PUT type or when getBody returned null, leaves the stored
		// account as it was loaded.
		if ( response != null ) {
			JsonReader jR = new JsonReader( new StringReader( response ) );
			BaseModel.readObject( jR, result );
			jR.close();
		}
		return result;
	}
}

/*
 * Adds, removes, clears or lists wish-list contents, with the operation chosen by WishListAction.
 * WishListParams checks how many contents each action may carry, then decides the URL key, the
 * JSON body and the priority. A single Put or Delete is addressed by the content's cache key in
 * the path, while a multi-content Delete sends the keys in the body. Only Get reads the response,
 * returning its OrderedItem entries in reversed byLastModified order; the other actions return an
 * empty list.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import com.alroto.android.starzcommon.util.AppUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.account.BaseModel;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.OrderedItem;
import com.android.volley.toolbox.RequestFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public
class UserWishListRequest extends ContentRequest {
	public static final int ZERO;
	
	static {
		ZERO = 0;
	}
	
	public enum WishListAction {
		Put, Delete, DeleteAll, Get;
	}
	
	public static class WishListParams implements BaseApiRequest.Keyed, BaseApiRequest.PriorityProvider, BaseApiRequest.BodyProvider {
		public WishListParams( CatalogContent oneContent, WishListAction listAction ) {
			// A null content becomes a null list, which the main constructor accepts for every
			// action except Put.
			this( ( null != oneContent ) ? Collections.singletonList( oneContent ) : ( List<CatalogContent> ) null, listAction );
		}
		
		@Override
		public boolean equals( Object o ) {
			int zero = ZERO;
			return BaseApiRequest.sameParams( this, o );
		}
		
		public final List<CatalogContent> contents;
		public final WishListAction action;
		
		public
		WishListParams( List<CatalogContent> lstContentToDelete, WishListAction listAction ) {
			// DeleteAll must carry no contents and Put exactly one. Delete and Get accept any
			// number, including none.
			if ( ( WishListAction.DeleteAll == listAction ) && ( null != lstContentToDelete ) && !lstContentToDelete.isEmpty() ) {
				throw new RuntimeException( "DEV ERROR - NO Content should be passed with DeleteAll" );
			} else if ( ( listAction == WishListAction.Put ) && ( null == lstContentToDelete || ( lstContentToDelete.size() != 1 ) ) ) {
				throw new RuntimeException( "DEV ERROR - Only One Content should be passed with Put/Add" );
			}
			if ( ( null != lstContentToDelete ) && !lstContentToDelete.isEmpty() ) {
				// unmodifiableList wraps the caller's list as a view without copying it, so later
				// changes to that list show through here.
				contents = Collections.unmodifiableList( lstContentToDelete );
			} else {
				contents = Collections.<CatalogContent>emptyList();
			}
			action = listAction;
		}
		
		@Override
		public int getPriority() {
			// A single Delete and DeleteAll get 3, a Delete of zero or several contents and a Put
			// get 2, and Get gets 0.
			switch ( action ) {
				case Delete:
					return ( contents.size() == 1 ) ? 3 : 2;
				case DeleteAll:
					return 3;
				case Put:
					return 2;
				default:
					return 0;
			}
		}
		
		@Override
		public String getBody() {
			// Only a Delete of two or more contents sends a body, shaped {"Ids": [cacheKey, ...]}.
			// A single Delete is addressed through getKey instead.
			if ( ( action == WishListAction.Delete ) && ( contents.size() > 1 ) ) {
				JSONArray jArr = new JSONArray();
				for ( CatalogContent c : contents ) { jArr.put( c.getCacheKey( false ) ); }
				JSONObject jO = new JSONObject();
				try { jO.put( "Ids", jArr ); } catch ( JSONException j ) { return null; }
				return jO.toString();
			} else { return null; }
		}
		
		@Override
		public String getKey() {
			// Example: a Put with one content whose cache key is k yields "/k". DeleteAll, Get and
			// a multi-content Delete use an empty key.
			if ( ( ( action == WishListAction.Delete ) || ( action == WishListAction.Put ) )
			  && ( contents.size() == 1 )
			) {
				return "/" + contents.get( 0 ).getCacheKey( false );
			} else {
				return "";
			}
		}
		
	}
	
	public
	UserWishListRequest( Context context, ResponseListener<List<OrderedItem>> listener, WishListParams wl_params ) {
		super( context, -1
		         , BaseApiRequest.buildUrl( context.getResources(), com.lionsgate.norvefen.R.string.urlUserWishList, false )
		         , wl_params, listener
		     );
	}
	
	public
	UserWishListRequest( Context context, WishListParams wl_params, RequestFuture<List<OrderedItem>> listener ) {
		super( context, -1
		         , BaseApiRequest.buildUrl( context.getResources(), com.lionsgate.norvefen.R.string.urlUserWishList, false )
		         , wl_params, listener
		     );
	}
	
	@Override
	public boolean isEnabledWhileDeviceSleep() { return false; }
	
	@Override
	public boolean isEmptyBodyAllowed() { return true; }
	
	@Override
	public int getAuthMode() { return 2; }
	
	@Override
	public Object getDebugInfo() { return ( ( WishListParams ) params ).contents; }
	
	@Override
	public String getDescription() { return "PlayList-[" + ( ( WishListParams ) params ).action + "]"; }
	
	/**
	 * Parses the HTTP response body.
	 *
	 * @param response Response data.
	 * @return The parsed list.
	 * @throws IOException When JSON parsing fails
	 */
	@Override
	public
	Object parseResponse( String response ) throws IOException {
		WishListParams wishListParams = ( WishListParams ) params;
		WishListAction wishListAction = wishListParams.action;
		List<CatalogContent> lstContentToDelete = wishListParams.contents;
		Objects.toString( wishListAction );
		Objects.toString( lstContentToDelete );
		List<OrderedItem> resultList;
		resultList = new ArrayList<>();
		
		if ( (wishListAction == WishListAction.Put) || (wishListAction == WishListAction.Delete) || (wishListAction == WishListAction.DeleteAll) ) {
			// Nothing to parse for these actions
		} else if ( ( WishListAction.Get == wishListAction ) && ( response != null ) ) {
			// A Get with a null response skips this block and returns an empty list.
			JsonReader jR = new JsonReader( new StringReader( response ) );
			jR.beginArray();
			// Reading stops early when the request is synchronous or canceled. Any failure on one
			// item becomes an IOException for the whole list.
			while ( jR.hasNext() && !synchronous && !isCanceled() ) {
				try {
					OrderedItem item = CachedModel.readObject( jR
							, OrderedItem.class
							, /* canJSONPut == */ true
							, /* isBase() == */ false
					);
					if ( item != null ) { resultList.add( item ); }
				} catch ( Exception e ) { throw new IOException( e ); }
			}
			String tag = BaseModel.TAG;
			// Draining the remaining values lets endArray succeed after an early stop.
			while ( jR.hasNext() ) { jR.skipValue(); }
			jR.endArray();
			jR.close();
			// The list is sorted with byLastModified and then reversed, so the final order is the
			// opposite of that comparator's order.
			AppUtils.sortSafely( resultList, OrderedItem.byLastModified );
			Collections.reverse( resultList );
		}
		return resultList;
	}
}

/*
 * Builds and parses watch-history calls whose behaviour is selected by an integer list type held
 * in HistoryParams. The params constructor checks which arguments fit the list type, folds
 * contents to their top-level content, and then supplies the URL key, the JSON body and the
 * priority to the base request. parseResponse reads WatchProgress items for list types 1 and 2,
 * starts parsing or loads related content, and fills in last-viewed dates. List type 4 reloads the
 * registered WatchProgress types, and list type 3 refreshes the series of each deleted content.
 */
package user;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import com.alroto.android.starzcommon.util.L;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.content.ContentRequest.QueryKey;
import app.content.ContentRequest.QueryParams;
import app.config.ContentRequest;
import app.account.BaseModel;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.ContentRegistry;
import app.account.EntityHelper;
import app.account.WatchProgress;
import app.norvefen.catalog.ContentType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import reporting.ErrorReporter;
import com.android.volley.toolbox.RequestFuture;

public
class UserHistoryRequest extends ContentRequest {
	public static final int ZERO;
	
	static {
		ZERO = 0;
	}
	
	public static class HistoryParams implements BaseApiRequest.BodyProvider, BaseApiRequest.PriorityProvider, BaseApiRequest.Keyed {
		/**
		 * Contents to delete, already folded to top contents and free of duplicates; empty when
		 * none were given.
		 */
		public final List<CatalogContent> type;
		public final int listType;
		public final CatalogContent content;
		public final boolean miv;
		
		@Override
		public boolean equals( Object o ) {
			int zero = ZERO;
			return BaseApiRequest.sameParams( this, o );
		}
		
		public
			HistoryParams( List<CatalogContent> lstContentToDelete
			        , CatalogContent contentToGet
			        , boolean bMyInProgress
			        , int type
			) {
			// A non-empty delete list is refused for list types 1, 2 and 4, while miv and
			// contentToGet are accepted only with list type 2. These are thrown at construction as
			// programming errors, not reported as request failures.
			if ( ( null != lstContentToDelete ) && !lstContentToDelete.isEmpty() && ( ( 4 == type ) || ( 2 == type )
			  || ( 1 == type ) )
			) { throw new RuntimeException( "DEV ERROR - NO lstContentToDelete with " + HistoryListType.name( type ) ); }
			if ( ( 2 != type ) && bMyInProgress ) {
				throw new RuntimeException( "DEV ERROR - NO miv param with " + HistoryListType.name( type ) );
			} else if ( ( 2 != type ) && ( null != contentToGet ) ) {
				throw new RuntimeException( "DEV ERROR - NO Content{ToGet} param with " + HistoryListType.name( type ) );
			} else {
				// contentToGet is replaced by its top content when getTopContent returns non-null;
				// otherwise it is kept as given.
				CatalogContent tc = ( null == contentToGet ) ? null : contentToGet.getTopContent();
				this.content = ( null == tc ) ? contentToGet : tc;
				this.miv = bMyInProgress;
				if ( null != lstContentToDelete && !lstContentToDelete.isEmpty() ) {
					List<CatalogContent> lstTmp = new ArrayList<>();
					
					// Nulls are dropped, and items with a topId are replaced by their top content,
					// or dropped if that is null. Duplicates by equals are kept once, in
					// first-seen order. Example: two episodes sharing one top series plus a movie
					// become [series, movie].
					for ( CatalogContent c : lstContentToDelete ) {
						if ( null == c ) { continue; }
						CatalogContent tmpC = ( null != c.topId ) ? c.getTopContent() : c;
						if ( ( null != tmpC ) && !lstTmp.contains( tmpC ) ) { lstTmp.add( tmpC ); }
					}
					this.type = Collections.unmodifiableList( lstTmp );
				} else {
					this.type = Collections.<CatalogContent>emptyList();
				}
				this.listType      = type;
			}
		}
		
		
		@Override
		public int getPriority() {
			// Priority is taken from the list type's httpMethod value.
			return HistoryListType.httpMethod( listType );
		}
		
		@Override
		public String getBody() {
			// Only list types 3 and 5 with at least one content send a body, shaped {"Ids":
			// [cacheKey, ...]}; all others send none.
			if ( ( ( 3 == listType ) || ( 5 == listType ) )
			    && ( type.size() > 0 )
			) {
				JSONArray jArr = new JSONArray();
				for ( CatalogContent c : type ) {jArr.put( c.getCacheKey( false ) );}
				JSONObject jO = new JSONObject();
				try {jO.put( "Ids", jArr );} catch ( JSONException j ) { return null; }
				return jO.toString();
			} else { return null; }
		}
		
		@Override
		public String getKey() {
			// The key is "/" plus the list type's path segment, or empty when the type has no
			// segment. List type 2 then appends its query. Example: miv false and a Series content
			// with id 42 give "/<segment>?miv=false&topContentId=42", while a non-series content
			// uses contentId instead.
			String keyPrefix = TextUtils.isEmpty( HistoryListType.pathSegment( listType ) ) ? ""
					: ( "/" + HistoryListType.pathSegment( listType ) );
			if ( 2 == listType ) {
				keyPrefix += "?miv=" + miv;
				if ( null != content ) {
					ContentType cT = content.contentType;
					if ( ( cT == ContentType.SeriesSeasoned )
					  || ( cT == ContentType.Series )
					) {
						keyPrefix += "&topContentId=" + content.id;
					} else { keyPrefix += "&contentId=" + content.id; }
				}
			}
			return keyPrefix;
		}
	}
	
	public
	UserHistoryRequest( Context context, ResponseListener<List<WatchProgress>> listener, HistoryParams history_params ) {
		super( context, -1
		         , BaseApiRequest.buildUrl( context.getResources(), com.lionsgate.norvefen.R.string.urlUserHistory, false )
		         , history_params, listener
		     );
	}
	
	/**
	 * Same request for callers that wait on a Volley RequestFuture instead of a listener.
	 */
	public
	UserHistoryRequest( Context context, RequestFuture<List<WatchProgress>> listener, HistoryParams history_params ) {
		super( context, -1
		         , BaseApiRequest.buildUrl( context.getResources(), com.lionsgate.norvefen.R.string.urlUserHistory, false )
		         , history_params, listener
		     );
	}
	
	@Override
	public boolean isEnabledWhileDeviceSleep() { return false; }
	
	@Override
	public boolean isEmptyBodyAllowed() { return true; }
	
	@Override
	public int getAuthMode() { return 2; }
	
	/**
	 * Debug info is the folded delete list, not the body.
	 */
	@Override
	public Object getDebugInfo() { return ( ( HistoryParams ) params ).type; }
	
	@Override
	public String getDescription() { return "PlayList-[" + HistoryListType.name( ( ( HistoryParams ) params ).listType ) + "]"; }
	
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
		HistoryParams historyParams = ( HistoryParams ) params;
		
		List<WatchProgress> resultList = new ArrayList<>();
		
		// Any type other than 1, 2, 3 and 4, such as 5, passes this test but not the next one, and
		// returns an empty list.
		if ( ( historyParams.listType != 3 ) && ( historyParams.listType != 4 ) ) {
			if ( ( ( historyParams.listType == 2 ) || ( historyParams.listType == 1 ) ) && ( response != null ) ) {
				JsonReader jR = new JsonReader( new StringReader( response ) );
				jR.beginArray();
				// Stops early once synchronous or aborted. An entry that fails to read fails the
				// whole list.
				while ( jR.hasNext() && !synchronous && !isCanceled() ) {
					try {
						WatchProgress item = CachedModel.readObject( jR
								, WatchProgress.class
								, /* canJSONPut == */ false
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
				
				if ( historyParams.content != null ) {
					// For a non-series content, beginParse runs only when its getSeries() value is
					// null or absent from the parsed items.
					if ( ( historyParams.content.contentType != ContentType.SeriesSeasoned )
					  && ( historyParams.content.contentType != ContentType.Series )
					) {
						if ( ( historyParams.content.getSeries() == null )
						  || !resultList.contains( historyParams.content.getSeries() )
						) { WatchProgress.beginParse( this, historyParams.content ); }
					} else {
						// A series always gets beginParse. Each of its main playable children gets
						// it under the same getSeries() test.
						WatchProgress.beginParse( this, historyParams.content );
						for ( CatalogContent cur : EntityHelper.getMainPlayableChildren( historyParams.content, null ) ) {
							if ( ( cur.getSeries() == null )
							  || !resultList.contains( cur.getSeries() )
							) { WatchProgress.beginParse( this, cur ); }
						}
					}
				} else {
					// Load the missing episode fields of the returned items
					QueryParams qp = new QueryParams();
					QueryKey includesKey = QueryKey.includesKey;
					qp.addParam( includesKey, CatalogContent.ContentField.ID, false );
					qp.addParam( includesKey, CatalogContent.ContentField.TitlePCase, false );
					qp.addParam( includesKey, CatalogContent.ContentField.PreviousID, false );
					qp.addParam( includesKey, CatalogContent.ContentField.EpisodeTitle, false );
					
					// Only non-dirty episode items that lack any of the three fields add their
					// cache key as an id key, alongside the four includes keys set above.
					for ( WatchProgress cur : resultList ) {
						if ( !cur.dirty
						  && ( null != cur.getContentInfo() )
						  && ( cur.getContentInfo().contentType == ContentType.Episode )
						) {
							if ( !cur.getContentInfo().hasAllFields( CatalogContent.ContentField.PreviousID, CatalogContent.ContentField.EpisodeTitle, CatalogContent.ContentField.TitlePCase ) ) {
								qp.addParam( QueryKey.idKey, cur.getCacheKey( false ), false );
							}
						}
					}
					// parseContents runs only if at least one id was added. Afterwards any item
					// still without content info, or whose content has no type, is marked dirty.
					if ( qp.hasParam( QueryKey.idKey ) ) {
						String loggerTag = logTag + "-" + HistoryListType.name( historyParams.listType );

						app.content.ContentRequest.parseContents( qp, loggerTag, appContext );
						for ( WatchProgress cur : resultList ) {
							if ( ( null == cur.getContentInfo() ) || !cur.getContentInfo().hasType() ) {
								if ( !cur.isRequestReady( this ) ) {
									throw new RuntimeException( "DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "
											   + synchronous + "/" + responded
									);
								} else {
									cur.dirty = true;
								}
							}
						}
					} 
				}
				
				// lv_listType_last_viewed covers list type 1 and miv calls. lv_listType_put is
				// list type 1 alone, the only case that tracks neighbours through pre and next.
				boolean lv_listType_last_viewed = ( 1 == historyParams.listType ) || historyParams.miv;
				boolean lv_listType_put         = 1 == historyParams.listType;
				
				WatchProgress pre = null;
				for ( int i  = 0; i < resultList.size(); i++ ) {
					WatchProgress cur  = resultList.get( i )
					        , next = ( lv_listType_put && ( ( i + 1 ) < resultList.size() ) ) ? resultList.get( i + 1 ) : null;
					// Each item must report isRequestReady for this request; otherwise parsing
					// stops with a RuntimeException.
					if ( !cur.isRequestReady( this ) ) {
						throw new RuntimeException( "DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "
								   + synchronous + "/" + responded
						);
					} else {
						handleLastViewed:
						{
							if ( lv_listType_last_viewed ) {
								if ( lv_listType_put ) {
									// For list type 1, lastViewedIsNull is recomputed from the raw
									// server value. For miv calls it keeps whatever value the item
									// already held.
									cur.lastViewedIsNull = ( cur.lastViewed == null );
									
									if ( cur.lastViewedIsNull ) {
										// No server value: approximate one from the neighbouring items
										if ( ( pre != null ) && ( pre.getLastViewedDate() != null ) ) {
											if ( ( next != null ) && ( next.getLastViewedDate() != null ) ) {
												// Midway between the previous and the next item
												long averageNextAndPrevious = ( pre.getLastViewedDate().getTime() + next.getLastViewedDate().getTime() ) >> 1;
												cur.heuristicDate = new Date( averageNextAndPrevious );
											} else if ( pre.getLastViewedDate() != null ) {
												// One second before the previous item
												cur.heuristicDate = new Date( pre.getLastViewedDate().getTime() - 1000L );
											} else {
												ErrorReporter.getInstance().report( new L.UnExpectedBehavior( "Entity-HistoryContent"
												            , "handleLastViewed respectNonNullValue?" + lv_listType_last_viewed
												              + ", conclude?" + lv_listType_put + ", prev:" + pre + ", next:" + next
												              + " =>>=>> Couldn't resolve heuristicLastViewed for " + cur
												) );
											}
										} else {
											// With no previous item, or one without a date, the
											// gap is stamped with the current time.
											cur.heuristicDate = new Date();
										}
										// The raw date stays null, so only heuristicDate carries
										// the approximation. The break skips the handling below.
										cur.lastViewedDate = null;
										break handleLastViewed;
									}
								}
								// Reached for list type 1 items that have a server value, and for
								// miv items: a known value clears heuristicDate, and an unknown
								// one clears lastViewedDate.
								if ( !cur.lastViewedIsNull ) {
									cur.heuristicDate = null;
								} else {
									cur.lastViewedDate = null;
								}
							} else if ( cur.lastViewedIsNull ) {
								// Outside last-viewed handling, an item flagged lastViewedIsNull
								// has both lastViewed and lastViewedDate cleared.
								cur.lastViewed     = null;
								cur.lastViewedDate = null;
							}
						}
													
						// pre is the item just handled only for list type 1; otherwise it stays
						// null.
						if ( lv_listType_put ) { pre = cur; } else { pre = null; }
					}
				}
			}
		} else if ( 4 == historyParams.listType ) {
			// List type 4 returns an empty list after reloading WatchProgress in the registry.
			ContentRegistry.getInstance().reloadTypes( appContext, WatchProgress.class );
		} else {
			// List type 3: ensureOngoing is called on the getSeries() value of each deleted
			// content, and of each main playable child of a series. The returned list is empty.
			for ( CatalogContent cur : historyParams.type ) {
				if ( cur.getSeries() != null ) { cur.getSeries().ensureOngoing( this ); }
				if ( ( cur.contentType == ContentType.SeriesSeasoned ) || ( cur.contentType == ContentType.Series ) ) {
					for ( CatalogContent c : EntityHelper.getMainPlayableChildren( cur, null ) ) {
						if ( c.getSeries() != null ) { c.getSeries().ensureOngoing( this ); }
					}
				}
			}
		}
		return resultList;
	}
}

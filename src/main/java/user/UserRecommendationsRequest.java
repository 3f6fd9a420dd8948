/*
 * Fetches the user's recommendations and reads them as a list of ScoredItem objects. Both
 * constructors build the same URL and the same fixed params, which supply the priority and an
 * empty body. parseResponse then streams the JSON array.
 */
package user;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.account.BaseModel;
import app.account.CachedModel;
import app.account.ScoredItem;
import com.android.volley.toolbox.RequestFuture;

/**
 * User recommendations request
 */
public class UserRecommendationsRequest extends ContentRequest {
    
    public static class RecommendationsParams implements BaseApiRequest.PriorityProvider, BaseApiRequest.BodyProvider {
        
        public final int type;
        
        /**
         * The argument is ignored. The check runs on a null literal, so type is always 2 and
         * getPriority returns 0.
         */
        public RecommendationsParams( String IGNORE ) {
            type = TextUtils.isEmpty( null ) ? 2 : 1;
        }
        
        @Override
        public int getPriority() { return type == 2 ? 0 : 1; }
        
        @Override
        public String getBody() { return null; }
    }
    
    public
    UserRecommendationsRequest( Context context, final ResponseListener<List<ScoredItem>> listener ) {
        super( context, -1, BaseApiRequest.buildUrl(context.getResources(), com.lionsgate.norvefen.R.string.urlUserRecommendations, false)
	             , new RecommendationsParams( null ), listener
	         );
    }
    
    public
    UserRecommendationsRequest( Context context, RequestFuture<List<ScoredItem>> listener ) {
        super( context, -1, BaseApiRequest.buildUrl(context.getResources(), com.lionsgate.norvefen.R.string.urlUserRecommendations, false)
	             , new RecommendationsParams( null ), listener
	         );
    }
    
	@Override
	public boolean isEnabledWhileDeviceSleep() { return false; }
	
	/**
	 * Also disabled while the app is in the background, in addition to device sleep.
	 */
	@Override
	public boolean isEnabledWhileAppBackground() { return false; }
	
	@Override
	public int getAuthMode() { return 2; }
    
    @Override
    public Object getDebugInfo() { return null; }
    
    @Override
    public String getDescription() { return "UserRecommendations"; }
    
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
        // Expects a non-null response holding a JSON array. Reading stops early once the request
        // is synchronous or canceled.
        JsonReader jR = new JsonReader( new StringReader( response ) );
        jR.beginArray();
        List<ScoredItem> resultList = new ArrayList<>();
        while ( jR.hasNext() && !synchronous && !isCanceled() ) {
            try {
                ScoredItem item = CachedModel.readObject( jR
						, ScoredItem.class
						, /* canJSONPut == */ true
						, /* isBase() == */ false
	            );
                if ( item != null ) {
                    resultList.add( item );
                }
            } catch ( IllegalAccessException | InstantiationException ignored ) {
	            jR.skipValue();
            }
        }
        String tag = BaseModel.TAG;
        // Remaining values are drained so that endArray succeeds after an early stop.
        while ( jR.hasNext() ) { jR.skipValue(); }
        jR.endArray();
        jR.close();
        return resultList;
    }
}

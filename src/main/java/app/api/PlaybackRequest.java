/*
 * Requests playback information for a catalog item and applies the returned session locally.
 * PlaybackParams checks which mix of action, content and session is allowed, and builds the
 * request body, cache key, tag and priority. PlaybackRequest sends them to the urlPlaybackInfo
 * endpoint and then reads a PlaySession from the response in parseResponse. Start attaches the new
 * session to its content and first stops any older session with a blocking nested Stop request.
 * Stop marks the session stopped and refreshes the watch caches. Download fills the content's
 * DownloadItem according to its numeric reason, and getHeaders asks for DASH when isDashPlatform
 * allows it.
 */
package app.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonReader;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.error.CodedError;
import com.alroto.android.starzcommon.error.DownloadCodedError;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L.UnExpectedBehavior;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.RecommenderCarousel;
import app.account.ContentRegistry;
import app.account.DownloadItem;
import model.PlaySession;
import app.account.PromotedLink;
import app.norvefen.catalog.ContentType;
import app.config.AuthManager;
import app.config.ContentRequest;
import app.config.UserCache;
import app.download.BaseDownloadManager;
import app.download.JsonCache;
import errors.ErrorDescriber;
import com.android.volley.toolbox.RequestFuture;
import player.BasePlayer;
import player.Caption;
import reporting.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackRequest extends ContentRequest
{
    /**
     * getKey appends apiValue to the request key as a path segment; CheckPIN has an empty value,
     * so getKey builds a query string for it instead.
     */
    public enum PlaybackAction
    {
        Start("start"),
        Update("update"),
        Stop("stop"),
        CheckPIN(""),
        Download("offline");

        public final String apiValue;

        PlaybackAction(String apiValueParam)
        {
            apiValue = apiValueParam;
        }
    }

    public static class PlaybackParams implements BodyProvider, Keyed, PriorityProvider, Tagged
    {
        /**
         * Start and CheckPIN need content and no session, Stop and Update need a session with no
         * forceRefresh and no pin, and Download needs a positive reason; any other mix throws a
         * RuntimeException before a field is set.
         */
        public PlaybackParams(PlaySession playSessionParam, CatalogContent contentParam, PlaybackAction actionParam, String pinParam, boolean forceRefreshParam, int reasonParam, String logTagParam)
        {
            logTag = logTagParam;

            // Sessions and content are compared by identity, so the session passed must belong to
            // that same content object.
            if (playSessionParam != null && contentParam != null && playSessionParam.content != contentParam)
                throw new RuntimeException("DEV ERROR - Constructing has inconsistent parameters : " + playSessionParam + " , " + contentParam + " , " + playSessionParam.content);

            if ((actionParam == PlaybackAction.Stop || actionParam == PlaybackAction.Update) && (playSessionParam == null || forceRefreshParam || !TextUtils.isEmpty(pinParam)))
                throw new RuntimeException("DEV ERROR - Play/Stop and Play/Update are no more valid with Content Passed , should be PlaySession - " + contentParam + " , " + playSessionParam);

            if ((actionParam == PlaybackAction.Start || actionParam == PlaybackAction.CheckPIN) && (contentParam == null || playSessionParam != null))
                throw new RuntimeException("DEV ERROR - Play/Start is not valid with PlaySession Passed , should be Content - " + contentParam + " , " + playSessionParam);

            // Only Download keeps a reason, and only a positive one: forStart's -1 becomes null,
            // while forDownload(c, pin, 0) also gives null and is rejected by the next check.
            reason = (actionParam == PlaybackAction.Download && reasonParam > 0) ? reasonParam : null;

            if (actionParam == PlaybackAction.Download && reason == null)
                throw new RuntimeException("DEV ERROR - Play/Download is not valid with NO REASON ,  Content : " + contentParam);

            content = playSessionParam != null ? playSessionParam.content : contentParam;
            // With no session passed, the content's session is looked up, so playSession and
            // sessionId can be set for a Start or Download while resumePointMs stays null.
            playSession = playSessionParam != null ? playSessionParam : contentParam.getPlaySessionChecked(true);

            action = actionParam;

            Long resumeMs;
            if (playSessionParam == null)
            {
                resumeMs = null;
            }
            else
            {
                // Example: position 90 gives 90000 ms, or 0 when the session has a
                // current spot. -1 gives -1000, so the session's resume point is used instead,
                // e.g. 42 s becomes 42000 ms. Anything still negative is clamped to 0, so
                // resumePointMs is null only when no session was passed.
                long positionMs = playSessionParam.position * 1000L;
                // a current spot on the session restarts from the beginning
                if (positionMs > 0L && playSessionParam.hasCurrentSpot())
                    positionMs = 0L;
                if (positionMs < 0L)
                    positionMs = playSessionParam.getResumePointSeconds() * 1000L;
                resumeMs = positionMs > 0L ? positionMs : 0L;
            }
            resumePointMs = resumeMs;
            pin = pinParam;

            sessionId = playSession == null ? null : playSession.id;
            forceRefresh = forceRefreshParam;
        }

        public final CatalogContent content;
        public final PlaySession playSession;
        /**
         * Null only when no session was passed, so it is always set for Stop and Update, which
         * getBody relies on when it divides it.
         */
        public final Long resumePointMs;
        public final String sessionId;
        public final PlaybackAction action;
        public final boolean forceRefresh;
        public final String pin;
        /**
         * Non-null only for Download, where it is at least 1.
         */
        public final Integer reason;
        public final String logTag;

        /**
         * A null pin leaves parentalControlPin out of the body.
         */
        public static PlaybackParams forStart(CatalogContent contentParam, String pinParam)
        {
            return new PlaybackParams(null, contentParam, PlaybackAction.Start, pinParam, false, -1, null);
        }

        public static PlaybackParams forDownload(CatalogContent contentParam, String pinParam, int reasonParam)
        {
            return new PlaybackParams(null, contentParam, PlaybackAction.Download, pinParam, false, reasonParam, null);
        }

        /**
         * The only factory that takes a session; passing null fails the constructor's Stop check.
         */
        public static PlaybackParams forStop(PlaySession playSessionParam)
        {
            return new PlaybackParams(playSessionParam, null, PlaybackAction.Stop, null, false, -1, null);
        }

        @Override
        public int getPriority()
        {
            // CheckPIN gets priority 0 and every other action gets 1; the request queue decides
            // how these values are used.
            return action == PlaybackAction.CheckPIN ? 0 : 1;
        }

        @Override
        public String getTag()
        {
            // Params from the factories have a null logTag, so forStop gives the tag "Stop+null".
            return "" + action + "+" + logTag;
        }

        @Override
        public String getBody()
        {
            // CheckPIN sends its data in the key's query string, so it has no body;
            // isEmptyBodyAllowed permits this.
            if (action == PlaybackAction.CheckPIN)
                return null;

            JSONObject jsonObj = new JSONObject();
            try
            {
                jsonObj.put("contentId", content.id);

                // Start and Download send only contentId plus an optional parentalControlPin.
                if (action == PlaybackAction.Start || action == PlaybackAction.Download)
                {
                    if (pin != null)
                        jsonObj.put("parentalControlPin", pin);
                }
                else
                {
                    // Reached for Update and Stop, where the constructor already requires a
                    // session.
                    if (playSession == null)
                    {
                        return null;
                    }

                    jsonObj.put("playbackSessionId", sessionId);
                    // Integer division truncates: 42500 ms is sent as 42 seconds.
                    jsonObj.put("mediaResumePointSeconds", resumePointMs / 1000L);
                }
            }
            catch (JSONException e)
            {
            }

            // If a put fails, the fields added so far are still returned as the body.
            return jsonObj.toString();
        }

        @Override
        public String toString()
        {
            return action + "@" + resumePointMs + "@" + (playSession == null ? content : playSession);
        }

        @Override
        public String getKey()
        {
            // Start gives "/start", Download gives "/offline", and CheckPIN gives
            // "?contentId=<id>" plus "&pin=<pin>" only when a pin is set.
            String key = "";
            if (!TextUtils.isEmpty(action.apiValue))
                key += "/" + action.apiValue;
            else
                if (action == PlaybackAction.CheckPIN)
                {
                    key += "?contentId=" + content.id;
                    if (!TextUtils.isEmpty(pin))
                        key += "&pin=" + pin;
                }
            return key;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equality is decided by sameParams, which getDependents and request matching can
            // depend on.
            return sameParams(this, obj);
        }
    }

    /**
     * Both constructors target the same URL; this one delivers to a callback listener, while the
     * RequestFuture form lets a caller block, as parseResponse does for the nested Stop.
     */
    public PlaybackRequest(Context context, ResponseListener<PlaySession> listener, PlaybackParams params)
    {
        super(context, -1, BaseApiRequest.buildUrl(context.getResources(), R.string.urlPlaybackInfo, false), params, listener);
    }
    public PlaybackRequest(Context context, RequestFuture<PlaySession> listener, PlaybackParams params)
    {
        super(context, -1, BaseApiRequest.buildUrl(context.getResources(), R.string.urlPlaybackInfo, false), params, listener);
    }

    // A request cancelled before it was sent: screen off (20004), app in background (20005), or
    // repeated within 1.5 s (20006).
    public static boolean isCancellation(VolleyError error)
    {
        final int errorCode = ErrorDescriber.getErrorCode(error);
        return errorCode == 20004 || errorCode == 20005 || errorCode == 20006;
    }

    /**
     * True for codes 1600, 1632, 1637, 1500, 1501, 1404 and 1505, or for any error ErrorDescriber
     * marks as unrecoverable; every other code gives false.
     */
    public static boolean isNonRetryableError(VolleyError error)
    {
    	boolean retVal = false;
    	int errorCode = ErrorDescriber.getErrorCode(error);
    	retVal = errorCode == 1600
		      			|| 
		      		errorCode == 1632
		      			|| 
		      		errorCode == 1637
		      			|| 
		      		ErrorDescriber.isUnrecoverable(error)
		      			|| 
		      		errorCode == 1500
		      			||
		      		errorCode == 1501
		      			||
		      		errorCode == 1404
		      			||
		      		errorCode == 1505
		      			;

    	return retVal;
    }

    @Override
	public boolean checkValidity(Context c)
    {
    	PlaybackParams pp = (PlaybackParams) params;
    	// Example: a stop that began 400 ms ago gives 400 < 1000, so the request is dropped; after
    	// 1200 ms it goes on to the base class check. markCancelled sets stoppingFrom.
    	PlaySession playSession = pp.playSession;

    	// a session that is stopped or just started stopping needs no further Stop
    	if (pp.action == PlaybackAction.Stop && (playSession == null || playSession.stopped || (System.currentTimeMillis() - playSession.stoppingFrom) < 1000))
    	{
			return false; 
		}
		return super.checkValidity(c);
    }
    
    @Override
    public boolean onLanguageChanged()
    {
    	PlaybackParams pp = (PlaybackParams) params;
    	// True only for Stop and Update; the base class decides what true means.
    	return (pp.action == PlaybackAction.Stop || pp.action == PlaybackAction.Update);
    }
    
    @Override
    public boolean isEnabledWhileAppBackground()
    {
    	PlaybackParams pp = (PlaybackParams) params;
    	// Stop, Update and Download may run while the app is in the background; Start and CheckPIN
    	// may not. isEnabledWhileDeviceSleep applies the same rule.
    	return ( pp.action == PlaybackAction.Stop || pp.action == PlaybackAction.Update || pp.action == PlaybackAction.Download);
    }

    @Override
    public boolean isEnabledWhileDeviceSleep()
    {
    	PlaybackParams pp = (PlaybackParams) params;
    	return ( pp.action == PlaybackAction.Stop || pp.action == PlaybackAction.Update || pp.action == PlaybackAction.Download);
    }
    
    @Override
	public int getAuthMode()
    {
		// Auth mode 1 when no user is authenticated, otherwise 2; the base class reads these
		// values.
		if(!AuthManager.getInstance().isAuthenticated())
		{
			return 1;
		}
		return 2;
	}
    
    @Override
    public boolean isEmptyBodyAllowed()
	{
		return true;
	}

    @Override
    public Collection getDependents(Collection allRequestsCol)
    {
        // Another PlaybackRequest depends on this one when it has the same session object and the
        // same action, for example two Stop requests for one session.
        Set<BaseApiRequest<?>> dependents = new HashSet<BaseApiRequest<?>>();
        PlaybackParams pp = (PlaybackParams) this.params;

        for (Object otherObj : allRequestsCol)
        {
            BaseApiRequest<?> otherReq = (BaseApiRequest<?>) otherObj;
            if (otherReq == this)
                continue;

            if (otherReq instanceof PlaybackRequest)
            {
                PlaybackParams otherPp = (PlaybackParams) otherReq.params;
                if (otherPp.playSession == pp.playSession &&
                        otherPp.action == pp.action)
                    dependents.add(otherReq);
            }
        }

        // Returns a shared immutable empty set when nothing matches, so callers must not add to
        // the result.
        if (dependents.isEmpty())
            return Collections.emptySet();
        else
            return dependents;
    }

    @Override
    public void markCancelled()
    {
    	// Cancelling a Stop still records the stop locally. Setting stoppingFrom makes
    	// checkValidity reject any further Stop for 1000 ms, and the session is then released from
    	// its content with its resume state cleared.
    	cancelled = true;
    	
    	PlaybackParams pp = (PlaybackParams) params;
    	if (pp.action == PlaybackAction.Stop)
    	{
    		final PlaySession ps = pp.playSession;
    		if (ps != null)
    		{
    			if (!PlaybackRequest.class.equals(PlaybackRequest.class))
    				throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + synchronous + "/" + responded);

    			PlaybackAction state = getPlayState();
    			if (state != PlaybackAction.Stop)
    				throw new RuntimeException("DEV ERROR - markStopped called from " + state);

    			ps.stoppingFrom = System.currentTimeMillis();
    			CatalogContent content = ps.content;
    			if (content != null)
    			{
    				content.releasePlaySession(this, ps);
    				ps.content.setResumeState(null, 0L, false);
    			}
    		}
    	}
    }
    
    public PlaybackAction getPlayState()
    {
    	// Null when the request has no params; otherwise the action the request was built with.
    	if (params == null)
    		return null;
    	else
    		return ((PlaybackParams) params).action;
    }

    @Override
    public VolleyError createCustomError(String responseBody, int statusCode, Map headers, VolleyError originalError)
    {
        // Returns null unless a Download failed with 403 or 415 and its body holds both a coded
        // error and a downloadRestriction object. A failed Stop still marks its session stopped,
        // so later Stop requests for it fail checkValidity.
        VolleyError toError = null;
        PlaybackParams pp = (PlaybackParams) params;
        PlaySession playSession = pp.playSession;

        if (playSession != null && pp.action == PlaybackAction.Stop)
        {
            playSession.markStopped(this);
        }
        else
        {
            if (pp.action == PlaybackAction.Download && (statusCode == HttpURLConnection.HTTP_FORBIDDEN || statusCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) &&
                    !TextUtils.isEmpty(responseBody))
            {
                try
                {
                    // A body that is not valid JSON, or that the parser rejects, leaves toError
                    // null.
                    CodedError ce = ErrorDescriber.parseCodedError(responseBody, originalError, this);
                    JSONObject jsonObj = new JSONObject(responseBody);
                    if (ce != null)
                    {
                        JSONObject restrictionJson = jsonObj.optJSONObject("downloadRestriction");

                        if (restrictionJson != null)
                        {
                            DownloadCodedError dce = new DownloadCodedError(ce, restrictionJson);
                            if (dce.errorCode != "NA")
                            {
                                toError = dce;
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                }
                catch (IllegalArgumentException e)
                {
                }
            }
        }
        return toError;
    }
    
	@Override
	public Object parseResponse(String result) throws IOException
	{
        // Holds the session parsed from the response; it stays null when the body is empty or
        // cannot be read.
        PlaySession skin = null;
        Map<String, String> headers = null;

        PlaybackParams pp = ((PlaybackParams) params);
        PlaySession playSession = pp.playSession;
        
        String origId = null;

        // For Stop, the session is marked stopped before the body is parsed. An empty body or a
        // literal "null" then returns the existing session unchanged, and otherwise origId keeps
        // its id so a changed id can be reported.
        if (pp.action == PlaybackAction.Update || pp.action == PlaybackAction.Stop)
        {
            if (playSession != null && pp.action == PlaybackAction.Stop)
            {
                playSession.markStopped(this);

                // Assumes the stopped session has content; only trackable content updates series
                // progress and the watch lists.
                if (playSession.content.contentType.trackable)
                {
                    if ((pp.content != null))
                    {
                        if (pp.content.getSeries() != null)
                        {
                            pp.content.getSeries().ensureOngoing(this);
                        }
                        if (pp.content.getTopContent() != null && pp.content.getTopContent().getSeries() != null)
                        {
                            pp.content.getTopContent().getSeries().ensureOngoing(this);
                        }
                        
                        // Watch history is invalidated only for episodes, while continue-watching
                        // is invalidated and refreshed after every trackable Stop.
                        if(pp.content.contentType == ContentType.Episode)
                        {
                        	UserCache.getInstance().historyMiv.invalidate();
                        }
                    }

                    UserCache.getInstance().continueWatching.invalidate();
                    UserCache.getInstance().continueWatching.refresh();
                }
            }

            if (TextUtils.isEmpty(result) || result.trim().equalsIgnoreCase("null"))
            {
                return playSession;
            }

            if (playSession != null)
                origId = playSession.id;
        }
        else
        {
            // fetch the next / previous entries of the content when they are missing or incomplete
            CatalogContent content = pp.content;
            if (content != null)
            {
                // A neighbour counts as resolved when it has no id, or when its content is loaded
                // and complete. For example, a next id whose content is incomplete triggers the
                // fetch.
                boolean nextResolved = content.getValidNextId() == null || (content.getNextContent() != null && !content.getNextContent().isIncomplete());
                boolean previousResolved = content.previousId == null || (content.getPreviousContent() != null && !content.getPreviousContent().isIncomplete());
                if (!nextResolved || !previousResolved)
                {
                    // A single query asks only for the listed fields and adds one idKey for each
                    // unresolved neighbour, so both neighbours come back in one request when both
                    // are missing.
                    app.content.ContentRequest.QueryParams query = new app.content.ContentRequest.QueryParams();
                    app.content.ContentRequest.QueryKey<CatalogContent.ContentField> select = app.content.ContentRequest.QueryKey.includesKey;
                    query.addParam(select, CatalogContent.ContentField.ID, false);
                    query.addParam(select, CatalogContent.ContentField.Type, false);
                    query.addParam(select, CatalogContent.ContentField.TopID, false);
                    query.addParam(select, CatalogContent.ContentField.NextID, false);
                    query.addParam(select, CatalogContent.ContentField.PreviousID, false);
                    query.addParam(select, CatalogContent.ContentField.Order, false);
                    query.addParam(select, CatalogContent.ContentField.Title, false);
                    query.addParam(select, CatalogContent.ContentField.TitlePCase, false);
                    query.addParam(select, CatalogContent.ContentField.ReleaseYear, false);
                    query.addParam(select, CatalogContent.ContentField.ReleaseYearMin, false);
                    query.addParam(select, CatalogContent.ContentField.ReleaseYearMax, false);
                    query.addParam(select, CatalogContent.ContentField.Duration1, false);
                    query.addParam(select, CatalogContent.ContentField.Duration2, false);
                    query.addParam(select, CatalogContent.ContentField.CreditTime, false);
                    if (!nextResolved)
                        query.addParam(app.content.ContentRequest.QueryKey.idKey, Long.parseLong(content.getValidNextId()), false);
                    if (!previousResolved)
                        query.addParam(app.content.ContentRequest.QueryKey.idKey, Long.parseLong(content.previousId), false);
                    app.content.ContentRequest.parseContents(query, this.logTag, this.appContext);
                }
            }
        }

        if (!TextUtils.isEmpty(result))
        {
            final java.io.Reader reader = new StringReader(result);
            JsonReader jsonreader = new JsonReader(reader);

            try {
                // Any failure while reading the session is caught and leaves skin null, so a Stop
                // then reaches the final branch and is still marked stopped.
                skin = CachedModel.readObject(jsonreader, PlaySession.class, false, false);
            } catch (Exception e) {
                skin = null;
            }
            jsonreader.close();
        }
        
        if (skin != null)
        {
            // A changed session id is only reported, with case ignored in the comparison; the new
            // session is still used.
            if (origId != null && skin.id != null && !origId.equalsIgnoreCase(skin.id))
                ErrorReporter.getInstance().report(new UnExpectedBehavior(this.logTag, "parseResponse-(" + pp.action + "," + pp.content + ")" + " SessionId changed ! old : " + playSession + " , new : " + skin));

            if (pp.action == PlaybackAction.Start)
            {
                PlaySession startNewPlaySession = skin;
                // The SpoolUp carousel is reloaded for the content before its sessions are
                // switched.
                RecommenderCarousel.CarouselType.SpoolUp.reloadWith(this, startNewPlaySession.content, null);

                // the content still holds another session: stop it before this one starts
                if (startNewPlaySession.content.getPlaySession() != startNewPlaySession && startNewPlaySession.content.getPlaySession() != null)
                {
                    // The nested Stop is enqueued and this parsing thread waits for it through the
                    // future; interruption and failure are ignored, so the Start goes on either
                    // way.
                    RequestFuture<PlaySession> listener = RequestFuture.newFuture();
                    PlaybackRequest u = new PlaybackRequest(appContext,listener,PlaybackRequest.PlaybackParams.forStop(startNewPlaySession.content.getPlaySession()));

                    RequestManager.instance.enqueue(null, u);
                    try
                    {
                        listener.get();
                    }
                    catch (InterruptedException | ExecutionException e)
                    {
                    }
                }

                String contentPin = pp.pin;
                // Readiness is checked here and again after the session switch, and either failure
                // throws instead of returning a session.
                if (!startNewPlaySession.isRequestReady(this))
                {
                    throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + synchronous + "/" + responded);
                }
                if (startNewPlaySession.stopped)
                    throw new RuntimeException("DEV ERROR - what crap is that");
                startNewPlaySession.stopped = false;

                PlaybackAction state = getPlayState();
                if (state != PlaybackAction.Start)
                    throw new RuntimeException("DEV ERROR - markStarted called from " + state);

                // The pin sent with the Start is kept on the new session as its label.
                startNewPlaySession.sessionLabel = contentPin;

                CatalogContent entity = startNewPlaySession.content;
                if (entity != null && getPlayState() == PlaybackAction.Start)
                {
                    // A previous session that is neither stopped nor stopping is reported unless
                    // the player is in picture-in-picture mode, and it is replaced anyway.
                    if (entity.playSession != null && !entity.playSession.stopped && !entity.playSession.hasStoppingFrom())
                    {
                        if (!BasePlayer.getInstance().isInPipMode())
                            ErrorReporter.getInstance().report(new UnExpectedBehavior("Entity-Content", "putPlaySession previous still active ! pip?" + BasePlayer.getInstance().isInPipMode() + " ,, previous:" + entity.playSession + " , new:" + startNewPlaySession));
                    }
                    // A previous session that is already stopped is removed from the
                    // ContentRegistry before the content points at the new one.
                    if (entity.playSession != null && entity.playSession != startNewPlaySession && entity.playSession.stopped)
                        ContentRegistry.getInstance().unregister(entity.playSession);

                    entity.playSession = startNewPlaySession;
                }

                // A non-DASH session returned to a DASH request is only reported, together with
                // both sets of headers; if getHeaders fails, the request headers are logged as
                // null.
                if (isDashPlatform() && !startNewPlaySession.isDash())
                {
                    try
                    {
                        headers = getHeaders();
                    }
                    catch (AuthFailureError authFailureError)
                    {
                    }

                    ErrorReporter.getInstance().report(new UnExpectedBehavior(this.logTag, "parseResponse Result in SmoothSreaming/PlayReady for Dash/Widevine Request ! " + "result-playSession : " + startNewPlaySession + " , requestHeaders : " + headers + " , responseHeaders : " + responseHeaders));
                }

                if (!startNewPlaySession.isRequestReady(this))
                {
                    throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + synchronous + "/" + responded);
                }

                // the preroll may hold links without a promoted content
                boolean promotedCont = false;
                if(startNewPlaySession.preroll != null)
                {
                	 for(PromotedLink pl:startNewPlaySession.preroll.links)
                     {
                     	if(pl.getPromotedContent() != null)
                     	{
                     		promotedCont = true;
                     		break;
                     	}
                     }
                }
                // The queue is invalidated only when a preroll link carries promoted content, the
                // user is authenticated, and the queue has already loaded.
                if(promotedCont)
                {
                	 if (AuthManager.getInstance().isAuthenticated() && UserCache.getInstance().queue.isLoaded())
                     {
                     	UserCache.getInstance().queue.invalidate();
                     }
                }
            }
            else
                if (pp.action == PlaybackAction.Stop)
                {
                    // A Stop whose body holds a session also marks that parsed session stopped.
                    skin.markStopped(this);
                }
                else
                    if (pp.action == PlaybackAction.Download)
                    {
                        // A download session is never played directly: it is marked stopped and
                        // forDownload, then released from its content. If the request is not ready
                        // or the state is not Download, a RuntimeException is thrown.
                        if (skin.isRequestReady(this))
                        {
                            if (getPlayState() == PlaybackAction.Download)
                            {
                                skin.stopped = true;
                                skin.forDownload = true;
                                if (skin.content != null)
                                    skin.content.releasePlaySession(this, skin);
                            }
                            else
                            {
                            	StringBuilder sb = new StringBuilder();
                            	sb.append("DEV ERROR - markStopped called from ").append(getPlayState());
                            	throw new RuntimeException(sb.toString());
                            }
                        }
                        else
                        {
                            StringBuilder sb = new StringBuilder();
                            sb.append("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? ").append(synchronous).append("/").append(responded);
                            throw new RuntimeException(sb.toString());
                        }

                        String downloadPin = pp.pin;
                        // Unboxing is safe here because the constructor requires a reason for
                        // Download.
                        int reason = pp.reason;

                        BaseDownloadManager dm = BaseDownloadManager.instance;
                        DownloadItem item = dm.getDownloadItem(skin.content);
                        // Reasons 1 and 5 store the media URL, resume point and pin. They start
                        // one uncached FileSaveRequest per caption, save the cover, and save the
                        // linked item's cover when the content has a topId.
                        if (reason == 1 || reason == 5)
                        {
                            item.tag = skin.getMediaUrl();
                            item.resumePosition = skin.getResumePointSeconds();
                            item.pin = downloadPin;

                            List<Caption> captions = skin.getCaptions(this.appContext);

                            for (Caption ca : captions)
                            {
                                String resolvedUrl = ca.getResolvedUrl();
                                FileSaveRequest fsr = new FileSaveRequest(PlaybackRequest.this, 0, resolvedUrl, null, ca, item);
                                fsr.setShouldCache(false); 
                                RequestManager.instance.enqueue(null, fsr);
                            }

                            ImageHelper.saveCoverToFile(item, this.appContext, this.logTag);
                            if (!TextUtils.isEmpty(item.getContentMetadata().topId))
                            {
                                ImageHelper.saveCoverToFile(item.getLinkedItem(), this.appContext, this.logTag);
                            }
                        }

                        if (reason == 1 || reason == 2 || reason == 4)
                        {
                            // Reasons 1, 2 and 4 copy the expiry-after-play value and the
                            // mild-expiry flag while holding the item's lock. Reasons 2 and 4 also
                            // clear both expiration windows and set a new expiration; only reason
                            // 2 resets downloadedTime as well as lastUsedTime.
                            synchronized (item)
                            {
                                item.secondsToExpireAfterPlay = skin.downloadExpiryAfterPlay;
                                item.flagged = skin.downloadExpiryMild;

                                if (reason == 2 || reason == 4)
                                {
                                    item.expirationAfterDownload = null;
                                    item.expirationAfterPlay = null;
                                    if (reason == 2)
                                    {
                                        item.downloadedTime = item.lastUsedTime = System.currentTimeMillis();
                                    }
                                    else
                                    {
                                        item.lastUsedTime = System.currentTimeMillis();
                                    }
                                    item.expiration = skin.downloadExpiry;
                                }
                            }

                            // A reason 4 renewal of a mildly expired item puts it back into the
                            // finished-download state at 100 percent with no expiry reason. The
                            // item is persisted, listeners are notified, and the manager's active
                            // content is cleared.
                            if (reason == 4 && item.flagged && item.isExpired2())
                            {
                                BaseDownloadManager manager = BaseDownloadManager.instance;
                                if (!item.flagged)
                                    throw new RuntimeException("DEV ERROR - Not Supposed to be Mild Expire - " + item);

                                item.startedDownload = true;
                                item.downloaded = true;

                                item.expiredReason = 0;
                                item.progressPercent = 100;
                                item.queued = false;
                                item.deferDownload = false;

                                manager.persistDownload(item);
                                manager.notifyDownloadChanged(item, "processRenewDownload");
                                manager.activeContent = null;
                            }
                        }

                        // The player is told of the response before the item is handed to
                        // JsonCache.
                        BasePlayer.getInstance().loadManifest(skin, reason);

                        // Runs for every Download reason, so the item is cached even when only the
                        // player was updated.
                        JsonCache.saveToCache(this.appContext, item);
                    }

        }
        else if(playSession != null && pp.action == PlaybackAction.Stop){
        	// No session could be read from the body, but a Stop still marks the original session
        	// stopped.
        	playSession.markStopped(this);
        }

		return skin;
	}

	@Override
	public Object getDebugInfo()
	{
		// For example, a Start gives "Start/" followed by the content's string form.
		return ((PlaybackParams)params).action + "/" + ((PlaybackParams)params).content;
	}
	
	@Override
	public String getDescription()
	{
		return "Playback-[" + ((PlaybackParams)params).action + "]";
	}

	public final boolean isDashPlatform()
	{
		// Example: a phone or tablet without forceRefresh is DASH, while the same device with
		// forceRefresh falls through to the TV checks and returns false.
		if(!AppUtils.isTv && !((PlaybackParams) params).forceRefresh)
		{
			return true;
		}
        if (AppUtils.isTv)
        {

            // On TV, the MIBOX3 model always counts as DASH.
            if ("MIBOX3".equals(Build.MODEL))
                return true;

            // SHIELD
            if (Build.MANUFACTURER.equals("NVIDIA") && Build.MODEL.contains("SHIELD"))
            {
                String swVersion = "";
                try
                {
                    // Reads ro.build.version.ota through the SystemProperties class by reflection;
                    // any failure leaves an empty version string.
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    java.lang.reflect.Method get = c.getMethod("get", String.class);
                    swVersion = (String) get.invoke(c, "ro.build.version.ota");
                }
                catch (Exception e)
                {
                    swVersion = "";
                }

                // firmware older than 5.2
                boolean isOldVersion = false;
                // The version is split on dots and parentheses, so "5.1.0" gives 5 and 1 and is
                // old, "4.9" is old, and "5.2.0" or "6.0" is not.
                String[] swVersionData = swVersion.split("[\\(\\)\\.]");
                if (Integer.valueOf(swVersionData[0]) <= 5 && (Integer.valueOf(swVersionData[0]) != 5 || Integer.valueOf(swVersionData[1]) < 2))
                    isOldVersion = true;

                if (isOldVersion)
                    return true;
            }
        }
		return false;
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> mp = super.getHeaders();
		final PlaybackParams pp = (PlaybackParams) params;

		// DASH override headers are added only for Start and Download, and only on devices where
		// isDashPlatform is true.
		if(isDashPlatform() && (pp.action == PlaybackAction.Start || pp.action == PlaybackAction.Download) )
		{
			// Requires the base class to return a HashMap, since the headers are added by casting
			// to it.
			HashMap<String, String> hm = (HashMap<String, String>) mp;
			hm.put("X-PLAY-OSTYPE-OVERRIDE", "AndroidDash");
			hm.put("X-PLAY-PLATFORMTYPE-OVERRIDE", "TABLETDASH");
		}
		
		return mp;
	}
}

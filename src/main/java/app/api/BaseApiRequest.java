/*
 * Abstract Volley request base for the app's API calls: it builds headers, URL, HTTP method and
 * body from its RequestParams, decodes plain or gzip responses and leaves parsing to subclasses
 * through parseResponse. Results reach a ResponseListener, a blocking RequestFuture, or both.
 * parseNetworkResponse may call onResult while parsing, and deliverResponse and deliverError later
 * call onSuccess or onError and complete the future. parseNetworkError turns failures into coded
 * errors and can start the app's offline reset. Callers can run checkValidity and checkRepetitive
 * before sending, and the repetition check keeps a static map of recent request times shared by
 * every instance.
 */
package app.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.alroto.handheld.StarzApplication;
import com.alroto.android.starzcommon.error.CodedError;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;
import user.DeviceIdRequest;
import errors.ErrorDescriber;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.AppSessionManager;
import app.config.UserCache;
import app.account.DeviceId;
import reporting.ErrorReporter;
import app.debugsettings.DebugSettingsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public abstract class BaseApiRequest<T> extends com.android.volley.Request<T>
{
    /**
     * Returned by getBodyContentType for every request; it evaluates to "application/json;
     * charset=UTF-8".
     */
    public static final String JSON_CONTENT_TYPE = String.format("application/json; charset=%s", "UTF-8");

    /**
     * Shared by all instances. Each key is the class simple name, "+", and the params tag, and
     * each value is the createdAt time in milliseconds. checkRepetitive reads and writes it inside
     * a lock on the map itself.
     */
    public static final Map<String, Long> lastRequestTimes = new ConcurrentHashMap<>();

    /**
     * SimpleDateFormat is not thread-safe and this instance is shared, so every use here
     * synchronizes on it. The static block sets it to UTC. It formats the If-Modified-Since header
     * and the debug cache dates.
     */
    public static final SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /**
     * Formats the RequestTime field of the auth token in UTC. Milliseconds follow the seconds and
     * a trailing literal Z. It is created in the static block and locked while in use.
     */
    public static final SimpleDateFormat REQUEST_TIME_FORMAT;

    /**
     * Milliseconds spent choosing and building the result in parseNetworkResponse, not counting
     * body decoding. getNetworkTime subtracts it from totalDuration.
     */
    public long parseDuration;

    public long totalDuration;

    /**
     * Character count of the decoded body string, or 0 when there was no body, as on a 304.
     */
    public long responseLength;

    /**
     * Byte count of the raw, possibly compressed response data, or 0 when the data is null.
     */
    public long requestLength;

    /**
     * In the gzip path it grows by two per character read, an estimate of the in-memory string
     * size. In the plain path it is set to the raw byte count.
     */
    public long decodedLength;

    public boolean decoded;

    /**
     * HTTP status of the last response that passed through parseNetworkResponse.
     */
    public int statusCode;

    /**
     * Base URL. getUrl may rewrite it or append a key before Volley uses it.
     */
    public String url = null;

    /**
     * When false, checkRepetitive still rejects the duplicate but sends no error report.
     */
    public boolean logCancellations = true;

    /**
     * Epoch milliseconds for the If-Modified-Since header. hasModifiedSince treats null, 0 and
     * negative values as unset.
     */
    public Long ifModifiedSince = null;

    /**
     * Only markCancelled sets this flag; Volley's own cancel state is separate.
     */
    public boolean cancelled = false;

    /**
     * True only for a 304 reply to a request that supports If-Modified-Since and had a value set.
     * In that case the body is not decoded and onSuccess receives the flag.
     */
    public boolean notModified = false;

    /**
     * stop and cancel read this to choose how a pending future ends: a TimeoutError when false, a
     * notifyAll wake-up when true.
     */
    public boolean synchronous = false;

    /**
     * Set as soon as either parse method runs, so it shows that the server or the network layer
     * answered.
     */
    public boolean responded = false;

    /**
     * Cache entry Volley parsed from the response headers. It is returned with the success result
     * so Volley can cache it. getCacheTtl reads its ttl.
     */
    public com.android.volley.Cache.Entry cacheEntry = null;

    /**
     * Holds the response headers only while parseResponse or getEmptyResponse runs, so subclasses
     * can read them. It is reset to null after a successful parse.
     */
    public Map<String, String> responseHeaders = null;

    /**
     * Returned by getErrorListener. It forwards to the listener and the future.
     */
    public com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            BaseApiRequest<T> request = BaseApiRequest.this;
            ResponseListener<T> currentListener = request.listener;
            // Unlike deliverError, this path calls onError without first asking the listener's
            // accept.
            if (currentListener != null)
            {
                currentListener.onError(volleyError, request.params);
            }
            com.android.volley.toolbox.RequestFuture<T> waiter = BaseApiRequest.this.syncWaiter;
            if (waiter != null)
            {
                waiter.onErrorResponse(volleyError);
            }
        }
    };

    /**
     * The class simple name plus "-A" for listener requests, "-S" for future-only requests or
     * "-AS" for both. It tags reports and the log key in checkRepetitive.
     */
    public final String logTag;

    /**
     * checkRepetitive compares this construction time with earlier entries, so a request's age
     * counts from creation, not from when it is sent.
     */
    public final long createdAt;

    /**
     * Stores the application context rather than the caller's context, so the request does not
     * hold an Activity.
     */
    public final Context appContext;

    /**
     * release clears it, and later deliveries then skip the listener.
     */
    public ResponseListener<T> listener;

    /**
     * Future that synchronous callers block on. cancel clears it so it is completed at most once
     * from that path.
     */
    public com.android.volley.toolbox.RequestFuture<T> syncWaiter;

    public RequestParams params;

    /**
     * Both formats are set to UTC once, before any instance uses them.
     */
    static
    {
        HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        REQUEST_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
        REQUEST_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Constructor for listener-only requests. The error listener passed to Volley is null because
     * getErrorListener returns the errorListener field instead. n is the Volley method code, which
     * getMethod may override.
     */
    public BaseApiRequest(final Context context, final int n, final String url, final RequestParams params, final ResponseListener<T> listener)
    {
        super(n, null, null);
        this.logTag = getClass().getSimpleName() + "-A";
        this.createdAt = System.currentTimeMillis();
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.syncWaiter = null;
        this.params = params;
        this.url = url;
        this.getUrl();
        Objects.toString(this.getDebugInfo());
    }

    /**
     * Compares the params of two requests for equivalence. They must be the same class, their
     * Keyed keys must match ignoring case, and their PriorityProvider values must be equal. Both
     * null counts as equal, one null does not. Example: keys "AbC" and "abc" match, but a key of
     * "abc" against null returns false. The casts of p2 are safe because the classes were checked
     * first.
     */
    public static boolean sameParams(final RequestParams p1, final Object p2)
    {
        if (p1 == null && p2 == null)
        {
            return true;
        }
        if (p1 != null && p2 != null)
        {
            if (!p1.getClass().equals(p2.getClass()))
            {
                return false;
            }
            if (p1 instanceof Keyed)
            {
                final String key = ((Keyed) p1).getKey();
                final String key2 = ((Keyed) p2).getKey();
                if ((key == null && key2 != null) || (key != null && key2 == null))
                {
                    return false;
                }
                if (key != null && key2 != null && !key.equalsIgnoreCase(key2))
                {
                    return false;
                }
            }
            if (p1 instanceof PriorityProvider)
            {
                final PriorityProvider provider = (PriorityProvider) p1;
                final PriorityProvider provider2 = (PriorityProvider) p2;
                if (provider.getPriority() != provider2.getPriority())
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String buildUrl(final Resources resources, final int n, final boolean b)
    {
        String url = AppConfig.getInstance().configuration.getData()
                .getAuthUrl(!(AppConfig.getInstance().configuration.getCached(true) == null) && !b ? null : resources);
        if (!TextUtils.isEmpty(url) && !url.endsWith("/"))
        {
            url = url + "/";
        }
        return resources.getString(n, url != null && url.contains("http://") ? url.replace("http://", "https://") : url,
                String.valueOf(
                        resources.getInteger(com.lionsgate.norvefen.R.integer.authApiVersion)));
    }

    /**
     * Returns null when no configuration is cached. Otherwise it fills string resource n with the
     * configuration's catalogPartnerUrl.
     */
    public static String buildUserUrl(final Resources resources, final int n)
    {
        final app.account.AppConfig accountConfig;
        if (AppConfig.getInstance().configuration.getCached(true) == null)
        {
            accountConfig = null;
        }
        else
        {
            accountConfig = AppConfig.getInstance().configuration.getData();
        }
        if (accountConfig == null)
        {
            return null;
        }
        return resources.getString(n, accountConfig.catalogPartnerUrl);
    }

    /**
     * Order matters here. The error body is decoded and described first. A non-null
     * createCustomError result wins outright. Offline handling then runs. Errors that carry a
     * response return the described backend error or the original. All other errors become a
     * CodedError, with 20002 as the fallback.
     */
    @Override
    public final VolleyError parseNetworkError(final VolleyError volleyError)
    {
        responded = true;
        final com.android.volley.NetworkResponse response = volleyError.networkResponse;
        // A status of -1 marks a failure with no HTTP response, such as a connection error.
        final int code = response == null ? -1 : response.statusCode;
        final Map<String, String> headers;
        if (response == null)
        {
            headers = null;
        }
        else
        {
            headers = response.headers;
        }
        String decodeBody;
        if (response != null)
        {
            try
            {
                // A body that cannot be decoded is treated as absent, so the error path itself
                // never fails on a bad body.
                decodeBody = decodeBody(response);
            }
            catch (ParseError ex)
            {
                decodeBody = null;
            }
        }
        else
        {
            decodeBody = null;
        }
        final VolleyError decodeErrorResponse = ErrorDescriber.decodeErrorResponse(decodeBody, volleyError, this);
        final VolleyError customError = createCustomError(decodeBody, code, headers, volleyError);
        ErrorDescriber.checkError(volleyError);
        AppUtils.notImplemented();
        getUrl();
        getMethod();
        Objects.toString(decodeErrorResponse);
        Objects.toString(getDebugInfo());
        Objects.toString(headers);
        // A subclass-specific error skips offline handling and error reporting entirely.
        if (customError != null)
        {
            return customError;
        }
        // A transport failure in either the original or the described error counts as a network
        // error.
        final boolean networkError = ErrorDescriber.isNetworkError(volleyError) || ErrorDescriber.isNetworkError(decodeErrorResponse);
        offlineCheck:
        {
            // Offline handling runs for network errors and for errors for which
            // ErrorDescriber.getCharset yields 1421.
            if (networkError || ErrorDescriber.getCharset(volleyError) == 1421 || ErrorDescriber.getCharset(decodeErrorResponse) == 1421)
            {
                // The hand-over is tried only while the app is in the foreground, not already
                // offline, and the subclass does not report a language change.
                if (AppUtils.isTrackerResumed() && !AppUtils.isOfflineMode() && !onLanguageChanged())
                {
                    final Context context = AppUtils.appContext;
                    final Activity currentActivity;
                    // The visible activity is looked up only when the application object is a
                    // TrackerHost, so that the current screen can be compared with the offline
                    // screen class.
                    if (context instanceof AppUtils.TrackerHost)
                    {
                        currentActivity = ((AppUtils.TrackerHost) context).getTracker().getVisibleActivity(true);
                    }
                    else
                    {
                        currentActivity = null;
                    }
                    final Class<?> offlineActivityClass = ((StarzApplication) AppUtils.appContext).getOfflineActivityClass();
                    // Hand over to offline handling when already on the offline screen, for backend errors,
                    // or when the device is in airplane mode without Wi-Fi
                    if ((offlineActivityClass != null && currentActivity != null ? offlineActivityClass.equals(currentActivity.getClass()) : false)
                            || !networkError
                            || !((WifiManager) AppUtils.appContext.getSystemService("wifi")).isWifiEnabled()
                            && Settings.System.getInt(AppUtils.appContext.getContentResolver(), "airplane_mode_on", 0) != 0)
                    {
                        // clearAndReset receives whether this was a network error. When it returns
                        // true the error is returned at once, the described backend error taking
                        // precedence.
                        if (AppSessionManager.clearAndReset(appContext, networkError))
                        {
                            return decodeErrorResponse != null ? decodeErrorResponse : volleyError;
                        }
                        // Leaving the labelled block skips the background report below and
                        // continues to the status-based result.
                        break offlineCheck;
                    }
                }
                // In the background or offline mode, requests that do not require offline handling
                // only report the unexpected state. The error then continues to the normal result.
                if ((!AppUtils.isTrackerResumed() || AppUtils.isOfflineMode()) && !requiresOfflineHandling())
                {
                    ErrorReporter.getInstance()
                            .report(new L.UnExpectedBehavior(logTag,
                                    new StringBuilder("parseNetworkError isNeedOfflineMode:true , isAppUIForeground:")
                                            .append(AppUtils.isTrackerResumed()).append(" , isAppOfflineMode:")
                                            .append(AppUtils.isOfflineMode()).append(" -- ").append(this)
                                            .append(" - backendError : ").append(decodeErrorResponse).toString(), volleyError));
                }
            }
        }
        // For an HTTP error response that checkError does not flag, the described backend error is
        // preferred. When it carries the notification flag, all user caches reload first.
        if (volleyError.networkResponse != null && !ErrorDescriber.checkError(volleyError))
        {
            if (decodeErrorResponse != null)
            {
                if (ErrorDescriber.isNotificationEnabled(decodeErrorResponse))
                {
                    UserCache.reloadAll(true, true);
                }
                return decodeErrorResponse;
            }
            return volleyError;
        }
        final CodedError codedError = ErrorDescriber.getCodedError(volleyError);
        // Errors without a response, or flagged by checkError, end as a CodedError: the one
        // ErrorDescriber extracts, or a new one with code 20002.
        return codedError == null ? new CodedError(volleyError, 20002, null, null) : codedError;
    }

    /**
     * Runs on Volley's network thread. It records status and cache headers, decodes the body
     * unless it got a 304 for a conditional request, chooses between an empty and a parsed result,
     * and can notify the listener before Volley delivers. Decode and parse failures become
     * ParseError responses.
     */
    @Override
    public com.android.volley.Response<T> parseNetworkResponse(final com.android.volley.NetworkResponse response)
    {
        responded = true;
        // All three conditions are required. A 304 to a request that sent no If-Modified-Since is
        // treated like any other response.
        notModified = response.statusCode == 304 && supportsIfModifiedSince() && ifModifiedSince != null;
        final com.android.volley.Cache.Entry entry = cacheEntry = com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response);
        if (AppUtils.isDebug && entry != null)
        {
            final SimpleDateFormat dateFormat = HTTP_DATE_FORMAT;
            // Locked because the formatter is shared with other requests and with getHeaders.
            synchronized (dateFormat)
            {
                final String etag = cacheEntry.etag;
                dateFormat.format(new Date(cacheEntry.lastModified));
                dateFormat.format(new Date(cacheEntry.serverDate));
                final long softTtl = cacheEntry.softTtl;
                System.currentTimeMillis();
                Objects.requireNonNull(cacheEntry);
                System.currentTimeMillis();
                Objects.toString(cacheEntry.responseHeaders);
            }
        }
        this.cacheEntry = this.cacheEntry;
        statusCode = response.statusCode;
        String body;
        // Decoding is skipped on a not-modified reply, so body is null only in that case.
        if (!notModified)
        {
            try
            {
                body = decodeBody(response);
            }
            catch (ParseError ex)
            {
                return com.android.volley.Response.error(ex);
            }
        }
        else
        {
            body = null;
        }
        // Timing starts after decoding, so parseDuration measures only result construction.
        final long start = System.currentTimeMillis();
        T result;
        try
        {
            responseHeaders = response.headers;
            // A null body with an If-Modified-Since value yields getEmptyResponse whatever
            // notModified is. A null body also yields it when empty bodies are not allowed. Only
            // requests that allow empty bodies reach parseResponse with null.
            if (body == null && hasModifiedSince())
            {
                if (!notModified)
                {
                    result = getEmptyResponse();
                }
                else
                {
                    result = getEmptyResponse();
                }
            }
            else if (body == null && !isEmptyBodyAllowed())
            {
                result = getEmptyResponse();
            }
            else
            {
                result = parseResponse(body);
            }
            responseHeaders = null;
        }
        catch (IOException ex)
        {
            ex.getMessage();
            final ParseError parseError = new ParseError(ex);
            return com.android.volley.Response.error(parseError);
        }
        parseDuration = System.currentTimeMillis() - start;
        final byte[] data = response.data;
        requestLength = data != null ? data.length : 0L;
        responseLength = body != null ? body.length() : 0L;
        final ResponseListener<T> currentListener = listener;
        // onResult runs here, while parsing, and only when the listener accepts with true.
        // The later delivery paths ask with false.
        if (currentListener != null && currentListener.accept(true))
        {
            listener.onResult(result, notModified, params);
        }
        for (Map.Entry<String, String> header : response.headers.entrySet())
        {
            final String key = header.getKey();
            final String value = header.getValue();
        }
        getUrl();
        getMethod();
        Objects.toString(getDebugInfo());
        Objects.toString(response.headers);
        DateUtils.formatElapsedTime(parseDuration / 1000L);
        final com.android.volley.Cache.Entry resultEntry = cacheEntry;
        // Returning the parsed cache entry lets Volley store the response under its cache headers.
        return com.android.volley.Response.success(result, resultEntry);
    }

    /**
     * Cancels through cancel(), and when b is true it drops the listener first. Returns true for a
     * request that was not synchronous, a state read before cancelling.
     */
    public boolean stop(final boolean b)
    {
        final boolean synchronous = this.synchronous;
        if (b)
        {
            release();
        }
        cancel();
        return !synchronous;
    }

    /**
     * Runs only for Tagged params when AppUtils.isFireTv is set. A request counts as repetitive
     * when the same class and tag was created within 1500 ms of the last one, and a negative
     * difference counts too. Example: a previous entry at 9,000 and createdAt 10,000 give 1,000 ≤
     * 1500, so the request fails with code 20006. The map is updated either way, so a steady
     * stream of repeats keeps the window open.
     */
    public boolean checkRepetitive(final Context context)
    {
        final Application application = (Application) context.getApplicationContext();
        final boolean interactive = AppUtils.isScreenInteractive();
        final boolean foreground = AppUtils.isTrackerResumed();
        final boolean tagged = params instanceof Tagged;
        boolean repetitive = false;
        if (tagged && AppUtils.isFireTv)
        {
            final Map<String, Long> map = lastRequestTimes;
            synchronized (map)
            {
                // tagKey appears only in the report. The map uses classKey, which leaves out the
                // "-A"/"-S" suffix, so listener and future variants of the same request share one
                // entry.
                final String tagKey = logTag + "+" + ((Tagged) params).getTag();
                final String classKey = getClass().getSimpleName() + "+" + ((Tagged) params).getTag();
                final Long lastTime = map.get(classKey);
                // The same request was already issued within the last 1.5 seconds
                if (lastTime != null && createdAt - lastTime <= 1500L)
                {
                    repetitive = true;
                }
                if (repetitive)
                {
                    final VolleyError codedError = new CodedError(null, 20006, null, null);
                    // A waiting future is failed directly. A listener instead gets the error
                    // posted to the main thread through deliverError, which applies the usual
                    // accept check.
                    final com.android.volley.toolbox.RequestFuture<T> waiter = syncWaiter;
                    if (waiter != null)
                    {
                        waiter.onErrorResponse(codedError);
                    }
                    else if (listener != null)
                    {
                        AppUtils.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                BaseApiRequest.this.deliverError(codedError);
                            }
                        });
                    }
                    if (logCancellations)
                    {
                        ErrorReporter.getInstance()
                                .report(new L.UnExpectedBehavior(logTag,
                                        "checkRepetitive Canceled " + tagKey + "::" + getDebugInfo() + ",context:" + context
                                                + ",isInteractive:" + interactive + ",enabledWhileDeviceSleep:" + isEnabledWhileDeviceSleep()
                                                + ",isAppForeground:" + foreground + ",enabledWhileAppBackground:" + isEnabledWhileAppBackground()
                                                + " ,, isAuthenticated:" + AuthManager.getInstance().isAuthenticated()
                                                + " ,, deviceId:" + AppConfig.getInstance().deviceId.getData().getDeviceId(application), codedError));
                    }
                    else
                    {
                        Objects.toString(getDebugInfo());
                        context.toString();
                        isEnabledWhileDeviceSleep();
                        isEnabledWhileAppBackground();
                        AuthManager.getInstance().isAuthenticated();
                        AppConfig.getInstance().deviceId.getData().getDeviceId(application);
                    }
                }
                final Long time = createdAt;
                map.put(classKey, time);
            }
        }
        return repetitive;
    }

    /**
     * Fails the request early when the screen is off, sleep is not allowed and the device is not a
     * TV (clientVersionCode holds AppUtils.isTv), or when the app is in the background and
     * background requests are not allowed. It notifies the waiter or the listener, always reports,
     * and returns false.
     */
    public boolean checkValidity(final Context context)
    {
        final boolean interactive = AppUtils.isScreenInteractive();
        final boolean foreground = AppUtils.isTrackerResumed();
        final boolean clientVersionCode = AppUtils.isTv;
        final String tag = new StringBuilder().append(logTag)
                .append(params instanceof Tagged ? new StringBuilder("+").append(((Tagged) params).getTag()).toString() : "")
                .toString();
        if (!interactive && !isEnabledWhileDeviceSleep() && !clientVersionCode || !foreground && !isEnabledWhileAppBackground())
        {
            final VolleyError codedError;
            // The code comes from the sleep test alone. Code 20004 means screen off with sleep
            // disallowed and 20005 covers the rest. Example: a ParentalControlRequest on a TV with
            // the screen off and the app in the background is rejected by the background test but
            // gets 20004.
            if (!interactive && !isEnabledWhileDeviceSleep())
            {
                codedError = new CodedError(null, 20004, null, null);
            }
            else
            {
                codedError = new CodedError(null, 20005, null, null);
            }
            final com.android.volley.toolbox.RequestFuture<T> waiter = syncWaiter;
            if (waiter != null)
            {
                waiter.onErrorResponse(codedError);
            }
            else if (listener != null)
            {
                AppUtils.runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BaseApiRequest.this.deliverError(codedError);
                    }
                });
            }
            ErrorReporter.getInstance()
                    .report(new L.UnExpectedBehavior(logTag,
                            new StringBuilder("checkValidity Canceled ").append(tag).append("::").append(getDebugInfo())
                                    .append(",isInteractive:").append(interactive).append(",enabledWhileDeviceSleep:").append(isEnabledWhileDeviceSleep())
                                    .append(",isAppForeground:").append(foreground).append(",enabledWhileAppBackground:").append(isEnabledWhileAppBackground())
                                    .append(" ,, isAuthenticated:").append(AuthManager.getInstance().isAuthenticated()).append(" ,, deviceId:")
                                    .append(AppConfig.getInstance().deviceId.getData().getDeviceId(context)).toString(), codedError));
            return false;
        }
        return true;
    }

    /**
     * Detaches the listener so that later results or errors reach only the future. stop(true)
     * calls it before cancelling.
     */
    public final void release()
    {
        listener = null;
        DateUtils.formatElapsedTime(parseDuration / 1000L);
        DateUtils.formatElapsedTime(getNetworkTime() / 1000L);
        DateUtils.formatElapsedTime(totalDuration / 1000L);
        isCanceled();
        getUrl();
    }

    /**
     * The charset comes from the subclass getCharset, or from the response headers when that
     * returns null. Gzip bodies are inflated through a 16384-char buffer, and other bodies are
     * decoded directly. Failures throw ParseError.
     */
    public String decodeBody(final com.android.volley.NetworkResponse response) throws ParseError
    {
        String charset = getCharset();
        if (charset == null)
        {
            charset = com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers);
        }
        final long start = System.currentTimeMillis();
        final Map<String, String> headers = response.headers;
        String body;
        // Inflation runs only when Content-Encoding is gzip, compared ignoring case. getHeaders
        // asks for gzip, so this is the usual path.
        if (headers != null && headers.get("Content-Encoding") != null
                && response.headers.get("Content-Encoding").equalsIgnoreCase("gzip"))
        {
            Reader reader = null;
            try
            {
                final GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(response.data));
                reader = new InputStreamReader(stream, charset);
                final StringBuilder builder = new StringBuilder();
                final char[] buffer = new char[16384];
                boolean checkSize = true;
                while (true)
                {
                    final int read = reader.read(buffer);
                    // A read of 0 or -1 ends the loop, including the end of the stream.
                    if (read <= 0)
                    {
                        break;
                    }
                    builder.append(buffer, 0, read);
                    final long length = decodedLength += (long) (read << 1);
                    // Report unusually large decompressed bodies once; only debug builds abort
                    if (checkSize && length > 2097152L)
                    {
                        final ParseError parseError = new ParseError(new OutOfMemoryError(logTag + " : " + response.data.length
                                + " ==> " + decodedLength));
                        ErrorReporter.getInstance().report(new L.UnExpectedBehavior(logTag, getDescription() + " , " + getUrl() + " , " + getDebugInfo(), parseError));
                        if (AppUtils.isDebug)
                        {
                            throw parseError;
                        }
                        checkSize = false;
                    }
                }
                body = builder.toString();
                decoded = true;
            }
            catch (IOException ex)
            {
                ex.getMessage();
                throw new ParseError(ex);
            }
            finally
            {
                // The reader is closed even after a failure, and errors from closing are ignored
                // so they cannot hide the decode result.
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }
        else
        {
            try
            {
                final byte[] data = response.data;
                // Here decodedLength is the raw byte count, not the doubled character estimate
                // used for gzip.
                decodedLength = data.length;
                body = new String(data, charset);
            }
            catch (UnsupportedEncodingException ex)
            {
                ex.getMessage();
                throw new ParseError(ex);
            }
        }
        final long elapsed = System.currentTimeMillis() - start;
        getUrl();
        DateUtils.formatElapsedTime(elapsed / 1000L);
        return body;
    }

    /**
     * Returns an immutable empty set and ignores the argument. Subclasses can override it to list
     * requests that depend on this one.
     */
    public Collection<BaseApiRequest<?>> getDependents(final Collection<BaseApiRequest<?>> collection)
    {
        return Collections.emptySet();
    }

    /**
     * Returns 0 before any response has been parsed, or when the headers gave no cache entry.
     */
    public long getCacheTtl()
    {
        final com.android.volley.Cache.Entry entry = cacheEntry;
        return entry == null ? 0L : entry.ttl;
    }

    /**
     * Time outside parsing. Example: a total of 900 ms with 150 ms of parsing gives 750 ms.
     */
    public long getNetworkTime()
    {
        return totalDuration - parseDuration;
    }

    /**
     * A value of 0 or less counts as unset, so getHeaders sends no If-Modified-Since for it.
     */
    public boolean hasModifiedSince()
    {
        final Long value = ifModifiedSince;
        return value != null && value > 0L;
    }

    /**
     * Sets only the local flag; it neither cancels the Volley request nor touches the future.
     */
    public void markCancelled()
    {
        cancelled = true;
    }

    @Override
    public void addMarker(final String s)
    {
        super.addMarker(s);
        s.equals("cache-hit");
    }

    // Builds the signed PLAYAUTH header using the server-adjusted request time
    public synchronized String buildAuthToken(final String apiKey, final String secret)
    {
        final DeviceId identity = AppConfig.getInstance().deviceId.getData();
        final SimpleDateFormat dateFormat = REQUEST_TIME_FORMAT;
        Objects.requireNonNull(identity);
        final long time = new Date().getTime();
        // The clock offset from the last sync is applied to the current time. Example: serverTime
        // 51,000 with lastSync 50,000 means the server was 1,000 ms ahead, so a local 60,000
        // becomes 61,000.
        final long serverTime = identity.serverTime.getTime() - identity.lastSync.getTime() + time;
        final String requestTime;
        synchronized (dateFormat)
        {
            requestTime = dateFormat.format(new Date(serverTime));
        }
        // The parameter string is built once and used twice, as the signed text and as the visible
        // x= value, so the two stay identical.
        final StringBuilder builder = new StringBuilder("ApiKey=");
        builder.append(apiKey);
        builder.append(", SignatureType=Utf8_SHA256, RequestTime=");
        builder.append(requestTime);
        builder.append(", DeviceId=");
        builder.append(identity.getDeviceId(appContext));
        builder.append(", AllowAuthNOnly=true");
        builder.append(", PlatformType=");
        builder.append(AppUtils.getPlatformType());
        builder.append(", PlatformVersion=");
        builder.append(AppUtils.getPlatformVersion(false));
        builder.append(", PlatformOsType=");
        builder.append("Android");
        builder.append(", PlatformOsVersion=");
        builder.append(Build.VERSION.SDK_INT);
        builder.append(", AppVersion=");
        builder.append(AppUtils.versionName);
        builder.append("[");
        builder.append(AppUtils.versionCode);
        builder.append("]");
        // The signature is SHA-256 over the secret followed by the parameter string, encoded as
        // Base64 without line breaks. The server can check it only if both sides build the same
        // string.
        final String signed = secret + builder;
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(signed.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException ignored)
        {
        }
        final String signature = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        return "PLAYAUTH1.0 x=" + builder + ", signature=" + signature;
    }

    /**
     * Maps an HTTP status and backend code to an app auth code. Auth is required for mode 2, or
     * for mode 1 while authenticated. A 401 with no backend code (-1 or 0) gives 10002. A 412 with
     * no backend code asks AuthManager to cancel or refresh and gives 10004. Mode 1 while logged
     * out with a 401 gives 10003. Everything else gives -1. Example: mode 1 logged out with a 401
     * skips the first two tests and returns 10003.
     */
    public int mapErrorCode(final int httpStatus, final int errorCode, final String message)
    {
        final int authMode = getAuthMode();
        final int none = 0;
        final boolean authRequired;
        if (authMode != 2 && (getAuthMode() != 1 || !AuthManager.getInstance().isAuthenticated()))
        {
            authRequired = false;
        }
        else
        {
            authRequired = true;
        }
        if (authRequired && httpStatus == 401 && (errorCode == -1 || errorCode == 0))
        {
            return 10002;
        }
        if (authRequired && httpStatus == 412 && (errorCode == -1 || errorCode == 0))
        {
            AuthManager.getInstance().cancelOrRefresh(com.android.volley.toolbox.RequestFuture.newFuture(), null);
            return 10004;
        }
        if ((getAuthMode() == 1 && !AuthManager.getInstance().isAuthenticated() ? 1 : none) != 0 && httpStatus == 401)
        {
            return 10003;
        }
        return -1;
    }

    /**
     * Cancels in Volley, then settles a pending future once. Non-synchronous requests fail it with
     * a TimeoutError, and synchronous ones wake threads waiting on its monitor.
     */
    @Override
    public void cancel()
    {
        super.cancel();
        Objects.toString(syncWaiter);
        final boolean timedOut = !synchronous;
        final com.android.volley.toolbox.RequestFuture<T> waiter = syncWaiter;
        if (waiter != null)
        {
            // The field is cleared before waiter.cancel because RequestFuture.cancel calls this
            // request's cancel again. The null check stops that second pass from repeating the
            // work.
            syncWaiter = null;
            waiter.cancel(true);
            if (timedOut)
            {
                waiter.onErrorResponse(new TimeoutError());
            }
            else
            {
                try
                {
                    synchronized (waiter)
                    {
                        waiter.notifyAll();
                    }
                }
                catch (Exception cause)
                {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior(logTag, "cancelSynchronousWaiter", cause));
                }
            }
        }
    }

    /**
     * A null value always goes through, so the header can be cleared. A non-null value on a
     * request without If-Modified-Since support is ignored and the method returns null, so callers
     * must not chain on the result blindly.
     */
    public <R extends BaseApiRequest<T>> R setIfModifiedSince(final Long ifModifiedSince)
    {
        if (!this.supportsIfModifiedSince() && ifModifiedSince != null)
        {
            return null;
        }
        this.ifModifiedSince = ifModifiedSince;
        return (R) this;
    }

    /**
     * Two requests are equal when they are the same class and both params are null or equal by
     * RequestParams.equals. URL and method are not compared.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (o != null && o.getClass().equals(getClass()))
        {
            final BaseApiRequest<?> baseApiRequest = (BaseApiRequest<?>) o;
            final RequestParams requestParams = params;
            if (requestParams == null && baseApiRequest.params == null)
            {
                return true;
            }
            if (requestParams != null)
            {
                final RequestParams otherParams = baseApiRequest.params;
                if (otherParams != null)
                {
                    return requestParams.equals(otherParams);
                }
            }
        }
        return false;
    }

    /**
     * Final, so every error takes this path. An error whose message contains "timeout < 0" is
     * reported. The listener's onError runs only when accept(false) agrees, and the future is
     * failed afterwards regardless.
     */
    @Override
    public final void deliverError(final VolleyError volleyError)
    {
        Objects.toString(volleyError);
        volleyError.getMessage();
        getUrl();
        Objects.toString(volleyError.getCause());
        Objects.toString(getDebugInfo());
        if (volleyError.getCause() != null && volleyError.getMessage() != null
                && volleyError.getMessage().contains("IllegalArgumentException: timeout < 0"))
        {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior(logTag, this + ".deliverError", volleyError));
        }
        if (volleyError.networkResponse != null)
        {
            getUrl();
            final com.android.volley.NetworkResponse response = volleyError.networkResponse;
            final int code = response.statusCode;
            Objects.toString(response.headers);
        }
        final ResponseListener<T> currentListener = listener;
        if (currentListener != null && currentListener.accept(false))
        {
            listener.onError(volleyError, params);
        }
        final com.android.volley.toolbox.RequestFuture<T> waiter = syncWaiter;
        if (waiter != null)
        {
            waiter.onErrorResponse(volleyError);
        }
    }

    /**
     * The listener is asked with accept(false), the counterpart to the accept(true) check during
     * parsing, so a listener can choose which stage gets the result. The future is completed while
     * its monitor is held.
     */
    @Override
    public void deliverResponse(final T t)
    {
        Objects.toString(syncWaiter);
        Objects.toString(listener);
        final ResponseListener<T> currentListener = listener;
        if (currentListener != null && currentListener.accept(false))
        {
            listener.onSuccess(t, notModified, params);
        }
        final com.android.volley.toolbox.RequestFuture<T> waiter = syncWaiter;
        if (waiter != null)
        {
            synchronized (waiter)
            {
                waiter.onResponse(t);
            }
        }
    }

    /**
     * Only BodyProvider params send a body, encoded as UTF-8. Otherwise it returns null and Volley
     * sends no body.
     */
    @Override
    public byte[] getBody() throws AuthFailureError
    {
        final RequestParams requestParams = params;
        byte[] body = null;
        final String s;
        if (requestParams != null && requestParams instanceof BodyProvider)
        {
            s = ((BodyProvider) requestParams).getBody();
        }
        else
        {
            s = null;
        }
        if (s != null)
        {
            try
            {
                body = s.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ignored)
            {
            }
        }
        return body;
    }

    @Override
    public String getBodyContentType()
    {
        return JSON_CONTENT_TYPE;
    }

    @Override
    public com.android.volley.Response.ErrorListener getErrorListener()
    {
        return errorListener;
    }

    /**
     * Builds the headers. A debug IP proxy whose name is not "NONE" adds X-Forwarded-For. JSON and
     * gzip are requested. If-Modified-Since is filled lazily from ModifiedSinceProvider params.
     * The auth mode decides which tokens are added.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        final HashMap<String, String> headers = new HashMap<>();
        final DebugSettingsManager debugSettings = DebugSettingsManager.instance;
        DebugSettingsManager.ProxyEntry ipOverride;
        final String forwardedFor;
        if (debugSettings != null && (ipOverride = debugSettings.getIpProxy()) != null && !ipOverride.name.equals("NONE"))
        {
            forwardedFor = ipOverride.host;
        }
        else
        {
            forwardedFor = null;
        }
        if (!TextUtils.isEmpty(forwardedFor))
        {
            headers.put("X-Forwarded-For", forwardedFor);
        }
        headers.put("Accept", "application/json");
        headers.put("Accept-Encoding", "gzip");
        // The params value is pulled in only when none is set. setIfModifiedSince ignores it for
        // unsupported requests, so the second check below still holds.
        if (!hasModifiedSince())
        {
            final RequestParams requestParams = params;
            if (requestParams != null && requestParams instanceof ModifiedSinceProvider)
            {
                setIfModifiedSince(((ModifiedSinceProvider) requestParams).getLastModified());
            }
        }
        if (hasModifiedSince())
        {
            final SimpleDateFormat dateFormat = HTTP_DATE_FORMAT;
            synchronized (dateFormat)
            {
                headers.put("If-Modified-Since", dateFormat.format(new Date(ifModifiedSince.longValue())));
            }
        }
        // Mode 4 sends no auth headers. Mode 3 sends only the signed app token. Mode 2 also needs
        // a session token and fails with code 20003 without one. Other modes add the session token
        // when one exists. Example: mode 1 while logged out sends only AuthTokenAuthorization.
        final int authMode = getAuthMode();
        if (authMode != 4)
        {
            headers.put("AuthTokenAuthorization",
                    buildAuthToken(((StarzApplication) appContext).getApiKey(), ((StarzApplication) appContext).getApiSecret()));
            if (authMode != 3)
            {
                final String sessionToken = AuthManager.getInstance().getSessionToken();
                if (authMode == 2 && sessionToken == null)
                {
                    throw new AuthFailureError(null, new CodedError(null, 20003, null, null));
                }
                if (sessionToken != null)
                {
                    headers.put("SessionTokenAuthorization", sessionToken);
                }
            }
        }
        headers.toString();
        getUrl();
        Objects.toString(getDebugInfo());
        return headers;
    }

    /**
     * A PriorityProvider value of 0 or more replaces the constructor's method code. Example: a
     * value of 1 makes Volley send a POST, since Request.Method.POST is 1.
     */
    @Override
    public int getMethod()
    {
        final RequestParams requestParams = params;
        if (requestParams != null && requestParams instanceof PriorityProvider && ((PriorityProvider) requestParams).getPriority() > -1)
        {
            return ((PriorityProvider) params).getPriority();
        }
        return super.getMethod();
    }

    /**
     * Every request is queued at NORMAL priority. PriorityProvider values affect only getMethod
     * and sameParams.
     */
    @Override
    public com.android.volley.Request.Priority getPriority()
    {
        return com.android.volley.Request.Priority.NORMAL;
    }

    @Override
    public String getUrl()
    {
        final RequestParams requestParams = params;
        if (requestParams == null)
        {
            return url;
        }
        String string = url;
        if (requestParams instanceof UrlRewriter)
        {
            string = ((UrlRewriter) requestParams).rewriteUrl(string);
        }
        if (TextUtils.isEmpty(string))
        {
            string = url;
        }
        final RequestParams currentParams = params;
        if (!(currentParams instanceof Keyed))
        {
            return string;
        }
        final String key = ((Keyed) currentParams).getKey();
        return new StringBuilder(string).append(key == null ? "" : key).toString();
    }

    /**
     * Constructor for blocking use. The future must not be null because setRequest is called on
     * it, and it is linked to this request so cancelling the future cancels the request. No
     * listener is set, and the tag ends in "-S".
     */
    public BaseApiRequest(final Context context, final int n, final String url, final RequestParams params, final com.android.volley.toolbox.RequestFuture<T> syncWaiter)
    {
        super(n, null, null);
        this.logTag = getClass().getSimpleName() + "-S";
        this.createdAt = System.currentTimeMillis();
        this.appContext = context.getApplicationContext();
        this.syncWaiter = syncWaiter;
        syncWaiter.setRequest(this);
        this.listener = null;
        this.params = params;
        this.url = url;
        this.getUrl();
        Objects.toString(this.getDebugInfo());
    }

    /**
     * Constructor for both a listener and a future. Here Volley's error listener is an inline one
     * that asks the listener with accept(false) and then fails the future. getErrorListener still
     * returns the errorListener field.
     */
    public BaseApiRequest(final Context context, final int n, final String url, final RequestParams params, final com.android.volley.toolbox.RequestFuture<T> syncWaiter, final ResponseListener<T> listener)
    {
        super(n, null, new com.android.volley.Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(final VolleyError cause)
            {
                cause.getMessage();
                if (listener != null && listener.accept(false))
                {
                    listener.onError(cause, params);
                }
                syncWaiter.onErrorResponse(cause);
            }
        });
        this.logTag = new StringBuilder().append(getClass().getSimpleName()).append(syncWaiter == null ? "-A" : "-AS").toString();
        this.createdAt = System.currentTimeMillis();
        this.appContext = context.getApplicationContext();
        this.syncWaiter = syncWaiter;
        syncWaiter.setRequest(this);
        this.listener = listener;
        this.params = params;
        this.url = url;
        this.getUrl();
        Objects.toString(this.getDebugInfo());
    }

    /**
     * Only CookiesRequest passes a null body to parseResponse; other requests return
     * getEmptyResponse instead.
     */
    public boolean isEmptyBodyAllowed()
    {
        return this instanceof CookiesRequest;
    }

    /**
     * Returning true keeps parseNetworkError from handing the app over to offline handling.
     */
    public boolean onLanguageChanged()
    {
        return false;
    }

    /**
     * ParentalControlRequest alone is disallowed in the background, which makes checkValidity
     * reject it there.
     */
    public boolean isEnabledWhileAppBackground()
    {
        return !(this instanceof ParentalControlRequest);
    }

    /**
     * ParentalControlRequest alone is disallowed while the screen is off, except on TV devices, as
     * checkValidity shows.
     */
    public boolean isEnabledWhileDeviceSleep()
    {
        return !(this instanceof ParentalControlRequest);
    }

    /**
     * Returning true suppresses the background/offline report in parseNetworkError; only
     * DeviceIdRequest does so here.
     */
    public boolean requiresOfflineHandling()
    {
        return this instanceof DeviceIdRequest;
    }

    /**
     * Auth mode read by getHeaders and mapErrorCode. 4 sends no auth, 3 only the signed app token,
     * 2 needs a session token, and 1 uses it when logged in.
     */
    public abstract int getAuthMode();

    /**
     * A non-null charset here overrides the one parsed from the response headers in decodeBody.
     */
    public String getCharset()
    {
        return null;
    }

    /**
     * Only CategoryListRequest accepts If-Modified-Since values, and so only it can get
     * notModified.
     */
    public boolean supportsIfModifiedSince()
    {
        return this instanceof CategoryListRequest;
    }

    /**
     * Receives the decoded error body (possibly null), status (-1 without response), headers and
     * original error. A non-null return becomes the error outright.
     */
    public VolleyError createCustomError(final String string, final int n, final Map<String, String> map, final VolleyError volleyError)
    {
        return null;
    }

    /**
     * Receives the decoded body, which is null only for requests that allow empty bodies. An
     * IOException turns into a ParseError response.
     */
    public abstract T parseResponse(final String response) throws IOException;

    /**
     * Result used when no body is available; the default is null.
     */
    public T getEmptyResponse()
    {
        return null;
    }

    /**
     * Included in error reports and in checkRepetitive and checkValidity messages.
     */
    public abstract Object getDebugInfo();

    public abstract String getDescription();

    /**
     * Supplies the If-Modified-Since time in epoch milliseconds when the request has none set.
     */
    public interface ModifiedSinceProvider extends RequestParams
    {
        long getLastModified();
    }

    /**
     * Supplies the JSON body text; a null string means no body.
     */
    public interface BodyProvider extends RequestParams
    {
        String getBody();
    }

    /**
     * Can replace the base URL; a null or empty result keeps the original.
     */
    public interface UrlRewriter extends RequestParams
    {
        String rewriteUrl(final String url);
    }

    /**
     * The key is appended to the URL and compared ignoring case in sameParams.
     */
    public interface Keyed extends RequestParams
    {
        String getKey();
    }

    /**
     * A value of 0 or more is used as the HTTP method code, and sameParams compares it.
     */
    public interface PriorityProvider extends RequestParams
    {
        int getPriority();
    }

    /**
     * The tag feeds the duplicate key in checkRepetitive and the report tag in checkValidity.
     * Unlike the other interfaces it does not extend RequestParams.
     */
    public interface Tagged
    {
        String getTag();
    }

    /**
     * Marker type for request parameters; the optional interfaces above add behaviour.
     */
    public interface RequestParams
    {
    }
}

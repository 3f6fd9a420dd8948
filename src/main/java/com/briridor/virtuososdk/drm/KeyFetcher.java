/*
 * Opens a MediaDrm session for one DRM scheme and obtains offline keys for media, provisioning the
 * device first when the platform reports it is not provisioned. fetch downloads media over HTTP
 * with the nested data source, picks an extractor by sniffing and passes this object to it as
 * output, while requestKeysFor turns scheme init data into a key request. MediaDrm requests are
 * posted to a request thread, which calls the license manager, and each result goes to a response
 * thread, which hands it back to MediaDrm and reports through the listener. Message code 0 means
 * provisioning and 1 means a key request on both threads. The flags provisionRequired and
 * provisioningInProgress and the saved pendingRequest are changed under a lock on the instance,
 * and release stops both threads and closes the session.
 */
package com.briridor.virtuososdk.drm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import media.extractor.Atom;
import media.extractor.DataSourceInput;
import media.extractor.Extractor;
import media.extractor.ExtractorOutput;
import media.extractor.PositionHolder;
import media.upstream.DataSource;
import media.upstream.DataSpec;
import media.util.ParsableByteArray;
import media.util.Util;
import network.ConnectionFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches DRM keys through MediaDrm and the license manager, provisioning the device first
 * when needed.
 */

@TargetApi(18)
public class KeyFetcher implements ExtractorOutput {

    /**
     * Callback for results; in this class onKeyResult gets code 10 for a stored license, 5 for a
     * license that can't be persisted or a not-provisioned error, 3 for I/O errors, 14 for a
     * server denial, 100 for an unrecognised format or unsupported scheme, and 1 otherwise.
     * onComplete fires after a provisioning response has been accepted.
     */
    public interface KeyFetchListener {
        void onKeyResult(String assetId, byte[] license, Exception error, int errorCode);

        void onComplete();
    }

    /**
     * Thrown by RequestHandler when a message carries no DrmRequest; it is caught there and sent
     * on as the response payload, like any other failure.
     */
    public class NullRequestException extends Exception {
        public NullRequestException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Optional parameters passed to every MediaDrm.getKeyRequest call.
     */
    public final HashMap<String, String> requestParams;
    /**
     * Looper thread for RequestHandler, which calls the license manager off the caller's thread.
     */
    public final HandlerThread requestThread;
    /**
     * Looper thread for ResponseHandler, which applies results to MediaDrm; release quits both
     * threads.
     */
    public final HandlerThread responseThread;

    /**
     * fetch catches this and only logs it at debug level, so it ends a fetch without notifying the
     * listener.
     */
    public final class KeyFetchException extends RuntimeException {
    }

    /**
     * One-shot HTTP reader: open sends the request for a DataSpec, accepts only 2xx responses,
     * works out the content length and keeps the response stream in inputStream; close drains the
     * stream and disconnects.
     */
    public static class HttpDataSource implements DataSource {

        public class HttpDataSourceException extends IOException {
            public HttpDataSourceException(IOException cause) {
                super(cause);
            }
            public HttpDataSourceException(String message, IOException cause) {
                super(message, cause);
            }
            public HttpDataSourceException(String message) {
                super(message);
            }
        }

        /**
         * Carries only the response code, in its message.
         */
        public final class InvalidResponseCodeException extends HttpDataSourceException {

            public InvalidResponseCodeException(int responseCode, DataSpec dataSpec) {
                super("Response code: " + responseCode);
            }

        }
        /**
         * Connect and read timeouts, both 8000 ms, are applied to each connection that
         * makeConnection opens.
         */
        private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
        private static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;
        /**
         * Matches a Content-Range value such as "bytes 100-199/1000"; groups 1 and 2 are the first
         * and last byte, so the length is 199 - 100 + 1 = 100.
         */
        public static final Pattern rangePattern = Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");

        /**
         * The only constructor sets this to false, so openConnectionFollowingRedirects takes the
         * path where HttpURLConnection follows redirects itself.
         */
        public final boolean allowCrossProtocolRedirects;
        public final int readTimeoutMillis;
        public final int connectTimeoutMillis;
        public final String userAgent;

        /**
         * State of the current request; contentLength is -1 when unknown, and skipToPosition
         * advances bytesRead until it equals targetPosition.
         */
        public HttpURLConnection connection;
        public InputStream inputStream;
        public long bytesRead;
        public long contentLength;
        public long targetPosition;
        public long bytesSkipped;
        public boolean opened;

        /**
         * Shared Cache
         */
        public static final AtomicReference<byte[]> sharedBuffer = new AtomicReference<byte[]>();
		/**
		 * Extra headers copied onto each connection; makeConnection holds the map's lock while
		 * copying, so other threads may change it.
		 */
		public final HashMap<String, String> requestProperties;
		/**
		 * Spec of the most recent open call.
		 */
		public DataSpec dataSpec;

        /**
         * A null or empty user agent is rejected with IllegalArgumentException.
         */
        public HttpDataSource(String userAgent) {
            if (TextUtils.isEmpty(userAgent)) {
                throw new IllegalArgumentException();
            }
            this.userAgent = userAgent;
            this.requestProperties =new HashMap<String, String>();
            this.connectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS;
            this.readTimeoutMillis = DEFAULT_READ_TIMEOUT_MILLIS;
            this.allowCrossProtocolRedirects = false;
        }

        /**
         * Flag bit 0 of the spec allows gzip. Without cross-protocol redirects a single connection
         * is made and the platform follows redirects. Otherwise each redirect is followed by hand.
         */
        public final HttpURLConnection openConnectionFollowingRedirects(DataSpec dataSpec)
                throws IOException {
            URL url = new URL(dataSpec.uri.toString());
            byte[] postBody = dataSpec.postBody;
            long position = dataSpec.position;
            long length = dataSpec.length;
            boolean allowGzip = (dataSpec.flags & 1) != 0;
            if (!allowCrossProtocolRedirects) {
                return makeConnection(url, postBody, position, length, allowGzip, true);
            }

            // Follow redirects manually, including cross protocol ones.
            int redirectCount = 0;
            // Post-increment lets the body run with counts 0 through 20, so at most 21 connections
            // are made; on exhaustion the count in the message is 22.
            while (redirectCount++ <= 20 /* Maximum redirects */) {
                HttpURLConnection connection = makeConnection(url, postBody, position, length,
                        allowGzip, false);
                int responseCode = connection.getResponseCode();
                // Codes 300 to 303 are always followed. Codes 307 and 308 are followed only when
                // no POST body remains, and the body is dropped after the first redirect.
                if (responseCode == HttpURLConnection.HTTP_MULT_CHOICE
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                        || (postBody == null
                        && (responseCode == 307 || responseCode == 308))) {
                    // POST request follows the redirect and is transformed into a GET request.
                    postBody = null;
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    // A redirect without a Location header can't be followed.
                    if (location == null) {
                        throw new ProtocolException("Null location redirect");
                    }
                    // Resolves a relative Location against the current URL.
                    url = new URL(url, location);
                    String protocol = url.getProtocol();
                    // Only http and https targets are accepted, so a redirect to another scheme
                    // fails with ProtocolException.
                    if (!"https".equals(protocol) && !"http".equals(protocol)) {
                        throw new ProtocolException("Unsupported protocol redirect: "
                                + protocol);
                    }
                } else {
                    return connection;
                }
            }
            throw new NoRouteToHostException("Too many redirects: " + redirectCount);
        }

        /**
         * Sets timeouts, the user agent and the extra headers, then a Range header. Position 100
         * with length 50 gives "bytes=100-149", position 100 with length -1 gives "bytes=100-",
         * and position 0 with length -1 sends no Range at all.
         */
        public final HttpURLConnection makeConnection(URL url, byte[] postBody, long position,
                                                               long length, boolean allowGzip, boolean followRedirects) throws IOException {
            HttpURLConnection connection = ConnectionFactory.openConnection(url);
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestProperty("User-Agent", userAgent);
            synchronized (requestProperties) {
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            if (!(position == 0 && length == -1)) {
                String rangeRequest = "bytes=" + position + "-";
                if (length != -1) {
                    rangeRequest += (position + length - 1);
                }
                connection.setRequestProperty("Range", rangeRequest);
            }
            // Asks for uncompressed bytes when the gzip flag is clear.
            if (!allowGzip) {
                connection.setRequestProperty("Accept-Encoding", "identity");
            }
            connection.setInstanceFollowRedirects(followRedirects);
            // Output is enabled only for POST, which is chosen by a non-null body.
            connection.setDoOutput(postBody != null);
            if (postBody != null) {
                connection.setRequestMethod("POST");
                // An empty body is sent as a POST without writing a request stream.
                if (postBody.length == 0) {
                    connection.connect();
                } else {
                    // Fixed-length streaming declares the body size before connect, so the body is
                    // streamed instead of buffered.
                    connection.setFixedLengthStreamingMode(postBody.length);
                    connection.connect();
                    OutputStream os = connection.getOutputStream();
                    os.write(postBody);
                    os.close();
                }
            } else {
                connection.connect();
            }
            return connection;
        }

        /**
         * Disconnect failures are logged rather than thrown, so the error paths in open and the
         * finally block in close still finish; clearing the field makes repeated calls do nothing.
         */
        public final void closeConnection() {
            HttpURLConnection current = connection;
            if (current != null) {
                try {
                    current.disconnect();
                } catch (Exception e) {
                    CnCLogger.Log.log(CnCLogLevel.ERROR, "Unexpected error while disconnecting", e);
                }
                connection = null;
            }
        }

        /**
         * Reads and discards bytes until bytesRead reaches targetPosition, which open sets to a
         * nonzero value only when a ranged request got a full 200 reply.
         */
        public final void skipToPosition() throws IOException {
            if (bytesRead == targetPosition) {
                return;
            }

            // The static buffer is taken with getAndSet(null), so only one thread holds it at a
            // time; others allocate their own 4096 bytes, and the buffer is put back when skipping
            // ends.
            byte[] skipBuffer = sharedBuffer.getAndSet(null);
            if (skipBuffer == null) {
                skipBuffer = new byte[4096];
            }

            while (bytesRead != targetPosition) {
                // Reads in chunks no larger than the buffer; to skip 10000 bytes with 4096 bytes
                // of buffer, it reads 4096, 4096 and then 1808.
                int readLength = (int) Math.min(targetPosition - bytesRead, skipBuffer.length);
                int read = inputStream.read(skipBuffer, 0, readLength);
                // Interruption is checked after each read, so a cancelled thread stops skipping
                // with InterruptedIOException.
                if (Thread.interrupted()) {
                    throw new InterruptedIOException();
                }
                // The stream ended before the target position.
                if (read == -1) {
                    throw new EOFException();
                }
                bytesRead += read;
            }

            sharedBuffer.set(skipBuffer);
        }

        /**
         * Passes the expected remaining length (contentLength - bytesSkipped, or -1 when unknown)
         * to Util.drainStream before closing. The finally block clears the stream, disconnects and
         * resets opened even when closing throws.
         */
        @Override
        public void close() throws HttpDataSourceException {
            try {
                if (inputStream != null) {
                    Util.drainStream(connection, contentLength == -1 ? -1
                            : contentLength - bytesSkipped);
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        throw new HttpDataSourceException(e);
                    }
                }
            } finally {
                inputStream = null;
                closeConnection();
                if (opened) {
                    opened = false;
                }
            }
        }

		/**
		 * Resets the counters, connects, and wraps connection failures in HttpDataSourceException
		 * after closing any connection.
		 */
		@Override
		public long open(DataSpec dataSpec) throws HttpDataSourceException {
			this.dataSpec = dataSpec;
			bytesSkipped = 0;
			bytesRead = 0;
			try {
				connection = openConnectionFollowingRedirects(dataSpec);
			} catch (IOException e) {
				throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e);
			}
			int responseCode;
			try {
				responseCode = connection.getResponseCode();
			} catch (IOException e) {
				closeConnection();
				throw new HttpDataSourceException("Unable to connect to "+ dataSpec.uri.toString(), e);
			}
			// Responses outside 200 to 299 read the header fields, close the connection and throw
			// InvalidResponseCodeException.
			if (responseCode < 200 || responseCode > 299) {
				connection.getHeaderFields();
				closeConnection();
				throw new InvalidResponseCodeException(responseCode, dataSpec);
			}
			// A 200 reply to a request with a nonzero position means the range was ignored, so
			// that many leading bytes are to be skipped; a 206 reply already starts at the
			// position, giving 0.
			targetPosition = responseCode==HttpURLConnection.HTTP_OK && dataSpec.position != 0 ? dataSpec.position:0;
			// When flag bit 0 is set this is false and the requested length is used directly; when
			// the bit is clear the length comes from the headers.
			boolean isCompressed = (dataSpec.flags & 1) == 0;
			if (!isCompressed) {
				contentLength = dataSpec.length;
			} else {

				// This local shadows the field until the assignment below.
				long contentLength = -1;
				String contentLengthHeader = connection.getHeaderField("Content-Length");
				if (!TextUtils.isEmpty(contentLengthHeader)) {
					try {
						contentLength = Long.parseLong(contentLengthHeader);
					} catch (NumberFormatException e) {
						CnCLogger.Log.log(CnCLogLevel.ERROR, "Unexpected Content-Length [" + contentLengthHeader + "]");
					}
				}

				String contentRangeHeader = connection.getHeaderField("Content-Range");
				if (!TextUtils.isEmpty(contentRangeHeader)) {
					Matcher matcher = rangePattern.matcher(contentRangeHeader);
					if (matcher.find()) {
						try {
							// "bytes 0-499/1000" gives 499 - 0 + 1 = 500.
							long contentLengthFromRange =Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1;
							if (contentLength < 0) {
								// Fall back to the length indicated in the Content-Range header.
								contentLength = contentLengthFromRange;
							} else if (contentLength != contentLengthFromRange) {
								CnCLogger.Log.log(CnCLogLevel.WARN, "Inconsistent headers [" + contentLengthHeader + "] ["
										+ contentRangeHeader + "]");
								// When the two headers disagree, the larger length is kept.
								contentLength = Math.max(contentLength, contentLengthFromRange);
							}
						} catch (NumberFormatException e) {
							CnCLogger.Log.log(CnCLogLevel.ERROR, "Unexpected Content-Range [" + contentRangeHeader + "]");
						}
					}
				}
				// A requested length wins; otherwise the header length minus the bytes still to
				// skip is used, so Content-Length 1000 with targetPosition 200 gives 800.
				this.contentLength = dataSpec.length != -1 ? dataSpec.length
						: (contentLength != -1 ? (contentLength - targetPosition) : -1);
			}
			try {
				inputStream = connection.getInputStream();
			} catch (IOException e) {
				closeConnection();
				throw new HttpDataSourceException(e);
			}
			opened = true;
			// Returns the field, which is -1 when the length is unknown.
			return contentLength;
		}
    }

    /**
     * Arguments of a fetch that had to wait for provisioning; ResponseHandler replays them once
     * provisioning succeeds.
     */
    public class PendingRequest {
        public final Extractor[] extractors;
        public final String url;

        public PendingRequest(String url, Extractor... extractors) {
            this.url = url;
            this.extractors = extractors;
        }
    }

    /**
     * initData and mimeType feed getKeyRequest, and drmResponse carries the ProvisionRequest or
     * KeyRequest to the request thread. The no-argument form is used for provisioning alone: its
     * null initData tells ResponseHandler not to follow up with a key request.
     */
    public static class DrmRequest {
        public final byte[] initData;
        public Object drmResponse;
        public final String mimeType;

        public DrmRequest() {
            this.initData = null;
            this.mimeType = null;
        }

        public DrmRequest(byte[] initData, String mimeType) {
            this.initData = initData;
            this.mimeType = mimeType;
        }
    }

    /**
     * Pairs the request with its result; payload is either the response bytes or an Exception.
     */
    public class KeyMessage {
        public Object payload;
        public final DrmRequest request;

        public KeyMessage(DrmRequest request) {
            this.request = request;
        }
    }

    /**
     * Runs on requestThread. Code 0 sends a provisioning request and code 1 sends a key request
     * through the license manager. Any failure, including a missing request or an unknown code,
     * becomes the payload, and the result is posted to the response handler with the same code.
     */
    @SuppressLint("HandlerLeak")
    public class RequestHandler extends Handler {

        public RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DrmRequest request = null;
            Object response = null;
            try {
                if (msg.obj != null){
                    request = (DrmRequest) msg.obj;
                }
                if (request == null) throw new NullRequestException ("request is null.");

                switch (msg.what) {
                    case 0:
                        response = licenseManager.executeProvisionRequest(uuid, (MediaDrm.ProvisionRequest) request.drmResponse);
                        break;
                    case 1:
                        response = licenseManager.executeKeyRequest(uuid, (MediaDrm.KeyRequest) request.drmResponse);
                        break;
                    default:
                        throw new RuntimeException();
                }
            } catch (Exception e) {
                response = e;
            }

            KeyMessage message = new KeyMessage(request);
            message.payload = response;
            // The field is read once into a local because release can set it to null; after
            // release the result is dropped.
            Handler handler = responseHandler;
            if (handler!=null){
                handler.obtainMessage(msg.what, message).sendToTarget();
            }
        }
    }

    /**
     * Runs on responseThread and applies results in the order they arrive.
     */
    @SuppressLint("HandlerLeak")
    public class ResponseHandler extends Handler {

        public ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	KeyMessage keyMessage = null;
            switch (msg.what) {
                case 0:
                    keyMessage = (KeyMessage) msg.obj;
                    // Clearing the flag first lets a later not-provisioned error start a new
                    // provisioning.
                    synchronized (KeyFetcher.this) {
                        provisioningInProgress = false;
                    }
                    if (keyMessage.payload instanceof Exception) {
                        notifyError((Exception) keyMessage.payload);
                    } else {
                        try {
                            // If the session could not be opened in the constructor, it is opened
                            // now and any deferred fetch is replayed on this thread before the
                            // listener is told.
                            mediaDrm.provideProvisionResponse((byte[]) keyMessage.payload);
                            if (provisionRequired) {
                                PendingRequest pending;
                                synchronized (KeyFetcher.this) {
                                    provisionRequired = false;
                                    sessionId = mediaDrm.openSession();
                                    pending = pendingRequest;
                                }
                                if (pending != null) {
                                    fetch(pending.url, pending.extractors);
                                }
                            }
                            if (listener!=null){
                                listener.onComplete();
                            }
                            // Provisioning that was started by a key request resends that request
                            // now.
                            if (keyMessage.request.initData != null) {
                                sendKeyRequest(keyMessage.request);
                            }
                        } catch (NotProvisionedException e3) {
                            notifyError(e3);
                        } catch (Exception e2) {
                            notifyError(e2);
                        }
                    }
                    break;
                case 1:
                	if (CnCLogger.Log.isEnabled(CnCLogLevel.DEBUG)) {
                		CnCLogger.Log.log(CnCLogLevel.DEBUG, "onKeyResponse");
                	}
                	keyMessage = (KeyMessage) msg.obj;
                    // Errors go to handleRequestError, so a not-provisioned failure starts
                    // provisioning rather than being reported.
                    if (keyMessage.payload instanceof Exception) {
                    	CnCLogger.Log.log(CnCLogLevel.ERROR, "onKeyResponse : ", (Exception) keyMessage.payload);
                        handleRequestError(keyMessage.request, (Exception) keyMessage.payload);
                    } else {
                        try {
                            // The key response is applied to the shared session, then the license
                            // is checked and stored.
                            byte[] drmInfo = mediaDrm.provideKeyResponse(sessionId, (byte[]) keyMessage.payload);
                            storeLicense((keyMessage.request != null ? keyMessage.request.initData : null), drmInfo);
                        } catch (Exception e4) {
                            handleRequestError(keyMessage.request, e4);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * fetch opens each download at this position and writes the input's position back afterwards,
     * so the next fetch starts where the last one stopped.
     */
    public final PositionHolder position;
    public ResponseHandler responseHandler;
    public RequestHandler requestHandler ;
    public final Context context;
    public final KeyFetchListener listener;
    public final ILicenseManager licenseManager;
    public MediaDrm mediaDrm;
    public final UUID uuid;
    public PendingRequest pendingRequest;
    /**
     * Set when the constructor could not open a session; fetch then defers its work until a
     * provisioning response has been applied.
     */
    public boolean provisionRequired;
    /**
     * Allows only one provisioning round trip at a time; it is set in requestProvision and cleared
     * by ResponseHandler or release.
     */
    public boolean provisioningInProgress;
    /**
     * Set to true by the constructor even when no session was opened; release also checks
     * sessionId for null.
     */
    public boolean sessionOpened;
    public byte[] sessionId;

    /**
     * Scheme not supported gives UnsupportedDrmException code 1; not provisioned leaves sessionId
     * null and sets provisionRequired; any other failure gives code 2. Both looper threads are
     * started before the constructor returns.
     */
    public KeyFetcher(Context context, UUID uuid, ILicenseManager licenseManager, KeyFetchListener listener, HashMap<String, String> requestParams) throws UnsupportedDrmException {
        this.uuid = uuid;
        this.provisionRequired = false;
        try {
            this.mediaDrm = new MediaDrm(uuid);
            sessionId = this.mediaDrm.openSession();
        } catch (UnsupportedSchemeException e) {
            throw new UnsupportedDrmException(1, e);
        } catch (NotProvisionedException e) {
            provisionRequired = true;
        } catch (Exception e) {
            throw new UnsupportedDrmException(2, e);
        }
        sessionOpened = true;
        this.provisioningInProgress = false;
        this.position = new PositionHolder();
        this.licenseManager = licenseManager;
        this.requestParams = requestParams;
        this.context = context;
        this.listener = listener;

        responseThread = new HandlerThread("DrmResponseHandler");
        responseThread.start();
        responseHandler = new ResponseHandler(responseThread.getLooper());

        requestThread = new HandlerThread("DrmRequestHandler");
        requestThread.start();
        requestHandler = new RequestHandler(requestThread.getLooper());
    }

    /**
     * Key type 2 asks MediaDrm for an offline license. A not-provisioned session goes through
     * handleRequestError to provisioning, and any other failure is reported to the listener.
     */
    public final void sendKeyRequest(DrmRequest request) {
        try {
            try {
                request.drmResponse = mediaDrm.getKeyRequest(sessionId, request.initData, request.mimeType, 2, requestParams);
                requestHandler.obtainMessage(1, request).sendToTarget();
            } catch (NotProvisionedException e) {
                handleRequestError(request, e);
            }
        } catch (Exception e2) {
            notifyError(e2);
        }
    }

    /**
     * Not-provisioned errors start provisioning with the same request, so it is retried
     * afterwards; everything else goes to the listener.
     */
    public final void handleRequestError(DrmRequest request, Exception e) {
        if (e instanceof NotProvisionedException) {
            requestProvision(request);
        } else {
            notifyError(e);
        }
    }

    /**
     * Saves the license only when the key status map has "PersistAllowed" equal to "true",
     * ignoring case. The asset id is the Base64 of the init data with flag 2 (no line wrapping),
     * and success is reported with code 10; otherwise code 5 with a NotProvisionedException.
     */
    public final void storeLicense(byte[] initData, byte[] data) {
        Map<String, String> qt =mediaDrm.queryKeyStatus(sessionId);
        if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
            for (Map.Entry<String, String> ent : qt.entrySet()) {
                CnCLogger.Log.log(CnCLogLevel.DEBUG, ent.getKey() + ":" + ent.getValue());
            }
        }
        boolean persistenceAllowed = qt.containsKey("PersistAllowed")
                && !TextUtils.isEmpty(qt.get("PersistAllowed"))
                && qt.get("PersistAllowed").equalsIgnoreCase("true");

        if (persistenceAllowed) {
            String assetId = null;
            if (initData != null) {
                assetId = Base64.encodeToString(initData, 2);
            }

            if (CnCLogger.Log.isEnabled(CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CnCLogLevel.DEBUG, "Atom Data { " + new String(initData) + ", " + assetId );
            }

            licenseManager.saveKey(context, assetId, data);
            if (listener != null) {
                listener.onKeyResult(assetId, data, null, 10);
            }
        } else {
            if (CnCLogger.Log.isEnabled(CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CnCLogLevel.DEBUG, "License cannot be persisted");
            }
            if (listener != null) {
                listener.onKeyResult(null, data, new NotProvisionedException("Could not persist license provided"), 5);
            }
        }
    }

    /**
     * The checks run in order, so the first matching type sets the code; an
     * HttpDataSourceException is an IOException and gives 3. A type that matches no check keeps
     * code 1.
     */
    public final void notifyError(Exception e) {
        if (listener != null) {
            int errorCode = 1;
            if (e instanceof IOException) {
                errorCode = 3;
            } else if (e instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
                errorCode = 100;
            } else if (e instanceof DeniedByServerException){
                errorCode = 14;
            } else if (e instanceof NotProvisionedException) {
                errorCode = 5;
            }

            listener.onKeyResult(null, null, e, errorCode);
        }
    }

    /**
     * A request arriving while provisioning is in progress is not queued; only the first caller's
     * request gets the response.
     */
    public final void requestProvision(DrmRequest request) {
        synchronized (this) {
            if (!provisioningInProgress) {
                provisioningInProgress = true;
                request.drmResponse = mediaDrm.getProvisionRequest();
                requestHandler.obtainMessage(0, request).sendToTarget();
            }
        }
    }

    /**
     * Queues are cleared and the handlers nulled first, so a result still running on the request
     * thread is dropped; then the threads are stopped, the session is closed and MediaDrm is
     * released.
     */
    public void release() {
        
        if (responseHandler != null) {
            responseHandler.removeCallbacksAndMessages(null);
        }
        if (requestHandler != null) {
            requestHandler.removeCallbacksAndMessages(null);
        }

        responseHandler =null;
        requestHandler=null;
        responseThread.quit();
        requestThread.quit();
        
        if (sessionOpened && sessionId != null) {
            mediaDrm.closeSession(sessionId);
        }
        mediaDrm.release();
        provisioningInProgress = false;
    }

    /**
     * Missing scheme data for this UUID is reported with code 100. Below API 21 the data is
     * unwrapped from a pssh box before the key request; the raw data is kept when unwrapping
     * fails.
     */
    public void requestKeysFor(IDrmInitData drmInitData) {
        IDrmInitData.SchemeInitData initData = drmInitData.getSchemeInitData(uuid);
        String mimeType = initData.mimeType;
        byte[] data = initData.data;
        if (data == null) {
            if (listener != null) {
            	listener.onKeyResult(null, null, new IllegalStateException("Media does not support uuid: " + uuid),100);
            }
        } else {
            if (Util.SDK_INT < 21) {
            	if (CnCLogger.Log.isEnabled(CnCLogLevel.INFO)) {
            		CnCLogger.Log.log(CnCLogLevel.INFO, "+++Android version<21, Reading pssh header");
            	}
                // Extract the scheme specific data from the pssh box.
                byte[] schemeData = null;
                UUID expectedUuid = UUIDS.COMMON;
                ParsableByteArray atomData = new ParsableByteArray(data);
                Pair<UUID, byte[]> parsedAtom = null;
                // 32 bytes is the smallest pssh box: size 4, type 4, version and flags 4, system
                // id 16, data size 4.
                if (atomData.limit >= 32) {
                    atomData.setPosition(0);
                    // bytesLeft after the first read plus 4 is the whole array, so the declared
                    // box size must equal the data length exactly.
                    if (atomData.readInt() == atomData.bytesLeft() + 4 && atomData.readInt() == Atom.TYPE_PSSH) {
                        // The version is the top byte of the version-and-flags word.
                        int atomVersion = (atomData.readInt() >> 24) & 0xff;
                        if (atomVersion > 1) {
                            CnCLogger.Log.log(CnCLogLevel.WARN, "Unsupported pssh version: " + atomVersion);
                        } else {
                            UUID systemId = new UUID(atomData.readLong(), atomData.readLong());
                            if (atomVersion == 1) {
                                // Version 1 has a key id count followed by 16 bytes per key id,
                                // which are skipped.
                                atomData.skipBytes(atomData.readUnsignedIntToInt() * 16);
                            }
                            int dataSize = atomData.readUnsignedIntToInt();
                            // The data size must use up exactly the rest of the box, or nothing is
                            // extracted.
                            if (dataSize == atomData.bytesLeft()) {
                                byte[] atomPayload = new byte[dataSize];
                                System.arraycopy(atomData.data, atomData.position, atomPayload, 0, dataSize);
                                atomData.position += dataSize;
                                parsedAtom = Pair.create(systemId, atomPayload);
                            }
                        }
                    }
                }
                if (parsedAtom != null) {
                    // On a system id that isn't the common one, the mismatch is logged and the
                    // original data is used.
                    if (expectedUuid != null && !expectedUuid.equals(parsedAtom.first)) {
                        CnCLogger.Log.log(CnCLogLevel.WARN, "UUID mismatch. Expected: " + expectedUuid + ", got: "
                                + parsedAtom.first + ".");
                    } else {
                        schemeData = parsedAtom.second;
                    }
                }
                if (schemeData != null) {
                    data = schemeData;
                }
            }
            sendKeyRequest(new DrmRequest(data, mimeType));
        }
    }

    /**
     * Defers the work and starts provisioning when no session exists. Otherwise it opens the URL
     * at the saved position, chooses the first extractor whose sniff succeeds, and reads until the
     * extractor returns nonzero. Failures go to the listener, and the finally block saves the
     * position and closes the source.
     */
    public void fetch(String url, Extractor... extractors) {
        synchronized (this) {
            if (provisionRequired) {
                pendingRequest = new PendingRequest(url, extractors);
                requestProvision(new DrmRequest());

                if (CnCLogger.Log.isEnabled(CnCLogLevel.DEBUG)) {
                	CnCLogger.Log.log(CnCLogLevel.DEBUG, "Requires provisioned session");
                }
                return;
            }
        }
        Util.prepareLoad();
        HttpDataSource dataSource = new HttpDataSource("virtuoso-sdk");
        DataSourceInput inputStream = null;
        try {
            long length = dataSource.open(new DataSpec(Uri.parse(url), position.position, -1, null));
            // Position 500 with length 1000 gives an end of 1500; an unknown length leaves the end
            // at -1.
            long endPosition =length != -1 ? position.position + length : -1;
            inputStream = new DataSourceInput(dataSource, position.position, endPosition);
            // With no extractors given, one instance of each default class is created by
            // reflection.
            if (extractors == null || extractors.length == 0) {
                int length2 = ExtractorSampleSource.a_5.size();
                Extractor[] extractors2 = new Extractor[length2];
                for (int i = 0; i < length2; i++) {
                    try {
                        extractors2[i] = ExtractorSampleSource.a_5.get(i).newInstance();
                    } catch (InstantiationException e2) {
                        throw new IllegalStateException("Unexpected error creating default extractor", e2);
                    } catch (IllegalAccessException e3) {
                        throw new IllegalStateException("Unexpected error creating default extractor", e3);
                    }
                }
                extractors = extractors2;
            }
            int i2 = 0;
            int length3 = extractors.length;
            Extractor extractor = null;
            while (i2 < length3) {
                Extractor mExtractor = extractors[i2];
                try {
                    if (mExtractor.sniff(inputStream)) {
                        extractor = mExtractor;
                        break;
                    }
                } catch (EOFException e4) {
                    // Not enough data to sniff; try the next extractor.
                } finally {
                    // The peek position is reset after each attempt so the next extractor sniffs
                    // from the start.
                    inputStream.peekPosition = 0;
                }
                i2++;
            }
            // No extractor recognised the data; notifyError maps this to code 100.
            if (extractor == null) {
                throw new ExtractorSampleSource.UnrecognizedInputFormatException(extractors);
            }
            extractor.init(this);
            int result = 0;
            // Zero means keep reading; any other result ends the loop.
            while (result == 0) {
                result = extractor.read(inputStream, position);
            }
        } catch (IOException e6) {
            notifyError(e6);
        } catch (InterruptedException e8) {
        	CnCLogger.Log.log(CnCLogLevel.WARN, "fetchie", e8);
            e8.printStackTrace();
            // Restores the interrupt flag before reporting.
            Thread.currentThread().interrupt();
            notifyError(e8);
        } catch (KeyFetchException e10) {
            if (CnCLogger.Log.isEnabled(CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CnCLogLevel.DEBUG, "fetch ite");
            }
        } catch (Exception e12) {
        	CnCLogger.Log.log(CnCLogLevel.WARN, "fetche", e12);
            e12.printStackTrace();
            notifyError(e12);
        } finally {
            // Saves how far the input got, even after a failure, for the next fetch.
            if (inputStream != null) {
                position.position = inputStream.position;
            }
            try {
                dataSource.close();
            } catch (IOException e5) {
            	CnCLogger.Log.log(CnCLogLevel.WARN, "fetch finally", e5);
                e5.printStackTrace();
            }
        }
    }
}

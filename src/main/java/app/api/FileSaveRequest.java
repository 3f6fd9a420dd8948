/*
 * Saves a downloaded caption file to the app's private storage from inside Volley's response
 * parsing. When a 200 response carries data, parseNetworkResponse builds the file name from the
 * download item, the caption's language and the caption's resolved format, writes the raw bytes,
 * and then reports success with cache headers parsed from the response. Any other status skips the
 * write but still reports success. deliverResponse has no effect on the listener, so callers see
 * only errors, through the error listener given to the constructor.
 */
package app.api;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.FileOutputStream;
import java.util.Objects;

import app.account.DownloadItem;
import app.download.JsonCache;
import player.Caption;
import player.CodecName;

/**
 * Volley request typed Void: its outcome is the caption file written during parsing, not a
 * delivered value.
 */
public class FileSaveRequest extends Request<Void> {
    public final PlaybackRequest request;
    /**
     * Caption being fetched; its resolved format and language decide the saved file's name.
     */
    public final Caption cache;
    public final DownloadItem item;

    public FileSaveRequest(final PlaybackRequest request, final int method, final String url, final Response.ErrorListener listener, final Caption cache, final DownloadItem item) {
        super(method, url, listener);
        this.request = request;
        this.item = item;
        this.cache = cache;
    }

    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        String TAG = request.logTag;
        return volleyError;
    }

    @Override
    protected Response<Void> parseNetworkResponse(final NetworkResponse response) {
        String TAG = request.logTag;
        Objects.toString(cache);
        // Only a 200 triggers the write; a 204 or other success code falls through and is reported
        // as success with no file.
        if (response.statusCode == 200) {
            final Context context = request.appContext;
            final byte[] data = response.data;
            Caption.CaptionFormat format = cache.resolveFormat();
            CodecName language = cache.language;
            final DownloadItem item = this.item;
            int version = JsonCache.version;
            FileOutputStream outputStream = null;
            try {
                if (data != null) {
                    // The name is id, a dot, the language base name, the format's first extension,
                    // then ".cc"; with id 42, base name en and extension .vtt it is 42.en.vtt.cc.
                    // MODE_PRIVATE replaces any existing file of that name.
                    outputStream = context.openFileOutput(item.id + "." + language.getBaseName() + format.extensions.get(0) + ".cc", Context.MODE_PRIVATE);
                    outputStream.write(data);
                    format.toString();
                    language.getBaseName();
                    item.toString();
                }
            } catch (Exception e) {
                // A failed open or write is reported as a Volley error instead of success; the
                // finally block still closes the stream.
                return Response.error(new VolleyError(e));
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            String endTag = request.logTag;
            Objects.toString(cache);
        }
        // Reached after a write or a skip; the null success value is paired with cache metadata
        // taken from the response headers.
        final Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(null, entry);
    }

    @Override
    protected void deliverResponse(final Void response) {
        String TAG = request.logTag;
        Objects.toString(cache);
    }
}

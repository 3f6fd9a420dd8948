/*
 * Fetches an XML file list for a PlaySession.Thumb and fills the thumb's lock map with item URIs
 * keyed by rounded presentation time. parseNetworkResponse does the parsing and returns a Void
 * success that carries the response's cache headers. deliverResponse then clears the thumb's
 * pending request while holding that same lock object.
 */
package app.account;

import android.text.format.DateUtils;
import android.util.Xml;

import com.android.volley.VolleyError;
import model.PlaySession;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;

public class FileListRequest extends com.android.volley.Request {
    public final PlaySession.Thumb state;

    public FileListRequest(PlaySession.Thumb client, int requestMethod, String url, com.android.volley.Response.ErrorListener callback) {
        super(requestMethod, url, callback);
        this.state = client;
    }

    @Override
    public com.android.volley.Response<Void> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        // A missing body is reported as an error and is not parsed.
        if (response.data == null) {
            return com.android.volley.Response.error(new VolleyError(new NullPointerException()));
        }
        PlaySession.Thumb thumb = this.state;
        String name = thumb.tag;
        int length = response.data.length;
        thumb.getClass();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(new ByteArrayInputStream(response.data), "UTF-8");
            parser.nextTag();
            // Constants 2 and 3 are XmlPullParser START_TAG and END_TAG. The root must be fileList
            // or require throws, and the outer catch turns that into an error response.
            parser.require(2, null, "fileList");
            String postfix = this.state.url;
            // Item URIs are resolved against the directory of the list's own URL, so for
            // "x/y/list.xml" the base is "x/y".
            String baseUri = postfix.substring(0, postfix.lastIndexOf("/"));
            // Loops over child elements until the closing fileList tag is reached.
            while (parser.nextTag() != 3) {
                parser.require(2, null, "resourceFile");
                String attr = parser.getAttributeValue(null, "presentationTimeInSeconds");
                try {
                    // The time is truncated to whole seconds before rounding, so "12.9" becomes 12
                    // and is then rounded to the interval. Entries that round to the same time are
                    // put under the same key.
                    int pts = this.state.owner.roundToInterval((long) Float.parseFloat(attr), this.state.interval, true);
                    String itemUri = baseUri + "/" + parser.getAttributeValue(null, "uri");
                    this.state.lock.put(pts, itemUri);
                } catch (NumberFormatException e) {
                    // entries with an unreadable time are skipped
                }
                // Moves to the end tag of resourceFile, so each entry is expected to have no child
                // elements.
                parser.nextTag();
            }
        } catch (Exception e) {
            return com.android.volley.Response.error(new VolleyError(e));
        }
        com.android.volley.Cache.Entry entry = com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response);
        return com.android.volley.Response.success(null, entry);
    }

    @Override
    public void deliverResponse(Object response) {
        // Synchronizes on the same object that holds the parsed entries.
        synchronized (this.state.lock) {
            this.state.request = null;
        }
        String duration = DateUtils.formatElapsedTime((System.currentTimeMillis() - this.state.startedAt) / 1000);
    }
}

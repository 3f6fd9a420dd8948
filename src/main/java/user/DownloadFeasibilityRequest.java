/*
 * Sends a download request whose path, HTTP method and JSON body come from DownloadKey's type, and
 * parses the reply into DownloadItem objects for type 2 only. DownloadFeasibilityType maps the
 * type to a path segment and a method. getBody lists content ids for every type except 2, and
 * parseResponse returns null for those other types. The request asks for offline handling and
 * exposes its key as debug info.
 */
package user;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.lionsgate.norvefen.R;

import app.account.CatalogContent;
import app.account.DownloadItem;
import app.api.ResponseListener;
import app.config.ContentRequest;
import com.android.volley.toolbox.RequestFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFeasibilityRequest extends ContentRequest<List<DownloadItem>> {

    public DownloadFeasibilityRequest(Context context, ResponseListener<List<DownloadItem>> listener, DownloadKey params) {
        super(context, -1, buildUrl(context.getResources(), R.string.urlDownload, false), params, listener);
    }

    public DownloadFeasibilityRequest(Context context, RequestFuture<List<DownloadItem>> builder, DownloadKey params) {
        super(context, -1, buildUrl(context.getResources(), R.string.urlDownload, false), params, builder);
    }

    @Override
    public int getAuthMode() {
        return 1;
    }

    @Override
    public String getDescription() {
        return "DownloadFeasibility";
    }

    @Override
    public List<DownloadItem> parseResponse(String source) throws IOException {
        final List<DownloadItem> feasible;
        if (((DownloadKey) params).type != 2) {
            feasible = null;
        }
        else {
            feasible = new ArrayList<DownloadItem>();
            final JsonReader reader = new JsonReader(new StringReader(source));
            reader.beginObject();
            // The object must begin with a "downloads" key, matched ignoring case. Otherwise no
            // array is read and the remaining members are skipped.
            if (reader.hasNext() && reader.nextName().equalsIgnoreCase("downloads") && reader.hasNext()) {
                reader.beginArray();
                // Reading stops early once the request is synchronous or canceled, and the skip
                // loop below consumes the rest so endArray still matches. Null entries are
                // consumed and empty ids are dropped: ["a",null,"","b"] yields items a and b.
                while (reader.hasNext() && !synchronous && !isCanceled()) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                    }
                    else {
                        String id = reader.nextString();
                        if (!TextUtils.isEmpty(id)) {
                            feasible.add(DownloadItem.createWithId(id));
                        }
                    }
                }
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endArray();
            }
            while (reader.hasNext()) {
                reader.skipValue();
            }
            reader.endObject();
            reader.close();
        }
        return feasible;
    }

    @Override
    public boolean requiresOfflineHandling() {
        return true;
    }

    @Override
    public Object getDebugInfo() {
        // Debug output shows the key's toString, which includes the method, path and body.
        return params;
    }

    public static class DownloadKey implements Keyed, PriorityProvider, BodyProvider {
        public final int type;
        public final String studioId;
        public final String deviceId;
        public final List<CatalogContent> contentIds;

        /**
         * Type 1 with no studio or device id, so the body carries only contentIds.
         */
        public static DownloadKey forContents(List<CatalogContent> items) {
            return new DownloadKey(1, items, null, null);
        }

        public DownloadKey(int type, List<CatalogContent> contentIds, String studioId, String deviceId) {
            this.type = type;
            this.contentIds = contentIds;
            this.studioId = studioId;
            this.deviceId = deviceId;
        }

        @Override
        public String getKey() {
            String key = DownloadFeasibilityType.pathSegment(type);
            if (!TextUtils.isEmpty(key)) {
                return "/" + key;
            }
            return "";
        }

        @Override
        public int getPriority() {
            // The priority value is the HTTP method for this type, as given by
            // DownloadFeasibilityType.
            return DownloadFeasibilityType.httpMethod(type);
        }

        @Override
        public String getBody() {
            // Type 2 sends no body. Other types list the id of each non-null item. A null or empty
            // list becomes ["all"], but a list holding only nulls yields an empty array. deviceId
            // and studioId are added only when non-empty, so forContents(null) gives
            // {"contentIds":["all"]}.
            if (type == 2) {
                return null;
            }

            final JSONObject body = new JSONObject();
            try {
                JSONArray ids = new JSONArray();
                if (contentIds != null && !contentIds.isEmpty()) {
                    for (CatalogContent nextContent : contentIds) {
                        if (nextContent != null) {
                            ids.put(nextContent.id);
                        }
                    }
                }
                else {
                    ids.put("all");
                }
                body.put("contentIds",ids);

                if (!TextUtils.isEmpty(deviceId)) {
                    body.put("deviceId", deviceId);
                }
                if (!TextUtils.isEmpty(studioId)) {
                    body.put("studioId", studioId);
                }
            }
            catch (JSONException e) {
                // ignored
            }
            return body.toString();
        }

        @Override
        public String toString() {
            // Built from httpMethod, getKey and getBody, so each call rebuilds the body.
            return "{" + DownloadFeasibilityType.httpMethod(type) + "," + getKey() + "}" + getBody();
        }

    }
}

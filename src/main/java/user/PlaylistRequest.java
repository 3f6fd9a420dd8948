/*
 * Sends artist favorites calls to the favorites endpoint, with the int action in PlaylistParams
 * choosing body, path key and priority. After actions 1, 2 and 3 the cached favorites are
 * invalidated and reloaded and an empty list is returned. For action 4 the reply array is read
 * into ArtistEntry objects merged with cached Artist data, then sorted by date and reversed. The
 * params constructor enforces artist counts: none for action 3 and exactly one for action 1.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import app.account.Artist;
import app.account.ArtistEntry;
import app.account.CachedModel;
import app.api.BaseApiRequest;
import app.api.BaseApiRequest.BodyProvider;
import app.api.BaseApiRequest.Keyed;
import app.api.BaseApiRequest.PriorityProvider;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.config.UserCache;
import util.EnumOrdinals;

import com.android.volley.Request;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.RequestFuture;

public class PlaylistRequest extends ContentRequest {
    public static final int NO_FLAGS = 0;

    public PlaylistRequest(Context context, PlaylistParams params, RequestFuture<List<ArtistEntry>> builder) {
        super(context, Request.Method.DEPRECATED_GET_OR_POST, BaseApiRequest.buildUrl(context.getResources(), R.string.urlUserFavorite, false), params,
                builder);
    }

    public PlaylistRequest(Context context, ResponseListener<List<ArtistEntry>> listener, PlaylistParams params) {
        super(context, Request.Method.DEPRECATED_GET_OR_POST, BaseApiRequest.buildUrl(context.getResources(), R.string.urlUserFavorite, false), params, listener);
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        int apiAction = ((PlaylistParams) this.params).action;
        ArrayList<ArtistEntry> data = new ArrayList<ArtistEntry>();

        // Actions 1 to 3 only refresh the cache; their reply body is not read and the list stays
        // empty.
        if (apiAction == 1) {
            UserCache.getInstance().favorites.invalidate();
            UserCache.getInstance().favorites.reload();
        } else if (apiAction == 2 || apiAction == 3) {
            UserCache.getInstance().favorites.invalidate();
            UserCache.getInstance().favorites.reload();
        } else if (apiAction == 4 && response != null) {
            JsonReader reader = new JsonReader(new StringReader(response));
            reader.beginArray();

            // A synchronous or canceled request leaves the loop at once, and the skip loop below
            // consumes the remaining elements so endArray still succeeds.
            while (reader.hasNext() && !synchronous && !isCanceled()) {
                reader.beginObject();
                try {
                    // The first field's name is handed to readAndCache with the reader at that
                    // field's value; null means no Artist was produced and the element is dropped.
                    Artist vol = CachedModel.readAndCache(reader.nextName(), reader, Artist.class, false, true);
                    if (vol != null) {
                        ArtistEntry entry = CachedModel.getOrCreateMerged(ArtistEntry.class, vol);
                        // Each remaining field goes first to the artist, then to the entry, and is
                        // skipped if neither accepts it.
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (!vol.parseRequestField(this, name, reader, null, null, false, false)) {
                                if (!entry.parseRequestField(this, name, reader, null, null, false, false)) {
                                    reader.skipValue();
                                }
                            }
                        }
                        data.add(entry);
                    }
                } catch (Exception e) {
                    // skip this entry, but parse the rest
                }
                // skip unknown value to continue
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
            }

            // skip unknown value to continue
            while (reader.hasNext()) {
                reader.skipValue();
            }
            reader.endArray();

            reader.close();

            // Sorting by DATE_COMPARATOR and then reversing gives the comparator's opposite order.
            AppUtils.sortSafely(data, ArtistEntry.DATE_COMPARATOR);
            Collections.reverse(data);
        }

        return data;
    }

    @Override
    public boolean isEnabledWhileDeviceSleep() {
        return false;
    }

    @Override
    public boolean isEnabledWhileAppBackground() {
        return false;
    }

    @Override
    public Object getDebugInfo() {
        return ((PlaylistParams) this.params).artists;
    }

    @Override
    public String getDescription() {
        return "PlayList-["
                + RequestActionNames.playlistAction(((PlaylistParams) this.params).action) + "]";
    }

    @Override
    public int getAuthMode() {
        return 2;
    }

    @Override
    public boolean isEmptyBodyAllowed() {
        return true;
    }

    public static class PlaylistParams implements Keyed, BodyProvider, PriorityProvider {
        public final List<Artist> artists;
        public final int action;

        public PlaylistParams(Artist artist, int action) {
            // A null artist becomes a null list, which the main constructor turns into an empty
            // one.
            this(artist == null ? null : Arrays.asList(artist), action);
        }

        public PlaylistParams(List<Artist> artists, int action) {
            // Action 3 with any artists throws, and action 1 needs exactly one. Otherwise a null
            // or empty list becomes an empty list, so artists is never null; action 2 with null
            // gives an empty list.
            if (action == 3 && artists != null && !artists.isEmpty()) {
                throw new RuntimeException("DEV ERROR - NO Artist should be passed with DeleteAll");
            } else if (action == 1 && (artists == null || artists.size() != 1)) {
                throw new RuntimeException("DEV ERROR - Only One Artist should be passed with Put/Add");
            } else if (artists == null || artists.isEmpty()) {
                this.artists = Collections.emptyList();
            } else {
                // The read-only wrapper is a view, so later changes to the caller's list still
                // show through it.
                this.artists = Collections.unmodifiableList(artists);
            }

            this.action = action;
        }

        @Override
        public String getBody() {
            // Action 1 sends {"ArtistId":<cache key>,"ArtistName":<name>}. Action 2 with two or
            // more artists sends {"Ids":[...]}. Every other case sends no body; a single-artist
            // action 2 uses the path key instead.
            if (action == 1 && artists.size() == 1) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ArtistId", artists.get(0).getCacheKey(false));
                    json.put("ArtistName", artists.get(0).name);
                } catch (JSONException e) {
                }
                return json.toString();
            } else if (action == 2 && artists.size() > 1) {
                JSONArray jArray = new JSONArray();
                for (Artist v : artists) {
                    jArray.put(v.getCacheKey(false));
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("Ids", jArray);
                } catch (JSONException e) {
                    return null;
                }
                return json.toString();
            }

            return null;
        }

        @Override
        public String getKey() {
            // Action 2 with one artist with cache key "a1" gives "/a1"; all other cases use the
            // bare URL.
            if (action == 2 && artists.size() == 1) {
                return "/" + artists.get(0).getCacheKey(false);
            } else {
                return "";
            }
        }

        @Override
        public int getPriority() {
            // Switches on the value EnumOrdinals returns for the action: 1 gives 3 with one artist
            // and 2 otherwise, 2 gives 3, 3 gives 0, and anything else gives 1.
            int priority = EnumOrdinals.ordinal(action);
            switch (priority) {
                case 1:
                    if (artists.size() == 1) {
                        return 3;
                    }
                    return 2;
                case 2:
                    return 3;
                case 3:
                    return 0;
                default:
                    return 1;
            }
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is left to the shared params comparison, not to identity.
            return BaseApiRequest.sameParams(this, obj);
        }
    }
}

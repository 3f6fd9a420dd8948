/*
 * Fetches one artist's record as a content request, using the URL from the url2Artist string
 * resource. ArtistRequestParams carries the artist id and the registry's cached copy of that
 * artist. Those supply the query key and the If-Modified-Since time. parseResponse reads the
 * artist list out of the JSON body. getEmptyResponse returns the cached artist instead.
 */
package app.content;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.account.Artist;
import app.account.CachedModel;
import app.account.ContentRegistry;
import app.account.EntityHelper;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.update.LocaleManager;

public class ArtistRequest extends ContentRequest {

    public static final int defaultFlags = 0;

    public static class ArtistRequestParams implements BaseApiRequest.Keyed, BaseApiRequest.ModifiedSinceProvider {
        public final String artistId;
        public final Artist artist;

        public ArtistRequestParams(Artist artist) {
            this.artistId = artist.id;
            // The artist is looked up again in ContentRegistry by id, so this field holds the
            // registry's instance and is null when none is registered, even though the argument
            // itself was not null.
            this.artist = ContentRegistry.getInstance().getByKey(artistId, Artist.class);
        }

        @Override
        public long getLastModified() {
            // 0 is returned when nothing is cached, meaning no known modification time.
            return artist == null ? 0 : artist.getLastUpdated();
        }


        @Override
        public boolean equals(Object obj) {
            return BaseApiRequest.sameParams(this, obj);
        }

        @Override
        public String getKey() {
            // Example: artistId "42" gives "?artistId=42&lang=" followed by the current language's
            // query value; the id is appended without URL encoding.
            String key = "?artistId="+artistId;
            key += "&lang=" +LocaleManager.instance.getLanguage().asQueryValue();
            return key;
        }

        @Override
        public String toString() {
            return artistId + artist;
        }
    }


    @Override
    public int getAuthMode() {
        return 4;
    }

    @Override
    public boolean supportsIfModifiedSince() {
        return true;
    }

    @Override
    public Object getDebugInfo() {
        return params;
    }

    @Override
    public String getDescription() {
        return "Artist";
    }

    public ArtistRequest(Context context, ResponseListener<List<Artist>> listener, ArtistRequestParams params) {

        super(context, defaultFlags,
                BaseApiRequest.buildUserUrl(context.getResources(), com.lionsgate.norvefen.R.string.url2Artist), params, listener);
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        List<Artist> result = new ArrayList<>();

        // Expects an object whose first member is "artists", holding an object whose first member
        // is "artist" with an array of artists; names are matched ignoring case, and a different
        // first name leaves the list empty.
        JsonReader reader = new JsonReader(new StringReader(response));
        reader.beginObject();
        if (reader.hasNext() && reader.nextName().equalsIgnoreCase("artists")) {
            if (reader.hasNext()) {
                reader.beginObject();
                if (reader.hasNext() && reader.nextName().equalsIgnoreCase("artist")) {
                    if (reader.hasNext()) {
                        reader.beginArray();
                        // Reading stops early for a synchronous or canceled request; the skip
                        // loops below consume whatever is left so each endArray and endObject
                        // finds its container finished.
                        while (reader.hasNext() && !synchronous && !isCanceled()) {
                            try {
                                Artist artist = CachedModel.readObject(reader, Artist.class, true, false);
                                if (artist != null) {
                                    // Artists equal to one already collected are dropped.
                                    if (!result.contains(artist))
                                        result.add(artist);
                                }
                            } catch (IllegalAccessException | InstantiationException e) {
                                // do nothing
                                reader.skipValue();
                            }
                        }
                        while (reader.hasNext())
                            reader.skipValue();
                        reader.endArray();
                    }
                }
                while (reader.hasNext())
                    reader.skipValue();
                reader.endObject();
            }
        }
        while (reader.hasNext())
            reader.skipValue();
        reader.endObject();
        reader.close();
        return result;
    }

    @Override
    public Object getEmptyResponse() {
        // Builds the result without a response body: a one-element list holding the cached artist
        // after EntityHelper.refreshAfterRequest, or an empty list when params or the cached
        // artist is null.
        ArrayList<Artist> companies = new ArrayList<>();
        Artist artist = null;
        if (params != null) {
            artist = ((ArtistRequestParams) params).artist;
            if (artist != null) {
                EntityHelper.refreshAfterRequest(this, artist);
                companies.add(artist);
            }
        }
        Objects.toString(artist);
        return companies;
    }

}

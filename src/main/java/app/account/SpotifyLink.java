/*
 * Describes a link to a playlist or album on a music service. parseField fills the uri, the name
 * and the track ids from JSON. finishParse then splits the uri into key/value params and derives
 * type from them. Tracks come from an array of objects, keeping only each object's trackId value.
 * Keys resolve through Key.BY_TAG, and each parsed value is reported under its JSON tag in the
 * changes map.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotifyLink extends CachedModel {

    public String name;

    // 1 = album, 2 = playlist, 3 = anything else
    public int type = 3;

    /**
     * Filled by finishParse from the uri; entries from earlier calls are not removed.
     */
    public final HashMap<String, String> params = new HashMap<>();

    public final List<String> tracks = new ArrayList<>();

    @Override
    public void finishParse() {
        super.finishParse();

        // "spotify:key:value:key:value..." into params
        String[] items = id.split(":");
        // Pairs start at index 1, so "spotify:user:u1:playlist:p9" gives user=u1 and playlist=p9,
        // and type becomes 2. An odd trailing segment is dropped because the loop needs i + 1 in
        // range. Playlist is checked before album, and type stays 3 when the prefix does not
        // match.
        if (items.length >= 2 && "spotify".equalsIgnoreCase(items[0])) {
            for (int i = 1; i + 1 < items.length; i += 2) {
                params.put(items[i], items[i + 1]);
            }

            if (params.get("playlist") != null) {
                type = 2;
            } else if (params.get("album") != null) {
                type = 1;
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean parseField(String key, JsonReader jsonReader, Object o, Map<String, Object> changes,
                              boolean parseAll, boolean useCache) throws IOException, InstantiationException, IllegalAccessException {

        // Unknown tags return false so the caller can skip the value.
        Key fKey = Key.BY_TAG.get(key);
        if(fKey == null) {
            return false;
        }

        switch (fKey) {
            case ID: {
                o = id = readStringOrDefault(jsonReader, o, id);
                break;
            }
            case Name: {
                o = name = readStringOrDefault(jsonReader, o, name);
                break;
            }
            case List: {
                // Without a reader, o is expected to be a list of track ids that was already
                // parsed.
                if(jsonReader != null) {
                    jsonReader.beginArray();
                    List<String> songIds = new ArrayList<>();
                    o = songIds;
                    while (jsonReader.hasNext()) {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            // Only trackId members are kept, so
                            // [{"trackId":"a","pos":1},{"trackId":"b"}] yields [a, b].
                            if (Key.TrackID.tag.equals(jsonReader.nextName())) {
                                songIds.add(jsonReader.nextString());
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        while (jsonReader.hasNext()) {
                            jsonReader.skipValue();
                        }
                        jsonReader.endObject();
                    }
                    while(jsonReader.hasNext()) {
                        jsonReader.skipValue();
                    }
                    jsonReader.endArray();
                }
                // The list is replaced under its own lock, so code that also synchronizes on
                // tracks never sees it half-filled.
                synchronized (tracks) {
                    tracks.clear();
                    tracks.addAll((List<String>) o);
                }
                break;
            }
            default: {
                return false;
            }
        }

        if(changes != null) {
            changes.put(fKey.tag, o);
        }

        return true;
    }

    @Override
    public void setParent(Object o) {
        // the parent is always a CatalogContent
        CatalogContent item = (CatalogContent) o;
    }

    public enum Key implements Tagged {
        ID("uri"),
        List("tracks"),
        TrackID("trackId"),
        Name("name");

        public final String tag;

        Key(String tag) {

            this.tag = tag;
        }

        /**
         * Built once from all constants; parseField resolves incoming JSON names through it.
         */
        public final static Map<String, Key> BY_TAG = buildTagMap(Key.values());

        @Override
        public String getTag() {
            return tag;
        }
    }

    public static final Parcelable.Creator<SpotifyLink> CREATOR = new ModelCreator<>(SpotifyLink.class);

}

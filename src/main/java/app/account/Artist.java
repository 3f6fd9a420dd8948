/*
 * Parses an artist record from JSON, or from a map of earlier parsed values, into name, biography,
 * roles, role-grouped contents and social links, and lets the artist serve as a query value
 * through its id. parseField is the entry point: it maps a JSON tag through ArtistField.byTag to a
 * field, reads from the JsonReader when one is given or casts the passed value when it is null,
 * and records the result in ret. Roles and social links are replaced on each parse, while contents
 * are merged into the existing list; roles and contents are changed only while holding a lock on
 * that list.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import app.api.BaseApiRequest;
import app.norvefen.catalog.SocialNetwork;
import app.content.ArtistRequest;
import app.content.ContentRequest;
import user.PlaylistRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An artist with roles, contents and social links.
 */
public class Artist extends CachedModel implements ContentRequest.QueryKey.QueryValue {

    public static final Parcelable.Creator<Artist> CREATOR = new ModelCreator<>(Artist.class);

    public String name, biography;
    public final List<ArtistRole> roles = new ArrayList<>();

    /**
     * Only artist and playlist requests accept an artist as a query value; any other request class
     * gets false.
     */
    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        return requestClass.equals(ArtistRequest.class) || requestClass.equals(PlaylistRequest.class);
    }

    @Override
    public String getName() {
        return name;
    }

    public final ArrayList<RoleGroup> contents = new ArrayList<>();

    public final Map<SocialNetwork, SocialLink> socialLinks = new HashMap<>();

    /**
     * The query value is the cached model id, the same key loadDetails looks up.
     */
    @Override
    public String asQueryValue() {
        return id;
    }

    /**
     * A non-static inner class, so each link keeps a reference to its Artist; the network is
     * worked out from the url on each call rather than stored.
     */
    public class SocialLink {
        public SocialLink(String url, String parsedHandle) {
            this.url = url;
            this.handle = parsedHandle;
        }
        public final String url, handle;
        /**
         * A case-insensitive substring test with Twitter checked first: a url containing twitter
         * gives Twitter, otherwise one containing facebook gives Facebook, otherwise null, so a
         * url on any other host yields null.
         */
        public SocialNetwork getNetwork() {
            SocialNetwork network = SocialNetwork.Twitter;
            if (!url.toLowerCase().contains("Twitter".toLowerCase())) {
                network = SocialNetwork.Facebook;
                if (!url.toLowerCase().contains("Facebook".toLowerCase())) {
                    network = null;
                }
            }
            return network;
        }
        @Override
        public String toString() {
            return getNetwork() + "[handle:" + handle + "," + "url:" + url + "]";
        }
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> ret, boolean armRequestLoader, boolean intern) throws IOException, InstantiationException, IllegalAccessException {
        // An unknown tag returns false, so the caller can offer it to another parser or skip its
        // value.
        ArtistField k = ArtistField.byTag.get(tag);
        if (k == null) {
            return false;
        }
        switch (k) {
            case ID:
            case ID_FromFavoriteCall:
                // Both id tags write the same field; with a reader the current id is the fallback
                // given to readString, otherwise the passed value is used as it is.
                id = reader != null ? BaseModel.readString(reader, id) : (String) value;
                value = id;
                break;
            case Name1:
            case Name2:
            case Name3:
                name = reader != null ? readString(reader, name) : (String) value;
                value = name;
                break;
            case Biography:
                biography = reader != null ? readString(reader, biography) : (String) value;
                value = biography;
                break;
            case ListRole:
                // The readList result replaces the roles as a whole under the list's lock; a null
                // result leaves the existing roles in place.
                value = reader != null ? readList(reader, ArtistRole.class, tag, false, false) : value;
                if (value != null) {
                    synchronized (roles) {
                        roles.clear();
                        roles.addAll((List<ArtistRole>) value);
                    }
                }
                break;
            // Contents are merged, not replaced: groups already in the list stay, and new groups
            // are appended only if not already contained.
            case ListContent:
                synchronized (contents) {
                    if (reader != null) {
                        // A JSON null is consumed and the switch exits, leaving contents unchanged
                        // and value as it was passed in.
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                            break;
                        }
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            try {
                                // parse direct
                                final CatalogContent item = CachedModel.readAndCache(reader.nextName(), reader, CatalogContent.class, true, true);
                                // merge if possible/needed
                                if (item != null) {
                                    // The first member name of each element is handed to
                                    // readAndCache to build the CatalogContent, and the RoleGroup
                                    // pairing this artist with that item is fetched or created, so
                                    // parsing the same content again reuses its group.
                                    final RoleGroup group = CachedModel.getOrCreateMerged(RoleGroup.class, this, item);
                                    while (reader.hasNext()) {
                                        String groupTag = reader.nextName();
                                        // Each remaining member goes to the item first, then to
                                        // the group, and is skipped if neither claims it, which
                                        // keeps the reader on the next name.
                                        boolean parsed = item.parseField(groupTag, reader, null, null, false, false);
                                        if (!parsed) {
                                            parsed = group.parseField(groupTag, reader, null, null, false, false);
                                        }
                                        if (!parsed) {
                                            reader.skipValue();
                                        }
                                    }
                                    if (!contents.contains(group)) contents.add(group);
                                }
                            } catch (IllegalAccessException | InstantiationException e) {
                            }
                            while (reader.hasNext()) reader.skipValue();
                            // Reflection failures are swallowed and unread members skipped before
                            // endObject, so one bad element does not stop the rest of the array.
                            reader.endObject();
                        }
                        while (reader.hasNext()) reader.skipValue();
                        reader.endArray();
                        value = contents;
                    } else {
                        // Reader-less path: groups from the passed list are appended if missing; a
                        // null value adds nothing.
                        if (value != null) {
                            final List<RoleGroup> list = (List<RoleGroup>) value;
                            for (RoleGroup group : list) {
                                if (!contents.contains(group)) contents.add(group);
                            }
                        }
                    }
                }
                break;
            case SocialInfo:
                // Links are cleared before either path fills them, so a parse replaces every link.
                socialLinks.clear();
                if (reader == null) {
                    socialLinks.putAll((Map<SocialNetwork, SocialLink>) value);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        String url = null, parsedHandle = null;
                        while (reader.hasNext()) {
                            String nextName = reader.nextName();
                            // Member names match case-insensitively; an object without a url adds
                            // no link, while a missing handle simply leaves the handle null.
                            if (nextName.equalsIgnoreCase("url")) {
                                url = BaseModel.readString(reader, url);
                            } else if (nextName.equalsIgnoreCase("handle")) {
                                parsedHandle = BaseModel.readString(reader, parsedHandle);
                            } else reader.skipValue();
                        }
                        while (reader.hasNext()) reader.skipValue();
                        reader.endObject();
                        if (url != null) {
                            final SocialLink socialLink = new SocialLink(url, parsedHandle);
                            // Links are keyed by the derived network, so urls matching neither
                            // network share the null key and a later one replaces an earlier one.
                            socialLinks.put(socialLink.getNetwork(), socialLink);
                        }
                    }
                    while (reader.hasNext()) reader.skipValue();
                    reader.endArray();
                    value = socialLinks;
                }
                break;
            default:
                return false;

        }
        // The parsed value is stored under the constant's tag, in the same form the reader-less
        // path of this method accepts.
        if (ret != null) {
            ret.put(k.tag, value);
        }
        return true;
    }

    /**
     * Looks up the separately registered ArtistEntry with this artist's id; nothing is built from
     * this object's own fields.
     */
    public ArtistEntry loadDetails() {
        return ContentRegistry.getInstance().getByKey(id, ArtistEntry.class);
    }

    @Override
    public String toString() {
        return super.toString() + " [" + name + "] ";
    }

    /**
     * Maps each JSON tag to the field parseField fills; several tags share a field, for example
     * fullName, name and ArtistName all set name.
     */
    public enum ArtistField implements Tagged {
        ID("id"),
        ID_FromFavoriteCall("ArtistId"),
        Name1("fullName"),
        Name2("name"),
        Name3("ArtistName"),
        Biography("biography"),
        ListRole("roles"),
        ListContent("contents"),
        SocialInfo("socialMedias");

        public final String tag;

        ArtistField(String value) {
            this.tag = value;
        }

        @Override
        public String getTag() {
            return this.tag;
        }

        /**
         * Built once from all constants when the enum class loads and used by parseField to turn a
         * tag into a constant.
         */
        public static final Map<String, ArtistField> byTag;

        static {
            byTag = buildTagMap(values());
        }
    }
}

/*
 * Groups a primary Artist with a list of ArtistRole values parsed from JSON. The primary artist is
 * the first entry of mergedSources, and it supplies both the query value and the name. parseField
 * accepts either keyedRoles or roles. keyedRoles are read as full ArtistRole objects that replace
 * the roles list. roles is a list of role names matched against ArtistRole.instances, and it fills
 * the list only while the list is empty. Both paths lock the roles list while changing it.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import app.content.ContentRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RoleGroup extends CachedModel implements ContentRequest.QueryKey.QueryValue {
    public static final Parcelable.Creator<RoleGroup> CREATOR = new BaseModel.ModelCreator<>(RoleGroup.class);
    public final List<ArtistRole> roles = new ArrayList();

    @Override
    public String asQueryValue() {
        return getPrimary().id;
    }

    @Override
    public String getName() {
        Artist primary = getPrimary();
        if (primary != null) {
            return primary.name;
        }
        return null;
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> map, boolean create, boolean force) throws IOException, InstantiationException, IllegalAccessException {
        RoleKey key = RoleKey.lookup.get(tag);
        if (key == null) {
            Objects.toString(key);
            return false;
        } else if (key.ordinal() != 0) {
            if (key.ordinal() != 1) {
                return false;
            }
            if (reader != null) {
                List<ArtistRole> newList = new ArrayList<>();
                value = newList;
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each entry is a role name. It is matched case-insensitively against
                    // ArtistRole.instances, and names with no match are dropped.
                    String name = reader.nextString();
                    ArtistRole match = null;
                    // find the known role whose name matches, ignoring case
                    List<ArtistRole> known = ArtistRole.instances;
                    // The search holds the lock on the shared instances list for the whole
                    // iteration.
                    synchronized (known) {
                        for (ArtistRole item : known) {
                            if (name.equalsIgnoreCase(item.name)) {
                                match = item;
                                break;
                            }
                        }
                    }
                    // For ["Vocals", "unknown"], "Vocals" matches an instance named "vocals" and
                    // "unknown" is dropped.
                    if (match != null) {
                        newList.add(match);
                    }
                }
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endArray();
            }
            // Name-based roles only fill an empty list. If keyedRoles were applied first, this
            // list is built but not stored in roles, though it is still put into the map.
            if (value != null) {
                synchronized (this.roles) {
                    if (this.roles.isEmpty()) {
                        this.roles.clear();
                        this.roles.addAll((List) value);
                    }
                }
            }
            if (map != null) {
                map.put(key.tag, value);
            }
            return true;
        } else {
            if (reader != null) {
                // keyedRoles are read as full ArtistRole objects and always replace the current
                // roles.
                value = CachedModel.readList(reader, ArtistRole.class, tag, false, false);
            }
            // A null value leaves the current roles untouched.
            if (value != null) {
                synchronized (this.roles) {
                    this.roles.clear();
                    this.roles.addAll((List) value);
                }
            }
            if (map != null) {
                map.put(key.tag, value);
            }
            return true;
        }
    }

    @Override
    public String toString() {
        // Shows mergedSources[1] next to the primary artist, followed by the roles.
        return super.toString() + " [" + this.mergedSources[1] + " <=> " + getPrimary() + " ] => " + this.roles;
    }

    /**
     * Casts without a check, so mergedSources[0] must be an Artist or null.
     */
    public Artist getPrimary() {
        return (Artist) this.mergedSources[0];
    }

    public enum RoleKey implements BaseModel.Tagged {
        RoleList("keyedRoles"),
        ListRole("roles"),
        Name("name");

        /**
         * Lookup table from JSON key to RoleKey, used by parseField.
         */
        public static final Map<String, RoleKey> lookup = BaseModel.buildTagMap(values());
        public final String tag;

        RoleKey(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return this.tag;
        }
    }
}

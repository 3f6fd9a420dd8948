/*
 * A user profile, shared by id through CachedModel, with a name, an admin flag read into
 * isPrimary, an icon and parental-control settings. parseField reads the icon as a cached
 * ProfileIcon keyed by its URL. It reads the controls with this profile as their parent, so the
 * controls take the profile's id as their key. getLockedItems reads the controls' list under that
 * list's own lock, which UserProfileParentalControls also takes while replacing or clearing it.
 */
package app.account;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UserProfile extends CachedModel {
    public static final Parcelable.Creator<UserProfile> CREATOR = new ModelCreator<>(UserProfile.class);
    public boolean isPrimary = false;
    public String name = null;
    public ProfileIcon icon = null;
    public UserProfileParentalControls parentalControls = null;

    public UserProfile() {
    }

    @Override
    public void reset(Context context) {
        // Clears lastUpdated and passes the reset on, which empties the controls list.
        lastUpdated = 0;
        if (parentalControls != null) {
            parentalControls.reset(context);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object filteredVal, Map<String, Object> dst, boolean readFromCachedOkay, boolean forceFieldRefresh) throws IOException, InstantiationException, IllegalAccessException {
        UserProfileField field = UserProfileField.BY_TAG.get(tag);
        if (field == null) {
            Objects.toString(field);
            return false;
        }
        switch (field) {
            default:
                return false;
            case ID:
                // With a null reader this is a replay, and the recorded value is used.
                filteredVal = reader != null ? readString(reader, id) : filteredVal;
                id = (String) filteredVal;
                break;
            case IsPrimary:
                filteredVal = reader != null ? readBooleanValue(reader, isPrimary) : filteredVal;
                // The cast unboxes, so a replayed value must be a Boolean.
                isPrimary = (boolean) filteredVal;
                break;
            case Name:
                filteredVal = reader != null ? readString(reader, name) : filteredVal;
                name = (String) filteredVal;
                break;
            case Icon:
                // readFromCachedOkay is true, so an icon already registered for this URL and not
                // flagged for refresh is reused and the rest of its object skipped.
                filteredVal = reader != null ? CachedModel.readObject(reader, ProfileIcon.class, true, false) : filteredVal;
                icon = (ProfileIcon) filteredVal;
                break;
            case ParentalControls:
                // Passing this as parent gives the controls the profile's id as their key. If
                // "parentalControls" comes before "id" in the JSON, the profile id is still null,
                // so the controls come back unregistered.
                filteredVal = reader != null ? CachedModel.readObjectWithParent(reader, UserProfileParentalControls.class, false, false, this) : filteredVal;
                parentalControls = (UserProfileParentalControls) filteredVal;
                break;
        }
        if (dst != null) {
            dst.put(field.tag, filteredVal);
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("{");
        sb.append(name);
        sb.append(" ,, ");
        sb.append(isPrimary);
        sb.append(" ,, ");
        sb.append(icon);
        sb.append("}");
        return sb.toString();
    }

    public String getIconUrl() {
        return icon == null ? null : icon.id;
    }

    /**
     * Returns an immutable empty list when there are no controls, otherwise a new list. Entries
     * with a null control are left out, and with onlyEnabled only enabled ones are kept. Of three
     * locks where one has no control and one is disabled, onlyEnabled gives one, otherwise two.
     */
    public List<ParentalControl> getLockedItems(String accessPlain, boolean onlyEnabled) {
        List<ParentalControl> result = Collections.emptyList();
        if (parentalControls != null) {
            result = new ArrayList<ParentalControl>();
            synchronized (parentalControls.controls) {
                for (ParentalControl lock : parentalControls.controls) {
                    if (lock.control == null) {
                        continue;
                    }
                    boolean lockEnabled = lock.enabled;
                    if (!onlyEnabled || lockEnabled) {
                        result.add(lock);
                    }
                }
            }
        }
        return result;
    }

    // enums
    public enum UserProfileField implements Tagged {
        ID("id"),
        /**
         * The JSON key "isAdmin" fills isPrimary.
         */
        IsPrimary("isAdmin"),
        Name("name"),
        Icon("profileIcon"),
        /**
         * These two tags are read only by ProfileIcon; UserProfile.parseField returns false for
         * them.
         */
        IconURL("iconUrl"),
        IconURLFiltered("iconUrlFiltered"),
        ParentalControls("parentalControls");
        public static final Map<String, UserProfileField> BY_TAG = buildTagMap(UserProfileField.values());

        final public String tag;

        UserProfileField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    // models
    public static class ProfileIcon extends CachedModel {
        /**
         * An icon's id is its "iconUrl", so icons with the same URL share one instance.
         * ProfileIcon has no CLASS_IDS prefix, so getCacheKey gives -1 for it.
         */
        public static final Parcelable.Creator<ProfileIcon> CREATOR = new ModelCreator<>(ProfileIcon.class);
        public String iconUrlFiltered;

        @Override
        public String getName() {
            // The URL id also serves as the name.
            return id;
        }

        @Override
        public boolean parseField(String tag, JsonReader reader, Object filteredVal, Map<String, Object> dst, boolean readFromCachedOkay, boolean forceFieldRefresh) throws IOException, InstantiationException, IllegalAccessException {
            UserProfileField field = UserProfileField.BY_TAG.get(tag);
            if (field == null) {
                Objects.toString(field);
                return false;
            }
            switch (field) {
                default:
                    return false;
                // Only "iconUrl" can supply the key. An "iconUrlFiltered" read before it is
                // buffered, and replayed by applyFields onto an existing icon.
                case IconURL:
                    filteredVal = reader != null ? readString(reader, id) : filteredVal;
                    id = (String) filteredVal;
                    break;
                case IconURLFiltered:
                    filteredVal = reader != null ? readString(reader, iconUrlFiltered) : filteredVal;
                    iconUrlFiltered = (String) filteredVal;
                    break;
            }
            if (dst != null) {
                dst.put(field.tag, filteredVal);
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(id);
            sb.append(" , ");
            sb.append(iconUrlFiltered);
            return sb.toString();
        }
    }
}

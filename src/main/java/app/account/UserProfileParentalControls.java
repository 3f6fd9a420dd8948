/*
 * Parental-control settings of one profile: a list of ParentalControl entries, a URL, and flags
 * for whether a PIN and controls are set. parseField sets no id, so when read from JSON the object
 * is keyed through getId by the UserProfile given in setParent. The controls list is final and
 * changed here only in place under its own lock, which UserProfile.getLockedItems also takes.
 */
package app.account;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UserProfileParentalControls extends CachedModel {
    public static final Parcelable.Creator<UserProfileParentalControls> CREATOR = new ModelCreator<>(UserProfileParentalControls.class);
    public boolean pinSet = false;
    public boolean controlsSet;
    public final List<ParentalControl> controls = new ArrayList<>();

    /**
     * Set by setParent; getId falls back on it and getName depends on it.
     */
    public UserProfile profile;
    public String url;

    @Override
    public void reset(Context context) {
        lastUpdated = 0;
        // Cleared under the list's lock so a concurrent getLockedItems sees the list either before
        // or after.
        synchronized (controls) {
            controls.clear();
        }
    }

    @Override
    public String getId() {
        // With id null and profile.id "5" this gives "5"; with neither set the result is null.
        return id != null ? id : profile != null && profile.id != null ? profile.id : null;
    }

    @Override
    public String getName() {
        // Needs a profile given through setParent.
        return profile.name;
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object filteredVal, Map<String, Object> dst, boolean readFromCachedOkay, boolean forceFieldRefresh) throws IOException, InstantiationException, IllegalAccessException {
        ParentalControlsField field = ParentalControlsField.BY_TAG.get(tag);
        if (field == null) {
            Objects.toString(field);
            return false;
        }
        switch (field) {
            case ParentalControls:
                // Each entry is read with this object as its parent. A JSON null makes
                // readObjectList return null, which leaves controls as they were, while an empty
                // array clears them.
                List<ParentalControl> parsedList = reader != null ? CachedModel.readObjectList(reader, ParentalControl.class, false, false, this) : (List<ParentalControl>) filteredVal;
                filteredVal = parsedList;
                if (parsedList != null) {
                    synchronized (controls) {
                        controls.clear();
                        controls.addAll(parsedList);
                    }
                }
                break;
            case ParentalControlsUrl:
                filteredVal = readStringOrDefault(reader, filteredVal, url);
                url = (String) filteredVal;
                break;
            case ParentalControlPINSet:
                filteredVal = readBooleanOrDefault(reader, filteredVal, pinSet);
                pinSet = (boolean) filteredVal;
                break;
            case ParentalControlsSet:
                filteredVal = readBooleanOrDefault(reader, filteredVal, controlsSet);
                controlsSet = (boolean) filteredVal;
                break;
            default:
                return false;
        }
        if (dst != null) {
            dst.put(field.tag, filteredVal);
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserProfileParentalControls{");
        sb.append(pinSet);
        sb.append(",").append(controlsSet);
        sb.append(",").append(controls);
        sb.append(",").append(url);
        sb.append(",").append(profile);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public void setParent(Object parent) {
        // Any other parent, null included, is ignored, so a later call from readObjectWithParent
        // with a null parent keeps the existing profile.
        if (!(parent instanceof UserProfile)) {
            return;
        }
        profile = (UserProfile) parent;
    }

    // enums
    public enum ParentalControlsField implements Tagged {
        ParentalControls("parentalControls"),
        ParentalControlsUrl("parentalControlUrl"),
        ParentalControlPINSet("hasParentalControlPIN"),
        ParentalControlsSet("hasParentalControlsSet");
        public static final Map<String, ParentalControlsField> BY_TAG = buildTagMap(ParentalControlsField.values());

        final public String tag;

        ParentalControlsField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}

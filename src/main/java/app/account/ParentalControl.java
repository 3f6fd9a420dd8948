/*
 * Describes one parental control setting, identified by a rating and a type, plus whether it is
 * enabled. parseField reads the Rating, Type and Enabled tags. Once both rating and type are
 * known, it interns a StoreKey from them. setParent attaches an owning
 * UserProfileParentalControls. With no owner, parsing sets id to the key's path. With an owner, id
 * stays unset and getId combines the path with the owner's id, so calling setParent before parsing
 * changes which id results.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Map;

public class ParentalControl extends CachedModel {
    /**
     * Stays null until both rating and type have been parsed; getName dereferences it, so it needs
     * this set.
     */
    public StoreKey control = null;

    public String rating, type;

    public UserProfileParentalControls owner;


    @Override
    public String getId() {
        if (id != null) return id;
        // An explicitly set id wins; otherwise a path P and owner id 7 give "P+7", and a missing
        // owner, owner id or control gives null.
        return (owner==null || owner.getId()==null || control==null) ? null : control.getPath() + '+' + owner.getId();
    }

    @Override
    public String getName() {
        return control.label;
    }

    public boolean enabled;


    @Override
    public boolean parseField(@NonNull String name, @Nullable JsonReader json, Object oVal, @Nullable Map<String, Object> saveTo, boolean onChild, boolean doMark) throws IOException, InstantiationException, IllegalAccessException {
        ParentalControlField field = ParentalControlField.byTag.get(name);
        if (field==null)
            return false;
        switch (field) {
            case Rating:
                if (json!=null) oVal = BaseModel.readString(json, rating);
                this.rating  = (String) oVal;
                // Rating and Type may arrive in either order; the key is built on whichever comes
                // second and rebuilt if either is parsed again.
                if ( (rating!=null) && (type!=null) ) this.control = StoreKey.intern(rating,type);
                // Only without an owner is the path fixed as id; with one, getId derives it later.
                if (owner==null && control!=null) {
                    id = control.getPath();
                }
                break;
            case Type:
                if (json!=null) oVal = BaseModel.readString(json, type);
                this.type = (String) oVal;
                if ( (rating!=null) && (type!=null) ) this.control = StoreKey.intern(rating,type);
                if (owner==null && control!=null) {
                    id = control.getPath();
                }
                break;
            case IsEnabled:
                if (json!=null) oVal = BaseModel.readBooleanValue(json, enabled);
                this.enabled = (Boolean) oVal;
                break;
            default:
                return false;
        }
        if (saveTo!=null) saveTo.put(field.tag, oVal);
        return true;
    }

    @Override
    public String toString() {
        // A null control prints null for both the control and its type.
        return "UserParentalControl[" + control + "[type:" + (control == null ? null : control.rawName) + "] ,, " + enabled + "]";
    }


    @Override
    public void setParent(Object parent) {
        // Parents of any other type are ignored, leaving the current owner unchanged.
        if (!(parent instanceof UserProfileParentalControls)) return;
        this.owner = (UserProfileParentalControls) parent;
    }



    public final static Parcelable.Creator<ParentalControl> CREATOR = new BaseModel.ModelCreator<>(ParentalControl.class);


    public enum ParentalControlField implements BaseModel.Tagged {
        Rating("Rating"), Type("Type"), IsEnabled("Enabled");
        public final String tag;
        ParentalControlField(String tag) {
            this.tag = tag;
        }
        @Override
        public String getTag() {
            return tag;
        }

        public static final Map<String, ParentalControlField> byTag = BaseModel.buildTagMap(values());
    }
}

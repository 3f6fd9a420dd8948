/*
 * An ordered artist item whose display name comes from the Artist registered under the same id.
 * The string read for the lastModified tag is kept in artistName, DATE_COMPARATOR parses it into
 * lastModified on first use, and ORDER_COMPARATOR sorts by order and then by that date.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import app.api.BaseApiRequest;
import app.content.ArtistRequest;
import user.PlaylistRequest;

public class ArtistEntry extends CachedModel {
    public int order = -1;
    public String artistName = null;
    public Date lastModified = null;


    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        // BaseModel.isRequestReady passes a request's class here; only these two exact classes
        // match, not their subclasses.
        return requestClass.equals(ArtistRequest.class) || requestClass.equals(PlaylistRequest.class);
    }

    /**
     * Lower order sorts first, and equal orders fall back to the dates: orders 2 and 5 give -1,
     * while orders 3 and 3 go to DATE_COMPARATOR.
     */
    public static Comparator<ArtistEntry> ORDER_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            ArtistEntry left = (ArtistEntry) o1;
            ArtistEntry right = (ArtistEntry) o2;
            return (left.order == right.order) ? DATE_COMPARATOR.compare(left, right) : ((left.order <= right.order) ? -1 : 1);
        }
    };
    public static Comparator<ArtistEntry> DATE_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            ArtistEntry left = (ArtistEntry) o1;
            ArtistEntry right = (ArtistEntry) o2;
            // The string is parsed only while lastModified is null, and the Date is stored on the
            // entry so later comparisons reuse it; parseDate returns its second argument, here
            // null, when no format matches.
            if (left.lastModified==null && left.artistName!=null) left.lastModified = BaseModel.parseDate(left.artistName, left.lastModified);
            if (right.lastModified==null && right.artistName!=null) right.lastModified = BaseModel.parseDate(right.artistName, right.lastModified);
            return (left.lastModified).compareTo( right.lastModified );
        }
    };


    @Override
    public String getName() {
        return  (getArtist()==null) ? null : getArtist().name;
    }


    @Override
    public boolean parseField(@NonNull String name, @Nullable JsonReader json, Object oVal, @Nullable Map<String, Object> saveTo, boolean onChild, boolean doMark) throws IOException, InstantiationException, IllegalAccessException {
        // byTag comes from BaseModel.buildTagMap, so tag lookup ignores case.
        ArtistField field = ArtistField.byTag.get(name);
        if (field==null)
            return false;
        switch (field) {
            case LastModified:
                // With a reader the value comes from the JSON, and a JSON null keeps the current
                // value; without one, oVal is the value already read.
                if (json != null) oVal = BaseModel.readString(json, artistName);
                this.artistName = (String) oVal;
                break;
            case Order:
                if (json != null) oVal = BaseModel.readInt(json, order);
                this.order = (Integer) oVal;
                break;
            // Name is in byTag but has no case here, so it is reported as not consumed.
            default:
                return false;
        }
        // saveTo is keyed by the canonical tag, not by the incoming name.
        if (saveTo != null) saveTo.put(field.tag, oVal);
        return true;
    }


    public Artist getArtist() {
        // The artist is looked up in the registry by this item's id. getName returns null when
        // no artist is found.
        return ContentRegistry.getInstance().getByKey(id, Artist.class);
    }

    @Override
    public String toString() {
        // Every call looks the artist up in the registry again.
        return super.toString() + "{order:" + order + " , lastModified:" + lastModified + " [[ " + getArtist() + " ]] }";
    }



    /**
     * Unparcelling returns the registered instance for the parcelled id rather than a new object.
     */
    public final static Parcelable.Creator<ArtistEntry> CREATOR = new BaseModel.ModelCreator<>(ArtistEntry.class);


    public enum ArtistField implements BaseModel.Tagged {
        Name("artistName"), Order("order"), LastModified("lastModified")  ;
        public final String tag;
        ArtistField(String tag) {
            this.tag = tag;
        }
        @Override
        public String getTag() {
            return tag;
        }

        public static final Map<String, ArtistField> byTag = BaseModel.buildTagMap(values());
    }
}

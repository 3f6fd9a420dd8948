package app.norvefen.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import app.content.ContentRequest;

/**
 * Type of a catalog item
 */
public enum ContentType implements ContentRequest.QueryKey.QueryValue, Parcelable {

    /**
     * A motion picture
     */
    Movie(true, false, true, true),

    /**
     * A trailer
     */
    Preview(true, true, false, false),

    /**
     * A clip
     */
    Bonus(true, false, false, false),

    /**
     * A series with one or more seasons
     */
    SeriesSeasoned(false, false, true, true, "Series with Season", "Tv Show"),

    /**
     * An entire season
     */
    Season(false, false, false, false),

    /**
     * An episode
     */
    Episode(true, false, true, false),

    /**
     * Prologue movie
     */
    Preroll(true, false, false, false),

    /**
     * A series
     */
    @Deprecated Series(false, false, true, true),

    NA(false, false, false,false, "NA");

    /**
     * Holds every label of every constant except NA, compared without case. If two constants
     * shared a label, the later constant would win.
     */
    public static final Map<String, ContentType> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static {
        for (final ContentType contentType : values()) {
            if (contentType != NA) {
                for (final String label : contentType.labels) {
                    byName.put(label, contentType);
                }
            }
        }
    }

    /**
     * Recreates an instance from its display name
     */
    public static final Parcelable.Creator<ContentType> CREATOR = new Parcelable.Creator<ContentType>() {
        // Inverse of writeToParcel. The first label is always a key of byName, so every constant
        // round-trips, with NA coming back through the fallback in fromName.
        @Override
        public ContentType createFromParcel(Parcel parcel) {
            return ContentType.fromName(parcel.readString());
        }

        @Override
        public ContentType[] newArray(int i) {
            return new ContentType[i];
        }
    };

    public final String[] labels;
    public final boolean playable;
    public final boolean trackable;
    public final boolean downloadable;

    /**
     * Constructor
     */
    ContentType(boolean p, boolean s, boolean t, boolean d, String... labels) {
        new ArrayList<>();
        // With no labels, the constant name becomes the only label, so Movie gets {"Movie"}.
        // getDisplayName relies on there being at least one entry.
        if (labels.length == 0)
            this.labels = new String[] {name()};
        else
            this.labels = labels;
        this.playable = p;
        this.trackable = t;
        this.downloadable = d;
    }

    /**
     * Returns ContentType instance having matching display name
     * @param name instance name
     * @return matching ContentType instance, or NA when none matches
     */
    static public ContentType fromName(final String name) {
        final ContentType contentType;
        // Null goes to NA before the lookup, because this comparator throws on a null key.
        if (name == null) {
            contentType = ContentType.NA;
        } else {
            final ContentType ct = byName.get(name);
            contentType = (ct == null ? NA : ct);
        }
        return contentType;
    }

    /**
     * Returns the first display name
     * @see #name
     * @return name
     */
    public String getDisplayName() {
        return this.labels[0];
    }

    @Override
    public String asQueryValue() {
        return this.getDisplayName();
    }

    /**
     * Returns true if this ContentType is part of a serial (i.e Series, Season, Episode), false otherwise
     * @return boolean
     */
    public final boolean isEpisodic() {
        // The first term is the same as this == Series || this == SeriesSeasoned, so all four
        // serial types return true.
        return !(this != Series && this != SeriesSeasoned) || this == Episode || this == Season;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return (labels == null) ? name() : getDisplayName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getDisplayName());
    }
}

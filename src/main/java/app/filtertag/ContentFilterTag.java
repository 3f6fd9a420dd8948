/*
 * Describes one filter choice that an Android Parcel can carry between screens. Content choices
 * come from the three-argument constructor with zero bounds, and range choices from the
 * four-argument one with ContentType.NA. Both end in the private constructor, which sets value to
 * min. Equality and hash compare kind, content type and bounds only, toString gives the tag, and
 * writeToParcel and CREATOR must keep the same field order.
 */
package app.filtertag;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import app.norvefen.catalog.ContentType;

/**
 * One choice of the view-all filter drawer: a content type, or an inclusive range of release
 * years or of run time in seconds. tag is the analytics name of the choice; value is the lower
 * bound, which identifies a range choice among those of its kind.
 */
public class ContentFilterTag implements Parcelable {
    public enum ContentFilterKind {
        Content,
        ReleaseYear,
        RunTime
    }

    public final String tag;
    public final ContentFilterKind kind;
    public final ContentType contentType;
    public final int min;
    public final int max;
    public final int value;

    public ContentFilterTag(String tag, ContentFilterKind kind, ContentType contentType) {
        // Zero bounds leave contentType as the only part that tells two content choices apart in
        // equals.
        this(tag, kind, contentType, 0, 0);
    }

    public ContentFilterTag(String tag, ContentFilterKind kind, int min, int max) {
        // With contentType fixed to NA, range choices of one kind differ by bounds alone; for
        // example, RunTime 0..1800 and RunTime 1800..3600 differ by min.
        this(tag, kind, ContentType.NA, min, max);
    }

    private ContentFilterTag(String tag, ContentFilterKind kind, ContentType contentType, int min, int max) {
        this.tag = tag;
        this.kind = kind;
        this.contentType = contentType;
        this.min = min;
        this.max = max;
        this.value = min;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ContentFilterTag))
            return false;
        final ContentFilterTag other = (ContentFilterTag) o;
        // tag and value are not compared, so two choices with different analytics names but the
        // same kind, type and bounds are equal.
        return kind == other.kind && contentType == other.contentType && min == other.min && max == other.max;
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, contentType, min, max);
    }

    @Override
    public String toString() {
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeString(kind.name());
        dest.writeString(contentType == null ? null : contentType.name());
        dest.writeInt(min);
        dest.writeInt(max);
    }

    public static final Creator<ContentFilterTag> CREATOR = new Creator<ContentFilterTag>() {
        @Override
        public ContentFilterTag createFromParcel(Parcel in) {
            final String tag = in.readString();
            final ContentFilterKind kind = ContentFilterKind.valueOf(in.readString());
            final String type = in.readString();
            // Arguments are evaluated left to right, so the first readInt is min and the second is
            // max, matching the write order; value is not read but rebuilt from min.
            return new ContentFilterTag(tag, kind, type == null ? null : ContentType.valueOf(type), in.readInt(), in.readInt());
        }

        @Override
        public ContentFilterTag[] newArray(int size) {
            return new ContentFilterTag[size];
        }
    };
}

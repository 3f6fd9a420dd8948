/*
 * Reads objects of the form name and value and stores each completed pair in the inherited
 * attributes map under the lowercased name.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Map;

/**
 * A name value pair, stored into the attributes once both parts are read.
 */
public class NameValueEntry extends BaseModel {

    public static final Parcelable.Creator<NameValueEntry> CREATOR = new ModelCreator<>(NameValueEntry.class);

    public String value = null;
    public String name = null;

    /**
     * Either tag triggers commitPair, so the pair is stored as soon as its second part arrives, in
     * whichever order the two come.
     */
    @Override
    public boolean parseField(String tag, JsonReader reader) throws IOException, InstantiationException, IllegalAccessException {
        NameValueField k = NameValueField.byTag.get(tag);
        if (k == null) {
            return false;
        }
        switch (k) {
            case Name:
                this.name = readString(reader, null);
                commitPair();
                break;
            case Value:
                this.value = readString(reader, null);
                commitPair();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void finishParse() {
        super.finishParse();
    }

    /**
     * Does nothing until both parts are non-null; for example name Color then value red stores
     * color mapped to red and clears both, so the same instance can collect another pair. A second
     * name before any value replaces the first.
     */
    public final void commitPair() {
        if (name != null && value != null) {
            this.attributes.put(name.toLowerCase(), value);
            // clear out both name and value for reuse
            value = null; name = null;
        }
    }

    public enum NameValueField implements Tagged {
        Name("name"),
        Value("value");


        public final String tag;

        NameValueField(String value) {
            this.tag = value;
        }

        @Override
        public String getTag() { return this.tag; }

        public static final Map<String, NameValueField> byTag;
        static { byTag = buildTagMap(NameValueField.values()); }

    }

}

/*
 * Models a link that promotes one catalog item: a name, a URL, the promoted content's numeric id
 * and its title. parseField fills these from JSON keys or from caller-supplied values.
 * getPromotedContent resolves the numeric id to a CatalogContent through ContentRegistry each time
 * it is called, instead of storing the object.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Map;

public class PromotedLink extends CachedModel {

    public static final Parcelable.Creator<PromotedLink> CREATOR =
            new ModelCreator<>(PromotedLink.class);

    public String          name;
    /**
     * Stays 0 until a promotedContentId key is read, so a link not yet parsed looks up id 0.
     */
    public int             promotedContentId;
    public String          promotedTitle;
    public String          url;

    public boolean flagged = false;

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns null when nothing is registered under promotedContentId as a CatalogContent, or when
     * the lookup throws. Callers and toString must accept null.
     */
    public CatalogContent getPromotedContent() {
        try {
            // getById turns the int into a string key, so 17 looks up
            // "app.account.CatalogContent.17".
            return ContentRegistry.getInstance().getById(promotedContentId, CatalogContent.class);
        }
        catch (Exception e) {}
        return null;
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> fieldsFound, boolean overwriteCurated, boolean keepCached)
            throws IOException, InstantiationException, IllegalAccessException {

        PromotedLinkField field = PromotedLinkField.byTag.get(tag);

        if (field == null) {
            return false;
        }

        switch (field) {
            default:
                return false;

            // The JSON key for id is contentId, the same key that OrderedItem and ScoredItem use;
            // promotedContentId is a separate, numeric field.
            case ID:
                if (reader != null) {
                    value = readString(reader, id);
                }
                id = (String) value;
                break;
            case Name:
                if (reader != null) {
                    value = readString(reader, name);
                }
                name = (String) value;
                break;
            case URL:
                if (reader != null) {
                    value = readString(reader, url);
                }
                url = (String) value;
                break;
            case Promoted:
                if (reader != null) {
                    // readInt receives the current id as its default, and the boxed Integer is
                    // unboxed into the int field on the next line.
                    value = readInt(reader, promotedContentId);
                }
                promotedContentId = (Integer) value;
                break;
            case PromotedTitle:
                if (reader != null) {
                    value = readString(reader, promotedTitle);
                }
                promotedTitle = (String) value;
                break;
        }

        if (fieldsFound != null) {
            // value is whatever was assigned, either read or supplied, for example an Integer for
            // promotedContentId and a String for url.
            fieldsFound.put(field.getTag(), value);
        }
        return true;
    }

    @Override
    public String toString() {
        // getPromotedContent may return null, which prints as "null" before the numeric id.
        return super.toString()
                + "{"
                + getPromotedContent()
                + " from " + promotedContentId
                + " ,, " + name
                + " ,, " + url
                + "}";
    }

    //=================================================================================
    // JSON parsing

    public enum PromotedLinkField implements BaseModel.Tagged {

        ID("contentId"),
        URL("url"),
        Name("name"),
        Promoted("promotedContentId"),
        PromotedTitle("promotedTitle");

        public static final Map<String, PromotedLinkField> byTag = BaseModel.buildTagMap(PromotedLinkField.values());

        public final String tag;

        PromotedLinkField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}

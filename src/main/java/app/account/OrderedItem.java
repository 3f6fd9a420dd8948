/*
 * Models one position in an ordered list of catalog content: the content id, an order and a
 * last-modified time. The item holds no content itself; getContent and getName look up the
 * CatalogContent with the same id in ContentRegistry. Fields come in through parseField. The two
 * comparators sort items by order and break ties by a last-modified date that is parsed only when
 * first needed.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import app.api.BaseApiRequest;
import app.content.ContentRequest;
import user.UserWishListRequest;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class OrderedItem extends CachedModel {

    public static final Parcelable.Creator<OrderedItem> CREATOR =
            new ModelCreator<>(OrderedItem.class);

    /**
     * Sorts ascending by order: order 2 comes before order 5, and two items that are both at order
     * 3 fall through to byLastModified.
     */
    public static final Comparator<OrderedItem> byOrder = new Comparator<OrderedItem>(){
        @Override
        public int compare(OrderedItem I, OrderedItem J) {
            if (I.order == J.order) {
                return byLastModified.compare(I, J);
            }
            return I.order > J.order ? 1 : -1;
        }
    };

    public static final Comparator<OrderedItem> byLastModified
            = (i, j) -> {
        // The date is parsed from lastModifiedText on the first comparison and stored on the item,
        // so sorting changes the items it compares, and later comparisons reuse the parsed Date.
        if (i.lastModified == null && i.lastModifiedText != null) {
            i.lastModified = parseDate(i.lastModifiedText, i.lastModified);
        }
        Date id = i.lastModified;
        if (j.lastModified == null && j.lastModifiedText != null) {
            j.lastModified = parseDate(j.lastModifiedText, j.lastModified);
        }
        Date jd = j.lastModified;
        return id.compareTo(jd);
    };

    public int order = -1;
    public String lastModifiedText = null;
    public Date lastModified = null;

    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        // Compares exact classes, so a subclass of either request class returns false.
        return requestClass.equals(ContentRequest.class) || requestClass.equals(UserWishListRequest.class);
    }

    @Override
    public boolean isTimedOut() {
        // True once both an order and a last-modified text have been read; order stays at -1 until
        // an order key arrives.
        return order >= 0 && lastModifiedText != null;
    }

    @Override
    public String getName() {
        return getContent() == null ? null : getContent().titleBrief;
    }

    public CatalogContent getContent() {
        // id holds the contentId from the JSON, so id "42" looks up the CatalogContent registered
        // as "app.account.CatalogContent.42".
        return ContentRegistry.getInstance().getByKey(
                id, CatalogContent.class
        );
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> fieldsFound, boolean overwriteCurated, boolean keepCached)
            throws IOException, InstantiationException, IllegalAccessException {

        OrderedItemField field = OrderedItemField.byTag.get(tag);

        if (field == null) {
            return false;
        }

        switch (field) {
            default:
                return false;

            case ID:
                if (reader != null) {
                    value = readString(reader, id);
                }
                id = (String) value;
                break;
            case LastModified:
                if (reader != null) {
                    // Only the text is stored here; lastModified stays null until byLastModified
                    // parses it.
                    value = readString(reader, lastModifiedText);
                }
                lastModifiedText = (String) value;
                break;
            case Order:
                if (reader != null) {
                    value = readInt(reader, order);
                }
                order = (Integer) value;
                break;
        }

        if (fieldsFound != null) {
            fieldsFound.put(field.getTag(), value);
        }
        return true;
    }

    @Override
    public String toString() {
        // Calls getContent, so the output shows null in place of the content when nothing is
        // registered under id.
        return super.toString()
                + "{order:" + order
                + " , lastModified:" + lastModified
                + " [[ " + getContent()
                + " ]] }";

    }

    //=================================================================================
    // JSON parsing

    public enum OrderedItemField implements BaseModel.Tagged {

        ID("contentId"),
        Order("order"),
        LastModified("lastModified");

        public static final Map<String, OrderedItemField> byTag =
                BaseModel.buildTagMap(OrderedItemField.values());

        public final String tag;

        OrderedItemField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}

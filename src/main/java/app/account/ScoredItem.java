/*
 * Models one scored entry in a list of catalog content: the content id, its position and a
 * confidence value. Like OrderedItem, it holds no content and looks up the CatalogContent with the
 * same id in ContentRegistry for getContent, getName and toString. parseField fills the three
 * fields from JSON or from caller-supplied values. The comparators sort by order, then by
 * confidence.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import app.api.BaseApiRequest;
import app.content.ContentRequest;
import user.UserInfoRequest;
import user.UserRecommendationsRequest;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;

public class ScoredItem extends CachedModel {

    public static final Parcelable.Creator<ScoredItem> CREATOR =
            new ModelCreator<>(ScoredItem.class);

    /**
     * Sorts ascending by order; equal orders fall back to byConfidence, so among items at order 1,
     * confidence 0.2 comes before 0.9.
     */
    public static final Comparator<ScoredItem> byOrder = new Comparator<ScoredItem>(){
        @Override
        public int compare(ScoredItem I, ScoredItem J) {
            if (I.order == J.order) {
                return byConfidence.compare(I, J);
            }
            return I.order > J.order ? 1 : -1;
        }
    };

    public static final Comparator<ScoredItem> byConfidence = new Comparator<ScoredItem>(){
        @Override
        public int compare(ScoredItem I, ScoredItem J) {
            // Ascending by confidence: 0.9 against 0.2 gives 1, and equal values give 0.
            return I.confidence == J.confidence ? 0 : (I.confidence > J.confidence ? 1 : -1);
        }
    };

    /**
     * Both fields start at -1, which isTimedOut treats as not yet read.
     */
    public int order = -1;
    public double confidence = -1;

    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        // Compares exact classes, so subclasses of these request classes return false.
        return requestClass.equals(ContentRequest.class)
                || requestClass.equals(UserRecommendationsRequest.class)
                || requestClass.equals(UserInfoRequest.class);
    }

    @Override
    public boolean isTimedOut() {
        // True once order is at least 0 and confidence is not negative; the form !(confidence < 0)
        // is also true when confidence is NaN.
        return order >= 0 && !(confidence < 0);
    }

    @Override
    public String getName() {
        return getContent() == null ? null : getContent().titleBrief;
    }

    public CatalogContent getContent() {
        return ContentRegistry.getInstance().getByKey(
                id, CatalogContent.class
        );
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> fieldsFound, boolean overwriteCurated, boolean keepCached)
            throws IOException, InstantiationException, IllegalAccessException {

        ScoredItemField field = ScoredItemField.byTag.get(tag);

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
            case Confidence:
                if (reader != null) {
                    // Confidence reads the token directly. A JSON null is consumed and the old
                    // confidence is kept, so an item at 0.5 that receives null stays at 0.5, while
                    // a number replaces it.
                    double read = confidence;
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                    }
                    else {
                        read = reader.nextDouble();
                    }
                    // Boxed as a Double, the type the next line casts to, so the reader path and
                    // the caller-supplied path meet in the same form.
                    value = read;
                }
                confidence = (Double) value;
                break;
            case Order:
                if (reader != null) {
                    value = readInt(reader, order);
                }
                order = (Integer) value;
                break;
        }

        if (fieldsFound != null) {
            // Records, for example, "confidence" mapped to 0.5, a value that can later be applied
            // again with a null reader.
            fieldsFound.put(field.getTag(), value);
        }
        return true;
    }

    @Override
    public String toString() {
        // Calls getContent, so the content prints as null when nothing is registered under id.
        return super.toString()
                + "{order:" + order
                + " , confidence:" + confidence
                + " [[ " + getContent()
                + " ]] }";

    }

    //=================================================================================
    // JSON parsing

    public enum ScoredItemField implements BaseModel.Tagged {

        ID("contentId"),
        Order("order"),
        Confidence("confidence");

        public static final Map<String, ScoredItemField> byTag =
                BaseModel.buildTagMap(ScoredItemField.values());

        public final String tag;

        ScoredItemField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}

/*
 * An add-on read from JSON and cached through CachedModel, holding a StreamingService code, a
 * description and an amount. parseField either reads the value from the reader or, when the reader
 * is null, takes the value passed in, as applyFields does when replaying buffered fields. It then
 * stores the value and, if given a map, records it under the field's tag. The description doubles
 * as the name and, when no id was read, as the id.
 */
package app.account;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.norvefen.catalog.StreamingService;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class Addon extends CachedModel {
    public static final Parcelable.Creator<Addon> CREATOR = new ModelCreator<>(Addon.class);
    public StreamingService code = StreamingService.NA;
    public String description;
    public String amount;

    @Override
    public String getName() {
        return description;
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object filteredVal, Map<String, Object> dst, boolean readFromCachedOkay, boolean forceFieldRefresh) throws IOException, InstantiationException, IllegalAccessException {
        AddonField field = AddonField.BY_TAG.get(tag);
        if (field == null) {
            Objects.toString(field);
            return false;
        }
        switch (field) {
            case ID:
                // A null reader means a replay: filteredVal already holds the value recorded
                // earlier.
                filteredVal = reader != null ? BaseModel.readString(reader, id) : filteredVal;
                id = (String) filteredVal;
                break;
            case CODE:
                // The text is read, with the current code's id passed along, and mapped through
                // StreamingService.fromPlayName.
                filteredVal = reader != null ? StreamingService.fromPlayName(BaseModel.readString(reader, code.id)) : filteredVal;
                code = (StreamingService) filteredVal;
                break;
            case DETAIL:
                filteredVal = reader != null ? BaseModel.readString(reader, description) : filteredVal;
                description = (String) filteredVal;
                // Because the description fills an empty id, CachedModel.readObjectWithParent can
                // learn the key from "description" alone. A later "id" key still overwrites it, so
                // {"description":"Sports","id":"7"} ends with id "7".
                if (TextUtils.isEmpty(id)) {
                    id = description;
                }
                break;
            case AMOUNT:
                filteredVal = reader != null ? BaseModel.readString(reader, amount) : filteredVal;
                amount = (String) filteredVal;
                break;
            default:
                return false;
        }
        // Recording under the tag lets the value be replayed onto an already registered instance.
        if (dst != null) {
            dst.put(field.tag, filteredVal);
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Addon{");
        sb.append(id);
        sb.append(",").append(code);
        sb.append(",[").append(description);
        sb.append("]}");
        return sb.toString();
    }

    // enums
    public enum AddonField implements Tagged {
        ID("id"),
        CODE("code"),
        DETAIL("description"),
        AMOUNT("amountInCents");
        public static final Map<String, AddonField> BY_TAG = buildTagMap(AddonField.values());

        public final String tag;

        AddonField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}

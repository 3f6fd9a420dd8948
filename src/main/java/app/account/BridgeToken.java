/*
 * Holds three strings read from a JSON object: a bridge token, mobile URL settings and a preferred
 * language. The parser calls parseField once per JSON key. The key is looked up in the
 * BridgeTokenField tag map, and when it matches, the string is read straight from the reader into
 * the matching field.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Map;

public class BridgeToken extends BaseModel {

    public static final Parcelable.Creator<BridgeToken> CREATOR =
            new ModelCreator<>(BridgeToken.class);

    public String bridgeToken;
    public String mobileUrlSettings;
    public String preferredLanguage;

    /**
     * Unlike the CachedModel classes in this package, this parseField has no caller-supplied value
     * and no fieldsFound map, so every value comes from the reader.
     */
    @Override
    public boolean parseField(String tag, JsonReader reader)
            throws IOException, InstantiationException, IllegalAccessException {

        // An unknown key gives null here, and the method returns false without reading the value
        // from the reader.
        BridgeTokenField field = BridgeTokenField.byTag.get(tag);

        if (field == null) {
            return false;
        }

        switch (field) {
            default:
                return false;

            case BridgeToken:
                bridgeToken = readString(reader, bridgeToken);
                break;
            case MobileUrlSettings:
                mobileUrlSettings = readString(reader, mobileUrlSettings);
                break;
            case PreferredLanguage:
                preferredLanguage = readString(reader, preferredLanguage);
                break;
        }
        return true;
    }

    public enum BridgeTokenField implements Tagged {

        BridgeToken("bridgeToken"),
        MobileUrlSettings("mobileUrlSettings"),
        PreferredLanguage("preferredLanguage");

        /**
         * Maps each JSON key, for example "preferredLanguage", to its constant, so parseField can
         * switch on the enum instead of on strings.
         */
        public static final Map<String, BridgeTokenField> byTag =
                BaseModel.buildTagMap(BridgeTokenField.values());

        public final String tag;

        BridgeTokenField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    @Override
    public String toString() {
        return "BridgeToken{" +
                "bridgeToken='" + bridgeToken + '\'' +
                ", mobileUrlSettings='" + mobileUrlSettings + '\'' +
                ", preferredLanguage='" + preferredLanguage + '\'' +
                '}';
    }
}

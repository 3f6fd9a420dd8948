/*
 * Holds a server-sent message with header, title, HTML and plain-text bodies, a phone number and a
 * microsite URL, each with a display form. parseField looks the JSON key up in
 * A2PMessageField.BY_TAG and reads the value into the matching string field through
 * BaseModel.readString. A key it does not know returns false and leaves the value unread. toString
 * prints all eight fields.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Map;

public class A2PMessage extends BaseModel {
    public static final Parcelable.Creator<A2PMessage> CREATOR = new ModelCreator<>(A2PMessage.class);
    public String header;
    public String title;
    public String html;
    public String text;
    public String phoneNumber;
    public String phoneNumberDisplay;
    public String micrositeUrl;
    public String micrositeUrlDisplay;

    @Override
    public boolean parseField(String tag, JsonReader reader) throws IOException, InstantiationException, IllegalAccessException {
        // An unmatched key yields null here.
        A2PMessageField f = A2PMessageField.BY_TAG.get(tag);
        if (f == null) {
            return false;
        }

        switch (f) {
            case Header -> {
                // Each case hands readString the field's current value along with the reader.
                header = readString(reader, header);
            }
            case Title -> {
                title = readString(reader, title);
            }
            case HTML -> {
                html = readString(reader, html);
            }
            case Text -> {
                text = readString(reader, text);
            }
            case PhoneNumber -> {
                phoneNumber = readString(reader, phoneNumber);
            }
            case PhoneNumberDisplay -> {
                phoneNumberDisplay = readString(reader, phoneNumberDisplay);
            }
            case MicroSiteUrl -> {
                micrositeUrl = readString(reader, micrositeUrl);
            }
            case MicroSiteUrlDisplay -> {
                micrositeUrlDisplay = readString(reader, micrositeUrlDisplay);
            }
            // All eight constants have a case above, so this branch is reached only for a constant
            // added without one.
            default -> {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return "A2P2Message{" +
                "header='" + header + '\'' +
                ", title='" + title + '\'' +
                ", html='" + html + '\'' +
                ", text='" + text + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", phoneNumberDisplay='" + phoneNumberDisplay + '\'' +
                ", micrositeUrl='" + micrositeUrl + '\'' +
                ", micrositeUrlDisplay='" + micrositeUrlDisplay + '\'' +
                '}';
    }

    // enums
    public enum A2PMessageField implements Tagged {
        /**
         * Each constant's tag is the JSON key it reads.
         */
        Header("header"),
        Title("title"),
        HTML("html"),
        Text("text"),
        PhoneNumber("phoneNumber"),
        PhoneNumberDisplay("phoneNumberDisplay"),
        MicroSiteUrl("micrositeUrl"),
        MicroSiteUrlDisplay("micrositeUrlDisplay");

        /**
         * Built once from every constant and used by parseField to turn a JSON key into a
         * constant.
         */
        public static final Map<String, A2PMessageField> BY_TAG = buildTagMap(A2PMessageField.values());

        final public String tag;

        A2PMessageField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}

/*
 * Holds a server message's type and its properties keyed by string, with MessageBodyField listing
 * the JSON keys for the body and for each property. Nothing here parses; getProperty and toString
 * only read the map.
 */
package app.account;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MessageBody {
    public ServerMessage.MessageType type = ServerMessage.MessageType.NA;
    public Map<String/* KEY */, MessageProperty> properties = new HashMap<>();

    /**
     * Returns null when no property has that key.
     */
    public MessageProperty getProperty(String tag) {
        return properties.get(tag);
    }

    @Override
    public String toString() {
        // Lists only the property values, in the HashMap's unspecified order.
        return type + " props:" + Arrays.toString(properties.values().toArray());
    }

    public enum MessageBodyField implements BaseModel.Tagged {
        Type("type"),
        Properties("messageProperties"),
        Key("key"),
        Value("value"),
        Text("innerText");
        public static final Map<String, MessageBodyField> BY_TAG = BaseModel.buildTagMap(MessageBodyField.values());

        public final String tag;

        MessageBodyField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    /**
     * Not static, so each property is created through an enclosing MessageBody instance.
     */
    public class MessageProperty {
        public ServerMessage.ActionType type = ServerMessage.ActionType.NA;
        public String key;
        public String value;
        public String text; //INNER TEXT

        @Override
        public String toString() {
            return "" + type + "[" + key + "," + value + "," + text + "]";
        }
    }
}

/*
 * Parses a server-sent message from JSON into its sender, persist flag, send time, delivery status
 * and a MessageBody. parseField handles one top-level key per call. The message key walks a nested
 * object whose type names a MessageType and whose properties array becomes MessageProperty entries
 * keyed by their key. Enum values are matched by their exact constant names, so the codes and
 * descriptions passed to the enum constructors play no part in parsing. Unknown keys at each level
 * are skipped, which keeps the reader positioned on the next name.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class ServerMessage extends CachedModel {
  public static final Parcelable.Creator<ServerMessage> CREATOR = new ModelCreator<>(ServerMessage.class);

  public enum MessageField implements Tagged {
    ID("id"),
    Status("status"),
    IsDelete("persist"),
    SentTime("sentTime"),
    From("from"),
    Message("message");

    public final String tag;
    public static final Map<String, MessageField> fieldsByTag = BaseModel.buildTagMap(values());

    MessageField(String t) {
      tag = t;
    }

    @Override
    public String getTag() {
      return tag;
    }
  }

  public String from;
  public boolean persist;
  public Date sentDate;
  public String sentTime;
  public MessageBody content;
  /**
   * Starts as NA, and falls back to NA whenever a parsed label matches no constant.
   */
  public MessageStatus status = MessageStatus.NA;

  public ServerMessage() {
    super();
  }

  /** Client action which the message requires. */
  public enum MessageType {
    NA(0, "Unknown"),
    System(1, "A message that contains properties that the client needs to act on."),
    Service(2, "PlayAuth Service related properties."),
    Popup(3, "A device popup message."),
    ;

    /**
     * label is the constant name, and parsing compares against it with exact case.
     */
    public final String label = name();

    MessageType(int code, String description) {
    }
  }

  /** Delivery status of the message. */
  public enum MessageStatus {
    Pending(0),
    Delivered(1),
    NA(-1),
    ;

    public final String label = name();

    MessageStatus(int code) {
    }
  }

  /** Action type of a message property. */
  public enum ActionType {
    NA(0, "Unknown"),
    System(1, "System message denote system actions that should be taken by service"),
    Configuration(2,
        "ClientFlags are acted on by the player.\n" +
            "DisableFreeBanners: Remove all \"Free\" banners from content overlays."),
    Image(3,
        "For action properties that send Image actions.\n" +
            "The key that best represents the current screen format best should be chosen and the URL in the value used to display the image message."),
    Equal(4, "Equality Trigger Property."),
    ;

    public final String label = name();

    ActionType(int code, String description) {
    }
  }

  @Override
  public boolean parseField(
      String tag,
      JsonReader reader,
      Object object,
      Map<String, Object> collector,
      boolean encrypted,
      boolean fail) throws IOException, InstantiationException, IllegalAccessException {
    MessageField field = MessageField.fieldsByTag.get(tag);
    if (field == null) {
      return false;
    }
    switch (field) {
      case ID:
        object = (reader != null) ? readString(reader, id) : object;
        id = (String) object;
        break;
      case Status:
        // Matching is case-sensitive: "Delivered" yields Delivered, while "delivered" yields NA.
        // Without a reader, object must be the status string.
        object = (reader != null) ? readString(reader, status.label) : object;
        String st = (String) object;
        status = MessageStatus.NA;
        for (MessageStatus item : MessageStatus.values())
          if (item.label.equals(st)) {
            status = item;
            break;
          }
        break;
      case IsDelete:
        object = (reader != null) ? readBooleanValue(reader, persist) : object;
        persist = (Boolean) object;
        break;
      case SentTime:
        // Reading a new string clears sentDate so it cannot pair with a different sentTime. With a
        // null reader, sentDate is left as is.
        if (reader != null) {
          object = readString(reader, sentTime);
          sentDate = null;
        }
        sentTime = (String) object;
        break;
      case From:
        object = (reader != null) ? readString(reader, from) : object;
        from = (String) object;
        break;
      case Message:
        // Without a reader, object must already be a MessageBody and is assigned directly.
        if (reader != null) {
          reader.beginObject();
          MessageBody body = new MessageBody();
          object = body;
          while (reader.hasNext()) {
            String bodyTag = reader.nextName();
            MessageBody.MessageBodyField bodyField = MessageBody.MessageBodyField.BY_TAG.get(bodyTag);
            boolean handled = false;
            if (bodyField != null) {
              switch (bodyField) {
                case Type: {
                  String typeLabel = readString(reader, body.type.label);
                  // Unlike status and action types, an unmatched type label leaves body.type null
                  // rather than NA.
                  body.type = null;
                  for (MessageType item : MessageType.values())
                    if (item.label.equals(typeLabel)) {
                      body.type = item;
                      break;
                    }
                  handled = true;
                  break;
                }
                case Properties:
                  reader.beginArray();
                  while (reader.hasNext()) {
                    // Each array element starts from a fresh property, so readString falls back to
                    // that property's defaults.
                    MessageBody.MessageProperty property = body.new MessageProperty();
                    reader.beginObject();
                    while (reader.hasNext()) { //Properties
                      String sub = reader.nextName();
                      MessageBody.MessageBodyField subField = MessageBody.MessageBodyField.BY_TAG.get(sub);
                      boolean subHandled = false;
                      if (subField != null) {
                        switch (subField) {
                          case Type: {
                            String actionLabel = readString(reader, property.type.label);
                            // Unmatched action labels become NA.
                            property.type = ActionType.NA;
                            for (ActionType item : ActionType.values())
                              if (item.label.equals(actionLabel)) {
                                property.type = item;
                                break;
                              }
                            subHandled = true;
                            break;
                          }
                          case Key:
                            property.key = readString(reader, property.key);
                            subHandled = true;
                            break;
                          case Value:
                            property.value = readString(reader, property.value);
                            subHandled = true;
                            break;
                          case Text:
                            property.text = readString(reader, property.text);
                            subHandled = true;
                            break;
                          default:
                            break;
                        }
                      }
                      // Unhandled sub-keys are skipped so the next nextName call lands on a name.
                      if (!subHandled) reader.skipValue();
                    }
                    while (reader.hasNext()) reader.skipValue(); // just to be safe
                    reader.endObject();
                    // Stored under its key once the object closes, so a later property with the
                    // same key replaces the earlier one.
                    body.properties.put(property.key, property);
                  }
                  while (reader.hasNext()) reader.skipValue(); // just to be safe
                  reader.endArray();
                  handled = true;
                  break;
                default:
                  break;
              }
            }
            if (!handled) reader.skipValue();
          }
          while (reader.hasNext()) reader.skipValue(); // just to be safe
          reader.endObject();
        }
        content = (MessageBody) object;
        break;
      default:
        return false;
    }
    // collector receives the parsed value, which for the message key is the MessageBody.
    if (collector != null) collector.put(field.getTag(), object);
    return true;
  }

  @Override
  public String getName() {
    // Requires content to have been parsed, because content.type is read directly.
    return id + "-[[ " + content.type + " ]]";
  }

  @Override
  public String toString() {
    return id + '[' + content + ']';
  }
}

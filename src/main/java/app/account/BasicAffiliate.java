/*
 * Holds a minimal affiliate parsed from JSON, where the name, description, logo and loginUrl keys
 * fill id, displayName, imageUrl and loginUrl. parseField follows the same pattern as the other
 * models: unknown keys return false, and values come from the reader or, with a null reader, from
 * object. Each applied value is recorded in collector. Apart from the name and image, the
 * NamedItem accessors return fixed answers.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Map;

public class BasicAffiliate extends CachedModel implements NamedItem {
  public static final Parcelable.Creator<BasicAffiliate> CREATOR = new ModelCreator<>(BasicAffiliate.class);

  public enum BasicAffiliateField implements Tagged {
    ID("name"),
    DisplayName("description"),
    Image("logo"),
    URL("loginUrl"),
    ;

    public final String tag;
    public static final Map<String, BasicAffiliateField> fieldsByTag = BaseModel.buildTagMap(values());

    BasicAffiliateField(String t) {
      tag = t;
    }

    @Override
    public String getTag() {
      return tag;
    }
  }

  public String displayName;
  public String imageUrl;
  public String loginUrl;

  /**
   * parseField never sets lastToken; within this class only toString reads it.
   */
  public String lastToken;

  public BasicAffiliate() {
    super();
  }

  @Override
  public boolean parseField(
      String tag,
      JsonReader reader,
      Object object,
      Map<String, Object> collector,
      boolean encrypted,
      boolean fail) throws IOException, InstantiationException, IllegalAccessException {
    BasicAffiliateField field = BasicAffiliateField.fieldsByTag.get(tag);
    if (field != null) {
      switch (field) {
        case ID:
          // Without a reader, object must be a String here and in the other cases.
          object = (reader != null) ? readString(reader, id) : object;
          id = (String) object;
          break;
        case DisplayName:
          object = (reader != null) ? readString(reader, displayName) : object;
          displayName = (String) object;
          break;
        case Image:
          object = (reader != null) ? readString(reader, imageUrl) : object;
          imageUrl = (String) object;
          break;
        case URL:
          object = (reader != null) ? readString(reader, loginUrl) : object;
          loginUrl = (String) object;
          break;
        default:
          return false;
      }
    } else return false;
    if (collector != null) collector.put(field.getTag(), object);
    return true;
  }

  @Override
  public boolean isHidden() {
    // Always hidden, never editable, with order -1 and no enabled flag or A2PMessage. So these
    // entries carry no ordering or cutover data.
    return true;
  }

  @Override
  public String getName() {
    return displayName;
  }

  @Override
  public String getDescription() {
    // Description and title both return the logo URL.
    return imageUrl;
  }

  @Override
  public String getTitle() {
    return imageUrl;
  }

  @Override
  public Boolean getEnabled(){
    return null;
  }

  @Override
  public int getOrder() {
    return -1;
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public A2PMessage getType() {
    return null;
  }

  @Override
  public String toString() {
    return "Affiliate[id : " + id +
      " , displayName : " + displayName +
      " , imageUrl : " + imageUrl +
      " , lastToken:" + lastToken +
      " , loginUrl : " + loginUrl + "]";
  }
}

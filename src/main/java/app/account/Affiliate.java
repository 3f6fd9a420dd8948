/*
 * Holds one affiliate entry read from JSON and exposes it through the NamedItem accessors.
 * parseField is called once per JSON key. It looks the key up in AffiliateField and reads the
 * value from the reader, or takes it from object when the reader is null. It then stores the value
 * on the instance and records it in collector under the tag. Images, products and properties are
 * replaced wholesale on each parse, and the images and products collections are locked while they
 * change. The accessors derive display values from these fields, such as choosing the registration
 * image or reading the cutover flag from properties.
 */
package app.account;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import app.norvefen.catalog.StreamingService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Affiliate extends CachedModel implements NamedItem {
  public static final Parcelable.Creator<Affiliate> CREATOR = new ModelCreator<>(Affiliate.class);

  /**
   * Sorts by getOrder() ascending; items with the same order compare as 0 and keep their order.
   */
  public static Comparator<NamedItem> ORDER_COMPARATOR = new Comparator() {
    public int compare(Object ob1, Object ob2) {
      NamedItem a = (NamedItem) ob1, b = (NamedItem) ob2;
      return (a.equals(b))? 0 : Integer.compare(a.getOrder(), b.getOrder());
    }
  };

  /**
   * ImageName, A2P2PostCutover and A2P2PostCutoverMessage have no case in parseField, so as
   * top-level keys they return false. They are used instead as keys inside each images element and
   * inside the properties object.
   */
  public enum AffiliateField implements Tagged {
    ID("id"),
    Order("sortIndex"),
    DisplayName("displayName"),
    ReportingName("reportingName"),
    ImageList("images"),
    ImageName("name"),
    Image("imageUrl"),
    Product("services"),
    IsPrimary("isPrimary"),
    IsHidden("isHidden"),
    Properties("properties"),
    A2P2PostCutover("A2P2PostCutover"),
    A2P2PostCutoverMessage("A2P2PostCutoverMessage"),
    ;

    public final String tag;
    public static final Map<String, AffiliateField> fieldsByTag = BaseModel.buildTagMap(values());

    AffiliateField(String t) {
      tag = t;
    }

    @Override
    public String getTag() {
      return tag;
    }
  }

  public class AffiliateImage {
    public final String imageUrl, name;

    public AffiliateImage(String url, String name) {
      this.imageUrl = url;
      this.name = name;
    }
  }

  public final Set<StreamingService> products = new HashSet<>();
  public String displayName;
  public String reportingName;
  public String imageUrl;
  public List<AffiliateImage> images = new ArrayList<>();

  public boolean hidden;

  public boolean primary;

  public A2PMessage cutoverMessage;

  public int order;

  public final Map<String, String> properties = new HashMap<>();

  public Affiliate() {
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
    // Unknown tags return false before anything is read, so the value stays unread in the reader.
    AffiliateField field = AffiliateField.fieldsByTag.get(tag);
    if (field != null) {
      switch (field) {
        case ID:
          // The current id is passed to readString. Without a reader, the value comes from object,
          // which must then be a String.
          object = (reader != null) ? readString(reader, id) : object;
          id = (String) object;
          break;
        case Order:
          // Without a reader, object must be a non-null Integer, because it is unboxed into order.
          object = (reader != null) ? readInt(reader, order) : object;
          order = (Integer) object;
          break;
        case DisplayName:
          object = (reader != null) ? readString(reader, displayName) : object;
          displayName = (String) object;
          break;
        case ReportingName:
          object = (reader != null) ? readString(reader, reportingName) : object;
          reportingName = (String) object;
          break;
        case ImageList:
          // Each array element is an object, and only elements with both a name and an imageUrl
          // become AffiliateImage entries. For example, {name:"registration", imageUrl:"u"} is
          // kept while {name:"logo"} is dropped. Other keys are skipped.
          List<AffiliateImage> newImages = null;
          if (reader != null) {
            reader.beginArray();
            newImages = new ArrayList<>();
            while (reader.hasNext()) {
              String childName = null, childUrl = null;
              reader.beginObject();
              while (reader.hasNext()) {
                String subTag = reader.nextName();
                if (AffiliateField.ImageName.tag.equals(subTag)) childName = readString(reader, null);
                else if (AffiliateField.Image.tag.equals(subTag)) childUrl = readString(reader, null);
                else {
                  reader.skipValue();
                }
              }
              if (childName != null && childUrl != null) newImages.add(new AffiliateImage(childUrl, childName));
              while (reader.hasNext()) reader.skipValue(); // just to be safe
              reader.endObject();
            }
            while (reader.hasNext()) reader.skipValue(); // just to be safe
            reader.endArray();
          }
          // Locked because getTitle iterates images under the same lock. Without a reader, object
          // must be a list of AffiliateImage.
          synchronized (images) {
            images.clear();
            images.addAll((newImages != null) ? newImages : (List<AffiliateImage>) object);
          }
          break;
        case Image:
          object = (reader != null) ? readString(reader, imageUrl) : object;
          imageUrl = (String) object;
          break;
        case Product:
          List<StreamingService> newProducts = null;
          if (reader != null) {
            newProducts = new ArrayList<>();
            // object points at the list before it is filled, so collector receives the filtered
            // list.
            object = newProducts;
            reader.beginArray();
            while (reader.hasNext()) {
              String item = readString(reader, null);
              StreamingService newProduct = StreamingService.NA;
              if (item != null) { //sanity check
                newProduct = StreamingService.byId.get(item);
                if (newProduct == null) newProduct = StreamingService.NA;
              }
              // Null or unknown ids map to NA, and both NA and BigStarz are left out. For example,
              // three ids where one is unknown and one resolves to BigStarz leave one service.
              // Duplicates collapse because products is a set.
              if (newProduct != StreamingService.NA && newProduct != StreamingService.BigStarz)
                newProducts.add(newProduct);
            }
            while (reader.hasNext()) reader.skipValue(); // just to be safe
            reader.endArray();
          }
          // Without a reader, object must be a list of StreamingService. The set is replaced under
          // its own lock.
          synchronized (products) {
            products.clear();
            products.addAll((List<StreamingService>) object);
          }
          break;
        case IsPrimary:
          object = (reader != null) ? readBooleanValue(reader, primary) : object;
          primary = (Boolean) object;
          break;
        case IsHidden:
          object = (reader != null)? readBooleanValue(reader, hidden) : object;
          hidden = (Boolean) object;
          break;
        case Properties:
          // Cleared before the null check, so a JSON null still empties the map. It then returns
          // false without consuming the null token.
          properties.clear();
          if (reader != null) {
            if (reader.peek() == JsonToken.NULL) return false;
            Map<String, String> map = new HashMap<>();
            object = map;
            reader.beginObject();
            while (reader.hasNext()) {
              String property = reader.nextName();
              // The cutover message key is matched ignoring case and goes to cutoverMessage rather
              // than into properties. A new A2PMessage replaces the old one only when the key
              // appears.
              if (property.equalsIgnoreCase(AffiliateField.A2P2PostCutoverMessage.tag)) {
                cutoverMessage = new A2PMessage();
                // the message arrives either as an object or as a JSON string
                if (reader.peek() == JsonToken.BEGIN_OBJECT) readObject(reader,cutoverMessage);
                else {
                  JsonReader subReader = new JsonReader(new StringReader(reader.nextString()));
                  readObject(subReader,cutoverMessage);
                  subReader.close();
                }
              } else {
                String val = readString(reader, null);
                if (val == null) continue; // skip NULL
                map.put(property, val);
              }
            }
            while (reader.hasNext()) reader.skipValue(); // just to be safe
            reader.endObject();
          }
          // Without a reader, object must be a String-to-String map or null, and null leaves
          // properties empty.
          if (object != null) properties.putAll((Map<String, String>) object);
          break;
        default:
          return false;
      }
    } else return false;
    if (collector != null) collector.put(field.getTag(), object);
    return true;
  }

  @Override
  public boolean isEditable() {
    // Returns the flag parsed from the isHidden key.
    return hidden;
  }

  @Override
  public boolean isHidden() {
    // Returns the flag parsed from the isPrimary key.
    return primary;
  }

  @Override
  public String getName() {
    return displayName;
  }

  @Override
  public Boolean getEnabled(){
    // True only when properties holds A2P2PostCutover equal to true, ignoring case. "TRUE" gives
    // true, while "yes" or a missing key give false, so the result is never null.
    return properties.get(Affiliate.AffiliateField.A2P2PostCutover.tag) != null && properties.get(AffiliateField.A2P2PostCutover.tag).equalsIgnoreCase("true");
  }

  @Override
  public String getDescription() {
    // Falls back to getTitle when imageUrl is null or empty.
    return (!TextUtils.isEmpty(imageUrl)) ? imageUrl : getTitle();
  }

  @Override
  public String getTitle() {
    // Prefers the first image named registration, ignoring case, then the first image of any name.
    // Returns null when there are no images.
    synchronized (images) {
      for (AffiliateImage image : images) {
        if ("registration".equalsIgnoreCase(image.name)) {
          return image.imageUrl;
        }
      }
      return (images.isEmpty()) ? null : images.get(0).imageUrl;
    }
  }

  @Override
  public int getOrder() {
    return order;
  }

  @Override
  public A2PMessage getType() {
    return cutoverMessage;
  }

  @Override
  public String toString() {
    return "Affiliate[id : " + id + " ,, productList : " + products +
      " , displayName : " + displayName +
      " , imageUrl : " + imageUrl + "]";
  }
}

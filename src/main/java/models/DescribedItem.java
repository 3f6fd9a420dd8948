/*
 * A cached model whose only parsed field, "description" (matched ignoring case), is stored in the
 * inherited id. That id also serves as its name, query value and string form. register adds an
 * instance to the shared static list once.
 */
package models;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.account.BaseModel;
import app.account.CachedModel;
import app.content.ContentRequest;

public class DescribedItem extends CachedModel implements ContentRequest.QueryKey.QueryValue {
  public final static List<DescribedItem> instances = new ArrayList<>();

  public final static Parcelable.Creator<DescribedItem> CREATOR = new BaseModel.ModelCreator<>(DescribedItem.class);

  public DescribedItem() {
    new HashMap<>();
    new ArrayList<>();
  }

  /**
   * Holding the lock on instances keeps the contains-then-add check atomic across threads, so an
   * item equal to one already listed is not added twice.
   */
  public static void register(DescribedItem item) {
    synchronized (instances) {
        if (!instances.contains(item)) {
          instances.add(item);
        }
    }
  }

  @Override
  public String getName() { return this.id; }

  @Override
  public String asQueryValue() { return this.id; }

  @Override
  public boolean parseField(String key, JsonReader jr, Object fromCache, Map<String,Object> cache, boolean cloudParse, boolean returning) throws IOException, InstantiationException, IllegalAccessException {
    Object ob = null;
    if (key.equalsIgnoreCase("description")) {
      // With a reader, the string is read from JSON, passing the current id. Without one, the
      // cached value is cast to String, so a non-String cache entry throws ClassCastException.
      this.id = (String) (ob = (jr != null ? BaseModel.readString(jr, this.id) : fromCache));
      if (cache != null) {
        cache.put(key, ob);
      }
      return true;
    }
    // Any other key is left unparsed here and reported as not handled.
    return false;
  }

  /**
   * @return the description for this object
   */
  @Override
  public String toString() { return this.id; }

}

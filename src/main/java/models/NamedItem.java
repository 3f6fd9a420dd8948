/*
 * A cached model that parses only the "name" field (case-insensitive) into the inherited id, which
 * then serves as both its name and its query value. toString appends that id in braces to the
 * superclass form.
 */
package models;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.account.BaseModel;
import app.account.CachedModel;
import app.content.ContentRequest;

/**
 * A generic model with a `name` which can be used as a query value
 */
public class NamedItem extends CachedModel implements ContentRequest.QueryKey.QueryValue {
  public final static Parcelable.Creator<NamedItem> CREATOR;

  static {
    new ArrayList<>();
    // The Parcelable creator is built reflectively from the class, so NamedItem needs its public
    // no-argument constructor.
    CREATOR = new BaseModel.ModelCreator<>(NamedItem.class);
  }

  public NamedItem() {
    new HashMap<>();
    new ArrayList<>();
  }

  @Override
  public String getName() { return id; }

  @Override
  public String asQueryValue() { return id; }

  @Override
  public boolean parseField(String key, JsonReader jr, Object fromCache, Map<String,Object> cache, boolean cloudParse, boolean returning) throws IOException, InstantiationException, IllegalAccessException {
    Object ob = null;
    if (key.equalsIgnoreCase("name")) {
      // A live reader supplies the string. Otherwise the cached object is cast to String, and a
      // non-String value throws ClassCastException. The value read goes into cache under the key
      // exactly as it was spelled.
      id = (String) (ob = (jr != null ? BaseModel.readString(jr, id) : fromCache));
      if (cache != null) {
        cache.put(key, ob);
      }
      return true;
    }
    return false;
  }

  @Override
  public String toString() { return super.toString() + "{" + id + "}"; }

}

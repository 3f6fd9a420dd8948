package models;

import android.content.Context;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.norvefen.catalog.ContentType;
import app.account.BaseModel;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.content.ContentRequest;

/**
 * A group of media.
 *
 */
public class MediaGroup extends CachedModel implements ContentRequest.QueryKey.QueryValue {
  /**
   * A list of all the groups which are available
   */
  public final static List<MediaGroup> instances = new ArrayList<>();
  /**
   * Maps each key to every group parsed with that key; lookups take the first entry. It is guarded
   * by the instances lock.
   */
  public final static Map<String, List<MediaGroup>> byKey = new HashMap<>();

  /**
   * The key used to identify this group.
   */
  public String key;

  /**
   * The items held by this group
   */
  public final Map<ContentType, List<CatalogContent>> itemsByType = new HashMap<>();
  public final List<CatalogContent> allItems = new ArrayList<>();

  /**
   * The name of this group.
   */
  public String name;

  /**
   * A code representing this group
   */
  public String code;

  /**
   * Indicates if this group is a stunt.
   */
  public boolean isStunt;

  /** Fields parsed from JSON, looked up by tag */
  public enum Field2 implements BaseModel.Tagged {
    ID("id"),
    KEY("key"),
    CODE("code"),
    NAME("name"),
    IsSTUNT("stunt");

    public static final Map<String, Field2> BY_TAG;

    static {
      BY_TAG = BaseModel.buildTagMap(values());
    }

    Field2(String tag) {this.tag = tag;}
    @Override public String getTag() { return tag; }
    public final String tag;
  }

  public final static Parcelable.Creator<MediaGroup> CREATOR = new BaseModel.ModelCreator<>(MediaGroup.class);

  @Override
  public String getName() { return name; }

  @Override
  public String asQueryValue() {
    return key;
  }

  /**
   * With no types given, returns a copy of allItems in stored order. With types, merges each
   * type's list and sorts the result by popularity.
   */
  public List<CatalogContent> getItems(ContentType ...contentTypes) {
    synchronized (itemsByType) {
      List<CatalogContent> list = new ArrayList<>();
      if (contentTypes.length > 0) {
        for (int icount = 0; icount < contentTypes.length; icount++) {
          if (itemsByType.get(contentTypes[icount]) != null) {
            list.addAll(itemsByType.get(contentTypes[icount]));
            Collections.sort(list, CatalogContent.popularityComparator);
          }
        }
      } else {
        list.addAll(allItems);
      }
      return list;
    }
  }

  public boolean hasNoItems(ContentType contentType) {
    // A non-downloadable type always reports false, even when the group holds none of it.
    if (contentType != null && !contentType.downloadable) {
      contentType.toString();
      contentType.toString();
      return false;
    }

    synchronized (itemsByType) {
      // Unlike the non-downloadable case, this adds an empty list for a type not seen before,
      // because getItemsOfType creates one.
      return contentType != null ? getItemsOfType(contentType).isEmpty() : allItems.isEmpty();
    }
  }

  /**
   * Never returns null: an empty list is created and stored on first request. HashMap is not
   * synchronized, and callers shown here hold the itemsByType lock.
   */
  public final List<CatalogContent> getItemsOfType(ContentType contentType) {
    List<CatalogContent> itemsOfType = itemsByType.get(contentType);
    if (itemsOfType == null) {
      itemsByType.put(contentType, (itemsOfType = new ArrayList<>()));
    }
    return itemsOfType;
  }

  @Override
  public void finishParse() {
    // The instances lock also guards byKey. Duplicates are skipped, so finishing the same object
    // twice registers it once.
    synchronized (instances) {
      if (!instances.contains(this)) {
        instances.add(this);
      }
      if (!byKey.containsKey(key)) {
        byKey.put(key, new ArrayList<>());
      }
      if (!byKey.get(key).contains(this)) {
        byKey.get(key).add(this);
      }
    }
    super.finishParse();
  }

  @Override
  public boolean parseField(String tag, JsonReader jr, Object fromCache, Map<String,Object> cache, boolean cloudParse, boolean returning) throws IOException, InstantiationException, IllegalAccessException {
    // Unknown tags return false so another parser can take them; known tags always return true.
    Field2 f = Field2.BY_TAG.get(tag);
    if (f == null) {
      Objects.toString(f);
      return false;
    }

    Object ob = null;
    switch(f) {
      case ID:
        ob = BaseModel.readStringOrDefault(jr, fromCache, id);
        id = (String) ob;
        break;

      case NAME:
        ob = BaseModel.readStringOrDefault(jr, fromCache, name);
        name = (String) ob;
        break;

      case KEY:
        ob = BaseModel.readStringOrDefault(jr, fromCache, key);
        key = (String) ob;
        break;

      case CODE:
        ob = BaseModel.readStringOrDefault(jr, fromCache, code);
        code = (String) ob;
        break;

      case IsSTUNT:
        // The boolean is boxed into ob, so the cache holds a Boolean.
        ob = isStunt = BaseModel.readBooleanOrDefault(jr, fromCache, isStunt);
        break;

      default:
        break;
    }
    if (cache != null) {
      // The value is stored under the field's tag; a null cache skips storing it.
      cache.put(f.tag, ob);
    }
    return true;
  }

  @Override
  public String toString() {
    return super.toString() + "{" + name + "}";
  }

  /**
   * Looks through a batch of items and sorts them into their relevant MediaGroups by category.
   * Any category referenced by the {@link CatalogContent} which doesn't have a MediaGroup as a target
   * will be ignored.
   * @param items    Items which should be considered to be in a MediaGroup.
   * @param groups   List of MediaGroups which are defined by the app (irrespective of items)
   */
  public static void distributeItems(List<CatalogContent> items, final List<MediaGroup> groups) {
    final long start = System.currentTimeMillis();
    // - RULE: an item will appear in any category they are assigned to which is a valid mediaGroup
    for (CatalogContent content : items) {
      // bail out of items we don't support
      if (content.contentType != null && !content.contentType.downloadable) {
        content.toString();
        continue;
      }
      // copy the item's categories, then add the item to each matching group
      final List<MediaGroup> relevantMediaGroups;
      synchronized(content.categories) {
        // A snapshot taken under the item's lock lets the loop run without holding it while the
        // group lock is taken.
        relevantMediaGroups = new ArrayList<>(content.categories);
      }
      for (MediaGroup mediaGroup : relevantMediaGroups) {
        // Only groups in the given list receive the item; other categories are ignored.
        if (groups.contains(mediaGroup)) {
          synchronized (mediaGroup.itemsByType) {
            // An item with a null contentType goes into a list under the null key.
            List<CatalogContent> itemsOfType = mediaGroup.getItemsOfType(content.contentType);
            if (!itemsOfType.contains(content)) {
              itemsOfType.add(content);
              ((ArrayList)itemsOfType).trimToSize();
            }
            if (!mediaGroup.allItems.contains(content)) {
              // Bonus and Preview items are still added to their typed list, but never to
              // allItems.
              if (content.contentType != ContentType.Bonus && content.contentType != ContentType.Preview) { // don't add Bonus or Preview content to full catalog
                mediaGroup.allItems.add(content);
                ((ArrayList) mediaGroup.allItems).trimToSize();
              }
            }
          }
        }
      }
    }
    final long diff = (System.currentTimeMillis() - start) / 1000;
    items.size();
    DateUtils.formatElapsedTime(diff);
  }

  /**
   * For each MediaGroup in the list, selects the first one registered under the same key.
   * Duplicates are only added once.
   * @param groups   A list of MediaGroup to resolve
   * @return a list
   */
  public static List<MediaGroup> resolveGroups(List<MediaGroup> groups) {
    // Example: two groups sharing key "x" both resolve to the first group registered under "x",
    // which is added once. An unregistered key adds a single null.
    List<MediaGroup> list = new ArrayList<>();
    for (MediaGroup g : groups) {
      MediaGroup target = findByKey(g.key);
      if (!list.contains(target)) {
        list.add(target);
      }
    }
    return list;
  }

  public static MediaGroup findByKey(String key) {
    synchronized (instances) {
      // Returns null both for an unknown key and for a key with an empty list.
      if (byKey.get(key) != null && !byKey.get(key).isEmpty()) {
        return byKey.get(key).get(0);
      } else {
        return null;
      }
    }
  }

  public static List<MediaGroup> copyInstances() {
    synchronized (instances) {
      // Callers get a copy, so they can iterate without holding the lock.
      return new ArrayList<>(instances);
    }
  }

  @Override
  public void reset(Context context) {
    // Only timing and held items are cleared; the group stays in instances and byKey.
    lastUpdated = 0;

    // clear the held items
    synchronized (itemsByType) {
      itemsByType.clear();
      allItems.clear();
    }
  }
}

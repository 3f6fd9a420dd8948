/*
 * Represents one entry of a lane, pointing at a content or a curator by id, with a title, a
 * headline and a streaming source. The parent lane, set through setParent, combines with the entry
 * kind and the content id to form the cache key. parseField rebuilds that key when the id or the
 * kind arrives. bindContent fills an item directly from a catalog content when a lane lists bare
 * content ids.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import app.norvefen.catalog.ItemKind;
import app.norvefen.catalog.StreamingService;

import java.io.IOException;
import java.util.Map;

public class SwimLaneItem extends CachedModel {

	public SwimLane lane;

	public String contentId;
	public ItemKind contentType = ItemKind.NA;
	public StreamingService source = StreamingService.NA;

	public String title = null;
	public String headline = null;

	@Override
	public String getName() {
		return title;
	}

	@Override
	public boolean parseField(String key, JsonReader jsonReader, Object o, Map<String, Object> changes, boolean parseAll, boolean useCache) throws IOException,InstantiationException,IllegalAccessException {
		Key fKey = Key.BY_TAG.get(key);
		if(fKey == null) {
			return false;
		}
		switch (fKey) {
			case EntityIdContent:
			case EntityIdCurator:{
				// The contentId and curatorId tags share one field; the tag that supplied the id
				// decides contentType.
				if(jsonReader != null) {
					o = readString(jsonReader, contentId);
				}
				contentId = (String) o;
				// "0" means no content
				if("0".equalsIgnoreCase(contentId)) {
					contentId = null;
					o = null;
				}

				// With a valid id, the key becomes type + "+" + id + "+" + lane id, normalized.
				// The derived kind is also reported under the contentType tag.
				if(contentId != null) {
					contentType = fKey == Key.EntityIdContent ? ItemKind.ContentItem : ItemKind.CuratorItem;
					id = buildKey(lane,contentType,contentId);

					if (changes != null) {
						changes.put(Key.Type.tag, contentType);
					}
				}
				break;
			}
			case Type:{
				if(jsonReader != null) {
					// The first tag of the current kind is the fallback. The key is rebuilt, and
					// it becomes null while the lane or the content id is missing or the kind is
					// NA.
					o = ItemKind.fromTag(readString(jsonReader, contentType.tags[0]));
				}
				contentType = (ItemKind) o;
				id = buildKey(lane, contentType,contentId);
				break;
			}
			case Product:{
				if(jsonReader != null) {
					o = readString(jsonReader, source.id);
				}
				// The current source id is the fallback, so a missing value maps back through
				// fromPlayName to the same source.
				source = StreamingService.fromPlayName((String) o);
				break;
			}
			case Name:{
				if(jsonReader != null) {
					o = readString(jsonReader, title);
				}
				title = (String) o;
				break;
			}
			case Headline:{
				if(jsonReader != null) {
					o = readString(jsonReader, headline);
				}
				headline = (String) o;
				break;
			}

			default: {
				return false;
			}
		}

		// Null values are not recorded, so a "0" id leaves no entry under its own tag.
		if(changes != null && o != null) {
			changes.put(fKey.tag, o);
		}

		return true;
	}

	public static String buildKey(SwimLane lane,ItemKind type, String id) {
		// Returns null while any part is missing or the kind is NA, so the item stays without a
		// key until all parts are known.
		if(type == null || id == null || lane == null || type == ItemKind.NA) {
			return null;
		}
		return normalizeKey(type + "+" + id + "+" +lane.id);
	}

	public void bindContent(CatalogContent item, SwimLane lane) {
		contentType = ItemKind.ContentItem;
		contentId = item.id;
	}

	@Override
	public void setParent(Object o) {
		lane = (SwimLane) o;
	}

	public enum Key implements Tagged {
		EntityIdContent("contentId"),
		EntityIdCurator("curatorId"),
		Type("contentType"),
		Name("title"),
		Headline("headline"),
		Product("product"),
		;

		public final String tag;

		Key(String tag) {

			this.tag = tag;
		}

		public final static Map<String, Key> BY_TAG = buildTagMap(Key.values());

		@Override
		public String getTag() {
			return tag;
		}
	}

	public static final Parcelable.Creator<SwimLaneItem> CREATOR = new ModelCreator<>(SwimLaneItem.class);
}

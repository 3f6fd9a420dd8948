/*
 * Models a titled row of catalog items inside a category, cached under a key built from the
 * category id and the lane name. parseField sets the name, category, flags, order and items, and
 * rebuilds id whenever both name and category are known. startParse with rebuild empties the item
 * lists first. finishParse resolves a linked media group for stunt lanes and fixes the order of
 * special lanes. create makes placeholder lanes for SpecialLane entries, and equals compares
 * category, id and order.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import app.api.BaseApiRequest;
import app.norvefen.catalog.ItemKind;
import app.config.AppConfig;
import models.MediaGroup;
import app.content.BrowseCategoriesRequest;
import app.content.SwimlanesRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SwimLane extends CachedModel {

	public String name = null;
	public SwimLaneCategory category = null;

	public int order;

	public boolean isStunt;
	public boolean isPlaceholder;

	public final List<SwimLaneItem> items = new ArrayList<>();

	public final List<CatalogContent> curatorItems = new ArrayList<>();

	/**
	 * A placeholder lane takes its name and order from the SpecialLane, so RECOMMENDED gives a
	 * lane named "Recommended" with order -2 and an id built from category.id and that name.
	 */
	static public SwimLane create(SpecialLane special, SwimLaneCategory category) {
		SwimLane l = new SwimLane();
		l.category = category;
		l.name = special.label;
		l.order = special.order;
		l.isPlaceholder = true;
		l.id = l.buildKey();

		if(l.isPlaceholder) {
			// look the lane up in the cache
			ContentRegistry.getInstance().getByKey(l.id, SwimLane.class);
		}

		return l;
	}

	/**
	 * Only placeholder lanes match. The name is trimmed and compared ignoring case, so " popular "
	 * maps to POPULAR.
	 */
	public SpecialLane findSpecialLane() {
		if(!isPlaceholder) {
			return null;
		}
		String n = name;
		if(n != null) {
			n = n.trim();
			for (SpecialLane sp : SpecialLane.values()) {
				if (sp.label.equalsIgnoreCase(n)) {
					return sp;
				}
			}
		}
		return null;
	}

	@Override
	public void finishParse() {

		// For a stunt lane, the name also keys a MediaGroup. If the registry has none, one is
		// created, and any failure is swallowed so that parsing still completes.
		if(isStunt) {
			MediaGroup group = ContentRegistry.getInstance().getByKey(name, MediaGroup.class);
			if(group == null) {
				try {
					CachedModel.getOrCreate(name, MediaGroup.class,false);
				}
				catch (Exception error)
				{
					// a missing linked group is ignored
				}
			}
		}

		// special lanes keep their fixed order unless placeholder lanes are supported
        if(findSpecialLane() != null && !AppConfig.getInstance().partnerProperties.getData().getBooleanAttribute("SUPPORTS_PLACEHOLDER_SWIM_LANES","y",false)) {
            order = findSpecialLane().order;
        }

		// Trimming under the lock drops spare capacity once the item list is final.
		synchronized (items) {
			((ArrayList<SwimLaneItem>)items).trimToSize();
		}

		// The base step runs after the order and the items are settled.
		super.finishParse();
	}

	@Override
	public void startParse(boolean rebuild) {
		super.startParse(rebuild);
		// Only a rebuild drops previous items; otherwise existing items are kept until a content
		// list replaces them.
		if(rebuild) {
			synchronized (items) {
				items.clear();
				curatorItems.clear();
			}
		}
	}

	@Override
	public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> apiClass) {
		// Only lane requests and browse-category requests are handled by this model.
		if(apiClass.equals(SwimlanesRequest.class)) {
			return true;
		}
		if(apiClass.equals(BrowseCategoriesRequest.class)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}

		if(o.getClass().equals(SwimLane.class)) {
			SwimLane other = (SwimLane)o;
			// Lanes with a null id are never equal, not even to themselves. Otherwise equality
			// needs the same category instance, an equal id and the same order, and a subclass
			// instance never matches.
			if(id != null && other.id != null) {
				return category == other.category && id.equals(other.id) && order == other.order;
			}
		}

		return false;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean parseField(String key, JsonReader jsonReader, Object o, Map<String, Object> changes, boolean parseAll, boolean useCache)
			throws IOException,InstantiationException,IllegalAccessException {
		Key fKey = Key.BY_TAG.get(key);
		if(fKey == null) {
			return false;
		}
		switch (fKey) {
			case Name: {
				if(jsonReader != null) {
					o = readString(jsonReader,name);
				}

				// Without a reader, o supplies the value directly. Because the id follows the
				// name, a renamed lane moves to a new key.
				name = (String) o;

				if(category != null && name != null) {
					id = buildKey();
				}
				break;
			}

			case Type: {
				if(jsonReader != null) {
					// The current category id is the fallback, so an absent value keeps the same
					// category. getOrCreate gives the category object stored under that key.
					String key1 = readString(jsonReader, category == null ? null : category.id);
					o = getOrCreate(key1, SwimLaneCategory.class, false);
				}

				category = (SwimLaneCategory) o;

				if(category != null && name != null) {
					id = buildKey();
				}
				break;
			}
			case IsStunt: {
				if(jsonReader != null) {
					o = readBooleanValue(jsonReader, isStunt);
				}

				isStunt = (boolean) o;
				break;
			}

			case IsPlaceholder: {
				if(jsonReader != null) {
					o = readBooleanValue(jsonReader, isPlaceholder);
				}

				isPlaceholder = (boolean) o;
				break;
			}
			// The sortOrder and order tags both write the same field, so whichever comes later in
			// the JSON wins.
			case Order1:
			case Order2: {
				if(jsonReader != null) {
					o = readInt(jsonReader,order);
				}

				order = (int) o;
				break;
			}

			case ContentList1: {
				if(jsonReader != null) {
					// Nested items are read with this lane passed as their parent.
					o = CachedModel.readObjectList(jsonReader,SwimLaneItem.class,true,false,this);
				}
				// A null result leaves the existing items. Otherwise both lists are emptied and
				// refilled under the items lock.
				if(o != null) {
					synchronized (items) {
						items.clear();
						curatorItems.clear();
						items.addAll((List<SwimLaneItem>)o);
					}
				}
				break;
			}

			case ContentList2: {
				// Clearing comes first in both branches, so the lane ends up holding only what
				// this value supplies.
				synchronized (items) {
					items.clear();
					curatorItems.clear();
					if(jsonReader != null) {
						List<CatalogContent> contents = new ArrayList<>();
						readIdList(jsonReader, CatalogContent.class,contents,true);
						for(CatalogContent c : contents) {
							// Each content id is wrapped in a SwimLaneItem keyed by kind, content
							// id and lane id, so the same content in two lanes yields two separate
							// items.
							String itemKey = SwimLaneItem.buildKey(this, ItemKind.ContentItem, c.id);
							SwimLaneItem newItem = CachedModel.getOrCreate(itemKey, SwimLaneItem.class,this,false);
							newItem.bindContent(c,this);
							items.add(newItem);
						}
						// The live items list itself is what goes into changes.
						o = items;
					} else {
						if (o != null) {
							List<SwimLaneItem> tmpItemsList = (List<SwimLaneItem>) o;
							for(SwimLaneItem newItem : tmpItemsList) {
								// Without a reader, o is a list of items already built, and
								// contains skips any item equal to one already added.
								if(items.contains(newItem)) {
									continue;
								}
								items.add(newItem);
							}
						}
					}
				}
				break;
			}

			default: {
				return false;
			}
		}

		if(changes != null) {
			changes.put(fKey.tag, o);
		}

		return true;
	}

	@Override
	public String toString() {
		String result = super.toString();
		MediaGroup stunt = ContentRegistry.getInstance().getByKey(name, MediaGroup.class);
		result += "{"
				+ "name:" + name + " ,, "
				+ "type: " + category + " ,, "
				+ "order: " + order + "  ,, "
				+ "linkedCategory:" + stunt
				+ "}";

		return result;
	}

	@Override
	public void setParent(Object o) {
		if(o != null && o instanceof SwimLaneCategory) {
				category = (SwimLaneCategory)o;
		}
	}

	/**
	 * For category id "movies" and name "Popular", this yields normalizeKey("movies+Popular"). It
	 * returns null while either part is missing, which is why parseField rebuilds id only once
	 * both are set.
	 */
	public final String buildKey() {
		if(category == null || name == null) {
			return null;
		}
		return normalizeKey(category.id + "+" + name);
	}

	/**
	 * Fixed lanes matched by label. finishParse applies their orders of -2 and -1 unless the
	 * partner supports placeholder lanes.
	 */
	public enum SpecialLane {
		RECOMMENDED("Recommended", -2),
		POPULAR("Popular", -1);

		final public String label;
		final public int order;
		SpecialLane(String label, int order) {
			this.label = label;
			this.order = order;
		}
	}


	public enum Key implements Tagged {
		Name("name"),
		Type("swimLaneType"),
		Order1("sortOrder"),
		Order2("order"),

		IsStunt("stunt"),
		IsPlaceholder("placeholder"),

		ContentList1("swimLaneContents"),
		ContentList2("contentIds"),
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

	public static final Parcelable.Creator<SwimLane> CREATOR = new ModelCreator<>(SwimLane.class);
}

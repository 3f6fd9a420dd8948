/*
 * Holds a curator's profile text, image URLs and list of catalog contents, filled one JSON field
 * at a time by parseField. Each incoming key is matched case-insensitively through FIELDS to a
 * canonical name. The matching field is then read from the JSON or taken from the value passed in.
 * When a changes map is given, the canonical name and its new value are recorded there. CREATOR
 * rebuilds instances from a Parcel through ModelCreator.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Curator extends CachedModel{
	public String biography;
	public String headline;
	public String imageUrl;
	public String mobileImageUrl;
	public String name;

	public final ArrayList<CatalogContent> contents = new ArrayList<>();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean parseField(String key, JsonReader jsonReader, Object o, Map<String, Object> changes, boolean parseAll, boolean useCache)
			throws IOException,InstantiationException,IllegalAccessException {
		// The lookup ignores case, so "ImageURL" and "imageurl" both resolve to "imageUrl". A key
		// outside FIELDS returns false so the caller can handle or skip it.
		String fKey = FIELDS.get(key);
		if(fKey == null) {
			return false;
		}
		Object newObject = null;
		switch (fKey) {
			case "id": {
				o = newObject = id = readStringOrDefault(jsonReader, o, id);
				break;
			}
			case "name": {
				o = newObject = name = readStringOrDefault(jsonReader, o, name);
				break;
			}
			case "headline": {
				o = newObject = headline = readStringOrDefault(jsonReader, o, headline);
				break;
			}
			case "biography": {
				o = newObject = biography = readStringOrDefault(jsonReader, o, biography);
				break;
			}

			case "imageUrl": {
				o = newObject = imageUrl = readStringOrDefault(jsonReader, o, imageUrl);
				break;
			}
			case "mobileImageUrl": {
				o = newObject = mobileImageUrl = readStringOrDefault(jsonReader, o, mobileImageUrl);
				break;
			}

			case "contents":{
				// Without a reader, o is taken as a list that was already parsed, so the same path
				// can apply a value supplied directly.
				if(jsonReader != null) {
					o = CachedModel.readList(jsonReader, CatalogContent.class, "Curator", true, true);
				}
				// A null list leaves the existing contents untouched rather than emptying them.
				if(o != null) {
					contents.clear();
					contents.addAll((List<CatalogContent>)o);
				}
				newObject = o;
				break;
			}
			default: {
				return false;
			}
		}
		if(changes != null) {
			changes.put(fKey, newObject);
		}
		return true;
	}

	public static final Map<String,String> FIELDS;
	static {
		String[] keys = {"id","name","headline","biography","imageUrl","mobileImageUrl","contents"};
		// CASE_INSENSITIVE_ORDER makes lookups ignore case, while the stored value keeps the
		// canonical spelling used as the switch label and as the changes key.
		TreeMap tree = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		for(String key : keys) {
			tree.put(key, key);
		}
		FIELDS = tree;
	}

    public static final Parcelable.Creator<Curator> CREATOR = new ModelCreator<>(Curator.class);

}

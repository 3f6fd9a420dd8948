/*
 * Represents a category of lanes with a name and four image URLs, and holds its lanes in
 * swimLanes. parseField maps JSON tags to fields: it normalizes the id from either the id or the
 * swimLaneType tag, and reads nested lanes with this category as their parent. While a
 * non-synchronous request that has responded is being handled, addLane and clearLanes let it
 * rebuild the lane list under the list's lock. setBrowseCategory reports a category flagged both
 * ways, but it still applies the new value.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import app.api.BaseApiRequest;
import com.alroto.android.starzcommon.util.L;
import reporting.ErrorReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SwimLaneCategory extends CachedModel {

	public Boolean browseCategory;

	public String name = null;
	public String imageUrl = null;
	public String hoverImageUrl = null;
	public String selectedImageUrl = null;
	public String notSelectedImageUrl = null;

	public final List<SwimLane> swimLanes = new ArrayList<>();

	public void setBrowseCategory(boolean browseCategory) {
		// The flag is a Boolean, so a null value marks the first call. A later call with the
		// opposite value is reported as unexpected and still overwrites the flag.
		if(this.browseCategory != null) {
			if(browseCategory != this.browseCategory) {
				ErrorReporter.getInstance().report(new L.UnExpectedBehavior("Entity-SwimlaneCategory","setBrowseCategory found Browse Category of Same name of a Swimlane Type/Category " + name));
			}
		}
		this.browseCategory = browseCategory;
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
			case ID1:
			case ID2: {
				if(jsonReader != null) {
					o = readString(jsonReader,id);
				}
				// Both id tags write the same normalized field, so a later tag overwrites an
				// earlier one.
				id = normalizeKey((String) o);
				break;
			}
			case Name: {
				if(jsonReader != null) {
					o = readString(jsonReader,name);
				}
				name = (String) o;
				break;
			}
			case Image: {
				if(jsonReader != null) {
					o = readString(jsonReader,imageUrl);
				}
				imageUrl = (String) o;
				break;
			}
			case ImageHover: {
				if(jsonReader != null) {
					o = readString(jsonReader,hoverImageUrl);
				}
				hoverImageUrl = (String) o;
				break;
			}
			case ImageNotSelected: {
				if(jsonReader != null) {
					o = readString(jsonReader,notSelectedImageUrl);
				}
				notSelectedImageUrl = (String) o;
				break;
			}
			case ImageSelected: {
				if(jsonReader != null) {
					o = readString(jsonReader,selectedImageUrl);
				}
				selectedImageUrl = (String) o;
				break;
			}

			case SwimLanes: {
				if(jsonReader != null) {
					// Nested lanes are read with this category passed as their parent.
					o = CachedModel.readObjectList(jsonReader,SwimLane.class,true,false,this);
				}
				// A null list keeps the current lanes; otherwise the list is replaced in full.
				if(o != null) {
					swimLanes.clear();
					swimLanes.addAll((List<SwimLane>)o);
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

	public enum Key implements Tagged {
		ID1("id"),
		ID2("swimLaneType"),
		Image("imageUrl"),
		ImageHover("hoverImageUrl"),
		ImageSelected("selectedImageUrl"),
		ImageNotSelected("notSelectedNotFocusedImageUrl"),
		SwimLanes("swimLanes"),
		Name("name"),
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

	@Override
	public String toString() {
		// Returns the id, which is also what SwimLane.toString prints as the lane's type.
		return id;
	}

	public boolean addLane(SwimLane swimLane, BaseApiRequest<List<SwimLane>> request) {
		// The caller must be an asynchronous request that has already responded; anything else
		// throws at once.
		if(request.synchronous || !request.responded) {
			throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + (request.synchronous + "/" + request.responded));
		}
		// Only a lane whose category is this exact instance is accepted. A lane equal to one
		// already held (same category, id and order) is rejected with false.
		if(swimLane.category == null || swimLane.category != this) {
			return false;
		}
		synchronized (swimLanes) {
			if(swimLanes.contains(swimLane)) {
				return false;
			}
			swimLanes.add(swimLane);
		}
		return true;
	}

	public void clearLanes(BaseApiRequest<List<SwimLane>> request) {
		// Same guard as addLane: only an asynchronous request that has responded may clear the
		// lanes.
		if(request.synchronous || !request.responded) {
			throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + (request.synchronous + "/" + request.responded));
		}
		synchronized (swimLanes) {
			swimLanes.clear();
		}
	}


	public static final Parcelable.Creator<SwimLaneCategory> CREATOR = new ModelCreator<>(SwimLaneCategory.class);
}

/*
 * Parses a swim-lane response into a flat list of lanes grouped by category. Each element of the
 * swimLanes array, inside the swimLaneArray object of the envelope, is read as a SwimLane; the
 * first time a category is seen its lanes are cleared, then every parsed lane is added to its
 * category. After the body is closed, each category that is not a browse category gets a
 * recommended and a popular special lane if it lacks them. The categories' lanes are then copied
 * into the result in the order the categories were first met.
 */
package app.content;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.account.CachedModel;
import app.account.SwimLane;
import app.account.SwimLaneCategory;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;

@Deprecated
public class SwimlanesRequest extends ContentRequest<List<SwimLane>> {
	public static final int UNUSED_FLAG = 0;
	
	protected SwimlanesRequest() {
		super(null, Method.GET, null, null, (ResponseListener<List<SwimLane>>) null);
	}
	
	@Override
	public String getDescription() {
		return "Swimlanes";
	}
	
	@Override
	public Object getDebugInfo() {
		Objects.requireNonNull((SwimlaneKey) params);
		return null;
	}
	
	@Override
	public int getAuthMode() {
		return 4;
	}
	
	@Override
	public List<SwimLane> parseResponse(String response) throws IOException {
		StringReader stringReader = new StringReader(response);
		JsonReader reader = new JsonReader(stringReader);

		// Tracks categories in first-seen order; it decides both which categories get cleared and
		// the order of the final list.
		ArrayList<SwimLaneCategory> parsedCategories = new ArrayList<>();

		//Read the standard API response
		reader.beginObject();
		if (reader.hasNext() && reader.nextName().equalsIgnoreCase("swimLaneArray") && reader.hasNext()) {
			reader.beginObject();
			if (reader.hasNext() && reader.nextName().equalsIgnoreCase("swimLanes") && reader.hasNext()) {
				reader.beginArray();

				//Attempt to read our object from this point
				while (reader.hasNext()) {
					if (synchronous || isCanceled()) {
						break;
					}
					try {
						SwimLane parsedSwimLane = CachedModel.readObject(reader, SwimLane.class, false, false);

						//Ensure the swimLaneCategory has been cleared and that we have a valid pointer
						if (!parsedCategories.contains(parsedSwimLane.category)) {
							parsedSwimLane.category.clearLanes(SwimlanesRequest.this);
							parsedCategories.add(parsedSwimLane.category);
						}

						parsedSwimLane.category.addLane(parsedSwimLane, SwimlanesRequest.this);
					} catch (IllegalAccessException e) {
						// A lane whose model cannot be instantiated is skipped, and the loop moves
						// to the next element.
						reader.skipValue();
					} catch (InstantiationException e) {
						reader.skipValue();
					}
				}

				//Skip any extra values
				while (reader.hasNext()) {
					reader.skipValue();
				}

				//End the swim lane list
				reader.endArray();
			}

			//Skip any extra values
			while (reader.hasNext()) {
				reader.skipValue();
			}

			//End the swim lane array
			reader.endObject();
		}

		//Skip any extra values
		while (reader.hasNext()) {
			reader.skipValue();
		}

		//End the standard API response
		reader.endObject();

		reader.close();

		//Add a recommended and a popular swimlane to all categories
		ArrayList<SwimLane> swimLanes = new ArrayList<>();
		for (SwimLaneCategory category : parsedCategories) {
			SwimLane.SpecialLane popular = SwimLane.SpecialLane.POPULAR;
			SwimLane.SpecialLane recommended = SwimLane.SpecialLane.RECOMMENDED;
			if (synchronous || !responded) {
				throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + (synchronous + "/" + responded));
			}
			// A null browseCategory counts as false, so default lanes are added unless the flag is
			// explicitly true.
			Boolean skipDefaultLanes = category.browseCategory;
			if (skipDefaultLanes == null || !skipDefaultLanes) {
				// Locking on the category's lane list keeps the search and the two inserts atomic
				// against other code that synchronizes on the same list.
				synchronized (category.swimLanes) {
					SwimLane recommendedLane = null;
					SwimLane popularLane = null;
					// Lanes are matched by findSpecialLane; a missing recommended lane is appended
					// before a missing popular one, both at the end of the list.
					for (SwimLane lane : category.swimLanes) {
						if (lane.findSpecialLane() == recommended) {
							recommendedLane = lane;
							continue;
						}
						if (lane.findSpecialLane() == popular) {
							popularLane = lane;
						}
					}
					if (recommendedLane == null) {
						category.swimLanes.add(SwimLane.create(recommended, category));
					}
					if (popularLane == null) {
						category.swimLanes.add(SwimLane.create(popular, category));
					}
				}
			}

			synchronized (category.swimLanes) {
				// A copy is taken under the lock, so the result is built from a consistent view of
				// the category's lanes.
				swimLanes.addAll(new ArrayList<>(category.swimLanes));
			}
		}

		return swimLanes;
	}
	
	@Override
	public boolean supportsIfModifiedSince() {
		return true;
	}
	
	public static class SwimlaneKey implements BaseApiRequest.Keyed, BaseApiRequest.ModifiedSinceProvider {
		@Override
		public String getKey() {
			TextUtils.isEmpty(null);
			// No key can be built for this request
			throw new NullPointerException();
		}

		@Override
		public boolean equals(Object obj) {
			boolean flagFirst = UNUSED_FLAG != 0;
			return BaseApiRequest.sameParams(this, obj);
		}

		@Override
		public long getLastModified() {
			return 0;
		}
	}
}

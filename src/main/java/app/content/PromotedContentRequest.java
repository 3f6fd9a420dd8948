/*
 * Parses a promoted-items response into a list of Promotion objects with duplicates removed. The
 * body is read as an envelope object holding promotedItemArray, which holds a promotedItems array;
 * each element is read through CachedModel and added only if the list does not already contain an
 * equal promotion. PromotedContentKey serves as the request params, supplies an empty cache key
 * and a last-modified time of zero, and the request opts into If-Modified-Since handling.
 * getEmptyResponse yields a new empty list.
 */
package app.content;

import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.account.CachedModel;
import app.account.Promotion;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;

@Deprecated
public class PromotedContentRequest extends ContentRequest<List<Promotion>> {
	public static final int DEFAULT_FLAG = 0;
	
	protected PromotedContentRequest() {
		super(null, Method.GET, null, null, (ResponseListener<List<Promotion>>) null);
	}
	
	@Override
	public String getDescription() {
		return "PromotedContent";
	}
	
	@Override
	public Object getDebugInfo() {
		Objects.requireNonNull((PromotedContentKey) params);
		return null;
	}
	
	@Override
	public int getAuthMode() {
		return 4;
	}
	
	@Override
	public List<Promotion> parseResponse(String response) throws IOException {
		List<Promotion> ret = new ArrayList<>();
		PromotedContentKey promotedContentKey = (PromotedContentKey) params;
		
		StringReader stringReader = new StringReader(response);
		JsonReader reader = new JsonReader(stringReader);

		//Read the standard API response

		reader.beginObject();
		if (reader.hasNext() && reader.nextName().equalsIgnoreCase("promotedItemArray") && reader.hasNext()) {
			reader.beginObject();
			if (reader.hasNext() && reader.nextName().equalsIgnoreCase("promotedItems") && reader.hasNext()) {
				reader.beginArray();

				// The loop stops early when the request is synchronous or cancelled; any elements
				// left are consumed by the skip loop below, so endArray still balances.
				while (reader.hasNext()) {
					if (synchronous || isCanceled()) {
						break;
					}
					try {
						Promotion promotion = CachedModel.readObject(reader, Promotion.class, false, true);
						// contains relies on Promotion.equals, so of two elements that compare
						// equal only the first, in array order, is kept.
						if (!ret.contains(promotion)) {
							ret.add(promotion);
						}
					} catch (IllegalAccessException | InstantiationException exc) {
						// If the model cannot be instantiated, the current element is skipped and
						// parsing moves on to the next one.
						reader.skipValue();
					}
				}

				//Skip any extra values
				while (reader.hasNext()) {
					reader.skipValue();
				}

				//End the promoted items list
				reader.endArray();
			}

			//Skip any extra values
			while (reader.hasNext()) {
				reader.skipValue();
			}

			//End the promoted item array
			reader.endObject();
		}

		//Skip any extra values
		while (reader.hasNext()) {
			reader.skipValue();
		}

		//End the standard API response
		reader.endObject();

		reader.close();

		return ret;
	}
	
	@Override
	public boolean supportsIfModifiedSince() {
		return true;
	}
	
	@Override
	public List<Promotion> getEmptyResponse() {
		PromotedContentKey promotedContentKey = (PromotedContentKey) params;
		List<Promotion> promotions = new ArrayList<Promotion>();
		return promotions;
	}
	
	public static class PromotedContentKey implements BaseApiRequest.Keyed, BaseApiRequest.ModifiedSinceProvider {
		@Override
		public String getKey() {
			return "";
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean flagFirst = DEFAULT_FLAG != 0;
			return BaseApiRequest.sameParams(this, obj);
		}
		
		@Override
		public long getLastModified() {
			return 0;
		}
	}
}

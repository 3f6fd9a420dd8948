/*
 * Fetches partner properties for the current UI language and folds them into one NameValueEntry.
 * The constructor builds a GET URL from the user URL resource plus a lang query taken from
 * LocaleManager, so the language is fixed when the request is built. parseResponse walks the
 * envelope object, then the partnerPropertyArray object, then its partnerProperties array, reading
 * each array element and skipping fields it does not expect.
 */
package app.content;

import android.content.Context;
import android.util.JsonReader;

import com.lionsgate.norvefen.R;

import java.io.IOException;
import java.io.StringReader;

import app.account.BaseModel;
import app.account.NameValueEntry;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.update.LocaleManager;

public class PartnerPropertiesRequest extends ContentRequest<NameValueEntry> {
	public PartnerPropertiesRequest(Context context, ResponseListener<NameValueEntry> listener) {
		super(
				context,
				Method.GET,
				BaseApiRequest.buildUserUrl(
						context.getResources(),
						R.string.url2Properties) + "?lang=" + LocaleManager.instance.getLanguage().asQueryValue(),
				null,
				listener
		);
	}
	
	@Override
	public String getDescription() {
		return "PartnerProperties";
	}
	
	@Override
	public Object getDebugInfo() {
		return null;
	}
	
	@Override
	public int getAuthMode() {
		return 4;
	}
	
	@Override
	public NameValueEntry parseResponse(String response) throws IOException {
		StringReader stringReader = new StringReader(response);
		JsonReader reader = new JsonReader(stringReader);
		
		// A single instance is created up front and every array element is read into it, so all
		// properties land on one entry rather than one entry per element.
		NameValueEntry nameValueEntry = BaseModel.loadInstance(NameValueEntry.class, false, null, null);

		//Read the standard API response
		reader.beginObject();
		// Only the first field of the envelope is inspected; if it is not partnerPropertyArray,
		// the nested parsing is bypassed and the remaining fields fall to the skip loop below.
		if (reader.hasNext() && reader.nextName().equalsIgnoreCase("partnerPropertyArray") && reader.hasNext()) {
			reader.beginObject();
			if (reader.hasNext() && reader.nextName().equalsIgnoreCase("partnerProperties") && reader.hasNext()) {
				reader.beginArray();

				//Attempt to read our object from this point
				while (reader.hasNext()) {
					BaseModel.readObject(reader, nameValueEntry);
				}

				//Skip any extra values
				while (reader.hasNext()) {
					reader.skipValue();
				}

				//End the properties list
				reader.endArray();
			}

			while (reader.hasNext()) {
				reader.skipValue();
			}
			reader.endObject();
		}

		//Skip any extra values
		while (reader.hasNext()) {
			reader.skipValue();
		}

		//End the standard API response
		reader.endObject();

		reader.close();

		return nameValueEntry;
	}
	
}

/*
 * Parses a response of browse categories into SwimLaneCategory objects, each flagged as a browse
 * category. The only constructor is protected and passes a null context, URL, params and listener
 * to the base class. This type therefore supplies parsing and request settings without a URL of
 * its own.
 */
package app.content;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import app.account.CachedModel;
import app.account.SwimLaneCategory;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;

@Deprecated
public class BrowseCategoriesRequest extends ContentRequest {

    @Override
    public Object parseResponse(String response) throws IOException {
        List<SwimLaneCategory> result = new ArrayList<>();

        // Expects {"browseCategoryArray":{"browseCategories":[...]}}, with names matched ignoring
        // case; when a first name differs, its value and the rest of the object are skipped and
        // the list comes back empty.
        JsonReader reader = new JsonReader(new StringReader(response));
        reader.beginObject();
        if (reader.hasNext() && reader.nextName().equalsIgnoreCase("browseCategoryArray")) {
            if (reader.hasNext()) {
                reader.beginObject();
                if (reader.hasNext() && reader.nextName().equalsIgnoreCase("browseCategories")) {
                    if (reader.hasNext()) {
                        reader.beginArray();
                        // Stops early for a synchronous or canceled request; the following loops
                        // skip unread values so every endArray and endObject matches.
                        while (reader.hasNext() && !synchronous && !isCanceled()) {
                            try {
                                SwimLaneCategory category = CachedModel.readObject(reader, SwimLaneCategory.class, false, true);
                                result.add(category);
                                category.setBrowseCategory(true);
                            } catch (IllegalAccessException | InstantiationException e) {
                                // do nothing
                                reader.skipValue();
                            }
                        }
                        while (reader.hasNext())
                            reader.skipValue();
                        reader.endArray();
                    }
                }
                while (reader.hasNext())
                    reader.skipValue();
                reader.endObject();
            }
        }
        while (reader.hasNext())
            reader.skipValue();
        reader.endObject();
        reader.close();
        return result;
    }

    @Override
    public int getAuthMode() {
        return 4;
    }

    @Override
    public boolean supportsIfModifiedSince() {
        return true;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }

    @Override
    public String getDescription() {
        return "BrowseCategories";
    }

    protected BrowseCategoriesRequest() {

        super((Context) null, 0, (String) null, (BaseApiRequest.RequestParams) null, (ResponseListener) null);
    }

}

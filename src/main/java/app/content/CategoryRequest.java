/*
 * Fetches the category list for the current language and turns it into MediaGroup objects. The
 * lang query value comes from LocaleManager when the request is built. parseResponse reads each
 * array element through CachedModel.readObject. getEmptyResponse answers from the MediaGroup
 * instances already in memory, refreshing each one against this request first.
 */
package app.content;

import android.content.Context;
import android.util.JsonReader;

import com.lionsgate.norvefen.R;

import app.account.CachedModel;
import app.account.EntityHelper;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.update.LocaleManager;
import models.MediaGroup;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class CategoryRequest extends ContentRequest {
    public CategoryRequest(Context context, ResponseListener<List<MediaGroup>> listener) {
        // Method code 0 and null params go to the base class. The language is fixed at
        // construction, so a locale change needs a new request.
        super(context, 0, BaseApiRequest.buildUserUrl(context.getResources(), R.string.url2Category) + "?lang=" + LocaleManager.instance.getLanguage().asQueryValue(), null, listener);
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        ArrayList<MediaGroup> categories = new ArrayList<MediaGroup>();
        JsonReader reader = new JsonReader(new StringReader(response));

        reader.beginObject();

        // Expected body: {"playCategoryArray": {"playCategories": [...]}}. Only the first key of
        // each object is compared, case-insensitively, and a mismatch leaves the list empty.
        if (reader.hasNext() && reader.nextName().equalsIgnoreCase("playCategoryArray")) {
            if (reader.hasNext()) {
                reader.beginObject();

                if (reader.hasNext() && reader.nextName().equalsIgnoreCase("playCategories")) {
                    if (reader.hasNext()) {
                        reader.beginArray();

                        while (reader.hasNext()) {
                            try {
                                MediaGroup category = CachedModel.readObject(reader, MediaGroup.class, true, false);
                                categories.add(category);
                            } catch (IllegalAccessException | InstantiationException e) {
                                // Elements that CachedModel cannot instantiate are skipped so the
                                // rest of the array still parses.
                                reader.skipValue();
                            }
                        }
                        while (reader.hasNext()) reader.skipValue();
                        // JsonReader throws when a container is closed with values left, so each
                        // end call follows a skip loop.
                        reader.endArray();
                    }
                }
                while (reader.hasNext()) reader.skipValue();
                reader.endObject();
            }
        }

        while (reader.hasNext()) reader.skipValue();

        reader.endObject();

        reader.close();

        return categories;
    }

    @Override
    public Object getEmptyResponse() {
        for (MediaGroup c : MediaGroup.copyInstances()) {
            // Each known category is refreshed against this request before the list is returned.
            EntityHelper.refreshAfterRequest(this, c);
        }
        MediaGroup.copyInstances().toString();
        return MediaGroup.copyInstances();
    }

    @Override
    public int getAuthMode() {
        return 4;
    }

    @Override
    public String getDescription() {
        return "CategoryList";
    }

    @Override
    public boolean supportsIfModifiedSince() {
        return true;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }
}

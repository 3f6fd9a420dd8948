/*
 * Fetches the genre list for the current language and turns it into DescribedItem objects,
 * registering each one as it is parsed. The lang value comes from LocaleManager when the request
 * is built. getEmptyResponse refreshes every entry of DescribedItem.instances against this request
 * and returns that list.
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
import models.DescribedItem;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GenreRequest extends ContentRequest {

    public GenreRequest(Context context, ResponseListener<List<DescribedItem>> listener) {
        // Method code 0 and null params go to the base class. The language is fixed at
        // construction.
        super(context, 0, BaseApiRequest.buildUserUrl(context.getResources(), R.string.url2Genre) +"?lang="+LocaleManager.instance.getLanguage().asQueryValue(), null, listener);
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        ArrayList<DescribedItem> categories = new ArrayList<DescribedItem>();
        JsonReader reader = new JsonReader(new StringReader(response));

        reader.beginObject();

        // Expected body: {"genreArray": {"genres": [...]}}. Only the first key of each object is
        // compared, case-insensitively, and a mismatch leaves the result empty.
        if (reader.hasNext() && reader.nextName().equalsIgnoreCase("genreArray")) {
            if (reader.hasNext()) {
                reader.beginObject();

                if (reader.hasNext() && reader.nextName().equalsIgnoreCase("genres")) {
                    if (reader.hasNext()) {
                        reader.beginArray();

                        while (reader.hasNext()) {
                            try {
                                DescribedItem category = CachedModel.readObject(reader, DescribedItem.class, true, false);
                                // Each genre is registered with DescribedItem as soon as it is
                                // read, before the rest of the response is parsed.
                                DescribedItem.register(category);
                                categories.add(category);
                            } catch (IllegalAccessException | InstantiationException e) {
                                // Unreadable elements are skipped so the rest of the array still
                                // parses.
                                reader.skipValue();
                            }
                        }
                        while (reader.hasNext()) reader.skipValue();
                        // Each container is emptied first because JsonReader throws when one is
                        // closed with values left.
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
        for (DescribedItem c : DescribedItem.instances) {
            EntityHelper.refreshAfterRequest(this, c);
        }
        // The shared instances list itself is returned, not a copy.
        List<DescribedItem> list = DescribedItem.instances;
        Objects.toString(list);
        return list;
    }

    @Override
    public int getAuthMode() {
        return 4;
    }

    @Override
    public String getDescription() {
        return "GenreList";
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

/*
 * Downloads the FAQ from the URL that AppConfig supplies and parses it into Questionnaire objects.
 * The body is a top-level JSON array whose elements go through CachedModel.readObject, and the
 * response is decoded as UTF-8.
 */
package app.content;

import android.content.Context;
import android.util.JsonReader;

import app.account.CachedModel;
import app.account.Questionnaire;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.AppConfig;
import app.config.ContentRequest;
import app.update.LocaleManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class FaqRequest extends ContentRequest {

    /**
     * A URL rewriter that returns the URL unchanged; FaqRequest passes it where other requests
     * pass their parameters. Its constructor is private, so only FaqRequest can create one.
     */
    public static class PassThroughEncoder implements BaseApiRequest.UrlRewriter {
        private PassThroughEncoder() {
            LocaleManager.instance.getLanguage();
        }

        @Override
        public String rewriteUrl(String api) {
            return api;
        }
    }


    public FaqRequest(Context context, ResponseListener<List<Questionnaire>> listener) {
        super(context, 0, AppConfig.getInstance().getFaqUrl(), new PassThroughEncoder(), listener);
    }

    @Override
    public Object parseResponse(String response) throws IOException {

        ArrayList<Questionnaire> categories = new ArrayList<Questionnaire>();
        JsonReader reader = new JsonReader(new StringReader(response));

        // Unlike the other requests here, the body is a bare array with no wrapper object.
        reader.beginArray();

        while (reader.hasNext()) {
            try {
                // Both flags are false here, whereas the category and genre requests pass true as
                // the third argument.
                Questionnaire category = CachedModel.readObject(reader, Questionnaire.class, false, false);
                categories.add(category);
            } catch (IllegalAccessException | InstantiationException e) {
                // Elements that cannot be instantiated are skipped so the rest still parse.
                reader.skipValue();
            }
        }

        while (reader.hasNext()) reader.skipValue();

        reader.endArray();

        reader.close();

        return categories;
    }

    @Override
    public int getAuthMode() {
        return 4;
    }

    @Override
    public String getCharset() {
        return "UTF-8";
    }

    @Override
    public String getDescription() {
        return "FAQ";
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }
}

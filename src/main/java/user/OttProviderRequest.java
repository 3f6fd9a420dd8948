/*
 * Loads the subscriptions offered for a store provider with a GET to the provider endpoint, plus a
 * key built from the provider id, package name, language and, when present, country. parseResponse
 * reads a top-level JSON array and keeps each element that CachedModel can read into a
 * Subscription, skipping elements it cannot instantiate. The key also drives auth: a key with a
 * provider id uses mode 3, anything else mode 4.
 */
package user;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import app.account.CachedModel;
import app.account.Subscription;
import app.api.BaseApiRequest;
import app.api.BaseApiRequest.Keyed;
import app.api.ResponseListener;
import app.norvefen.catalog.StoreProvider;
import app.config.AuthManager;
import app.config.ContentRequest;
import app.update.LocaleManager;

import com.android.volley.Request;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.android.volley.toolbox.RequestFuture;

public class OttProviderRequest extends ContentRequest {
    public static final int NO_FLAGS = 0;

    public OttProviderRequest(Context context, ResponseListener<List<Subscription>> listener, OttProviderKey key) {
        super(context, Request.Method.GET, BaseApiRequest.buildUrl(context.getResources(), R.string.urlStarzOTTProvider, false),
                key, listener);
    }

    public OttProviderRequest(Context context, RequestFuture<List<Subscription>> builder, OttProviderKey key) {
        super(context, Request.Method.GET, BaseApiRequest.buildUrl(context.getResources(), R.string.urlStarzOTTProvider, false),
                key, builder);
    }

    @Override
    public int getAuthMode() {
        // Null params and a key whose provider id is null both fall to mode 4.
        return (params != null
                && ((OttProviderKey) params).providerId != null
        ? 3
        : 4);
    }

    @Override
    public Object getDebugInfo() {
        return ((OttProviderKey) this.params).providerId;
    }

    @Override
    public String getDescription() {
        // For provider "p1" this gives "OTTProvider-[p1]". Unlike getAuthMode, this and
        // getDebugInfo assume params is set.
        return "OTTProvider-[" + ((OttProviderKey) this.params).providerId + "]";
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        ArrayList<Subscription> data = new ArrayList<>();
        JsonReader reader = new JsonReader(new StringReader(response));
        // The reply must be a JSON array; a top-level object makes beginArray throw.
        reader.beginArray();
        if (reader.hasNext()) {
            while (reader.hasNext()) {
                if (reader.hasNext()) {
                    try {
                        // Each call consumes one element; a null result means the element was read
                        // but gave no usable Subscription, so it is dropped.
                        Subscription purchase = CachedModel.readObject(reader, Subscription.class, false, true);
                        if (purchase != null) { // partial object/unexpected data format
                            data.add(purchase);
                        }
                    } catch (IllegalAccessException | InstantiationException e) {
                        // unknown subclass
                        // will ignore, but need to skip current item to proceed
                        reader.skipValue();
                    }
                }
            }
        }

        // skip unknown value to continue
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endArray();

        reader.close();

        data.toString();
        return data;
    }

    @Override
    public boolean isEnabledWhileAppBackground() {
        return false;
    }

    public static class OttProviderKey implements Keyed {
        public String providerId;

        public OttProviderKey(StoreProvider storeProvider) {
            // The provider's key field becomes the id used in the path.
            this.providerId = storeProvider.key;
        }

        public OttProviderKey(String storeProvider) {
            this.providerId = storeProvider;
        }

        @Override
        public boolean equals(Object obj) {
            return BaseApiRequest.sameParams(this, obj);
        }

        @Override
        public String getKey() {
            // With no id the key is empty, so the bare provider URL is requested and getAuthMode
            // picks mode 4.
            if (providerId == null) {
                return "";
            }
            // For id "p1", language "en" and country "US" the key is
            // "/p1/<package>?language=en&country=US"; an empty country drops the "&country=" part.
            String key = "/" + providerId + "/" + AppUtils.appContext.getPackageName()
                    + "?language=" + LocaleManager.instance.resolveLanguage(false);
            String country = AuthManager.getInstance().getTokenFiltered(true);
            return (TextUtils.isEmpty(country) ? key : key + "&country=" + country);
        }
    }
}

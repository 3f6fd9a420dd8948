/*
 * Reads server messages into the BannerConfig from loadInstance, or, for action 2, acts on one
 * message and clears its banners locally. MessageKey supplies the path and query and the priority,
 * and its toString supplies the description. parseResponse returns the BannerConfig after
 * attaching each parsed ServerMessage to it. Empty bodies are allowed, and action 2 ignores the
 * body.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import com.lionsgate.norvefen.R;

import app.account.BannerConfig;
import app.account.BaseModel;
import app.account.CachedModel;
import app.account.ServerMessage;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;
import util.TypeIndex;

public class MessageApiRequest extends ContentRequest<BannerConfig> {

    public static final int NO_FLAGS = 0x0;

    public MessageApiRequest(Context context, ResponseListener<BannerConfig> listener, MessageKey params) {
        super(context, -1, buildUrl(context.getResources(), R.string.urlMessageAPI, false),
                params, listener);
    }

    @Override
    public String getDescription() {
        return "MessageAPI-[" + params + "]";
    }

    @Override
    public boolean isEmptyBodyAllowed() {
        return true;
    }

    @Override
    public int getAuthMode() {
        return 1;
    }

    @Override
    public BannerConfig parseResponse(String source) throws IOException {
        final BannerConfig instance = BaseModel.loadInstance(BannerConfig.class, false, null, null);
        final MessageKey request = (MessageKey) params;
        // Action 2 does not read the body. Every flag that getBannersFor returns for the key's
        // message has its banner set to null, and the instance is returned.
        if (request.action == 2) {
            final ServerMessage message = request.message;
            final List<BannerConfig.BannerFlag> flags = instance.getBannersFor(message);
            if (flags != null) {
                for (BannerConfig.BannerFlag flag : flags) {
                    flag.banner = null;
                }
            }
            return instance;
        }

        // For the list actions, a null body yields null instead of an instance.
        if (source == null) {
            return null;
        }

        final JsonReader jsonReader = new JsonReader(new StringReader(source));
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            try {
                // Each element is attached with this request passed along. An element whose model
                // class cannot be created by reflection is skipped with skipValue.
                instance.attachBanners(CachedModel.readObject(jsonReader, ServerMessage.class, false, false), this);
            }
            catch (IllegalAccessException | InstantiationException e) {
                jsonReader.skipValue();
            }
        }
        while (jsonReader.hasNext()) {
            jsonReader.skipValue();
        }
        jsonReader.endArray();
        jsonReader.close();

        return instance;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }

    public static class MessageKey implements Keyed, PriorityProvider {
        public final int action;
        public final ServerMessage message;
        public final boolean unDelete;
        public final boolean reset;
        public final int maxMessages;

        /**
         * List constructor: there is no message, both flags are false, and maxMessages goes into
         * the query.
         */
        public MessageKey(int action, int maxMessages) {
            this.action = action;
            this.message = null;
            this.reset = false;
            this.unDelete = false;
            this.maxMessages = maxMessages;
        }

        public MessageKey(int action, ServerMessage message, boolean unDelete, boolean reset) {
            this.action = action;
            this.message = message;
            this.reset = reset;
            this.unDelete = unDelete;
            this.maxMessages = 0;
        }

        @Override
        public int getPriority() {
            if (TypeIndex.of(action) != 1) {
                return 0;
            }
            return 3;
        }

        @Override
        public boolean equals(Object o) {
            return BaseApiRequest.sameParams(this, o);
        }

        @Override
        public String getKey() {
            // Action 2 needs a non-null message. Example: id 42 with unDelete false and reset true
            // gives "/42?unDelete=false&reset=true"; other actions give "?maxMessages=" plus the
            // count, such as "?maxMessages=5".
            if (action == 2) {
                return "/" + message.id + "?" + "unDelete=" + unDelete + "&reset=" + reset;
            }
            return "?maxMessages=" + maxMessages;
        }

        @Override
        public String toString() {
            // getDescription uses this, so a list key's description reads, for example,
            // "MessageAPI-[1=>null]".
            return String.valueOf(action) + "=>" + message;
        }
    }
}

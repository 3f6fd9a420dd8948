/*
 * Requests affiliates in one of two modes set by AffiliatesKey. Type 1 fetches the affiliate list,
 * which is parsed here into BasicAffiliate objects. Type 2 calls a per-affiliate URL and does not
 * read the response body. For type 2 the key adds the affiliate's last token as the path, and
 * rewriteUrl fills the stored activation code into the URL template, so a code must be stored
 * before such a request is sent.
 */
package user;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import app.account.BaseModel;
import app.account.BasicAffiliate;
import app.account.CachedModel;
import app.account.UserActivation;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;
import util.TypeIndex;

public class AffiliatesRequest extends ContentRequest<List<BasicAffiliate>> {

    public static final int NO_FLAGS = 0x0;

    public AffiliatesRequest(Context context, ResponseListener<List<BasicAffiliate>> listener, AffiliatesKey params) {
        super(context, -1, buildUrl(context.getResources(), AffiliatesType.urlResource(params.type), false), params, listener);
    }

    @Override
    public List<BasicAffiliate> parseResponse(String source) throws IOException {
        final List<BasicAffiliate> affiliates;
        // Type 2 returns null whatever the body holds, so callers of that mode get no list.
        if (((AffiliatesKey) params).type == 2) {
            affiliates = null;
        }
        else {
            affiliates = new ArrayList<BasicAffiliate>();

            final JsonReader reader = new JsonReader(new StringReader(source));
            reader.beginArray();
            while (reader.hasNext()) {
                try {
                    // Elements are read one at a time. A duplicate by BasicAffiliate.equals is
                    // dropped, so the list keeps first-seen order. An element that throws is
                    // skipped with skipValue instead of failing the whole list.
                    final BasicAffiliate next = CachedModel.readObject(reader, BasicAffiliate.class, true, false);

                    if (!affiliates.contains(next)) {
                        affiliates.add(next);
                    }
                }
                catch (Exception e) {
                    reader.skipValue();
                }
            }
            while (reader.hasNext()) {
                reader.skipValue();
            }
            reader.endArray();

            reader.close();
        }

        return affiliates;
    }

    @Override
    public String getDescription() {
        return "CloudPassAffiliates";
    }

    @Override
    public int getAuthMode() {
        return 3;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }

    public static class AffiliatesKey implements Keyed, UrlRewriter, PriorityProvider {
        public final int type;
        public final BasicAffiliate affiliate;

        public AffiliatesKey(BasicAffiliate affiliate) {
            this.affiliate = affiliate;
            // A non-null affiliate selects type 2; null selects type 1.
            type = (affiliate != null) ? 2 : 1;
        }

        @Override
        public String getKey() {
            if (type == 1) {
                return "";
            }
            return "/" + affiliate.lastToken;
        }

        @Override
        public String rewriteUrl(String url) {
            if (type == 1) {
                return url;
            }

            // The activation code comes from the UserActivation loaded at rewrite time. A null
            // instance or an empty code throws; otherwise every "{code}" in the URL is replaced.
            final UserActivation activationInfo = BaseModel.loadInstance(UserActivation.class, false, null, null);
            if (activationInfo == null || TextUtils.isEmpty(activationInfo.code)) {
                throw new RuntimeException("DEV ERROR - No Activation Code Available " + activationInfo);
            }
            return url.replace("{code}", activationInfo.code);
        }

        @Override
        public int getPriority() {
            return TypeIndex.of(type);
        }

        @Override
        public boolean equals(Object o) {
            return BaseApiRequest.sameParams(this, o);
        }

    }
}

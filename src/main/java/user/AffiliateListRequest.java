/*
 * Requests the affiliate list from the urlAffiliate resource with method code 0 and auth mode 1.
 * It parses the JSON array reply into affiliates, skipping elements that fail to parse and
 * dropping duplicates by equals.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.lionsgate.norvefen.R;

import app.account.Affiliate;
import app.account.CachedModel;
import app.api.ResponseListener;
import app.config.ContentRequest;

public class AffiliateListRequest extends ContentRequest<List<Affiliate>> {

    public AffiliateListRequest(Context context, ResponseListener<List<Affiliate>> listener) {
        super(context, 0, buildUrl(context.getResources(), R.string.urlAffiliate, false), null, listener);
    }

    @Override
    public String getDescription() {
        return "UserInfo";
    }

    @Override
    public int getAuthMode() {
        return 1;
    }

    @Override
    public List<Affiliate> parseResponse(String source) throws IOException {
        final List<Affiliate> affiliates = new ArrayList<Affiliate>();

        final JsonReader reader = new JsonReader(new StringReader(source));
        // Throws IOException when the reply is not a JSON array, so the whole parse fails.
        reader.beginArray();
        while (reader.hasNext()) {
            try {
                final Affiliate next = CachedModel.readObject(reader, Affiliate.class, true, false);

                // contains compares with Affiliate.equals through a linear scan, keeping the first
                // occurrence and its order. For example, [A, B, A] becomes [A, B].
                if (!affiliates.contains(next)) {
                    affiliates.add(next);
                }
            }
            catch (Exception e) {
                // A bad element is skipped instead of failing the whole list.
                reader.skipValue();
            }
        }
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endArray();

        reader.close();

        return affiliates;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }
}

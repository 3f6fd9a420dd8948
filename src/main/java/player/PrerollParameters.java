/*
 * Holds preroll values plus a list of promoted links, which toJson writes as a JSON array of
 * objects with content_id, title and promoted_content_id.
 */
package player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.account.PromotedLink;

public class PrerollParameters {

    public String primaryValue;
    public String secondaryValue;
    public int intValue;
    public Boolean flag;
    public final List<PromotedLink> links = new ArrayList<>();

    public PrerollParameters() {
    }

    /**
     * With listFilter true, only flagged links are written and an empty result becomes NONE; with
     * false, every link is written and an empty list gives [].
     */
    public String toJson(boolean listFilter) {
        StringBuilder builder = new StringBuilder("[");
        for (int index = 0; index < this.links.size(); index++) {
            PromotedLink link = this.links.get(index);
            if (!listFilter || link.flagged) {
                // separate from an entry already written
                if (builder.length() > 1) {
                    builder.append(",");
                }
                // Only the title is quoted; ids go in as they are, and a null name becomes the
                // quoted text null.
                builder.append("{\"content_id\":" + link.id + ",\"title\":" + JSONObject.quote(String.valueOf(link.name)) + ",\"promoted_content_id\":" + link.promotedContentId + "}");
            }
        }
        builder.append("]");
        if (listFilter && builder.toString().equals("[]")) {
            return "NONE";
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return new StringBuilder("PrerollParameters[size:").append(this.links.size()).append("]").toString();
    }
}

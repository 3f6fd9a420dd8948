package affiliate;

import java.util.HashMap;

/**
 * Key/value settings of an affiliate or analytics configuration as the backend sends them. After
 * the pairs are put, apply()/commit() copies the well-known ones into the fields.
 */
public class AffiliateInfo extends HashMap<String, String> {
    public String code;
    public String name;
    public String uid;

    public void apply() {
        code = first("code", "affiliateCode");
        name = first("name", "affiliateName");
        uid = first("uid", "userId");
    }

    public void commit() {
        apply();
    }

    @Override
    public void clear() {
        super.clear();
        code = null;
        name = null;
        uid = null;
    }

    private String first(String... keys) {
        for (String key : keys) {
            for (Entry<String, String> entry : entrySet()) {
                if (key.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }
}

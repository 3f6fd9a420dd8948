package user;

import com.lionsgate.norvefen.R;

/**
 * The data of the affiliate list request types.
 */
public final class AffiliatesType {
    private AffiliatesType() {
    }

    /** URL resource of an affiliate list request type (1 = all, 2 = one affiliate). */
    public static int urlResource(int type) {
        return R.string.urlCloudPassAffiliates;
    }
}

package android.support.v4.media;

import com.lionsgate.norvefen.R;

/**
 * Shrinker outline helper; also the marker type of a synthetic constructor.
 */
public final class a_2 {
    private a_2() {
    }

    /** URL resource of an activation code request type; every type uses the activation endpoint. */
    public static int a(int type) {
        return R.string.urlActivationCode;
    }
}

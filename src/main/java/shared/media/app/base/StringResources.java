package shared.media.app.base;

import com.lionsgate.norvefen.R;

/**
 * The app's string resources that shared components use.
 */
public final class StringResources {
    public static final int app_name = R.string.app_name;

    private StringResources() {
    }
}

package sdk.engine.core;

import com.lionsgate.norvefen.R;

/**
 * Resource ids of the engine's default release strings, used when the host app defines none.
 */
public final class ResourceIds {
    public static final int default_version = R.string.virtuoso_default_version;
    public static final int default_full_version = R.string.virtuoso_default_full_version;
    public static final int default_build_version = R.string.virtuoso_default_build_version;
    public static final int default_comment = R.string.virtuoso_default_comment;

    private ResourceIds() {
    }
}

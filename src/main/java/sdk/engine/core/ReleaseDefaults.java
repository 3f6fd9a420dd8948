package sdk.engine.core;

import com.lionsgate.norvefen.R;

/**
 * Resource id of the engine's default release version code.
 */
public final class ReleaseDefaults {
    public static final int default_version_code = R.integer.virtuoso_default_version_code;

    private ReleaseDefaults() {
    }
}

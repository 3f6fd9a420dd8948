package sdk.engine.core.persistence.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage of the device license: its base64 payload, its signature and the salt and signing key
 * the signature was made with.
 */
public class LicenseStore {
    private final SharedPreferences prefs;

    public LicenseStore(Context context) {
        prefs = context.getSharedPreferences("virtuoso_license", Context.MODE_PRIVATE);
    }

    public String getLicensePayload() {
        return prefs.getString("payload", null);
    }

    public String getLicenseSignature() {
        return prefs.getString("signature", null);
    }

    public String getSalt() {
        return prefs.getString("salt", null);
    }

    public String getSigningKey() {
        return prefs.getString("signing_key", null);
    }
}

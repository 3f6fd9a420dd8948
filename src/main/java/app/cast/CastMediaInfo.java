/*
 * Mutable holder pairing a JSON payload with a MediaError.
 */
package app.cast;

import com.google.android.gms.cast.MediaError;

import org.json.JSONObject;

public final class CastMediaInfo {
    public JSONObject json;
    public MediaError mediaError;
}

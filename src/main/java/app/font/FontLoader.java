/*
 * Looks up a font resource through AndroidX's ResourcesCompat.
 */
package app.font;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/**
 * Loads font resources; a missing font gives null.
 */
public final class FontLoader {
    public static Typeface getFont(Context context, int fontId) {
        // Any exception from the lookup, such as an unknown resource id, becomes null, so callers
        // must handle a null Typeface.
        try {
            return ResourcesCompat.getFont(context, fontId);
        } catch (Exception e) {
            return null;
        }
    }
}

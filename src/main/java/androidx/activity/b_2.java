package androidx.activity;

import android.os.Bundle;

/**
 * Shrinker-made helper methods that the app's code calls.
 */
public final class b_2 {
    // Bundle holding one string entry
    public static Bundle a(String key, String value) {
        final Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    // sb + number + suffix
    public static String d(StringBuilder sb, int number, String suffix) {
        sb.append(number);
        sb.append(suffix);
        return sb.toString();
    }

    // Printable form of an int-coded type
    public static String h(int type) {
        return String.valueOf(type);
    }
}

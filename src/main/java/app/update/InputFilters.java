/*
 * Holds one shared InputFilter that checks each character of the incoming span and accepts or
 * drops that span as a whole.
 */
package app.update;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * rejects input containing surrogate or other-symbol characters.
 */
public class InputFilters {
    public static InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i=start; i<end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    // Returning an empty string drops the entire inserted span, not just the
                    // offending character, so a paste of "ab" plus an emoji inserts nothing.
                    return "";
                }
            }
            // Null keeps the source text unchanged.
            return null;
        }
    };
}

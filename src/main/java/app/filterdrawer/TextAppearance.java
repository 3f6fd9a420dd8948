/*
 * Reads text size, color, letter spacing and font from a text appearance style into an Appearance,
 * then applies those values as spans over a range of a spannable string. loadAppearance resolves
 * the style attributes and falls back to defaults where they are missing. The Appearance methods
 * set typeface, size, color and letter-spacing spans on a SpannableString or a builder.
 */
package app.filterdrawer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import com.alroto.handheld.ui.specialcomponent.LetterSpacingSpan;

import java.util.Arrays;

import app.dialog.CustomTypefaceSpan;
import app.font.FontLoader;

public class TextAppearance {
    final static public int[] attrs = {
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.letterSpacing,
            android.R.attr.fontFamily,
    };


    /**
     * Linear search for an attribute's position; an id that is not in the array throws rather than
     * returning -1.
     */
    public static int indexOfAttr(final int myAttr, final int[] ids) {
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == myAttr)
                return i;

        throw new RuntimeException("id " + myAttr + " not in ids");
    }


    public static Appearance loadAppearance(@NonNull final Context context, int textAppearanceId) {
        final Appearance s = new Appearance();
        // obtainStyledAttributes expects the attribute array sorted, so the shared static array is
        // sorted in place; positions are then looked up with indexOfAttr instead of being assumed.
        Arrays.sort(attrs);
        final TypedArray a = context.obtainStyledAttributes(textAppearanceId, attrs);
        try {
            final int fontId = a.getResourceId(indexOfAttr(android.R.attr.fontFamily, attrs), 0);
            // A font resource id of 0 means fontFamily did not resolve to a resource, so the
            // default typeface is used.
            if (fontId > 0)
                s.typeface = FontLoader.getFont(context, fontId);
            else
                s.typeface = Typeface.DEFAULT;
            // Defaults when the style lacks an attribute: white, 12 px and 0.015 letter spacing.
            s.textColor = (a.getColor(indexOfAttr(android.R.attr.textColor, attrs), Color.WHITE));
            s.textSize = ((a.getDimensionPixelSize(indexOfAttr(android.R.attr.textSize, attrs), 12)));
            s.letterSpacing = (a.getFloat(indexOfAttr(android.R.attr.letterSpacing, attrs), 0.015f));
        } finally {
            // The TypedArray is recycled even if a lookup throws.
            a.recycle();
        }
        return s;
    }


    public static class Appearance {
        public Typeface typeface;
        public int textColor;
        public int textSize;
        public float letterSpacing;


        public void applySpans(@NonNull final SpannableString text, int start, int end) {
            // The typeface span is exclusive at both ends, while the size, color and spacing spans
            // are inclusive at the start, so text inserted at start picks up those three but not
            // the typeface.
            text.setSpan(new CustomTypefaceSpan(typeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new AbsoluteSizeSpan(textSize, false), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(textColor), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(new LetterSpacingSpan(letterSpacing), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }


        /**
         * Applies the same four spans, with the same flags, to a SpannableStringBuilder.
         */
        public void applySpansToBuilder(@NonNull final SpannableStringBuilder spannableString, int start, int end) {
            spannableString.setSpan(new CustomTypefaceSpan(typeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(textSize, false), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(textColor), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new LetterSpacingSpan(letterSpacing), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }
}

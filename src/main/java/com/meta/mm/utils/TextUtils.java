/*
 * Helpers over CharSequence and String that split styled text at its first StyleSpan, make a short
 * preview, test for boolean, numeric or e-mail form, and hash while ignoring case. None of them
 * keeps state, and the emptiness checks delegate to android.text.TextUtils.
 */
package com.meta.mm.utils;

import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Patterns;

public class TextUtils {
    public static String[] getStyleSpannedArray(CharSequence text) {
        final String[] strings;
        if (text instanceof SpannableString) {
            final SpannableString spannable = (SpannableString) text;
            final StyleSpan[] styleSpans = spannable.getSpans(0, text.length(), StyleSpan.class);
            // Only the first StyleSpan returned is used; any others are ignored.
            final int spanStart = spannable.getSpanStart(styleSpans[0]);
            final int spanEnd = spannable.getSpanEnd(styleSpans[0]);

            // The first piece includes the character at spanEnd: for "Hello world" with a span
            // over 0..5, spanEnd 5 is below 10, so the pieces are "Hello " and "world". A span
            // reaching the last index returns the whole text as one string.
            if (spanEnd < (text.length() - 1)) {
                final String boldText = text.subSequence(spanStart, spanEnd + 1).toString();
                final String remaining = text.subSequence(spanEnd + 1, text.length()).toString();
                strings = new String[] { boldText, remaining };
            } else {
                strings = new String[] { text.toString() };
            }
        } else {
            // A plain String, or any CharSequence that is not a SpannableString, gives a
            // single-element array.
            strings = new String[] { text.toString() };
        }
        return strings;
    }

    public static String getFirstChar(String arg) {
        final String firstChar;
        if (arg != null && !arg.isEmpty()) {
            // "hello" gives "h...", while null or "" gives "(empty)".
            firstChar = arg.substring(0, 1) + "...";
        } else {
            firstChar = "(empty)";
        }
        return firstChar;
    }

    public static boolean isBoolean(final CharSequence text) {
        return !isEmpty(text)
               && (text.toString().equalsIgnoreCase("true") || text.toString().equalsIgnoreCase("false"));
    }

    public static final boolean isEmpty(final CharSequence text) {
        return android.text.TextUtils.isEmpty(text);
    }

    public static boolean isNumeric(final CharSequence text) {
        boolean result = false;
        if (!isEmpty(text)) {
            try {
                // Anything Double.parseDouble accepts counts, including "1e3", "NaN" and text with
                // surrounding whitespace.
                Double.parseDouble(text.toString());
                result = true;
            } catch (NumberFormatException ignored) { }
        }
        return result;
    }

    /**
     * Hash code consistent with String.equalsIgnoreCase: each char is folded as that method
     * compares it. A null string gives 0.
     */
    public static int hashCodeIgnoreCase(final String text) {
        if (text == null) {
            return 0;
        }
        int hash = 0;
        for (int i = 0; i < text.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(text.charAt(i)));
        }
        return hash;
    }

    public static final boolean isValidEmail(final CharSequence target) {
        final boolean emailValid;
        if (android.text.TextUtils.isEmpty(target)) {
            emailValid = false;
        } else {
            emailValid = Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
        return emailValid;
    }
}

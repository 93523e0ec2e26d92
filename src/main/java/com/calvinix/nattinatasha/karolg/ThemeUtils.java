/*
 * resolveColor resolves references through to the final colour data. resolveResourceId keeps the
 * unresolved value and gives 0 when the theme lacks the attribute. obtainStyle returns an array
 * that exactly one getter must consume, because readColor recycles it after the read.
 */
package com.calvinix.nattinatasha.karolg;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {

    /**
     * Index 0 is the primary and index 1 the secondary text colour; these are the indices
     * getTextColor and getSecondaryTextColor pass.
     */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The primary and secondary text colours of a style; the getters recycle it. */
    static TypedArray obtainStyle(Context context, int style) {
        return context.obtainStyledAttributes(style, TEXT_COLORS);
    }

    static int getTextColor(TypedArray style) {
        return readColor(style, 0, -1);
    }

    static int getSecondaryTextColor(TypedArray style, int fallback) {
        return readColor(style, 1, fallback);
    }

    private static int readColor(TypedArray style, int index, int fallback) {
        int color = style.getColor(index, fallback);
        // After recycle the array must not be read again, so reading a second colour means calling
        // obtainStyle again.
        style.recycle();
        return color;
    }
}

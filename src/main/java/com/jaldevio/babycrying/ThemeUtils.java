package com.jaldevio.babycrying;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    /** Sorted by attribute id, as obtainStyledAttributes needs. */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /** The colour a theme attribute of the context names, 0 when unset. */
    static int getAttrColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource a theme attribute of the context names, 0 when unset. */
    static int getAttrResourceId(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        final int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The primary and secondary text colours of a theme laid over the context's own, as a view
     * with that android:theme sees them; an entry is null when the theme has no such colour.
     */
    static ColorStateList[] getThemeTextColors(final Context context, final int themeResId) {
        final TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(TEXT_COLORS);
        final ColorStateList[] colors = {a.getColorStateList(0), a.getColorStateList(1)};
        a.recycle();
        return colors;
    }

    /** The primary text colour, 0 when unset (the base theme always sets one). */
    static int getPrimaryColor(final ColorStateList[] colors) {
        return colors[0] != null ? colors[0].getDefaultColor() : 0;
    }

    static int getSecondaryColor(final ColorStateList[] colors, final int fallback) {
        return colors[1] != null ? colors[1].getDefaultColor() : fallback;
    }
}

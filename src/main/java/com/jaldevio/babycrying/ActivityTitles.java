package com.jaldevio.babycrying;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at the given index of R.array.activity_000_classes: the string
     * named &lt;class&gt;_activity_title, or "" when there is none.
     */
    static String getTitle(final Context context, final int index) {
        final Resources resources = context.getResources();
        final String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        final int id = resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }
}

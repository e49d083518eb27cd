// Stand-in for the support library's AppCompatResources: the framework loads colour state lists
// itself.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    public static ColorStateList getColorStateList(final Context context, final int resId) {
        return context.getColorStateList(resId);
    }
}

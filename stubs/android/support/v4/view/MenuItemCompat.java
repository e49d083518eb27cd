// Stand-in for the support library's MenuItemCompat: the framework MenuItem sets action views
// itself.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static MenuItem setActionView(final MenuItem item, final int resId) {
        return item.setActionView(resId);
    }

    public static MenuItem setActionView(final MenuItem item, final View view) {
        return item.setActionView(view);
    }
}

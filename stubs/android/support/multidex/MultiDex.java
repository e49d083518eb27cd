// Stand-in for the support library's MultiDex: the platform loads every dex file of the app
// itself, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(final Context context) {
    }
}

package com.jaldevio.babycrying;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils {

    private AppUtils() {
    }

    /**
     * The versionName from the manifest, or "" when the package cannot be read.
     */
    static String getAppVersion(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

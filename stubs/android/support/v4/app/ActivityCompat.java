// Stand-in for the support library's ActivityCompat: the framework Activity asks for permissions
// itself.
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

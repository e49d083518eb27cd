package com.jaldevio.babycrying;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells whether a screen has a parent screen to go up to.
 */
final class ParentChecker {

    /**
     * True when one of the activity's parent class names names a screen of this app other than
     * the activity itself.
     *
     * @param style the screen style the caller names; the parents do not depend on it
     */
    boolean isReachable(final Activity activity, final String style) {
        final String prefix = activity.getPackageName() + ".";
        for (final String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
            final String className = prefix + name;
            if (className.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (final PackageManager.NameNotFoundException e) {
                // Not a screen of this app.
            }
        }
        return false;
    }
}

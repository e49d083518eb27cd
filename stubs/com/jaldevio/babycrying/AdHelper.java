// Stand-in for the ad network's helper: no ad is served, so the ad area stays empty.
package com.jaldevio.babycrying;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void setupContentAd(final Activity activity, final LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }
}

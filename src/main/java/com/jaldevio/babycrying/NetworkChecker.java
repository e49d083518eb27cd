/*
 * Answers connectivity questions from the system ConnectivityManager through the application
 * context, so callers need no context of their own.
 */
package com.jaldevio.babycrying;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system about the active network.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    private static NetworkInfo activeNetwork() {
        final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network, so both checks then return false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        final NetworkInfo info = activeNetwork();
        // Only Wi-Fi counts; a connected mobile or other network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

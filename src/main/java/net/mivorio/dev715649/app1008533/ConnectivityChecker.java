/*
 * Answers connectivity questions from the platform ConnectivityManager through one shared lookup
 * of the active network; while the static context is unset, both checks answer false.
 */
package net.mivorio.dev715649.app1008533;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network. context is set by AudioCacheService.onCreate.
 */
final class ConnectivityChecker {
    static Context context;

    static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Needs a connected network that is also the active Wi-Fi one, so a connected mobile
        // network answers false here but true in isNetworkAvailable.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}

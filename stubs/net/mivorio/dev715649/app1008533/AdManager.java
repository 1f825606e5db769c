// Stand-in for the ad SDK glue: shows no ads. It only keeps whether the app is in the foreground.
package net.mivorio.dev715649.app1008533;

import android.content.Context;

public class AdManager {
    static boolean inForeground;

    public static void onForeground() {
        inForeground = true;
    }

    public static void onBackground(Context context) {
        inForeground = false;
    }
}

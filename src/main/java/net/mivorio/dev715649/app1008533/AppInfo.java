package net.mivorio.dev715649.app1008533;

import android.content.Context;

/**
 * Facts about the app from its manifest.
 */
final class AppInfo {

    /** The application theme's resource id. */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's label; the name does not depend on the theme. */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

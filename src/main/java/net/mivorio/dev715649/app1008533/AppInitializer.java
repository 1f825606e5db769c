package net.mivorio.dev715649.app1008533;

/**
 * Start-up wiring that needs no context: foreground changes go to AdManager.
 */
final class AppInitializer {

    static void initialize() {
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean inForeground) {
                MivorioApplication.updateForeground(inForeground);
            }
        };
    }
}

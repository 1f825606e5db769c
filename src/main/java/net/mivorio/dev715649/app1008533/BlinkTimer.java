package net.mivorio.dev715649.app1008533;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer implements Runnable {
    private static final long PERIOD = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, PERIOD);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, PERIOD);
    }
}

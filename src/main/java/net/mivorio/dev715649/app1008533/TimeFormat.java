package net.mivorio.dev715649.app1008533;

/**
 * Formats track positions and durations for the time labels.
 */
final class TimeFormat {

    /** Milliseconds as m:ss, e.g. 0:00 or 12:05. */
    static String format(int millis) {
        final int seconds = millis / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

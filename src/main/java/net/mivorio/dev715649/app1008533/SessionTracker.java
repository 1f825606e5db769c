package net.mivorio.dev715649.app1008533;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Numbers the app's sessions: each process gets the next number, kept in preferences.
 */
final class SessionTracker {
    private static int sessionId = -1;

    static synchronized int getSessionId(Context context) {
        if (sessionId == -1) {
            final SharedPreferences preferences = context.getSharedPreferences("sessions", Context.MODE_PRIVATE);
            sessionId = preferences.getInt("lastSessionId", 0) + 1;
            preferences.edit().putInt("lastSessionId", sessionId).apply();
        }
        return sessionId;
    }
}

/*
 * Saves one in-memory cache map to its file per request, running as a foreground IntentService.
 * onCreate enters the foreground through the static startForeground helper, which
 * AudioCacheUpdater also uses. onHandleIntent looks the map up by file name and writes it. It then
 * broadcasts SAVED, ERROR, or CANCELLED when no map is registered under that name.
 */
package net.mivorio.dev715649.app1008533;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService published under FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must come to the foreground at once.
     */
    static void startForeground(Service service) {
        // Saver and Updater both post under the same notification id, so they share one
        // notification slot.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Stays CANCELLED when no map is found, and then no file is written.
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net.mivorio.dev715649.app1008533.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1008533.extra.FILENAME", fileName));
    }
}

/*
 * Records a completed download in a cache file, running in the foreground like AudioCacheSaver.
 * Intents other than SET_DOWNLOADED are ignored, with no broadcast. It uses the map
 * AudioCacheService holds for the file if there is one, otherwise reads the file, otherwise starts
 * an empty map. It then marks KEY and writes the whole map back, ending in a SAVED or ERROR
 * broadcast.
 */
package net.mivorio.dev715649.app1008533;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the map of another cache file
 * (AUDIO_CACHE_FILENAME) and saves that file. The request's extras go back with the result.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"net.mivorio.dev715649.app1008533.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.KEY");
        String result = "SAVED";
        try {
            // Updating the in-memory map keeps it in step with the file. A map read from disk here
            // has no listeners.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts fresh; any other read failure reaches the outer
                    // catch and reports ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the name part of PATH is stored; the directory comes from
            // AudioCacheMap.directory.
            map.setFilePath(key, intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.PATH"));
            map.setRetained(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            map.write(this, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // putExtras copies every extra of the request, KEY, PATH and the file name included, onto
        // the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net.mivorio.dev715649.app1008533.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}

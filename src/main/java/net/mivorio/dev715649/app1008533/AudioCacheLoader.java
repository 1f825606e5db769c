/*
 * Loads a saved cache file into memory on the IntentService worker thread and reports how it went.
 * The result is one of three local broadcasts, ending in LOADED, FILE_NOT_FOUND or ERROR.
 */
package net.mivorio.dev715649.app1008533;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME and publishes its map through AudioCacheService.putCacheMap
 * before broadcasting LOADED. MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
        String result;
        try {
            // putCacheMap runs only after read has fully succeeded, so on any failure nothing is
            // published for fileName.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Each outcome has its own action name, so a receiver can register for just one.
        // MERGE_AND_DELETE defaults to false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net.mivorio.dev715649.app1008533.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1008533.extra.FILENAME", fileName)
                .putExtra("net.mivorio.dev715649.app1008533.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("net.mivorio.dev715649.app1008533.extra.MERGE_AND_DELETE", false)));
    }
}

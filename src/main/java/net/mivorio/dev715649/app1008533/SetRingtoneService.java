/*
 * Works on the IntentService worker thread. It reads the track, folder and sound type from the
 * extras and opens a source stream. It then creates a media store entry: through the content
 * resolver from Android 10, or as a direct file plus a DATA row before that. Only after the bytes
 * are copied does it make that entry the default sound. Success or failure goes out as a local
 * broadcast that carries the request's own extras.
 */
package net.mivorio.dev715649.app1008533;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, or a remote track from its cached file or else its URL) to the shared Ringtones,
 * Notifications or Alarms folder, adds it to the media store and makes it the default sound of
 * RINGTONE_TYPE (a RingtoneManager type). Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes item.uri throw inside the try, so the request ends as an ERROR
        // broadcast.
        AudioItem item = intent.getParcelableExtra("net.mivorio.dev715649.app1008533.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("net.mivorio.dev715649.app1008533.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the target is the phone ringtone.
        int type = intent.getIntExtra("net.mivorio.dev715649.app1008533.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // The file name, e.g. bell.mp3 from a uri ending in /sounds/bell.mp3, names the copy
            // and drives the MIME guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Any type other than notification or alarm, including unknown values, goes to the
            // Ringtones folder.
            String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // Asset paths get the folder prefix only when it is non-empty, e.g. folder tones and
            // uri bell.mp3 give tones/bell.mp3. Remote tracks use the cached file before falling
            // back to the network.
            InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new File(AudioCacheMap.createFilePath(item.uri)).exists() ? new FileInputStream(AudioCacheMap.createFilePath(item.uri))
                    : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            // A null or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri soundUri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the media store creates the file and hands out a stream to it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(soundUri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folderName);
                // The mkdirs result is ignored; a folder that still does not exist makes the
                // FileOutputStream throw, and the result stays ERROR.
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                out = new FileOutputStream(path);
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // an earlier copy of the same file is replaced
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                soundUri = getContentResolver().insert(contentUri, values);
            }
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // A null insert result skips setting the default, and the broadcast reports ERROR.
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                result = "RINGTONE_SET";
            }
        } catch (Exception e) {
            // Any failure is only logged; result keeps its ERROR value.
            e.printStackTrace();
        }
        // The action is the class prefix plus RINGTONE_SET or ERROR. The copied extras tell
        // receivers which item and type the result answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net.mivorio.dev715649.app1008533.SetRingtoneService." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}

/*
 * Keeps a map of audio items for the active cache file, starts their downloads, and runs loading
 * and saving of cache files through separate services. It reports every outcome as a local
 * broadcast under AudioCache action names. Callers use the binder or start intents, and
 * onStartCommand passes SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE on to saveFile, startLoader,
 * enqueueDownload and deleteCache. Four inner receivers, registered in onCreate, take results from
 * the downloader, loader, saver and updater services, update item states and the pending-URI set,
 * and re-broadcast them. A static map keyed by cache file name holds AudioCacheMap instances
 * between this service and the loader and saver. activeDownloads counts foreground downloads, so
 * the service saves and leaves the foreground once that count falls back to zero.
 */
package net.mivorio.dev715649.app1008533;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Shared by every instance and keyed by cache file name. It is null until the first
     * putCacheMap call creates it as a ConcurrentHashMap, which is why getCacheMap checks for null
     * first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * currentFile names the cache file whose map is held in cache. queuedFile is a file name to
     * load as soon as the running save ends, successfully or not. An empty string means none in
     * both cases.
     */
    private String currentFile = "";
    private String queuedFile = "";
    /**
     * Name of the file being saved or loaded, or empty when idle. Receivers compare incoming file
     * names against these to ignore results they did not start, and startSaver and startLoader
     * refuse to start a second run for the same name.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * needsSave is true exactly when lastChangeTime is later than lastSaveTime. cacheListener
     * moves lastChangeTime on every item state change, and a SAVED result for savingFile moves
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Incremented once per startDownloadForeground call and decremented when a counted download
     * finishes, is cancelled or fails. Every decrement site clamps it at zero before saving and
     * calling stopForeground.
     */
    private int activeDownloads;
    /**
     * Created lazily by addPendingUri and set back to null whenever the last entry is removed.
     * isPendingUri therefore treats null as empty.
     */
    private Set<String> pendingUris;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcast;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Installed on every map this service adopts. A successful delete becomes a DELETED broadcast;
     * a failed one becomes an ERROR broadcast whose message is formatted with the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{filePath}));
            }
        }
    };

    /**
     * Created with the default capacity of 1024 when the instance is constructed. onCreate
     * replaces it only if it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), this.deleteListener);
    private StateListener listener;
    /**
     * Attached as stateListener to each map the service adopts. Each state change stamps
     * lastChangeTime, sends STATUS_CHANGE with the state's enum name and the URI, and then
     * forwards the change to listener when one is set.
     */
    private StateListener cacheListener = new StateListener() {
        @Override
        public final void onStateChanged(String fromUri, CacheItem.CacheItemState newState) {
            // This timestamp is what makes needsSave true, so saveIfChanged and ONLY_IF_CHANGED
            // saves depend on every state change passing through here.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("net.mivorio.dev715649.app1008533.extra.STATUS", newState.name());
            intent.putExtra("net.mivorio.dev715649.app1008533.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcast.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStateChanged(fromUri, newState);
            }
        }
    };

    /**
     * Handles the results of the save started by startSaver. Each of SAVED, CANCELLED and ERROR
     * acts only when the file name matches savingFile. Each clears savingFile and then starts the
     * loader for queuedFile if one is waiting, so a pending load runs after the save ends,
     * whatever its outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            if ("net.mivorio.dev715649.app1008533.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
                // A result for another file name, or with no name, is ignored. For example, with
                // savingFile "a", a SAVED for "b" changes nothing, and savingFile stays "a".
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }
                // Stamping the save time makes needsSave false until the next state change. Only
                // SAVED does this, so after CANCELLED or ERROR the cache still counts as changed.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("net.mivorio.dev715649.app1008533.extra.FILENAME", fileName);
                AudioCacheService.this.localBroadcast.sendBroadcast(savedIntent);
                // savingFile is cleared before the queued load starts, so a later startSaver call
                // for the same name is accepted again.
                AudioCacheService.this.savingFile = "";
                if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.queuedFile);
                    AudioCacheService.this.queuedFile = "";
                }
            } else if ("net.mivorio.dev715649.app1008533.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.savingFile = "";
                if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.queuedFile);
                    AudioCacheService.this.queuedFile = "";
                }
            } else if ("net.mivorio.dev715649.app1008533.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        // Hands bound clients a binder wrapping this service. Returning true from onUnbind asks
        // the system to call onRebind for later binds instead of onBind.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent aIntent) {
        return true;
    }

    /**
     * Handles results from the loader service in two modes. With MERGE_AND_DELETE set, the result
     * belongs to a mergeAndDelete request for some other cache file. Without it, the result is a
     * normal load started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            if ("net.mivorio.dev715649.app1008533.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (aIntent.getBooleanExtra("net.mivorio.dev715649.app1008533.extra.MERGE_AND_DELETE", false)) {
                        // A merge result for the current file itself is ignored. mergeAndDelete
                        // never requests one, but currentFile may have changed since the request
                        // was made.
                        if (!fileName.equals(AudioCacheService.this.currentFile)) {
                            // The loaded map is looked up in the static map under the loaded file
                            // name. If nothing is registered there, nothing happens at all,
                            // including no broadcast.
                            AudioCacheMap mergeWith = AudioCacheService.getCacheMap(fileName);
                            if (mergeWith != null) {
                                if (mergeWith != null) {
                                    // The loaded map takes over this service's listeners. Its
                                    // merge method is given the current cache, and the loaded map
                                    // then becomes the current cache and is published under
                                    // currentFile, so the old file's entries now live in the
                                    // current file's map.
                                    mergeWith.deleteListener = AudioCacheService.this.deleteListener;
                                    mergeWith.stateListener = AudioCacheService.this.cacheListener;
                                    if (mergeWith != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        mergeWith.merge(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = mergeWith;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. The file is deleted in the background,
                                // and the callback ignores the result.
                                File loadedFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String loadedPath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean deleted) {
                                        }
                                    }).execute(new String[]{loadedPath});
                                }
                                // The flag makes mergeAndDelete skip this name from now on.
                                // Removing it from the static map drops the old name's reference
                                // to the map that is now current.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                // Stamping the change time means the merged entries are written
                                // out by the next saveIfChanged or ONLY_IF_CHANGED save.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFile)) {
                        // switchCache with copyData true merges the current entries into the
                        // loaded map and adopts it. If no map is registered under the name,
                        // switchCache installs an empty map instead, and its own startLoader call
                        // is skipped while loadingFile still equals this name.
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("net.mivorio.dev715649.app1008533.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancels and errors are reported only for the load recorded in loadingFile.
                // Clearing loadingFile lets a later startLoader call for the same name run.
                String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("net.mivorio.dev715649.app1008533.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
                // In merge mode a missing file is only flagged, so mergeAndDelete will not ask for
                // it again. Nothing is broadcast. In normal mode a missing file for the running
                // load is reported as a plain error.
                if (aIntent.getBooleanExtra("net.mivorio.dev715649.app1008533.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("net.mivorio.dev715649.app1008533.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
                // Errors during a merge are dropped without a broadcast and without flagging the
                // file, so a later mergeAndDelete can try it again.
                if (fileName != null && !aIntent.getBooleanExtra("net.mivorio.dev715649.app1008533.extra.MERGE_AND_DELETE", false)) {
                    if (fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles events from the download service. current is true when the event's cache file name
     * equals currentFile. Otherwise an event acts only if its URI already has an entry in the
     * current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.AUDIO_CACHE_FILENAME");
            boolean current = false;
            if (fileName != null && fileName.equals(AudioCacheService.this.currentFile)) {
                current = true;
            }
            if ("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI");
                // The URI goes into pendingUris so that the later DOWNLOADED, CANCELLED or ERROR
                // event for it, or an updater result, is recognised and counted.
                if (key != null && key.length() > 0 && (current || AudioCacheService.this.cache.contains(key))) {
                    String toPath = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheItemState.DOWNLOADING);
                    AudioCacheService.this.addPendingUri(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", key);
                    downloadingIntent.putExtra("net.mivorio.dev715649.app1008533.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcast.sendBroadcast(downloadingIntent);
                }
            }
            if ("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || AudioCacheService.this.cache.contains(key)) {
                        String toPath = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.TO_PATH");
                        // The item is marked retained before its state becomes DOWNLOADED, so
                        // listeners reacting to the DOWNLOADED state change already see it as
                        // retained.
                        AudioCacheService.this.cache.setRetained(key, true);
                        AudioCacheService.this.cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                        // Sends the caller's autoplay PendingIntent when one was carried through.
                        // A CanceledException from an intent that was cancelled meanwhile is
                        // swallowed, and processing goes on.
                        if (aIntent.getBooleanExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = aIntent.getParcelableExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // For the current file every completion counts against activeDownloads.
                        // For another file only URIs still in pendingUris count. The URI is
                        // removed from pendingUris either way.
                        boolean wasActive = !current ? AudioCacheService.this.isPendingUri(key) : true;
                        if (AudioCacheService.this.pendingUris != null) {
                            AudioCacheService.this.pendingUris.remove(key);
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                        if (wasActive) {
                            AudioCacheService.this.activeDownloads--;
                            // When the last counted download ends, the counter is clamped at zero,
                            // changed state is saved, and stopForeground(true) removes the
                            // download notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // a download for another cache file is recorded by the updater service
                    if (!current) {
                        // This is reached for every DOWNLOADED event whose cache file is not
                        // current, whether or not the URI was in the current map. All of the
                        // original extras are copied first, and then the cache file name, key and
                        // path are set explicitly before the updater service is started in the
                        // foreground.
                        String path = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()) {
                            if (!key.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    final Intent updateIntent = new Intent("net.mivorio.dev715649.app1008533.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (aIntent != null) {
                                        updateIntent.putExtras(aIntent.getExtras());
                                    }
                                    updateIntent.putExtra("net.mivorio.dev715649.app1008533.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updateIntent.putExtra("net.mivorio.dev715649.app1008533.extra.KEY", key);
                                    updateIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress never changes item state or counters. It only refreshes the shared
                // notification under the same id that startForeground used, so it updates the
                // foreground notification in place.
                String key = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || AudioCacheService.this.cache.contains(key))) {
                    long bytesSoFar = aIntent.getLongExtra("net.mivorio.dev715649.app1008533.extra.PROGRESS_BYTES", 0L);
                    long bytesTotal = aIntent.getLongExtra("net.mivorio.dev715649.app1008533.extra.TOTAL_BYTES", 0L);
                    String toPath = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.TO_PATH");
                    String nameOnly = "";
                    // Only the last path segment is shown. For example,
                    // "/files/audio_cache/track.mp3" gives "track.mp3". A backslash is tried when
                    // there is no slash, and a path with neither separator is shown whole.
                    if (toPath != null) {
                        nameOnly = toPath;
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            nameOnly = toPath.substring(pos + 1);
                        }
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(nameOnly).setProgress((int) bytesTotal, (int) bytesSoFar, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel sets the item's state to CANCELLED and may end the foreground phase,
                // but unlike a completion it sends no AudioCache broadcast of its own.
                String key = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || AudioCacheService.this.cache.contains(key))) {
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheItemState.CANCELLED);
                    boolean wasActive = current ? true : AudioCacheService.this.isPendingUri(key);
                    if (wasActive) {
                        if (AudioCacheService.this.pendingUris != null) {
                            AudioCacheService.this.pendingUris.remove(key);
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || AudioCacheService.this.cache.contains(key))) {
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheItemState.ERROR);
                    // A non-empty message from the downloader goes out in the FILE extra of the
                    // ERROR broadcast. Without one, broadcastError sends an ERROR with an empty
                    // FILE extra.
                    String errorMessage = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("net.mivorio.dev715649.app1008533.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcast.sendBroadcast(errorIntent);
                    }
                    // Counted the same way as in the DOWNLOADED branch: always for the current
                    // file, and otherwise only when the URI is pending.
                    boolean wasActive = current ? true : AudioCacheService.this.isPendingUri(key);
                    if (wasActive) {
                        if (AudioCacheService.this.pendingUris != null) {
                            AudioCacheService.this.pendingUris.remove(key);
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs before any command or bind, so it sets up what every other method uses: the local
     * broadcast manager, the static directory used by AudioCacheMap, the static context for
     * ConnectivityChecker, and the notification manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = getApplicationContext();
        // Sets a static value, so every AudioCacheMap in the process uses "audio_cache" under the
        // app's files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward and must be created before a
        // notification is posted to "audio_cache". Low importance, no badge, lights or vibration,
        // and a secret lock-screen visibility keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally creates the map already. It is replaced here only if it
        // is null or the shared EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCapacity(), this.deleteListener);
        }
        // The listener is attached here as well, because the map created by the field initializer
        // has only the delete listener.
        this.cache.stateListener = this.cacheListener;
        // Each receiver is registered at most once, guarded by its null field, and is unregistered
        // and nulled in onDestroy. Every filter includes the DEFAULT category because the senders
        // add it to their intents.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1008533.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008533.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev715649.app1008533.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1008533.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcast.registerReceiver(this.saverReceiver, filter);
                // Registering the receiver resets savingFile and loadingFile, so no earlier
                // in-flight name blocks new saves or loads.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008533.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev715649.app1008533.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev715649.app1008533.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1008533.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008533.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev715649.app1008533.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1008533.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcast.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles results from the updater service, which records downloads made for cache files other
     * than the current one. Only keys still in pendingUris touch the pending set or the
     * activeDownloads counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            if ("net.mivorio.dev715649.app1008533.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.PATH");
                // As in the downloader receiver, the autoplay PendingIntent is sent when present,
                // and an intent that was cancelled meanwhile is ignored.
                if (aIntent.getBooleanExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = aIntent.getParcelableExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A pending key is removed, broadcast as DOWNLOADED and counted down, and the last
                // one triggers a save and ends the foreground phase. A key that is not pending is
                // still broadcast as DOWNLOADED but leaves the counter alone.
                if (AudioCacheService.this.isPendingUri(key)) {
                    if (AudioCacheService.this.pendingUris != null) {
                        AudioCacheService.this.pendingUris.remove(key);
                        if (AudioCacheService.this.pendingUris.isEmpty()) {
                            AudioCacheService.this.pendingUris = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
            } else if ("net.mivorio.dev715649.app1008533.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.KEY");
                // Cancels and errors from the updater only release the pending key and its count.
                // No broadcast is sent for them.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingUri(key)) {
                    if (AudioCacheService.this.pendingUris != null) {
                        AudioCacheService.this.pendingUris.remove(key);
                        if (AudioCacheService.this.pendingUris.isEmpty()) {
                            AudioCacheService.this.pendingUris = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("net.mivorio.dev715649.app1008533.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingUri(key)) {
                    if (AudioCacheService.this.pendingUris != null) {
                        AudioCacheService.this.pendingUris.remove(key);
                        if (AudioCacheService.this.pendingUris.isEmpty()) {
                            AudioCacheService.this.pendingUris = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each command branch returns START_NOT_STICKY, so the system does not restart the service
     * with a null intent after the process is killed. START only brings the service up.
     */
    @Override
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        String action = aIntent.getAction();
        if ("net.mivorio.dev715649.app1008533.AudioCache.action.START".equals(action)) {
            return START_NOT_STICKY;
        }
        if ("net.mivorio.dev715649.app1008533.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
            // A missing or empty file name falls back to currentFile. If both are empty,
            // startSaver receives an empty or null name and starts nothing.
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a state change has happened since
            // the last successful save. Without the flag it always runs.
            if (!aIntent.getBooleanExtra("net.mivorio.dev715649.app1008533.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveFile(fileName);
            }
        } else if ("net.mivorio.dev715649.app1008533.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            // startLoader applies the same file-name fallback and ignores the request when that
            // name is already loading.
            startLoader(fileName);
        } else if ("net.mivorio.dev715649.app1008533.AudioCache.action.SET_ITEM".equals(action)) {
            // SET_ITEM needs no work here
        } else if ("net.mivorio.dev715649.app1008533.AudioCache.action.DOWNLOAD".equals(action)) {
            enqueueDownload(aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI"), aIntent.getBooleanExtra("net.mivorio.dev715649.app1008533.extra.OVERWRITE", false), aIntent.getBooleanExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY", false), aIntent.getParcelableExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY_INTENT"));
        } else if ("net.mivorio.dev715649.app1008533.AudioCache.action.DELETE".equals(action)) {
            deleteCache(aIntent.getStringExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Every call posts under the same notification id, so several downloads share one foreground
     * notification while the counter tracks how many are open.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        if (needsSave()) {
            // Saves under currentFile. When currentFile is empty, startSaver does nothing even if
            // changes are pending.
            startSaver(this.currentFile, this.cache);
        }
    }

    private void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * The map is published in the static map under the file name before the saver is started with
     * only the name. A request for the name already in savingFile is dropped, not queued.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra("net.mivorio.dev715649.app1008533.extra.FILENAME", fileName);
            this.savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Unlike the saver, the loader is started with startService, not as a foreground service.
     * Starting a load for the queued name also clears queuedFile.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev715649.app1008533.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            startService(intent);
            if (fileName.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    /**
     * An empty or null name is ignored, and a null map removes the entry, so callers can unpublish
     * a name with this method too.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been published, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Asks the loader to read another cache file so that AudioCacheLoaderReceiver can fold it into
     * the current map and delete it. The name must not be null. It is skipped for the current file
     * and for names flagged as not found.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(this.currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev715649.app1008533.extra.FILENAME", fileName);
            intent.putExtra("net.mivorio.dev715649.app1008533.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The current map is published under its name first, so that it is what gets saved when the
     * service switches away from this file.
     */
    private void saveCurrent() {
        putCacheMap(this.currentFile, this.cache);
        saveFile(this.currentFile);
    }

    /**
     * Makes fileName current. A registered map is adopted with this service's listeners, and when
     * copyData is set the old map is passed to its merge method. With no registered map, an empty
     * map is installed and published, and a load from disk is started.
     */
    private void switchCache(String fileName, boolean copyData) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            this.cache = new AudioCacheMap(defaultCapacity(), this.deleteListener);
            this.cache.stateListener = this.cacheListener;
            putCacheMap(fileName, this.cache);
            startLoader(fileName);
        } else {
            map.deleteListener = this.deleteListener;
            map.stateListener = this.cacheListener;
            if (copyData && this.cache != null && map != this.cache) {
                map.merge(this.cache);
            }
            this.cache = map;
        }
        this.currentFile = fileName;
    }

    /**
     * The name must not be null, and an empty name does nothing. For example, going from
     * currentFile "a" to "b" saves "a" and switches without copying. Going from an empty
     * currentFile to "b" merges the entries collected so far into b's map.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache == null) {
                switchCache(fileName, false);
            } else if (!fileName.equals(this.currentFile)) {
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    switchCache(fileName, true);
                } else {
                    saveCurrent();
                    switchCache(fileName, false);
                }
            }
        }
    }

    /**
     * For example, a change stamped at 1000 ms after a save at 900 ms needs saving. Both start at
     * zero, so a new service needs no save.
     */
    private boolean needsSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void addPendingUri(String fromUri) {
        if (this.pendingUris == null) {
            this.pendingUris = new ArraySet<>();
        }
        this.pendingUris.add(fromUri);
    }

    final boolean isPendingUri(String fromUri) {
        return this.pendingUris != null && fromUri != null && this.pendingUris.contains(fromUri);
    }

    /**
     * Plain download without overwrite or autoplay. It returns the same result as enqueueDownload.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. enqueueDownload and the progress handler both set its content text
     * before each build, so the title, icon and ongoing flags stay the same.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, the cached file already exists, or a download
     * was started. It returns false for a null or empty URI, a null cache, or no network
     * connection.
     */
    public final boolean enqueueDownload(String fromUri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingUri(fromUri)) {
            return true;
        }
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // If an entry already has a file on disk, the item is set to READY and
            // ALREADY_IN_CACHE is sent instead of downloading. overWrite only skips this check;
            // the downloader always receives OVERWRITE false.
            if (!overWrite && this.cache.hasFile(fromUri)) {
                String toPath = this.cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    this.cache.setState(fromUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    return true;
                }
            }
            if (ConnectivityChecker.isNetworkAvailable()) {
                this.cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                // The cache directory is created before a target path is assigned, so the
                // downloader can write to it.
                new File(this.cache.getDirectory()).mkdirs();
                this.cache.setFilePath(fromUri, this.cache.createFilePath(fromUri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.TO_PATH", this.cache.getFilePath(fromUri));
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY", autoplay);
                // The downloader's broadcasts carry this name back, and FileDownloaderReceiver
                // compares it with currentFile to decide whether an event belongs to the current
                // file.
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.OVERWRITE", false);
                ArrayList unacceptableMimeTypes = new ArrayList();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev715649.app1008533.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Foreground starts before the download service does, and the counter rises with
                // it. The URI is marked pending only after startService.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingUri(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * updates the state and the counter in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemState state = this.cache.getState(fromUri);
            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("net.mivorio.dev715649.app1008533.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false for invalid input, a null cache, no network, or no file recorded for the URI.
     * When the file exists, it is deleted in the background and the callback updates state and
     * broadcasts the result.
     */
    public final boolean deleteCache(final String fromUri) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (ConnectivityChecker.isNetworkAvailable() && this.cache.hasFile(fromUri)) {
            final String filePath = this.cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cache.setRetained(fromUri, false);
                                AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheItemState.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{filePath}));
                        }
                    }).execute(new String[]{filePath});
                    return true;
                }
                // When the recorded file is already gone, the entry is only unretained and set to
                // READY, with no broadcast. An empty recorded path returns true without any
                // change.
                this.cache.setRetained(fromUri, false);
                this.cache.setState(fromUri, CacheItem.CacheItemState.READY);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors delegate to the current map. After onDestroy sets cache to null they return
     * "", an empty CacheItem or false, and the setters do nothing.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean containsEntry(String fromUri) {
        return this.cache != null ? this.cache.contains(fromUri) : false;
    }

    public final boolean hasFile(String fromUri) {
        return this.cache != null ? this.cache.hasFile(fromUri) : false;
    }

    public final void setRetained(String fromUri, boolean retained) {
        if (this.cache != null) {
            this.cache.setRetained(fromUri, retained);
        }
    }

    public final void setSize(String fromUri, int fileSize) {
        if (this.cache != null) {
            this.cache.setSize(fromUri, fileSize);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheItemState newState) {
        if (this.cache != null) {
            this.cache.setState(fromUri, newState);
        }
    }

    public final void setSizeAndState(String fromUri, int fileSize, CacheItem.CacheItemState newState) {
        if (this.cache != null) {
            this.cache.setSizeAndState(fromUri, fileSize, newState);
        }
    }

    public final String getFilePath(String fromUri) {
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    public final String getTempPath(String fromUri) {
        return this.cache != null ? this.cache.getTempPath(fromUri) : "";
    }

    /**
     * Receivers are unregistered first, so no results arrive during teardown. The listeners are
     * then detached from the map, and cache is set to null, so later API calls fall back to their
     * defaults.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This runs before cache is set to null, because saveIfChanged publishes and saves
        // this.cache under currentFile. The saver's result will not be received, since its
        // receiver is already gone.
        saveIfChanged();
        if (this.cache != null) {
            this.cache.stateListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every AudioCache broadcast carries the DEFAULT category, so a listener's filter has to list
     * DEFAULT as well to match.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String aFileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.FILENAME", aFileName);
        this.localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String aFileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.FILENAME", aFileName);
        this.localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no URI or message is
     * known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.FILE", "");
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries both the URI in FILE and a readable message, as the delete paths send for a failed
     * file delete.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008533.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.mivorio.dev715649.app1008533.extra.FILE", fromUri);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * The flag is stored in private preferences under "notfound_" plus the file name. apply writes asynchronously. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        SharedPreferences sp;
        SharedPreferences.Editor editor;
        if (fileName != null && fileName.length() > 0 && (sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) != null && (editor = sp.edit()) != null) {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
        }
    }

    /**
     * Reads the flag that markNotFound writes, from the same preferences file and key prefix. It
     * returns false for a null or empty name or when the flag was never set.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        SharedPreferences sp;
        if (fileName == null || fileName.length() <= 0 || (sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) == null) {
            return false;
        }
        return sp.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Capacity passed to each new AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }
}

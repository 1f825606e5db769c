/*
 * Runs playlist load, expand and save jobs on the IntentService worker, stores each status step in
 * private SharedPreferences and reports outcomes through local broadcasts. LOAD reads a cached
 * playlist through PlaylistCache, checks its age, makes it the static current playlist and
 * notifies AudioService. EXPAND builds a new playlist from the current one plus four string-array
 * resources and can go on to save it, while SAVE writes the current playlist. CANCEL intents are
 * caught in onStartCommand on the main thread, which sets a flag and cancels the live cache or
 * builder so the worker sees it after its current step. Other components read progress through
 * readStatus and the is... helpers.
 */
package net.mivorio.dev715649.app1008533;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, so LOAD, EXPAND
 * and SAVE never overlap within one instance. Each status change is persisted so other components
 * can read it through readStatus.
 */
public class Audio568588_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status lives in its own private preferences file under the single key PREF_STATUS, so each
     * setStatus overwrites the previous value rather than keeping a history.
     */
    private static final String PREFS_FILENAME = "net.mivorio.dev715649.app1008533.Audio568588.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; it stays UNKNOWN until the first intent sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the cache and builder of the running job so that onStartCommand and onDestroy, on the
     * main thread, can flag them cancelled while the worker is using them; each load or save
     * replaces playlistStore and each expand replaces expander.
     */
    private volatile Playlist.PlaylistCache playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so after a cancel every later
     * LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a service instance and is shared through the getter and setter; LOAD
     * and EXPAND replace it just before broadcasting, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio568588_PlaylistManager() {
        super("Audio568588_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is left running so that destroying the service does not abandon a
        // write; otherwise a loading or saving cache is flagged cancelled for the worker to
        // notice.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistCache.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach a job the
        // worker is still running; the intent still goes to super and later reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistCache.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms; a caller passing 0, as
                // createLoadIntent does, turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                // A null or empty name fails at once with ERROR_LOADING and an error broadcast,
                // before any cache is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns because a CANCEL can arrive while it runs; a
                // cancelled load is reported through broadcastError, never as NOT_LOADED.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here carries the status loadPlaylist set, such as STALE or
                // NOT_FOUND, which broadcastResult passes on.
                broadcastResult(playlist, filename);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must come first; with none it fails with ERROR_EXPANDING before reading any
                // extras.
                final Playlist loadedPlaylist = Audio568588_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each of the four ids must name a string-array resource, because all four arrays
                // are read and passed together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns the save off; a null filename still takes the
                // extra's value, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the loaded playlist's id and folder and copies
                        // its description, image URL, author and link before the tracks are added.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.folder);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.author = loadedPlaylist.author;
                            expander.link = loadedPlaylist.link;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder is stored in the field before it runs, so a CANCEL during addTracks
                // or build can cancel it, and this branch then reports CANCELLED_EXPANDING instead
                // of a result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then broadcastExpanded makes the result current,
                    // and only after that is it saved, so any SAVED broadcast for it follows
                    // EXPANDED.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; savePlaylist sets SAVING again and
                // reports ERROR_SAVING when there is no playlist or filename.
                savePlaylist(Audio568588_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistCache();
        if (playlistStore != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // cache's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(Audio568588_PlaylistManager.this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // Example: with a max age of 86,400,000 and a cache written 90,000,000 ms ago,
                    // age exceeds the limit, status becomes STALE and null is returned; a negative
                    // age, meaning a timestamp in the future, is stale too, and a max age of 0 or
                    // less skips the test.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistStore.getPlaylist(Audio568588_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // SAVE and the save after EXPAND both come through here, so this check covers a missing
        // current playlist and a null or empty filename alike.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new cache becomes playlistStore so a CANCEL can flag it, while onDestroy leaves it
        // alone because the status is SAVING.
        playlistStore = new Playlist.PlaylistCache(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(Audio568588_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Callers set the status before broadcasting, so the EXTRA_STATUS a receiver gets matches what
     * readStatus returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows and before another component calls readStatus.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name is mapped back with
     * valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            loadedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return loadedStatus;
    }

    /**
     * These helpers read the persisted status, so any component can query progress without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus loadedStatus = readStatus(context);
        return loadedStatus == PlaylistStatus.LOADING || loadedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus loadedStatus = readStatus(context);
        return loadedStatus == PlaylistStatus.SAVING || loadedStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio568588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a cached copy is
        // accepted whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        // Use cached playlist.
        return intent;
    }

    /**
     * NOT_LOADED carries the status so receivers can tell STALE from NOT_FOUND or ERROR_LOADING;
     * LOADED instead makes the playlist current before sending its id, so a receiver calling
     * getCurrentPlaylist gets it.
     */
    private void broadcastResult(Playlist playlist, String filename) {
        if (playlist == null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist sends nothing; otherwise, as in broadcastResult, the playlist becomes
     * current before the broadcast.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow either to be
     * missing; EXPAND errors pass at most the id, LOAD and SAVE errors only the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is static and returns a literal, so the static ACTION and BROADCAST constants above can
     * use it during class initialisation.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev715649.app1008533.Audio568588.PlaylistManager.";
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts named by the BROADCAST_ constants. A load
 * reads a PlaylistCache and checks its age. An expand rebuilds the current playlist with tracks
 * from four string-array resources. A save writes a playlist through a new PlaylistCache. The
 * loaded or expanded result is kept in a static field, so expand and save act on whatever the last
 * load or expand produced; every status change is also written to private SharedPreferences for
 * readStatus and the is... helpers, while CANCEL is handled at once in onStartCommand by setting
 * flags the worker checks.
 */
package net.mivorio.dev715649.app1008533;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * The Audio568589_PlaylistManager loads, expands and saves Playlists on a background
 * thread and reports the results through local broadcasts, so the UI thread is not blocked.
 */
public class Audio568589_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names both start with this prefix, and getActionPrefix exposes it.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.";
	
	/*
	 * PlaylistManager actions
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/*
	 * PlaylistManager broadcasts
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/*
	 * PlaylistManager intent extras
	 */
	public static final String EXTRA_PREFIX = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.";
	/**
	 * Read by LOAD, EXPAND and SAVE requests and echoed back in loaded, not-loaded and saved
	 * broadcasts, and in error broadcasts when non-null.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Absent means one day; zero or a negative value turns the staleness check in loadPlaylist
	 * off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can tell why
	 * nothing arrived.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced by each load and save, so cancel and onDestroy act on whichever cache operation ran
	 * last.
	 */
	private volatile Playlist.PlaylistCache playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Mirrors what setStatus last persisted; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the result outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist; // currently available Playlist
	
	public Audio568589_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio568589_PlaylistManager");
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
		// Must be set before any intent is handled; IntentService calls onCreate before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the cache is left alone so a running save can finish;
		// otherwise a load or save in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isLoading() || playlistStore.isSaving()))
			playlistStore.state = Playlist.PlaylistCache.LoadState.CANCELLED;
		
		if (expander != null &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running on the worker thread instead of waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistCache.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// stopSelf without a start id stops the service whatever else is queued, and
				// onDestroy then repeats the cancellation.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This gets run on a background thread if there is an intent queued for this service.
	 * Otherwise the service is shutdown.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null filename also leaves the error broadcast without a filename extra.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Null means stale, missing, failed or cancelled; the status loadPlaylist set
					// decides which broadcast follows.
					Playlist playlist = loadPlaylist(filename, maxAge);
				
					// Cancellation can arrive from any of three places while loading, so all are
					// checked; && binds tighter than ||.
					if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
							expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) { // send results in broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so receivers can fetch the playlist with
							// getCurrentPlaylist when the broadcast arrives.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Example: maxAge one day (86,400,000 ms) and a cache written two days
						// earlier give age 172,800,000, so the status is STALE and this broadcast
						// carries "STALE".
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null; // a new expanded Playlist
				// This local shadows the static field; both refer to the same playlist here.
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = currentPlaylist.id;
					String filename = null;
					boolean	saveAfterExpanding = false;
					
					// Absent IDs become 0, yet each one is passed to getStringArray, so callers
					// must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// an empty filename only prevents saving, not expanding
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked before the builder exists, so a cancel that came earlier skips the
					// resource reads entirely.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources resources = this.getResources();
					
						if (resources != null) {
							// The builder is kept in a field so CANCEL or onDestroy can cancel it
							// while addTracks and build run.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
						
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The new playlist starts from the current one's title, tracks,
								// description and track types before the resource arrays are
								// added.
								expander.title = currentPlaylist.title;
								expander.tracks = currentPlaylist.tracks;
								expander.description = currentPlaylist.description;
								expander.trackTypes = currentPlaylist.trackTypes;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
								
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) { // send results in broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);	
						}
						
						// A null filename still passes the empty-string test above, so with the
						// save flag set savePlaylist reports ERROR_SAVING after the expanded
						// broadcast.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Without a current playlist savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
}
	
	/**
	 * Returns a playlist only for a fresh, completed load and records the reason in the status
	 * otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before loading so a cancel can mark it during load.
		playlistStore = new Playlist.PlaylistCache();
		
		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {
				// Compare the modified time against now. If the playlist is older than maxAge
				// then set the status to STALE.
				long now = System.currentTimeMillis();
			
				// A FileNotFoundException maps to NOT_FOUND and any other IOException to
				// ERROR_LOADING.
				playlistStore.load(this, filename);
			
				// A cancelled load returns null and leaves the status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				
					long age = now - playlistStore.timestamp;
		
					// maxAge 0, as createLoadIntent sends, skips this test; a negative age, from a
					// timestamp ahead of the clock, counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						this.setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistStore.getPlaylist(this);
					
						this.setStatus(PlaylistStatus.FRESH);
					
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// It doesn't save the Playlist if there is no Playlist or no filename
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects null or empty filenames and a null playlist, falling through to the ERROR_SAVING
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
						
			// This replaces the store, so onDestroy and cancel now act on this save.
			playlistStore = new Playlist.PlaylistCache(playlist);
					
			if (playlistStore == null)
				return;
			
			try {
				// On success the method returns here; only an IOException or a rejected argument
				// reaches the error lines below.
				playlistStore.save(this, filename);	
				this.setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// The status is set before broadcastError because that method sends the current status
		// name.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the persisted copy in step; every status change goes through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// The file name and key must match the ones read in readStatus.
		SharedPreferences preferences = this.getSharedPreferences(
	    		"net.mivorio.dev715649.app1008533.Audio568589." + "PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written a value; stored names come only from
	 * status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
	    		"net.mivorio.dev715649.app1008533.Audio568589." + "PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so callers need no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio568589_PlaylistManager.ACTION_LOAD, null, context, Audio568589_PlaylistManager.class);
		intent.putExtra(Audio568589_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist accept the cache whatever its age.
		intent.putExtra(Audio568589_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	/**
	 * Sends the current status name; null filename or id is left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);		
	}
}

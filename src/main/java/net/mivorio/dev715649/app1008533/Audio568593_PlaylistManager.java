/*
 * Runs playlist load, expand and save requests as an IntentService. Each request's action picks a
 * branch in onHandleIntent, which runs on the service's worker thread one intent at a time. A load
 * reads a file through a PlaylistCache and keeps it only if it passes an age test. An expand
 * builds a new playlist from string-array resources on top of the current one and may save it, and
 * a save writes the current playlist to a file. The loaded or expanded playlist sits in a static
 * field that later expand and save requests read, so a load must come first. Each status change is
 * persisted to shared preferences and results go out as local broadcasts, while cancel intents are
 * caught in onStartCommand on the main thread.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio568593_PlaylistManager extends IntentService
{
	/**
	 * Local broadcasts stay within this app's process. The field is set in onCreate, so the
	 * broadcast helpers must not run before it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * onHandleIntent writes this through setStatus on the worker thread, and onDestroy reads it on
	 * the main thread. broadcastError and broadcastNotLoaded send its name as the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so it refers to the most recent store
	 * operation. onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistCache playlistStore;
	/**
	 * Created for each expand request. onStartCommand can cancel it while build runs, and
	 * onHandleIntent checks that after build returns.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and not cleared anywhere in this class, so later load and expand
	 * requests handled by the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance. broadcastLoaded and broadcastExpanded
	 * set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio568593_PlaylistManager()
	{
		super("Audio568593_PlaylistManager");
	}
	
	/**
	 * Package-level access to the shared playlist that the expand and save branches read.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio568593_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio568593_PlaylistManager.currentPlaylist;
	}
	
	@Override
    public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    /**
     * A pending or running expander is cancelled whatever the status. The store is only marked
     * cancelled while it is loading or saving.
     */
    @Override
    public void onDestroy() {
       
    	// A running save is left to finish
    	if (this.status != PlaylistStatus.SAVING)
    	{
    	  if(this.playlistStore!=null)
    	    if (this.playlistStore.isLoading() || this.playlistStore.isSaving())
    		  this.playlistStore.state = Playlist.PlaylistCache.LoadState.CANCELLED;
    	}

    	if(this.expander!=null)
          if (this.expander.isPending() || this.expander.isRunning())
        	  this.expander.cancel();
    	
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null) {
            
        	final String action = intent.getAction();

        	  // Cancellation is handled here, since queued intents only reach onHandleIntent one at a time
        	  if (Audio568593_PlaylistManager.ACTION_CANCEL.equals(action)) {
        		  
                  // onHandleIntent reads this after a load, and before an expand starts, to end
                  // the request with a CANCELLED status.
                  this.cancelled = true;
          	  
		           if(this.playlistStore!=null)
		         	 this.playlistStore.state = Playlist.PlaylistCache.LoadState.CANCELLED;
		           if(this.expander!=null) 
		         	 this.expander.cancel();
		           // stopSelf asks the service to stop. The cancel intent is still queued by
		           // super.onStartCommand below, and onHandleIntent ignores it.
		           stopSelf();
              }
        }
		return super.onStartCommand(intent, flags, startId); // causes onStart to be called.
	}
	
    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The intent names this class explicitly, so only this service receives it.
        Intent intent = new Intent(Audio568593_PlaylistManager.ACTION_LOAD, null, context, Audio568593_PlaylistManager.class);
        intent.putExtra(Audio568593_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist skip the age test, so any successfully read file
        // counts as FRESH.
        intent.putExtra(Audio568593_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    @Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio568593_PlaylistManager.ACTION_LOAD.equals(action)) {
            	
            	this.setStatus(PlaylistStatus.LOADING);
		        
		        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        // Without this extra, a file older than one day, or stamped in the future, is
		        // treated as STALE and not returned.
		        long maxAgeMs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours
		        
                // An empty or absent name is rejected before any store is created. The error
                // broadcast then has no filename extra for a null name, and an empty one for an
                // empty name.
                if (fileName == null || "".equals(fileName))
                {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null);
                    return;
                }
                
                // Returns null for stale, missing, failed or cancelled loads, and loadPlaylist has
                // already set the matching status. The one exception is a cancelled store, which
                // the check below turns into CANCELLED_LOADING.
                Playlist playlist = this.loadPlaylist(fileName,maxAgeMs);
                  
                  // A cancel overrides a load that succeeded, so currentPlaylist is not replaced and
                  // nothing reports the playlist as loaded.
                  if (this.cancelled || (this.playlistStore!=null && this.playlistStore.isCancelled()) || (this.expander!=null && this.expander.isCancelled()))
                  {
   	               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	               this.broadcastError(fileName,null);
	               return;
                  }

               if (playlist != null)
               {
            	   
            	   if (playlist != null)
            	   {
                       this.broadcastLoaded(fileName, playlist);
            	   }

            	   return;
               }
               
               // The status extra tells receivers why, for example NOT_FOUND when the file is
               // missing or STALE when it was too old.
               this.broadcastNotLoaded(fileName);
            	
			} // load

			else if (Audio568593_PlaylistManager.ACTION_EXPAND.equals(action)) {

             this.setStatus(PlaylistStatus.EXPANDING);

             // Expanding needs an earlier load or expand in this process to have set currentPlaylist.
             final Playlist playlist = Audio568593_PlaylistManager.currentPlaylist; // the loaded playlist that gets expanded

             if (playlist == null)
             {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            	this.broadcastError(null,null);
            	return;
             }

             final String playlistId = playlist.id; // for error notifications

			 // Ids of the string-array resources holding the track files, titles, descriptions and
			 // type names that addTracks receives. Each id defaults to 0 when the caller leaves it
			 // out.
			 final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			 final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			 final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			 final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

			 final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
             // Saving needs the flag and a non-empty name. An empty name disables it here, while a
             // null name still reaches savePlaylist, which then reports ERROR_SAVING.
             final boolean saveAfterExpanding = ("".equals(saveFileName))?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

             Playlist expandedPlaylist = null;
	         
	       // Only the cancel flag is tested before building. A cancel that arrives during build is
	       // caught by the expander check further down.
	       if(this.cancelled)
	       {
	       	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	       	this.broadcastError(null,playlistId);
	       	return;
	       }
	         
	         else if(playlist!=null)
	         {
           		Resources resources = getResources();
           		if (resources != null)
           		{

           		// The new builder keeps the loaded playlist's id and folder, and the four fields
           		// copied below carry its other settings into the expanded playlist.
           		this.expander = new Playlist.PlaylistBuilder(playlistId,playlist.folder);

           		if (this.expander!=null) {

                   final String[] files = resources.getStringArray(filesResID);
                   final String[] titles = resources.getStringArray(titlesResID);
                   final String[] descriptions = resources.getStringArray(descriptionsResID);
                   final String[] trackTypeStrings = resources.getStringArray(trackTypesResID);
                               
                   this.expander.mediaRootUrl = playlist.mediaRootUrl;
                   this.expander.cacheDir = playlist.cacheDir;
                   this.expander.mergeWithToc = playlist.mergeWithToc;
                   this.expander.options = playlist.options;

                // Until broadcastExpanded replaces it below, currentPlaylist still points at the
                // loaded playlist, not this result.
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
           		}
           		
           		}
                         
           }

		 // A cancel during build wins over a result, so neither AudioService nor receivers learn
		 // of the expanded playlist.
		 if(this.expander!=null && this.expander.isCancelled())
		 {
	     	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	     	this.broadcastError(null,playlistId);
	     	return;
		 }

		  if (expandedPlaylist != null)
            	
		  	{
			  // Order after a success: status EXPANDED, then AudioService, then the broadcast,
			  // then an optional save. The save moves the status on to SAVING and then SAVED or
			  // ERROR_SAVING.
			  this.setStatus(PlaylistStatus.EXPANDED);

          if (playlist != null)
          {
        	  // AudioService gets the expanded playlist before receivers hear about it.
        	  AudioService.onPlaylistExpanded(expandedPlaylist); // Notifies AudioService
          }

			  if (expandedPlaylist != null)
          	 {
                this.broadcastExpanded(expandedPlaylist);
             }

		  // Saves the new playlist, not the loaded one. savePlaylist sends its own saved or error
		  // broadcast.
		  if(saveAfterExpanding)
           this.savePlaylist(expandedPlaylist, saveFileName);
          
             }
            
             else
            {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            	this.broadcastError(null,playlistId);
            }

			 return;
            
			} // expand
            
            else if (Audio568593_PlaylistManager.ACTION_SAVE.equals(action)) {
            	
            	// savePlaylist sets SAVING again. It reports ERROR_SAVING when nothing has been
            	// loaded or expanded yet, since currentPlaylist is then null.
            	this.setStatus(PlaylistStatus.SAVING);
            	
            	this.savePlaylist(Audio568593_PlaylistManager.currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            	return;            	
            } // save
    
            else if (Audio568593_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            } // cancel
        
        } // Intent != null
        
	} // onHandleIntent
	    
	/**
	 * Reads the file through a new PlaylistCache and returns the playlist only when the read
	 * succeeded and its timestamp passes the age test. Every other outcome returns null, with the
	 * status saying why.
	 */
	private Playlist loadPlaylist(String fileName,long maxAgeMs)
	{
		
		this.playlistStore = new Playlist.PlaylistCache();
		
		  Playlist playlist = null;
	        
	        if (this.playlistStore != null)
	        {
	        	
	        	try
	        	{
	        	// Taken before the read, so time spent loading does not add to the file's age.
	        	long now = System.currentTimeMillis();
	        	
				this.playlistStore.load(this,fileName);
	           
				if(this.playlistStore.isCancelled() || this.playlistStore.hasFailed())
				  {
					// nothing to return; a failed load is ERROR_LOADING
					if(this.playlistStore.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
				  }
				
				else {
					
					// Example: now 1,000,000, timestamp 900,000 and max age 86,400,000 give an age
					// of 100,000 ms, so the playlist is FRESH. A timestamp later than now gives a
					// negative age and counts as STALE.
					long ageMs = now - this.playlistStore.timestamp;
					if(maxAgeMs > 0)
					  {
						  if(ageMs < 0 || ageMs > maxAgeMs)
						  {
							  this.setStatus(PlaylistStatus.STALE);
						  }
						  else
						  {
							  playlist = this.playlistStore.getPlaylist(this);
                              this.setStatus(PlaylistStatus.FRESH);
                              // AudioService hears of the playlist here, before onHandleIntent
                              // checks for a cancel. It can therefore be told about a load that is
                              // then reported as cancelled.
                              AudioService.onPlaylistLoaded(playlist);
						  }
					  }
					else
					  {
					  playlist = this.playlistStore.getPlaylist(this);
					  this.setStatus(PlaylistStatus.FRESH);
                      AudioService.onPlaylistLoaded(playlist);
					  }
				  }
				
	        	}
				catch (FileNotFoundException e)
				{
					// A missing file gets its own status, NOT_FOUND. This catch must stay before
					// the IOException one, because FileNotFoundException is a subclass of it.
					playlist = null;
					this.setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch(IOException e)
				{
					playlist = null;
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
		return playlist;
	}
	
	/**
	 * Writes a playlist through a new PlaylistCache built from it. A null playlist, a null or
	 * empty name, or an IOException each fall through to ERROR_SAVING and an error broadcast
	 * carrying the name.
	 */
	private void savePlaylist(Playlist playlist,String fileName)
	{
	  if (playlist != null && fileName!=null && !"".equals(fileName))
	  {
        this.setStatus(PlaylistStatus.SAVING);
	this.playlistStore = new Playlist.PlaylistCache(playlist);
    if (this.playlistStore == null)
    	return;
    try
    {
       this.playlistStore.save(this,fileName);
       this.setStatus(PlaylistStatus.SAVED);
       this.broadcastSaved(fileName);
       return;
    }
       catch (IOException e)
    {
    	e.printStackTrace();
    }
    }
    

    // Reached only when the guard failed or save threw, since a successful save returns above.
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(fileName,null);
    return;
    
    }
	
	// The status is persisted so that it can be read from outside the service
	private void setStatus(PlaylistStatus status)
	{
		// The in-memory copy changes first, so the broadcast helpers, which read this.status, send
		// the new value.
		this.status = status;
		
		this.saveStatus("STATUS",status);
		
	}
	
	/**
	 * Stores the enum's name under the key. commit writes synchronously, so readStatus in another
	 * component sees the value once setStatus returns.
	 */
	private void saveStatus(String key,PlaylistStatus value)
	{
		  SharedPreferences pref = this.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		   
		  if (pref != null) {
		   SharedPreferences.Editor editor = pref.edit();
		   
		   if (editor != null)
		   {
		    editor.putString(key,value.name());
		    editor.commit();
		    
		    return;
		    
		   }
		   }
		   
	}
	
	/**
	 * Returns UNKNOWN when no status was ever saved. The status stays in preferences after the
	 * service stops, so a later read returns the last state reached, such as SAVED or
	 * ERROR_LOADING.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContext)
	{
	  
	 PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  SharedPreferences pref = aContext.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
	  
	  if (pref != null) {
	   if (pref.contains("STATUS"))
	   {
	    // valueOf turns the stored name back into the enum, matching what saveStatus wrote with
	    // name().
	    status = PlaylistStatus.valueOf(pref.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
	   }
		  
		  }
	  
	  return status;
		  
	 }
	
	/**
	 * These helpers read the persisted status, not the live field, so they need no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper aContext)
	{
	 return readStatus(aContext) == PlaylistStatus.EXPANDING;
	}
	
static boolean isLoadingOrExpanding(ContextWrapper aContext)
{
 PlaylistStatus status = readStatus(aContext);
return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper aContext)
{
 PlaylistStatus status = readStatus(aContext);
return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}
	
/**
 * Delivered only to receivers registered with this app's LocalBroadcastManager.
 */
private void broadcastSaved(String fileName)
{

    final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
       
      this.broadcastManager.sendBroadcast(intent);
	  
}

private void broadcastLoaded(String fileName,Playlist playlist)
{

  final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      // Stored before sending so receivers can read getCurrentPlaylist as soon as the broadcast
      // arrives.
      Audio568593_PlaylistManager.currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, fileName);
      // playlist is non-null here, because onHandleIntent only calls this after its null check.
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      
      this.broadcastManager.sendBroadcast(intent);
	  
}

/**
 * Sent when a load ends without a playlist and without a cancel.
 */
private void broadcastNotLoaded(String fileName)
{

  final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // this.status holds the value loadPlaylist set last.
      intent.putExtra(EXTRA_STATUS, this.status.name());
      intent.putExtra(EXTRA_FILENAME, fileName);
      
      this.broadcastManager.sendBroadcast(intent);
	  
}

private void broadcastExpanded(Playlist playlist)
{

	
  final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      // Replacing currentPlaylist means a later save or expand works on the expanded playlist, not
      // the loaded one.
      Audio568593_PlaylistManager.currentPlaylist = playlist;
      // Non-null here, because onHandleIntent only calls this after checking expandedPlaylist.
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      
      this.broadcastManager.sendBroadcast(intent);
	  
}

/**
 * Shared by all failure and cancel paths, which the status extra tells apart. The filename is set
 * for load and save errors, the playlist id for expand errors.
 */
private void broadcastError(String fileName,String playlistId)
{

  final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
      
      if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      
      this.broadcastManager.sendBroadcast(intent);
     
}

/**
 * Exposed through getActionPrefix so receivers can match the broadcast action strings. The extras
 * use a different prefix, EXTRA_PREFIX.
 */
private final static String ACTION_PREFIX = "net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.";

/**
 * Name of the preferences file that saveStatus writes and readStatus reads.
 */
private final static String PREFS_NAME = "net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager";

public static String getActionPrefix()
{
return ACTION_PREFIX;
}

// BroadCast Intent Actions
private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
private final static String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";


	// Direct Intent Actions

private final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
private final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
private final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
private final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

/**
 * Extras have their own namespace, separate from the actions. Senders and receivers must use these
 * exact keys.
 */
private final static String EXTRA_PREFIX = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.";
	
	// Extras
private final static String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
private final static String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";


}

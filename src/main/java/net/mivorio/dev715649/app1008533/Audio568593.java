package net.mivorio.dev715649.app1008533;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as both the row click and the row
 * context-menu listener of PlaylistAdapter; updateAdapter passes this activity for all three roles
 * when it creates the adapter.
 */
public class Audio568593 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Maximum age of a saved playlist before it is reloaded (24 * 60 * 60 * 1000)
    private static final long DELAY_REFRESH_PERIOD = 86400000;
    /**
     * Static, so the value is shared by every instance of this screen in the process rather than
     * reset on each creation.
     */
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * playlistExpandable is true when the track resource arrays must be expanded by the playlist
     * manager, and then the playlist arrives through PlaylistManagerReceiver instead of being
     * built in onCreate; retainingInstance is set in onRetainCustomNonConfigurationInstance and
     * cleared in onPause; pendingAutoPlay asks updateAdapter or onServiceConnected to start track
     * 0 once both playlist and service exist.
     */
    private boolean playlistExpandable, retainingInstance, pendingAutoPlay;
    /**
     * True from the moment dialog 2 is requested until it is confirmed or cancelled; it is saved
     * in the bundle so a recreated screen knows to refill the dialog, and onPrepareDialog skips
     * filling when it is false.
     */
    boolean showingTrackInfo;
    /**
     * startProgressWhenReady remembers that the refresh spinner was requested before the options
     * menu existed, so onCreateOptionsMenu can show it later; needRefreshAction decides whether
     * the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * The background fetch behind the progress dialog; it is kept so cancelling that dialog or
     * destroying the screen can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info the progress dialog is fetching; onPrepareDialog reads it for dialog 3,
     * and it is parcelled into the bundle so a fetch in progress can be resumed after recreation.
     */
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. The bundle keys in onSaveInstanceState and onCreate do not match
     * these field names one to one, so a change to a key has to be made on both sides.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre,
            trackInfoComment, trackInfoPath;
    private View trackInfoView;
    /**
     * -1 means nothing is pending; otherwise the sound type code (1 ringtone, 2 notification, 3
     * alarm) and the playlist index wait here while the permission dialogs and system screens run.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private AudioCacheService cacheService;
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int rotation = -1;
    private AudioService audioService;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra on first creation only; -1
     * means none, and it is reset to -1 once updateAdapter or onServiceConnected has dealt with
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls; applyToolbarColors replaces both, and the mode icons use
     * primaryColor when a mode is active and inactiveColor when it is off.
     */
    private int primaryColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * -1 means the theme id has not been read; onCreate reads it once and share messages pass it
     * to AppInfo.getAppName.
     */
    int themeId = -1;
    /**
     * Last non-default toolbar swatch, also applied as the background of the music controls bar.
     */
    private int swatchColor;
    /**
     * Text last set on the title view, kept even when the view is missing; it is saved in the
     * bundle and compared with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * serviceBound becomes true in onServiceConnected; bindPending covers the gap between
     * bindService and the connection so onStart does not bind twice, and onStop unbinds when
     * either is set; cacheBound holds the return value of bindService for the cache service.
     */
    private boolean serviceBound, cacheBound, bindPending;
    /**
     * Gate the context-menu entries and their handlers; all start true and nothing in this class
     * changes them.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareEnabled = true, shareMenuEnabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static checker rather than from this instance.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of screens that may act as this screen's parent, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The empty body replaces the superclass handling of this callback, so nothing runs when the
     * user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatchColor of -1 means no swatch was extracted; the controls bar then keeps its previous
     * background, while the text colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * A textColor of -1 means none was supplied, so the contrast colour of the toolbar theme
     * becomes primaryColor; if the theme attribute resolves to 0, primaryColor keeps its previous
     * value, which starts as 0xDFFFFFFF. Play, pause, prev, next, title and time views get
     * primaryColor, while the shuffle and repeat indicators get inactiveColor until
     * updateShuffleIcon or updateRepeatIcon recolours them for the active mode.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeAttrs.getContrastColor(ThemeAttrs.getThemeColor(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }
        // Falls back to primaryColor when the theme has no toolbar_theme attribute, so inactive
        // icons then look the same as active ones.
        inactiveColor = primaryColor;
        // The toolbar theme attribute is resolved again here because the first lookup only runs
        // when textColor is -1.
        int toolbarTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeColor(this, toolbarTheme), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio568593_activity_title);

        // The controls live in a ViewStub that is replaced on inflation; once inflated, later
        // lookups of R.id.music_controls find whatever view carries that id in the inflated
        // layout.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one from the stub.
            audioControlsStub.setInflatedId(View.NO_ID);
            View controlsView = audioControlsStub.inflate();
            if (controlsView == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields shared with setPlayButtonVisible, which looks them up
        // itself when they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Setup views
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip remeasuring itself when the adapter content changes, since
        // its size does not depend on the rows.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme id has not been read yet.
        if (themeId == -1) {
            // Read only once per instance; the -1 check keeps a value that is already set.
            themeId = AppInfo.getThemeId(this);
        }

        // True while track info is shown or still being fetched
        boolean trackInfoPending;
        // Restores the track-info dialog state, the status text and the refresh-menu flags written
        // by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedSource = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running at save time also counts as pending, so the playlist
            // load below does not use the usual age limit.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            // The keys are paired with onSaveInstanceState and differ from the field names: genre
            // is stored under the year key, comment under the shoutcast key and path under the
            // description key.
            trackInfoGenre = savedInstanceState.getString("TrackInfoYear");
            trackInfoComment = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoPath = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the last title text; setTrackTitle stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only on first creation, so a recreated screen does not replay the launch request for
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before the playlist is chosen; nothing later in onCreate sets it again.
        pendingAutoPlay = false;
        // When the manager is idle this screen decides how to get its playlist; when it is busy,
        // the pending load or expansion will deliver the playlist through PlaylistManagerReceiver.
        if (!Audio568593_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio568593_track_types, R.array.Audio568593_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist older than DELAY_REFRESH_PERIOD is not accepted; while
                // track info is shown or being fetched the max age sent is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DELAY_REFRESH_PERIOD : 0);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays, so
                // the list is ready before onStart binds the service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is later used as the asset base path for track info and is passed to
                // SetRingtoneService.
                builder.folder = "Audio568593/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio568593_track_files,
                        R.array.Audio568593_track_titles, R.array.Audio568593_track_descriptions,
                        R.array.Audio568593_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the saved preferences first, see getShuffleMode and
                // getRepeatMode.
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, which the download-and-play intent later
                // sends as PLAYLIST_ID.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start with the manager busy, the flags are recomputed here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio568593_track_types, R.array.Audio568593_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is running, or defers it until the menu
            // exists.
            if (Audio568593_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Look for advertising
        AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the display rotation at creation time in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies theme-derived colours until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColors(-1);
    }

    private static String getEventPrefix() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start so a changed preference is picked up after returning to the
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while a previous bindService call has not connected yet.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("net.mivorio.dev715649.app1008533.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is sent with the start action; the same value is used by the play
            // button and the download-and-play intent.
            intent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads outlive this screen.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev715649.app1008533.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound records whether the bind call succeeded, which decides whether onStop
            // unbinds.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and nulled in onStop, so the
        // next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008533.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008533.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008533.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008533.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008533.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008533.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev715649.app1008533.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is only cleared in onDestroy, so after a stop and start this first refresh
        // uses the reference from before until the new connection replaces it.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return; a resource-built playlist stays as
        // built in onCreate.
        if (playlistExpandable) {
            AdController.refresh();
            // EXPANDED means the manager holds a freshly expanded list, which is expanded again
            // here; SAVED leads to a load limited by DELAY_REFRESH_PERIOD; any other status starts
            // nothing.
            PlaylistStatus status = Audio568593_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than DELAY_REFRESH_PERIOD
                loadPlaylist(DELAY_REFRESH_PERIOD);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause means the position survives even if the process is ended while the
        // screen is in the background.
        saveListPosition();
        // Cleared here after being set by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // A playlist is only saved when the manager is not already saving or expanding, so a
        // running job is not overlapped by another save.
        if (playlistExpandable && !Audio568593_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task reads activity fields from a worker thread, so it is cancelled once
        // the screen is no longer started.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending also needs an unbind, because bindService was already called even though the
        // connection has not arrived yet.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            // The cache service was also started with startService in onStart, so unbinding does
            // not by itself end it.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling trackTitleView makes refreshPlayerState rewrite the title on the next start;
        // seekBar is looked up again there as well.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears startProgressWhenReady so a later menu build does not
        // show it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A fetch finishing after destruction would post dialog work to a dead screen, so it is
        // cancelled here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch still in progress is parcelled; onCreate treats its presence as pending
        // track info.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedSource);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the last stored trackInfoScrollY is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys have to match the reads in onCreate exactly, including the mismatched year,
        // shoutcast and description keys.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoGenre);
        outState.putString("TrackInfoShoutcast", trackInfoComment);
        outState.putString("TrackInfoDescription", trackInfoPath);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /********************* Audio Stuff ****************************************/

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the main thread through seekBar.postDelayed and reposts itself every 1000 ms
            // only while the service reports playing, so a pause or stop ends the loop after at
            // most one more tick; a position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick of the timer toggles the current-time view between visible and invisible, so a
     * paused position blinks; blinkVisible holds the state to apply next.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the thread that
     * created this screen.
     */
    final private Handler handler = new Handler();

    //
    // Refresh / expand playlist if applicable
    //
    private void expandPlaylist() {
        // The playlist template with name and modes is given to the manager before the service
        // starts. The service builds the tracks from the four resource arrays and is asked to save
        // the result under Audio568593_playlist.json.
        Intent expandIntent = new Intent("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio568593_PlaylistManager.class);
        // Only the name, folder, modes and id are set here; the tracks are built by the manager
        // service.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio568593/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The template is handed over through a static setter, so it has to be set before
        // startService runs the expand action.
        Audio568593_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio568593_track_files);
        expandIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio568593_track_titles);
        expandIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio568593_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio568593_track_types);
        expandIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILENAME",
                "Audio568593_playlist.json");
        // Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist.
        expandIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * The adapter is created once and later only given the new playlist; scroll position and cache
     * sync follow every update. The auto-play part only runs when both playlist and service exist,
     * otherwise the request waits for onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio568593));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by saveListPosition after each new playlist is shown.
        restoreListPosition();
        syncCache();

        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit track from the launch intent takes priority over pendingAutoPlay. Playback
        // starts only when the service is stopped, or paused on another playlist, so a track of
        // this list that is playing or paused is not restarted. Example: autoPlayTrack 3 with the
        // service paused on this same playlist plays nothing and autoPlayTrack becomes -1.
        if (autoPlayTrack >= 0) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean playingSelected = playlist.isSamePlaylist(activePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !playingSelected)) {
                playTrack(autoPlayTrack);
            }
            // The request is consumed even when no track was started.
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean playingSelected = playlist.isSamePlaylist(activePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !playingSelected)) {
                playTrack(0);
            }
        } else {
            // Neither request is pending, so pendingAutoPlay is left as it is.
            return;
        }
        pendingAutoPlay = false;
    }

    // ItemClickListener
    @Override
    public final void onItemClick(final int position) {
        // A negative position (RecyclerView.NO_POSITION is -1) is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventInfo = getEventPrefix();
        String activity = getActivityTitleForAnalytics();
    }

    /**
     * The local current index moves even when the service is not connected, but playback only
     * starts when both the adapter item and the service exist. The service gets this playlist,
     * start position 0 and auto-start off before the play action with the index is sent.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is looked up through the adapter, which shows the same playlist object.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces refreshPlayerState to take the new now-playing text instead of keeping
                // the old title.
                trackTitleView = null;
                // If the connection was lost the service is bound again; otherwise the screen is
                // refreshed at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // A private preference file shared by both mode settings; restoreListPosition and
        // saveListPosition use the activity's own preferences instead.
        return getSharedPreferences("net.mivorio.dev715649.app1008533.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, then updates the
     * icon, stores the mode name under PLAYLIST_MODE and shows the toast if one is given. Menu
     * calls pass null, so changes made from the menu are silent.
     */
    private void setShuffleMode(final Playlist.PlaylistMode shuffleMode, final String toast) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                // Only shuffling reorders the rows, so only then is the adapter told to redraw.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // When the service's playlist already has the same order as the screen's one, as
                // after onServiceConnected has made them the same object, it is not shuffled a
                // second time.
                boolean wasShared = (playlist != null ? activePlaylist.hasSameOrder(playlist) : false);
                if (!wasShared) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is up to date before
                // getShuffleMode next reads it.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        // The service is updated through its setter, while the local playlist only gets its field
        // set.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored preference wins. Because loadSavedShuffleMode passes SEQUENTIAL as default, it
     * gives null only when getAudioPrefs gives null, and only then are the playlist, the service
     * and finally SEQUENTIAL consulted.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the stored preference with default OFF, then the playlist, the
     * service, and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
            // name of PlaylistMode.
            return Playlist.PlaylistMode.valueOf(mode);
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that RepeatMode does
            // not define.
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    private void restoreListPosition() {
        // Uses the activity's own preference file (getPreferences), separate from the shared audio
        // preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top of the list, when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, e.g. for an empty list or a row
            // taller than the view, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored alongside
                        // the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because showRefreshAction and hideRefreshAction change
        // its action view; if a spinner was requested before the menu existed, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-item that matches the current mode; any shuffle mode other than
        // SEQUENTIAL checks the on item.
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                int itemToCheck = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem itemCheck = submenu.findItem(itemToCheck);
                if (itemCheck != null) {
                    itemCheck.setChecked(true);
                }
            }
        }
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other repeat value check the off item.
                int itemToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemCheck = submenu.findItem(itemToCheck);
                if (itemCheck != null) {
                    itemCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat changes need a loaded playlist; without one the item is not handled here and
            // goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle cases do not set handled, so after the mode is changed the item is
                // also passed to super.onOptionsItemSelected.
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.share: {
                String message = "";
                // With a track in the service the text is built from its now-playing text, unless
                // that is the no_track placeholder, plus the uri of a remote current item;
                // example: now playing "Song" on a remote item with uri U gives the listening_to
                // text for "Song", a space and U. Without a service track the playlist's current
                // item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                // If nothing could be described, the app name is shared in the listening_to text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so updateAdapter can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String eventInfo = getEventPrefix();
                String activity = getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * False whenever either the service or the playlist is missing, which lets callers use
     * audioService after a true answer.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            playingPlaylist = playlist.isSamePlaylist(activePlaylist);
        }
        return playingPlaylist;
    }

    /**
     * Each entry's group id encodes the action and its item id the row position;
     * onContextItemSelected switches on the group. Groups 1 to 4 set sounds and share, 6 opens
     * track info, and 11 to 19 cache and play the track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid row, so the selection handler can rely on a valid index
        // at build time.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is only offered on devices that report a phone type.
        if (ringtoneEnabled && isPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Groups 11 to 19: caching and playback of this track.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // Without a bound cache service an empty cache item is used for the state checks.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            // A queued or downloading track can only be cancelled, a retained one only deleted,
            // and any other track gets download-and-play and download-only.
            if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.retained) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // The current track of the playlist the service is playing gets pause or resume, stop and
        // restart; any other row just gets play. isPlayingPlaylist being true guarantees
        // audioService is set on the next line.
        if (isPlayingPlaylist() && playlist.isCurrent(position)) {
            if (audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
    }

    /**
     * Every known group returns true even when nothing happened, for example when the playlist is
     * gone; only item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        Intent intent = null;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Dialog 3 is shown first; its onPrepareDialog starts the fetch for
                        // pendingTrackInfoItem.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Two permissions are needed: on API 23 and later the write-settings grant
                    // comes first, and onActivityResult with code 50 then continues to the storage
                    // permission; with write-settings granted the storage step runs at once.
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    String message = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones, since with flags 0 a matching existing PendingIntent would be
                            // reused with its old extras.
                            int requestCode = RequestIds.next();
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;
                            //
                            // Schedule the audio to start playing once we have it in the cache
                            //
                            Intent serviceIntent = new Intent(
                                    "net.mivorio.dev715649.app1008533.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("net.mivorio.dev715649.app1008533.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYER_TYPE", 0);
                            if (audioPlaylist != null) {
                                serviceIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            serviceIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio568593_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("net.mivorio.dev715649.app1008533.extra.TITLE", title);
                            }
                            // The service also gets a PendingIntent that loads
                            // Audio568593_playlist.json through the manager; it uses another fresh
                            // request code.
                            Intent loadIntent = Audio568593_PlaylistManager.createLoadIntent(this, "Audio568593_playlist.json");
                            serviceIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIds.next(),
                                            loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the same uri and autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri,
                                            false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev715649.app1008533.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                String eventInfo = getEventPrefix();
                                String activity = getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download-only passes no autoplay intent, and the fallback intent
                            // sets AUTOPLAY to false.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev715649.app1008533.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Play and resume both go through playTrack, which sends the play action for the
                // index with start position 0.
                playTrack(index);
                String eventInfo = getEventPrefix();
                String activity = getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                eventInfo = getEventPrefix();
                activity = getActivityTitleForAnalytics();
                break;
            case 16:
                // The state is checked again because playback may have moved on since the menu was
                // built; pause is only sent if this row is still the current track of the playlist
                // the service plays.
                if (audioService != null && playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(activePlaylist);
                    if (playingPlaylist && playlist.isCurrent(index)) {
                        // This one is playing, so pause it.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(activePlaylist);
                    if (playingPlaylist && playlist.isCurrent(index)) {
                        // This one is playing, so stop playing.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Restart seeks the current track to 0 and sets the track's cached size to 0; for
                // a track that is not playing only the cache size is reset, and that needs the
                // cache service.
                handled = false;
                if (audioService != null && playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(activePlaylist);
                    if (playingPlaylist && playlist.isCurrent(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(index), 0);
                        handled = true;
                    }
                    // The rows are redrawn only when something was reset.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the track's cache through the bound service, or through a DELETE intent
                // when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev715649.app1008533.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The action and track are remembered so the asynchronous permission result can finish the
     * job. The request code doubles as the action (1 ringtone, 2 notification, 3 alarm) and maps
     * to the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, as labelled by
     * getTypeLabel. When the permission is already granted, the action runs at once and the
     * pending values are cleared.
     */
    private void requestWriteStoragePermission(int requestCode, int trackIndex) {
        // The values are stored before any check so the dialog listeners and
        // onRequestPermissionsResult can read them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is reused as the request code so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Audio568593.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // Returning here keeps the pending values for
                                        // onRequestPermissionsResult; the negative button falls
                                        // through and clears them.
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without an explanation dialog the request goes out at once with the sound type
                // code as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingTrackIndex when the first result is granted.
     * The pending values are cleared after every result, including codes passed to the superclass.
     * They are not saved in the bundle, so after recreation they are back to -1 when the result
     * arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50; only the
     * positive button keeps the pending values for onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:net.mivorio.dev715649.app1008533"));
                                startActivityForResult(permissionIntent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so writing is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Saved and restored with the instance state; isNewSource compares live-stream uris with it to
     * skip a repeated station query.
     */
    volatile String lastFailedSource;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Returning from the write-settings screen continues to the storage step only if
                // the grant now exists and a request is still pending; otherwise the pending
                // values are cleared.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneService() {
        // Devices that report PHONE_TYPE_NONE get no ringtone menu entry, and setAsSound refuses
        // the ringtone type on them.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for ringtones a phone; each failure shows its own toast. The work itself is
     * done by SetRingtoneService with the item, the playlist folder and the RingtoneManager type,
     * and its results arrive as local broadcasts.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (!Audio568593.isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                ringtoneService.putExtra("net.mivorio.dev715649.app1008533.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneService.putExtra("net.mivorio.dev715649.app1008533.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneService.putExtra("net.mivorio.dev715649.app1008533.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(ringtoneService);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other value throws.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means the external storage is present and mounted for reading and writing.
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Intro", artist "Band" and no album give "Intro (Band)". Album, artist and
     * year are joined with ", " in that order, and remote items then get a space and their path.
     * Without a title the path alone is used. The result is wrapped in listening_to unless it is
     * empty.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parenthesis is only added when at least one of album, artist or year is
                // present; example: title "Intro", album "A" and year "1999" give "Intro (A,
                // 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else {
                // Without a title the uri is used as is, for remote and local items alike; an
                // empty or null uri leaves the message empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // An empty message stays empty so callers can fall back to the app name.
        if (message.length() > 0) {
            message = getString(R.string.listening_to, message);
        }
        return message;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent;
        // Play sends the playlist's current index, or 0 without a playlist, with player type 0;
        // unlike playTrack it leaves the service's auto-start setting alone.
        if (id == R.id.play) {
            //
            // Tapped Play button
            //
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYER_TYPE", 0);
                startService(intent);

            } else {
                // Without a connected service the tap does nothing.
                return;
            }
            String eventInfo = getEventPrefix();
            String activity = getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            //
            // Tapped Pause button
            //
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            //
            // Tapped Prev button
            //
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            //
            // Tapped Next button
            //
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            //
            // Tapped Shuffle button
            //
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            //
            // Tapped Repeat button
            //
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; neither
     * action changes the screen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1008533.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev715649.app1008533.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Removes the spinner from the refresh item and cancels any deferred request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * If the menu has not been built yet the request is deferred through startProgressWhenReady,
     * which onCreateOptionsMenu checks.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.core_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Applies results of the playlist manager: loaded and expanded lists replace the screen's
     * playlist and are handed to the service when it is playing this list or has none, a failed
     * load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, because isSamePlaylist() must compare the
                // service's list with the old one. It is false when no service is bound. It is
                // true when the service has no playlist or plays a matching one, so audioService
                // is non-null wherever setPlaylist is called below.
                boolean playingPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before playlist is replaced, so a missing preference falls
                // back to the old playlist's modes rather than the new one's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio568593_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // adoptPlaylist runs before updateAdapter so the new list already carries the
                    // service's current track and state when the rows and any auto-play are
                    // handled.
                    adoptPlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    // A paused track of this playlist restarts the time blinking, which
                    // refreshPlayerState does not do.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We should refresh the playlist no matter what if playlist is not loaded.
                expandPlaylist();
            } else if ("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, but with no save, since expandPlaylist
                // asked the manager to save after expanding, and no player refresh.
                boolean playingPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio568593_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    adoptPlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text is read with Enum.valueOf, which throws IllegalArgumentException
                // for a name PlaylistStatus does not define.
                String stringStatus = intent.getStringExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        // Only an expansion error needs handling here, because only expansion
                        // shows the refresh spinner.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the seek bar, time, title, buttons and rows from playback broadcasts. Every
     * broadcast is ignored while the service is not playing this screen's playlist, so playback
     * started elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }
            if ("net.mivorio.dev715649.app1008533.broadcast.STATE_CHANGED".equals(action)) {
                String stringState = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev715649.app1008533.extra.PLAYER_TYPE", 0);
                // Enum.valueOf maps the state text to PlaybackState and throws for a name it does
                // not define.
                AudioService.PlaybackState playstate = AudioService.PlaybackState.valueOf(stringState);
                switch (playstate) {
                    case Stopped:
                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        resetSeekBar();
                        setPlayButtonVisible(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        refreshPlayerState();
                        setPlayButtonVisible(true);
                        stopBlink();
                        break;
                    }
                    case Paused:
                        setPlayButtonVisible(false);
                        startBlink();
                        break;
                    // While preparing, the pause button is shown and the position resets to zero
                    // before the service reports progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing and paused markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev715649.app1008533.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar and time label directly, alongside the
                    // progressUpdater ticks.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev715649.app1008533.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("net.mivorio.dev715649.app1008533.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty text is blanked while
                // the service is stopped and the title shows something other than the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev715649.app1008533.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev715649.app1008533.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Error messages from the service take the place of the track title, and are
                    // stored in statusText like any title.
                    setTrackTitle(error);
                }
            }
        }
    }

    private TextView getTotalTimeView() {
        // Looked up on first use and cached; the same lazy lookup pattern serves the current-time
        // and title views below.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    private void setTotalTime(String time) {
        TextView view = getTotalTimeView();
        if (view != null) {
            view.setText(time);
        }
    }

    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private void setCurrentTime(String time) {
        TextView view = getCurrentTimeView();
        if (view != null) {
            view.setText(time);
        }
    }

    private TextView getTrackTitleView() {
        if (trackTitleView == null) {
            // onStop and playTrack null this field, and refreshPlayerState treats a null field as
            // a reason to rewrite the title.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    private void setTrackTitle(String message) {
        // statusText is stored even when the view is missing, so it is saved with the instance
        // state and compared against the no_track text.
        statusText = message;
        TextView view = getTrackTitleView();
        if (view != null) {
            view.setText(message);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // The time is made visible after the timer stops, because the last tick may have left
            // it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        // The seek bar may be null after onStop, so it is looked up again before resetting.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Requires a bound cache service, a non-empty file name and an existing file at the path the
     * service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void adoptPlaylist(Playlist newPlaylist) {
        // Without a connected service or a new list nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                // prepareCompare is called before matches is used on the service's list.
                Playlist.prepareCompare();
                // When the service's list does not match the screen's current list, the new list
                // must be the same playlist as the one playing, or nothing is handed to the
                // service. The playing track is then carried over by index, checked against the
                // service's current item; example: the service plays item X at index 2 of the old
                // order and X is at index 5 of the new list, so the new list's current index
                // becomes 5.
                if (!existingPlaylist.matches(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingTrack = existingPlaylist.getCurrentIndex();
                    if (playingTrack == -1 ||
                            !AudioItem.areSame(existingPlaylist.getItem(playingTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingTrack = newPlaylist.indexOf(item);
                            if (playingTrack == -1) {
                                // If the item itself is not found, its uri is looked up instead;
                                // -1 from both leaves the new list's current index unchanged.
                                playingTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder's serviceReference; the cast relies on
            // the binder being a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerState();
            // A paused track of this playlist resumes the time blinking on reconnection.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's list with
                // auto-start off. If it plays the same playlist, the screen takes the service's
                // instance, so both share one object and index; a different playlist in the
                // service is left alone.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                // A launch request for a track, or a pending auto-play, is carried out here if
                // updateAdapter ran before the service was connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Resyncs the whole player area with the service. The seek bar is looked up again on each call
     * and is only enabled while the service plays this playlist; in any other case the bar, times,
     * title and buttons go back to the empty state and the rows redraw.
     */
    private void refreshPlayerState() {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
                if (audioService != null && isPlayingPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is only replaced when it was never shown, is empty, or holds
                        // the no_track placeholder, so status or error text already on screen is
                        // kept.
                        if (trackTitleView == null || statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int seekPosition = audioService.getCurrentPosition();
                        // A position of -1 from the service shows as 0 and "0:00"; a duration of
                        // -1 shows "0:00".
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormat.format(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTime(TimeFormat.format(duration));
                        } else {
                            setTotalTime("0:00");
                        }
                        // Starts the once-a-second progress loop only while playing.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Only drags by the user seek, and only while the service still plays
                            // this list; the time label follows the drag either way.
                            if (fromUser && audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    // audioService is non-null here because this branch requires isPlayingPlaylist
                    // to be true.
                    setPlayButtonVisible(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    setPlayButtonVisible(false);
                    setCurrentTime("0:00");
                    setTotalTime("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopBlink();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
    }

    /**
     * maxAge goes to the manager as MAX_AGE_MILLISECS; its answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.action.LOAD",
                null, this, Audio568593_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILENAME",
                "Audio568593_playlist.json");
        loadIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev715649.app1008533.Audio568593.PlaylistManager.action.SAVE",
                null, this, Audio568593_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILENAME",
                "Audio568593_playlist.json");
        // The playlist is handed over through the static setter before the save action starts.
        Audio568593_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayButtonVisible(boolean playing) {
        // The pause button shows only while playing this screen's playlist; exactly one of the two
        // buttons is visible after the call.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only switches to the active tint.
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat-one swaps in its own drawable; all-tracks uses the plain repeat icon
                    // in the active tint, since the later setColorFilter call replaces the earlier
                    // one.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, and the single Toast is created on first use and
        // then reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isNewSource(String url) {
        // This is false for null and for the source stored in lastFailedSource.
        return (url != null && !url.equals(lastFailedSource));
    }

    // The steps of the track-info helpers (StationInfoListener, TrackInfoDialogCallback,
    // NoStationInfoRunnable), as showTrackInfo does them: the task and the pending item are done
    // with, and a new info dialog opens scrolled to the top.
    static void clearTrackInfoTask(Audio568593 audio) {
        audio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Audio568593 audio) {
        audio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio568593 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void showTrackInfo(Audio568593 audio, AudioItem item, ShoutcastInfo info) {
        // Static bridge that lets the helper classes reach the private instance method below.
        audio.showTrackInfo(item, info);
    }

    /**
     * This is called from fetch callbacks, so the dialog work is posted to the handler created
     * with the activity. The task fields are cleared at once. Example: item "Radio" with song
     * "Tune" gives a title of "Radio", two line separators, then "Tune". Artist, album and genre
     * are cleared, and the path is the item's uri.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task fields are cleared before posting, so a cancel of dialog 3 arriving in between
        // finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removes the progress dialog entirely, so the next showDialog(3) creates a new
                // one.
                removeDialog(3);
                // ShoutcastInfo.empty() is compared by reference, so only that exact object counts
                // as no station info.
                if (shoutcastInfo == null ||
                        shoutcastInfo == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoComment = "";
                } else {
                    String eol = System.getProperty("line.separator");
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + eol + eol + shoutcastInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status shows the online text; the listener, peak, max and bitrate
                    // lines follow, each ended with the platform line separator except the last.
                    trackInfoComment = (getString((shoutcastInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)) + eol);
                    trackInfoComment += (getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol);
                    trackInfoComment += (getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners) + eol);
                    trackInfoComment += (getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners) + eol);
                    trackInfoComment += getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoGenre = "";
                trackInfoPath = item.uri;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Dialog 2 is filled from these fields in onPrepareDialog, which runs on every
                // showDialog call.
                showDialog(2);
                isNewSource(item.uri);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so reopening track info starts over.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 is shown only when its text is non-empty, and hidden together
        // with its heading and line otherwise; an empty title shows the track_has_no_title text
        // instead.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            View view = trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                TextView textView = (TextView) view;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            view = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            final View albumLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.genre_heading);
            final View genreLineView = trackInfoView.findViewById(R.id.genre_line);
            textView = (TextView) trackInfoView.findViewById(R.id.genre_text);
            if (trackInfoGenre != null && trackInfoGenre.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (genreLineView != null) {
                    genreLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoGenre);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (genreLineView != null) {
                    genreLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.comment_heading);
            final View commentLineView = trackInfoView.findViewById(R.id.comment_line);
            textView = (TextView) trackInfoView.findViewById(R.id.comment_text);
            if (trackInfoComment != null && trackInfoComment.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (commentLineView != null) {
                    commentLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoComment);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (commentLineView != null) {
                    commentLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.path_heading);
            final View pathLineView = trackInfoView.findViewById(R.id.path_line);
            textView = (TextView) trackInfoView.findViewById(R.id.path_text);

            if (trackInfoPath != null && trackInfoPath.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (pathLineView != null) {
                    pathLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoPath);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is restored by a post, after the dialog's layout has run, and
                        // only when a path section is present.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (pathLineView != null) {
                    pathLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch: live streams get a station query, other items a
            // metadata task, and a missing item dismisses the dialog with an error toast.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live-stream source equal to lastFailedSource is not queried again, and the
                    // info dialog opens without station data.
                    if (isNewSource(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new StationInfoListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        handler.post(new NoStationInfoRunnable(this, item));
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener metadataHandler = new TrackInfoDialogCallback(this, item);
                    // Asset tracks are opened relative to the playlist folder; example: folder
                    // "Audio568593/playlist_2" and uri "a.mp3" open
                    // "Audio568593/playlist_2/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataHandler);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor afd = null;
                        String path;
                        try {
                            path = item.uri;
                            String base = playlist.folder;
                            if (base != null && !"".equals(base)) {
                                path = base + "/" + path;
                            }
                            afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio568593.this,
                                                getString(R.string.metadata_get_error, item.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are fetched by uri; onError is given a runnable that
                        // receives this activity.
                        UrlTrackInfoTask metadataTask = new UrlTrackInfoTask(metadataHandler);
                        metadataTask.onError = new TrackInfoUnavailableRunnable(this);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio568593.this,
                                    getString(R.string.metadata_get_error_no_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Kept so onStop can cancel a running sync.
     */
    private CacheSyncTask cacheSyncTask;

    // The check of the tracks' cache entries needs both the playlist and the cache service, which
    // arrive in either order.
    private void syncCache() {
        // A new task starts on each call once both the cache service and the playlist exist, so
        // whichever of them arrives last triggers it.
        if (cacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects "audio_cache.dat" as the cache file, then calls mergeAndDelete with this
            // screen's own cache file name before the first sync.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio568593_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference; only the bound flag and cacheApi are cleared.
            cacheBound = false;
            cacheApi = null;
        }
    };

    private AudioCacheApi cacheApi;

    /**
     * Reconciles each track's cache entry on a worker thread: retained entries lose the flag when
     * there is no network or the file is gone; downloaded, unretained entries become retained if
     * usable or drop to NONE; queued downloads start on Wi-Fi; stale playing or streaming marks
     * become STOPPED; and the playing track is marked STREAMING, PLAYING or PAUSED. Without a
     * service only the first two rules apply.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio568593 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Usable caching needs any network, while starting queued downloads needs Wi-Fi.
                boolean allowCaching = ConnectivityChecker.isNetworkAvailable();
                boolean allowDownloading = ConnectivityChecker.isWifiConnected();
                if (activity.audioService != null) {
                    Playlist activePlaylist = activity.audioService.getPlaylist();
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activePlaylist);
                    // Outside this playlist an empty item stands in, so no row counts as the
                    // playing track.
                    AudioItem playingItem = (playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // The loop stops early once onStop has cancelled the task.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackPath = item.uri;
                        boolean isPlayingItem = item.isSameTrack(playingItem);
                        if (activity.cacheService.containsEntry(trackPath)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackPath);
                            if (cacheItem.retained) {
                                // Example: a retained entry while offline loses retained even
                                // though its file still exists, because allowCaching is false.
                                boolean cacheUsable = allowCaching && activity.isCachedFileAvailable(cacheItem.filename);

                                if (!cacheUsable) {
                                    activity.cacheService.setRetained(trackPath, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean cacheUsable = allowCaching && activity.isCachedFileAvailable(cacheItem.filename);

                                    if (cacheUsable) {
                                        activity.cacheService.setRetained(trackPath, true);
                                    } else {
                                        activity.cacheService.setState(trackPath,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // The state checked here is the one read before the updates above.
                            CacheItem.CacheItemState cacheState = cacheItem.state;
                            if (allowDownloading && cacheState == CacheItem.CacheItemState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheItemState.PLAYING
                                    || cacheState == CacheItem.CacheItemState.STREAMING) {
                                // Playing or streaming marks are kept only on the track the
                                // service is playing from this playlist.
                                if (!playingPlaylist || !isPlayingItem) {
                                    activity.cacheService.setState(trackPath, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        if (playingPlaylist && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                // Playing
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(trackPath, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.cacheService.setState(trackPath, CacheItem.CacheItemState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                // Paused
                                activity.cacheService.setState(trackPath, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackPath = item.uri;
                            if (activity.cacheService.containsEntry(trackPath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackPath);
                                if (cacheItem.retained) {
                                    boolean cacheUsable = allowCaching && activity.isCachedFileAvailable(cacheItem.filename);

                                    if (cacheUsable) {
                                        continue;
                                    }
                                    activity.cacheService.setRetained(trackPath, false);
                                    changed = true;
                                } else {
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean cacheUsable = allowCaching && activity.isCachedFileAvailable(cacheItem.filename);

                                        if (cacheUsable) {
                                            activity.cacheService.setRetained(trackPath, true);
                                        } else {
                                            activity.cacheService.setState(trackPath, CacheItem.CacheItemState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the rows redraw only if some entry
            // changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            boolean cancelled = isCancelled();
            if (!cancelled) {
                if (changed) {
                    // If changed, refresh the list.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

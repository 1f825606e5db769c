/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, while a started and bound AudioCacheService keeps each row's download state. A
 * playlist built only from resources is assembled at once in onCreate. An expandable playlist is
 * loaded or expanded by Audio568589_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts swap the new list into this screen and, where suitable, into the audio service.
 * onStart binds the services and registers the local receivers, and onStop undoes both, so service
 * references are only usable between those calls. Row context menus put the action in the group id
 * and the row position in the item id. Ringtone actions pass through write-settings and storage
 * permission steps, and track-info dialogs 3 and 2 are filled by background tasks that report back
 * through static helpers.
 */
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
import android.content.res.Resources;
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
 * The activity is its own click listener, its adapter item-click listener and its context-menu
 * listener, so the adapter built in refreshPlaylistView sends row taps to onItemClick and long
 * presses to onCreateItemContextMenu.
 */
public class Audio568589 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Set when cacheConnection connects. While it is null, syncCache does nothing and the
     * download, cancel and delete actions either send intents to AudioCacheService or are skipped.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService in onStart, so a bind that failed is tried again on the next
     * onStart. The connection callbacks also raise and clear it, and onStop unbinds only while it
     * is true.
     */
    private boolean cacheBound;
    /**
     * Static, so its value is shared by every instance of this activity in the process.
     */
    private static boolean initialized = true;
    /**
     * Read through the binder in onServiceConnected and cleared in onDestroy. Every use checks it
     * for null because the connection arrives some time after onStart asks for it.
     */
    private AudioService audioService;

    // toolbar colors
    private int controlsColor;

    // receivers and managers
    private LocalBroadcastManager broadcastManager;
    /**
     * These three receivers are created and registered with the local broadcast manager in
     * onStart, then unregistered and nulled in onStop. A non-null value therefore means the
     * receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Dropped when the cache service disconnects.
     */
    private UrlTrackInfoTask pendingMetadataTask;

    // cache tasks
    private CacheSyncTask cacheSyncTask;

    // show track info
    private View trackInfoView;

    // stuff for getting track information
    int trackInfoScrollY;
    /**
     * Texts for the info dialog (id 2). They are saved and restored with the instance state so the
     * dialog can be filled again after the activity is recreated. In onPrepareDialog an empty or
     * null field hides its heading, divider line and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). onContextItemSelected
     * sets it before showDialog(3), and onPrepareDialog reads it to choose and start the fetch
     * task.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it; the
     * success callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by hasNewMetadata before any stream info is fetched. It is
     * saved under the LastBad7Html key and restored in onCreate.
     */
    volatile String lastFailedSource;

    // playlist stuff
    private boolean playlistExpandable;
    /**
     * The screen's playlist. When the service already holds the same playlist it is replaced by
     * the service's own instance, and the manager's load and expand broadcasts replace it with the
     * manager's current list.
     */
    private Playlist playlist;
    /**
     * When set, the next service connection or refreshPlaylistView plays track 0. onCreate starts
     * it as false, and each consumer clears it.
     */
    private boolean playFirstPending;
    /**
     * Raised by onRetainCustomNonConfigurationInstance during a configuration change and lowered
     * again in onPause.
     */
    private boolean configChanging;

    // UI elements
    protected RecyclerView playlistView;
    /**
     * Used both for layout and for reading and restoring the first fully visible row in
     * saveListState and restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only while needRefreshAction is true. While it is null,
     * showRefreshAction can only record progressPending for later.
     */
    private MenuItem refreshMenuItem;

    // permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, -1 means no ringtone request is pending. This field holds
     * the playlist position of the chosen item. The request code (1, 2 or 3) carries the sound
     * type.
     */
    private int pendingPosition = -1;

    // UI strings
    private String statusText;

    // colors in the toolbar
    private int accentColor = 0xdfffffff;
    /**
     * Both colours start at 0xdfffffff and are recomputed by applyToolbarColors. The accent tints
     * active controls; the inactive colour tints the shuffle and repeat indicators when their mode
     * is off.
     */
    private int inactiveColor = 0xdfffffff;

    // player
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setter helpers on first use. onStop nulls trackTitleView and seekBar
     * so the next start looks them up again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Cached because setPlayPauseVisible toggles them on every state change; the other control
     * buttons only need a click listener.
     */
    private ImageButton playButton, pauseButton;
    /**
     * serviceBound follows the live connection. bindRequested marks a bind that has been asked for
     * and not yet released, so onStart and playTrack do not bind twice and onStop still unbinds a
     * connection that has not completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick taps on the indicators replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    // options for context menu
    private boolean allowRingtone = true;
    /**
     * Each allow flag gates one context-menu entry and the matching branch in
     * onContextItemSelected. All of them are true here.
     */
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    // state
    private boolean progressPending;
    /**
     * Tells onCreateOptionsMenu to keep the refresh item. It is set for expandable playlists and
     * restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Which visibility the next blink tick applies to the current-time label.
     */
    private boolean blinkOn = false;

    // other stuff
    private final Handler handler = new Handler();
    /**
     * True while the info dialog (id 2) is up. Both ways of dismissing that dialog clear it, and
     * onSaveInstanceState stores it together with the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private int lastRotation = -1;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 until onCreate reads the application theme id; it is passed to AppInfo.getAppName for the
     * share fallback text.
     */
    int themeId = -1;
    /**
     * Row index from the AutoPlayTrack extra, or -1 for none. The first service connection or
     * refreshPlaylistView that has both the playlist and the service consumes it and sets it back
     * to -1.
     */
    private int autoPlayTrack = -1;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        // Reads the class-name array from resources on every call.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568589_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The body is empty and does not call super, so any leave-hint handling in the base class is
     * skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers the receivers through this manager. LocalBroadcastManager delivers
        // only within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio568589_activity_title);

        // configure player controls
        final ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the controls stub in place. setInflatedId(View.NO_ID) leaves the inflated root
        // with the id its own layout gives it, and the stub is hidden when nothing was inflated.
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);
            final View controls = playerControls.inflate();
            if (controls == null) {
                playerControls.setVisibility(View.GONE);
            }
        }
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Setup the RecyclerView and layout manager
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes never resize the RecyclerView itself, so it can skip relayout when
        // the adapter changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Read only once per instance; onToolbarSwatchReady and the menu code do not change it.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // restore state
        if (savedInstanceState != null) {
            // Keys written by onSaveInstanceState. Missing strings come back null, and the scroll
            // offset defaults to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedSource = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status is pushed to the title view at once, before the service reconnects
            // and updatePlaybackUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get parameters (a screen recreated from saved state has used them already)
        final Intent intent = getIntent();
        // Extras are read only on a fresh start. After recreation autoPlayTrack stays -1, so a
        // restored screen does not start the same track a second time.
        if (intent != null && savedInstanceState == null) {
            // check for auto-play track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Launched from item in progress notification area?
            intent.getBooleanExtra("fromNotification", false);
        }

        // load playlist and update UI
        playFirstPending = false;
        // When the manager is idle the list is set up here. An expandable list is loaded
        // asynchronously and arrives through PLAYLIST_LOADED, while a resource-only list is built
        // synchronously and shown at once.
        if (!Audio568589_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio568589_track_types,
                    R.array.Audio568589_track_files);
            // The maximum age passed below is 86,400,000 ms in the normal case and 0 while track
            // info is shown or being fetched.
            if (playlistExpandable) {
                needRefreshAction = true; // automatically offer refresh option
                // load playlist if older than 24 hours,
                // unless track info is being shown or fetched from savedInstanceState
                loadPlaylistFile(!showingTrackInfo && pendingTrack == null ? 60 * 60 * 24 * 1000 : 0);
            }
            else {
                // The builder reads the four parallel resource arrays, so entry i of files,
                // titles, descriptions and types describes the same track.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio568589/playlist_0";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio568589_track_files,
                        R.array.Audio568589_track_titles,
                        R.array.Audio568589_track_descriptions,
                        R.array.Audio568589_track_types);
                // The modes come from the stored preferences through getPlaylistMode and
                // getRepeatMode, so the shuffle and repeat choices persist across launches.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id, the same value expandPlaylist uses, so lists
                // built on either path carry the same id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter, restores the scroll position and starts the cache check,
                // all without waiting for any service.
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is already busy, only the flags are set here. A restored state
            // already carries them, and the list itself arrives later through the manager's
            // broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio568589_track_types,
                        R.array.Audio568589_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the spinner is shown, or deferred until the menu exists.
            if (Audio568589_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // determine orientation
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation at creation is kept in lastRotation.
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // apply base toolbar colors
        applyToolbarColors(-1);

    }

    /**
     * A base of -1 asks for the theme: the accent becomes the contrast colour of the toolbar
     * theme's colour, and if the theme has no toolbar_theme attribute the accent keeps its
     * previous value. Any other base is used as the accent directly. Opaque white, 0xffffffff,
     * equals -1 and is therefore treated as the theme request.
     */
    private void applyToolbarColors(int base) {
        if (base == -1) {
            int theme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                base = ThemeAttrs.getThemeColor(this, theme);
                accentColor = ThemeAttrs.getContrastColor(base);
            }
        }
        else {
            accentColor = base;
        }
        // The inactive colour falls back to the accent and is derived from the toolbar colour and
        // the accent only when the theme supplies a toolbar theme.
        inactiveColor = accentColor;
        final int theme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final int toolbarColor = ThemeAttrs.getThemeColor(this, theme);
            inactiveColor = ThemeAttrs.getInactiveColor(toolbarColor, accentColor);
        }

        // control button colors
        final ImageView play = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next and both time labels use the accent. Shuffle and repeat
        // start with the inactive tint until updateShuffleIndicator and updateRepeatIndicator run.
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackName = (TextView) findViewById(R.id.track_title);
        if (trackName != null) {
            trackName.setTextColor(accentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        final ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // player UI
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int controlsColor, final int toolbarColor) {
        // apply asynchronously-generated colors
        if (controlsColor != -1) {
            // A controlsColor of -1 means no background swatch, and the controls keep their layout
            // background. The toolbar colour still goes to applyToolbarColors, where -1 again
            // means the theme's colours.
            this.controlsColor = controlsColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Every start binds the services, registers the receivers and resets the controls; onStop
        // reverses each of these steps.
        super.onStart();

        // bind audio service and register broadcast receivers
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending, for
        // example when playTrack has already bound before onServiceConnected arrived.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent sintent = new Intent("net.mivorio.dev715649.app1008533.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            sintent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYER_TYPE", 0);
            bindService(sintent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads outlive this screen.
        if (!cacheBound) {
            // The explicit component makes the intent reach AudioCacheService regardless of the
            // action string.
            final Intent cintent = new Intent("net.mivorio.dev715649.app1008533.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cintent);
            cacheBound = bindService(cintent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start. The null checks pair with onStop, which
        // nulls each receiver after unregistering it.
        if (audioReceiver == null) {
            final IntentFilter aif = new IntentFilter("net.mivorio.dev715649.app1008533.broadcast.STATE_CHANGED");
            aif.addAction("net.mivorio.dev715649.app1008533.broadcast.NOW_PLAYING_TEXT_CHANGED");
            aif.addAction("net.mivorio.dev715649.app1008533.broadcast.POSITION_CHANGED");
            aif.addAction("net.mivorio.dev715649.app1008533.broadcast.TRACK_CHANGED");
            aif.addAction("net.mivorio.dev715649.app1008533.broadcast.ERROR");
            aif.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, aif);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter rif = new IntentFilter("net.mivorio.dev715649.app1008533.SetRingtoneService.RINGTONE_SET");
            rif.addAction("net.mivorio.dev715649.app1008533.SetRingtoneService.ERROR");
            rif.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rif);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter pmif = new IntentFilter("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmif.addAction("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmif.addAction("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmif.addAction("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmif.addAction("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.ERROR");
            pmif.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, pmif);
            }
        }

        // set UI to starting state
        updatePlaybackUi();
    }

    /**
     * Connection for the playback service. onServiceConnected brings the controls, the playlist
     * hand-over and any pending auto-play in line with the service's state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is cast to ServiceBinder, and the service instance is read through its
            // serviceReference.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update UI to reflect current state
            updatePlaybackUi();
            // When the service is paused on this screen's playlist, the paused-time blink
            // restarts.
            if (audioService != null) {
                if (serviceHoldsPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }


            // update playlist
            if (playlist != null && audioService != null) {
                // A service with no list, or an empty one, gets this playlist without starting
                // playback. A service already holding the same playlist is adopted instead, so the
                // rows show the service's own instance and current item. A service on another
                // playlist is left alone.
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Using playlist "as is" now
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A pending auto-play index takes priority over playFirstPending. Both are
                // cleared, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // set shuffle and repeat indicator state
            updateShuffleIndicator(getPlaylistMode());
            // The indicators show the stored modes, which getPlaylistMode and getRepeatMode read
            // from preferences first.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag drops. bindRequested stays set, so onStop still unbinds.
            serviceBound = false;
        }

    };

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart; resource-only lists never change.
        if (playlistExpandable) {

            // try to reload and/or expand playlist
            AdController.refresh();
            // A status of EXPANDED expands again. SAVED reloads the saved file with the 24-hour
            // age limit. Any other status does nothing.
            final PlaylistStatus playlistStatus = Audio568589_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();   // broadcast receiver will update ui
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 60 * 60 * 24 * 1000 = 86,400,000 ms: reload after 24 hours.
                loadPlaylistFile(60 * 60 * 24 * 1000);      // broadcast receiver will update ui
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
        // The list position and playback index are saved on every pause, so restoreListPosition
        // can scroll back after the list reloads.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same container that onCreate uses.
        AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Undoes onStart. After this call the services are unbound and the receivers are gone, so
        // no broadcast reaches this screen until the next start.
        super.onStop();

        // save latest playlist
        if (playlistExpandable && !Audio568589_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding. An expansion
            // saves its own result because expandPlaylist sets SAVE_AFTER_EXPANDING.
            savePlaylistFile();
        }

        // Cancels the running cache check. cancel(true) also interrupts the worker thread, and
        // onPostExecute then does not run.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind services and deregister receivers
        if (serviceBound || bindRequested) {
            // A binding still waiting for its connection, or disconnected, is released too.
            // bindRequested is reset together with serviceBound, so the next onStart binds again.
            unbindService(audioConnection);
            // Cleared only after unbinding, so a later onStart can bind again.
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service was also started in onStart, so unbinding here does not end its
        // downloads.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each unregister call is paired with a non-null check so that a stop without a matching
        // start does not unregister twice.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clean up the UI
        trackTitleView = null;
        // Nulling the cached views makes updatePlaybackUi and setTrackTitle look them up again
        // after the next start.
        seekBar = null;
        // hideRefreshAction also clears progressPending, so onCreateOptionsMenu does not show the
        // spinner again after a stop.
        hideRefreshAction();
    }

    /**
     * Cancels any info task and drops the pending item and the service reference. The services
     * themselves were unbound in onStop.
     */
    @Override
    public void onDestroy() {

        // cancel task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Instance state
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The scroll offset is read from the live dialog only while the info dialog is showing;
        // otherwise no offset is stored, and onCreate restores 0.
        super.onSaveInstanceState(outState);
        // The pending item is written only when there is one, and getParcelable returns null for
        // the missing key on restore.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // Every string is written even when null, and getString then returns null on restore.
        outState.putString("LastBad7Html", lastFailedSource);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // All restoring is done in onCreate, from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Audio cache service
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // The check of the rows' cache entries needs both the playlist and the cache service, which
    // arrive in either order.
    private void syncCache() {
        // Runs only when both the playlist and the cache service exist, so it is called from both
        // arrival points: refreshPlaylistView and the cache connection. Each call starts a new
        // task, and the field keeps the latest one for onStop to cancel.
        if (cacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Connection for the cache service. On connect it sets the cache file names and checks the
     * rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The service first gets the common file name audio_cache.dat, then mergeAndDelete
            // receives this screen's own file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio568589_cache.dat");
            // Covers the order in which the playlist is ready before the cache service connects.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Drops the pending metadata task together with the lost connection.
            pendingMetadataTask = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Playlist
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // start task to expand the playlist
        final Intent updateIntent = new Intent("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio568589_PlaylistManager.class);
        // The manager receives a configured playlist built without tracks, through
        // setCurrentPlaylist. The intent extras name the four resource arrays and the file
        // Audio568589_playlist.json, and SAVE_AFTER_EXPANDING asks the manager to save once the
        // expansion is done.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio568589/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Audio568589_PlaylistManager.setCurrentPlaylist(builder.build());
        updateIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568589_track_files);
        updateIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568589_track_titles);
        updateIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568589_track_descriptions);
        updateIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568589_track_types);
        updateIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILENAME", "Audio568589_playlist.json");
        updateIntent.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
        // PlaylistManagerReceiver, which hides the spinner in either case.
        startService(updateIntent);

        // show refresh action if not already shown
        showRefreshAction();
    }

    // blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible, and blinkOn records which
        // state comes next. stopBlink leaves the label visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The adapter is created once and afterwards only gets the new playlist, so the row listeners
     * stay wired to this activity. The list position, the cache check and any pending auto-play
     * follow each playlist change.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            // create new playlist adapter
            final PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio568589);
            playlistView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // update scroll position
        restoreListPosition();
        // Every playlist change starts a fresh check of the rows' cache states.
        syncCache();

        // start playback if requested
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on another playlist.
            // A service paused on this playlist keeps its paused track. Either way the requested
            // index is consumed.
            if (autoPlayTrack >= 0) {
                boolean serviceContainsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceContainsPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                final boolean serviceContainsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceContainsPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the service are present; otherwise it waits
            // for a later call.
            playFirstPending = false;
        }
    }

        @Override
        public final void onItemClick(final int adapterPosition) {
            // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed,
            // are ignored.
            if (adapterPosition < 0) {
                return;
            }
            playTrack(adapterPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }

        /**
         * Marks the row as current, hands the whole playlist to the service and sends a play
         * intent with the row index. If the adapter has no item at that index nothing is sent, but
         * the playlist's current index has already moved.
         */
        private void playTrack(int itemPosition) {
            if (playlist != null) {
                // update current position
                playlist.setCurrentIndex(itemPosition);
            }

            // get item
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            // The adapter is the one set in refreshPlaylistView, so its items follow the same
            // playlist indices.
            final AudioItem item = adapter != null ? adapter.getItem(itemPosition) : null;
            if (item == null) {
                return;
            }

            // Without a service nothing is sent and only the highlighted row changes.
            if (audioService != null) {
                // update service playlist
                audioService.setPlaylist(playlist);
                // Clearing startPosition and autostart before the play intent leaves playback to
                // the explicit TRACK_INDEX extra.
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev715649.app1008533.extra.TRACK_INDEX", itemPosition);
                startService(playIntent);

                // need to refresh title
                trackTitleView = null;

                // bind audio service
                if (!serviceBound) {
                    // A tap before the connection completes binds here, and onServiceConnected
                    // then updates the controls. bindRequested stops onStart from binding again.
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Already connected, the controls update at once; later changes arrive as
                    // broadcasts.
                    updatePlaybackUi();
                }

            }
        }

    /**
     * Keys in the named preferences file from getAudioPrefs. The values are enum names, read back
     * with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named preferences file, unlike the per-activity getPreferences file that holds the list
     * position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev715649.app1008533.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it so
     * getRepeatMode returns it on later launches. commit writes synchronously on the main thread.
     * A null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles this screen's list and redraws it. The service's list is
     * reshuffled only when its order then differs from this list, so a list shared with the
     * service is shuffled once and the two keep the same order. With no screen playlist, the
     * service list is not reshuffled.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
        // The service's list gets the mode even when it is a different playlist from this
        // screen's.
        final Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                final boolean preserveShuffleOrder = playlist != null ? audioServicePlaylist.hasSameOrder(playlist) : true;
                if (!preserveShuffleOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // The mode is stored under PLAYLIST_MODE as its enum name.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. loadRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks below apply only when getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored value, else the playlist, else the service, else
     * SEQUENTIAL. With preferences present the stored value, defaulting to SEQUENTIAL, is always
     * used.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = loadPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            final String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws for a name that is not a
     * PlaylistMode constant.
     */
    private Playlist.PlaylistMode loadPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final String name = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(name);
        }
        return mode;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Save position
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void restoreListPosition() {
        // Scrolls to the first fully visible row saved by saveListState, or to row 0 if nothing
        // was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and, when a playlist exists, its player state name and
     * current index, to the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible, for example an empty list) is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState must be set, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Options menu
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // assign icons, remove unneeded menu items
        MenuInflater inflater = getMenuInflater();
        // Items are then removed or adjusted, so the inflated menu must contain share and refresh
        // for the lookups below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // check for share action
        if (showShareAction) {
            // The share item is forced into the toolbar with the share icon; when sharing is off
            // the item is removed instead.
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // check for refresh action
        if (needRefreshAction) {
            // The refresh item is kept so showRefreshAction can later swap in the progress view. A
            // spinner requested before the menu existed, recorded in progressPending, is shown
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update checked items
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens, so the radio items always show the stored modes.
        if (shuffle != null) {
            final SubMenu shuffleOptions = shuffle.getSubMenu();
            if (shuffleOptions != null) {
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                final MenuItem item = shuffleOptions.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            final SubMenu repeatOptions = repeat.getSubMenu();
            if (repeatOptions != null) {
                // OFF, ONE_TRACK and ALL_TRACKS map to the off, single and all items; the off item
                // is the fallback.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = repeatOptions.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled stays false for the shuffle items, and for the repeat items when there is no
        // playlist, so those also reach the base class handler.
        boolean handled = false;
        switch (item.getItemId()) {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, because the expanded list replaces the adapter's
            // contents and refreshPlaylistView scrolls back to the saved row.
            case R.id.refresh:

                // save current list state while playlist refreshes
                saveListState();

                // start task to refresh the playlist - broadcast receiver will update the list
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Starts empty so that the app-name fallback below applies when nothing else is
                // found.
                String shareText = "";
                // Any service with a track is used, even when it plays another playlist. Its
                // now-playing text is wrapped in listening_to unless it is empty or no_track, and
                // a remote item's uri is appended after a space. Example: text "Song A" with a
                // remote item gives listening_to("Song A") followed by " " and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    // With no service track, this screen's current item is described, already
                    // wrapped in listening_to by describeNowPlaying.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    // AppInfo.getAppName ignores the theme id and returns the application label.
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                // Plain-text ACTION_SEND with no chooser, so the system's default handling of the
                // share intent applies.
                final Intent sendIntent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // The stop intent goes to the service even when it plays another playlist.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The repeat items act only when a playlist exists; otherwise the click falls through
            // to the base class.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        // Returns true when either this code or the base class handled the item.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    private boolean serviceHoldsPlaylist() {
        // Most UI updates depend on this check, so a service playing another screen's list does
        // not drive these controls.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Context menu
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int adapterPosition) {

        // The group id selects the action and the item id carries the row position, which
        // onContextItemSelected reads back. Groups 1 to 4 are ringtone, notification sound, alarm
        // sound and share; group 6 is track info. Invalid positions build no menu.
        if (playlist != null) {
            if (playlist.isValidIndex(adapterPosition)) {
                // get track for this item
                final AudioItem audioItem = playlist.getItem(adapterPosition);

                // add menu header
                if (audioItem != null) {
                    // Track info is offered only for a row that has an item; without one the menu
                    // gets the generic title.
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // add menu items
                // (adapterPosition is used as the itemId)

                if (allowRingtone && hasPhoneService()) {
                    // The ringtone entry also requires telephony, through hasPhoneService.
                    menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotification) {
                    menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
                }
                // Groups 11 to 19: caching and playback of this row.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // When the cache service is not bound, the menu is built from
                    // CacheItem.empty().
                    final CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                    // A queued or downloading entry offers cancel (13), a retained entry offers
                    // delete (19), and any other entry offers download-and-play (11) and download
                    // (12).
                    if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                        menu.add(13, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else if (cacheItem.retained) {
                        menu.add(19, adapterPosition, 0, R.string.audio_context_menu_delete_download);
                    }
                    else {
                        menu.add(11, adapterPosition, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, adapterPosition, 0, R.string.audio_context_menu_download);
                    }
                }
                // For the service's current row: pause (16) while playing, otherwise resume (15),
                // then stop (17) and restart (18). Any other row offers only play (14).
                if (serviceHoldsPlaylist() && playlist.isCurrent(adapterPosition)) {
                    if (audioService.isPlaying()) {
                        menu.add(16, adapterPosition, 0, R.string.audio_context_menu_pause);
                    }
                    else {
                        menu.add(15, adapterPosition, 0, R.string.audio_context_menu_resume);
                    }
                    menu.add(17, adapterPosition, 0, R.string.audio_context_menu_stop);
                    menu.add(18, adapterPosition, 0, R.string.audio_context_menu_restart);
                }
                else {
                    menu.add(14, adapterPosition, 0, R.string.audio_context_menu_play);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids are row positions from onCreateItemContextMenu; an id of -1 goes to the base
        // class.
        final int audioItemPosition = item.getItemId();
        if (audioItemPosition != -1) {
            int type = item.getGroupId();
            // Track info is handled before the switch. pendingTrack is set before showDialog(3)
            // because onPrepareDialog reads it to start the fetch.
            if (type == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemPosition);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (type) {
                // Groups 1 to 3 reuse the group number as the request code. Without write-settings
                // access the user is first sent to system settings, and onActivityResult then
                // continues with the storage step.
                case 1:
                    if (allowRingtone) {
                        // check permission and request if needed, but standby to set
                        if (canWriteSettings()) {
                            requestStoragePermission(1, audioItemPosition);
                        }
                        else {
                            requestWriteSettingsPermission(1, audioItemPosition);
                        }
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, audioItemPosition);
                        }
                        else {
                            requestWriteSettingsPermission(2, audioItemPosition);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, audioItemPosition);
                        }
                        else {
                            requestWriteSettingsPermission(3, audioItemPosition);
                        }
                    }
                    break;
                // Uses the same describeNowPlaying text as the share menu item, with the app-name
                // fallback.
                case 4:
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(audioItemPosition);
                            if (audioItem != null) {
                                String shareText = describeNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                shareIntent = new Intent()
                                        .setAction(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // download as a podcast and play it when finished
                    if (playlist != null) {
                        // Live streams and items that cannot be cached are skipped without a
                        // message.
                        AudioItem audioItem = playlist.getItem(audioItemPosition);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Fresh request codes from RequestIds.next() keep these
                                // PendingIntents from matching earlier ones, because extras are
                                // not part of that match and flag 0 would otherwise reuse an old
                                // intent with its old extras.
                                int podcastRequestCode = RequestIds.next();
                                final Playlist podcastPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                // The play intent carries the row index, the player type, the
                                // playlist id, the manager's action prefix and, when present, the
                                // title.
                                Intent playIntent = new Intent("net.mivorio.dev715649.app1008533.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("net.mivorio.dev715649.app1008533.extra.TRACK_INDEX", audioItemPosition);
                                playIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYER_TYPE", 0);
                                if (podcastPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYLIST_ID", podcastPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYLIST_MANAGER_PREFIX", Audio568589_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev715649.app1008533.extra.TITLE", trackTitle);
                                }

                                // The play intent also carries a PendingIntent that asks the
                                // manager to load Audio568589_playlist.json.
                                Intent playlistIntent = Audio568589_PlaylistManager.createLoadIntent(this, "Audio568589_playlist.json");
                                playIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestIds.next(), playlistIntent, 0));

                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, podcastRequestCode, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    // With the cache service bound the download is queued
                                    // directly; otherwise the same request goes out as a DOWNLOAD
                                    // intent with the autoplay flag and the pending play intent.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                                    }
                                    else {
                                        // let service check cache
                                        final Intent intent = new Intent("net.mivorio.dev715649.app1008533.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        // The intent names the item by its uri only; the service
                                        // looks up the cache entry itself.
                                        intent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // download as a podcast
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemPosition);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Same as group 11 without autoplay: a direct download call when
                                // bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                }
                                else {
                                    // let service check cache
                                    final Intent intent = new Intent("net.mivorio.dev715649.app1008533.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev715649.app1008533.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel downloading
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs a bound cache service; without one nothing happens.
                        AudioItem audioItem = playlist.getItem(audioItemPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and resume both go through playTrack, which restarts the selected row
                // through the service.
                case 14:
                    playTrack(audioItemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(audioItemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Acts only if the service still holds this playlist and the row is still
                        // current, since the menu may have been built before a track change.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrent(audioItemPosition)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                // Stop follows the same checks as pause and sends the service's stop action.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrent(audioItemPosition)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    // reset playback position
                    if (audioService != null && playlist != null) {
                        // For the current row: seek to 0 and call setSize(uri, 0) when the cache
                        // service is bound. For any other row only setSize(uri, 0) runs, and only
                        // with a bound cache service. The list redraws when either branch ran.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(audioItemPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                final String uri = playlist.getUri(audioItemPosition);
                                cacheService.setSize(uri, 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            final String uri = playlist.getUri(audioItemPosition);
                            cacheService.setSize(uri, 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete cache from context menu
                    if (playlist != null) {
                        // With the cache service bound the entry is deleted directly; otherwise a
                        // DELETE intent carries the uri.
                        AudioItem audioItem = playlist.getItem(audioItemPosition);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                // let service check cache
                                final Intent intent = new Intent("net.mivorio.dev715649.app1008533.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev715649.app1008533.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class. Known groups return true even when
                    // their allow flag is off and nothing happened.
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Permissions
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void requestStoragePermission(int requestCode, int audioItemPosition) {
        // The pair is stored first so that the dialog callbacks and onRequestPermissionsResult can
        // read it. If storage is already granted the sound is set at once and the pair is cleared.
        // If not, the permission is requested, with an explanation dialog first when the system
        // says a rationale should be shown.
        pendingRequestCode = requestCode;
        pendingPosition = audioItemPosition;
        // WRITE_EXTERNAL_STORAGE is a runtime permission from Android M (API 23); on older
        // versions checkSelfPermission reports it as granted when it is in the manifest.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, so the answer arrives in
                                // onRequestPermissionsResult with the same code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio568589.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A declined explanation clears the pending request, so a later
                                // result cannot act on it.
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;

                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(Audio568589.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types of
            // RingtoneManager.
            switch (requestCode) {
                case 1:
                    setAsRingtone(audioItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(audioItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(audioItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which value. Dismissing
        // with back or a touch outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a ringtone request once storage permission is answered. The item position comes
     * from pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which means an interrupted request, counts as denied. The
        // pending pair is cleared after every code, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;

    }

    /**
     * Always shows the explanation dialog first. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestCode, int audioItemPosition) {
        pendingRequestCode = requestCode;
        pendingPosition = audioItemPosition;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS needs a package: uri so the system opens
                        // the page for this app.
                        intent.setData(Uri.parse("package:net.mivorio.dev715649.app1008533"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;

                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;

            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) write-settings access needs no runtime grant, so this is
        // always true there. From M on, Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so access is checked again directly.
        // If it was granted and a request is pending, the storage step follows; if not, the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Get Track Info
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean hasNewMetadata(final String metadataUrl) {
        // True for any non-null url that differs from lastFailedSource, including when lastFailedSource is null.
        return metadataUrl != null && !metadataUrl.equals(lastFailedSource);
    }

    // The steps of the track-info helpers (TrackInfoCallback, TrackInfoEmptyRunnable, HtmlFetchListener),
    // as onTrackInfoLoaded does them: the task and the pending track are done with, and a new info
    // dialog opens scrolled to the top.
    static void clearTrackInfoTask(Audio568589 audio) {
        // Lets the static helper classes clear private state of the activity they hold.
        audio.trackInfoTask = null;
    }

    static void clearPendingTrack(Audio568589 audio) {
        audio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Audio568589 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Static bridge for the helper classes to reach the private instance method below.
     */
    static void onTrackInfoLoaded(Audio568589 audio, AudioItem item, ShoutcastInfo info) {
        audio.onTrackInfoLoaded(item, info);
    }

    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        // The task and the pending item are cleared at once; the UI work is posted to the
        // main-thread handler.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before showing the result dialog in the same
                    // runnable.
                    removeDialog(3);
                    // A null result, or the shared empty instance by identity, shows only the item
                    // title. Otherwise a song title goes under the station name after two line
                    // separators, for example "Station" + sep + sep + "Song".
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online. Each
                        // following line fills one string resource with the matching count or the
                        // bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream info has no artist, album or year, so those sections are hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: id 2 is the info view and id 3 is an indeterminate progress dialog.
        // Other ids go to the base class.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both ways of closing the dialog clear showingTrackInfo, so onSaveInstanceState
                // records it as closed.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and drops the pending item, but
                // only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing. For id 2 the view is refilled from the fields each time; for
        // id 3, preparing the dialog is what starts the fetch task.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while the flag is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, divider line and text are shown together when the field
                // has text and hidden together otherwise; album, year, stream and description
                // below follow the same rule.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout. The saved offset is
                        // restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // A null item removes the progress dialog right away.
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams fetch stream info only when hasNewMetadata allows the uri. Assets
                // read their embedded tags through a file descriptor, and any other item is read
                // from its uri.
                if (item.type.isLiveStream()) {
                    // Stream info is fetched only when the uri differs from lastFailedSource. Otherwise
                    // the title-only view is shown at once.
                    if (hasNewMetadata(item.uri)) {
                        pendingTrack = item;
                        // HtmlFetchListener receives the stream result and hands it to
                        // onTrackInfoLoaded.
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new HtmlFetchListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The title-only view is posted without any network request.
                    handler.post(new TrackInfoEmptyRunnable(this, item));
                    return;
                }
                pendingTrack = item;
                // One callback serves both the asset and the uri tasks.
                final TrackInfoTask.Listener listener = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist.folder;
                        // The path is the playlist folder and the uri joined by "/", for example
                        // "Audio568589/playlist_0" + "/" + "a.mp3". With no folder the uri alone
                        // is used.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws for a missing asset, and also for a compressed one, which
                        // leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // On failure the task and the pending item are cleared and the progress
                        // dialog is removed, with no message shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                final UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                // Only the uri task has an error hook, which removes the dialog and shows a toast.
                urlTask.onError = new TrackInfoErrorRunnable(this);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Ringtones
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, reports false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsRingtone(int audioItemPosition, int type) {
        // The checks run in order: mounted storage, a playlist, a valid item, not a live stream,
        // and telephony for the ringtone type only. Each failure shows its own toast.
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(audioItemPosition)) {
                    audioItem = playlist.getItem(audioItemPosition);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the type. Its
                            // RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("net.mivorio.dev715649.app1008533.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("net.mivorio.dev715649.app1008533.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("net.mivorio.dev715649.app1008533.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // The live-stream toast names the sound type through getTypeLabel.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            // notify external storage not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * External storage counts as usable only in the MEDIA_MOUNTED state; read-only or removed
     * storage fails.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Share text
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private String describeNowPlaying(AudioItem item) {
        // Builds "<title> (<artist>, <album>, <year>)", leaving out missing parts, adds the uri
        // for remote items, and wraps the result in listening_to. Example: title "Song", no
        // artist, album "LP", year "1999" gives "Song (LP, 1999)".
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                //<title> (<artist>, <album>, <year>) <link>
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Only remote items get the uri appended; local items keep just the title and
                // tags.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            }
            else {
                // An item without a title falls back to its uri, without the tag list.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The description is wrapped in the listening_to string; an empty one stays empty, so
        // callers fall back to the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Playback state
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Each control sends an intent to the service, except prev and next on a list the service
        // does not hold, which only move the highlighted row locally.
        if (view != null) {

            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the service and sends its current index, or
                // index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("net.mivorio.dev715649.app1008533.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.mivorio.dev715649.app1008533.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, the service steps back; otherwise only the
                // playlist's current index moves and the rows redraw.
                if (serviceHoldsPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                }
            }
            else if (id == R.id.next) {
                // Same as prev, using the service's next action or a manual advance of the local
                // playlist.
                if (serviceHoldsPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Refresh Action
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void showRefreshAction() {
        // Before the menu exists, this only records progressPending, and onCreateOptionsMenu shows
        // the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.core_refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag in every case, so a spinner requested earlier is not shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    private void updatePlaybackUi() {
        // Nothing here runs without a seek bar in the layout, so none of the controls update in
        // that case.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this playlist the controls mirror it; otherwise they reset to a
            // stopped state with the no_track title.
            if (audioService != null && serviceHoldsPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when the view was dropped, no
                    // title is set, or it shows no_track, so an error text shown by the receiver
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The service reports -1 for an unknown position or duration, which shows as 0
                    // and "0:00".
                    final int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this playlist; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Update service when user seeks
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (serviceHoldsPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // enable play-stop-pause toggle
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                // disable play-stop-pause toggle
                seekBar.setEnabled(false);
                // Resets every control and stops the blink, then redraws the rows so none shows as
                // playing.
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // stop blinking timer
                stopBlink();

                // notify adapter that nothing is playing
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylistFile(long maxAge) {
        // maxAge is in milliseconds: onCreate passes 86,400,000 or 0, and onRestart passes
        // 86,400,000. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
        // starts expandPlaylist.
        final Intent playlistService = new Intent("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.action.LOAD", null, this, Audio568589_PlaylistManager.class);
        playlistService.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILENAME", "Audio568589_playlist.json");
        playlistService.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistService);
    }

    private void savePlaylistFile() {
        final Intent playlistService = new Intent("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.action.SAVE", null, this, Audio568589_PlaylistManager.class);
        playlistService.putExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.FILENAME", "Audio568589_playlist.json");
        // The list is handed over through the manager's static slot before the SAVE intent starts
        // the manager.
        Audio568589_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistService);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Playback State UI
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void setPlayPauseVisible(boolean visible) {
        // Pause shows only when asked and the service holds this playlist, and play always shows
        // when pause is hidden. Example: visible true while the service plays another list still
        // shows play.
        boolean showPause = visible && serviceHoldsPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Player UI
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // SHUFFLE keeps the current icon with the accent tint; SEQUENTIAL and any other mode set
        // the shuffle icon with the inactive tint.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the same icon as OFF and is told apart
     * only by the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Show a short message, reusing one toast */
    private void showToast(String message) {
        // Reusing one toast means setText replaces the text of a toast that is still showing
        // instead of queueing another.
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

    /**
     * Brings the cache service's entries in line with the files on disk and with the service's
     * playback, then redraws the rows when anything changed. The result is a Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio568589 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's fields directly.
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Connectivity is read once per run, not once per row.
                final boolean networkAvailable = ConnectivityChecker.isNetworkAvailable();
                final boolean wifiOn = ConnectivityChecker.isWifiConnected();
                if (activity.audioService != null) {
                    // serviceItem is the service's current item only when the service plays this
                    // list; otherwise AudioItem.empty() is compared.
                    final boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel stops it between
                    // rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isSameItem = audioItem.isSameTrack(serviceItem);

                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A retained entry whose cached file cannot be confirmed loses its
                                // retained mark. A DOWNLOADED entry becomes retained when its file
                                // is confirmed and returns to NONE otherwise.
                                if (cacheItem.retained) {
                                    // if item is retained - check if its file was deleted
                                    boolean fileCacheReady = networkAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();

                                    if (!fileCacheReady) {
                                        // file for retained item was deleted - set to not retained
                                        activity.cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // if file was deleted - update status
                                    boolean fileCacheReady = networkAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();
                                    if (fileCacheReady) {
                                        activity.cacheService.setRetained(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }

                                // start downloading queued items,
                                // mark items that are no longer playing or streaming as stopped
                                CacheItem.CacheItemState playState = cacheItem.state;
                                // On Wi-Fi, queued entries that can be cached and are not live
                                // streams start downloading.
                                if (wifiOn && playState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (playState == CacheItem.CacheItemState.PLAYING ||
                                        playState == CacheItem.CacheItemState.STREAMING) {
                                    // PLAYING or STREAMING entries that are no longer the
                                    // service's current item on this list become STOPPED.
                                    if (!isServicePlaylist || !isSameItem) {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, whether or not it had a cache entry
                            // before.
                            if (isServicePlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only file checks run. Retained entries with a
                    // confirmed file and non-DOWNLOADED entries are skipped by continue, so
                    // changed stays false for them.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                boolean fileCacheReady = networkAvailable &&
                                        activity.cacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();
                                if (cacheItem.retained) {
                                    if (fileCacheReady) {
                                        continue;
                                    }
                                    activity.cacheService.setRetained(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileCacheReady) {
                                        activity.cacheService.setRetained(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Any change to an entry reports true, which makes onPostExecute redraw the rows.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and redraws only when something changed, the task was not
            // cancelled, and the list view exists.
            final boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both registered actions are matched, and neither changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev715649.app1008533.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("net.mivorio.dev715649.app1008533.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state;

            if (!serviceHoldsPlaylist()) {
                return;
            }

            if ("net.mivorio.dev715649.app1008533.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra makes valueOf throw.
                state = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.STATE");
                intent.getIntExtra("net.mivorio.dev715649.app1008533.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Preparing clears the position and shows pause; Playing refreshes everything;
                // Paused shows play and starts the blink; Stopped resets the position and clears
                // the title unless it already reads no_track.
                switch (playbackState) {
                    case Preparing:
                        // clear current position
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // update UI
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // update list
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Each state change redraws the rows so the playing row's marker follows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("net.mivorio.dev715649.app1008533.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and time label only when a seek bar has been looked up.
                    int position = intent.getIntExtra("net.mivorio.dev715649.app1008533.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }

            else if ("net.mivorio.dev715649.app1008533.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                state = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a real text is replaced by ""
                // when the title already shows something other than no_track.
                if (state == null || state.length() == 0) {
                    state = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // don't update now-playing-text when playback has been stopped
                        state = "";
                    }
                }
                setTrackTitle(state);
            }

            else if ("net.mivorio.dev715649.app1008533.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("net.mivorio.dev715649.app1008533.broadcast.ERROR".equals(action)) {
                // The error text replaces the title until the next title update.
                String error = intent.getStringExtra("net.mivorio.dev715649.app1008533.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /** Update UI while playing */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself each second while playing. The loop ends when playback stops, the service
        // is gone, or onStop nulls seekBar.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    }
                    else {
                        // An unknown position (-1) shows "0:00"; ProgressBar clamps negative
                        // progress to 0.
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // repeat once a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Set the total time text label */
    private void setTotalTime(String text) {
        // Looked up once and then reused; the label is not dropped in onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Set current time as text label */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Update UI to now playing / stopped state */
    private void setTrackTitle(String title) {
        // statusText is stored first, so onSaveInstanceState keeps it even when no view is found.
        statusText = title;
        // only lookup track view if it hasn't been retrieved
        if (trackTitleView == null) {
            // onStop and playTrack null the field to force this lookup again.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Stop blinking and show the current time */
    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up, so the timer is not stopped
        // before the first time update.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Broadcast Receivers
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies manager results: a loaded or expanded list replaces this screen's playlist, may be
     * handed to the service, and refreshes the list and controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // autoStart is worked out against the old playlist, before it is replaced. With no
            // service it is false; a service with no list, or holding the same playlist, gives
            // true; a service on another playlist gives false.
            if ("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // hand the playlist to the service if it has none or is already playing this one
                boolean autoStart = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Stored modes are read before the switch and applied to the new list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // get playlist based on current options
                final Playlist newPlaylist = Audio568589_PlaylistManager.getCurrentPlaylist();
                // Without a current list from the manager the broadcast changes nothing.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    if (audioService != null && newPlaylist != null) {
                        final Playlist serviceList = audioService.getPlaylist();
                        // keepServiceList becomes true only when the service plays a different
                        // playlist, which is then left alone.
                        boolean keepServiceList = false;
                        if (serviceList != null) {
                            // prepareCompare runs before matches.
                            Playlist.prepareCompare();
                            if (!serviceList.matches(playlist)) {
                                if (serviceList.isSamePlaylist(newPlaylist)) {
                                    // keep current track
                                    int serviceListPosition = serviceList.getCurrentIndex();

                                    // The service's index is kept only if it still points at the
                                    // running item. Otherwise the running item is found in the new
                                    // list, first as an item and then by uri. Example: index 4 now
                                    // holds another item, the running item sits at 2, so the index
                                    // becomes 2.
                                    if (serviceListPosition == -1 || !AudioItem.areSame(serviceList.getItem(serviceListPosition), audioService.getCurrentItem())) {
                                        // use playing item or paused item
                                        AudioItem runningItem = audioService.getCurrentItem();
                                        serviceListPosition = runningItem != null ? newPlaylist.indexOf(runningItem) : -1;
                                        if (serviceListPosition == -1 && runningItem != null) {
                                            serviceListPosition = newPlaylist.indexOfUri(runningItem.uri);
                                        }
                                    }

                                    // An index that is not found (-1) is not applied, and the list
                                    // keeps its own current index.
                                    if (newPlaylist.isValidIndex(serviceListPosition)) {
                                        newPlaylist.setCurrentIndex(serviceListPosition);
                                    }
                                }
                                else {
                                    keepServiceList = true;
                                }
                            }
                            // The new list takes over the service's player state unless the
                            // service keeps its own list.
                            if (!keepServiceList) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        }
                        // A service on this playlist or with no list gets the new instance from
                        // position 0; keepServiceList blocks this.
                        if (!keepServiceList) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    // update UI
                    refreshPlaylistView();
                    // Indicators are refreshed after refreshPlaylistView; the list is saved next.
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save updated playlist state
                    savePlaylistFile();

                    // autoStart is true only with a service, so audioService is not null here. The
                    // playlist handed over is the same new instance.
                    if (autoStart) {
                        // give service reference to activity playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // A paused service on this list restarts the blink after the UI refresh.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (serviceHoldsPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }

            else if ("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded, for example one older than the maximum age, is
                // rebuilt by expansion.
                expandPlaylist();
            }

            else if ("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // hand the playlist to the service if it has none or is already playing this one
                boolean autoStart = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Same steps as for a loaded list, except the list is not saved here, because
                // expandPlaylist already asked for SAVE_AFTER_EXPANDING, and the spinner is hidden
                // whether or not a list came back.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // get playlist based on current options
                final Playlist newPlaylist = Audio568589_PlaylistManager.getCurrentPlaylist();
                // Without a current list only the spinner is hidden.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    if (audioService != null && newPlaylist != null) {
                        final Playlist serviceList = audioService.getPlaylist();
                        boolean keepServiceList = false;
                        if (serviceList != null) {
                            Playlist.prepareCompare();
                            if (!serviceList.matches(playlist)) {
                                if (serviceList.isSamePlaylist(newPlaylist)) {
                                    // keep current track
                                    int serviceListPosition = serviceList.getCurrentIndex();

                                    if (serviceListPosition == -1 || !AudioItem.areSame(serviceList.getItem(serviceListPosition), audioService.getCurrentItem())) {
                                        // use playing item or paused item
                                        AudioItem runningItem = audioService.getCurrentItem();
                                        serviceListPosition = runningItem != null ? newPlaylist.indexOf(runningItem) : -1;
                                        if (serviceListPosition == -1 && runningItem != null) {
                                            serviceListPosition = newPlaylist.indexOfUri(runningItem.uri);
                                        }
                                    }

                                    if (newPlaylist.isValidIndex(serviceListPosition)) {
                                        newPlaylist.setCurrentIndex(serviceListPosition);
                                    }
                                }
                                else {
                                    keepServiceList = true;
                                }
                            }
                            if (!keepServiceList) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        }
                        if (!keepServiceList) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    // update UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoStart) {
                        // give service reference to activity playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden even when no list came back, so the spinner never stays up after an
                // expansion.
                hideRefreshAction();

            }
            else {

                if ("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // ignore - nothing to do
                }
                else if ("net.mivorio.dev715649.app1008533.Audio568589.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("net.mivorio.dev715649.app1008533.PlaylistManager.extra.STATUS");
                    if (status != null) {

                        // The status string must be a PlaylistStatus name; valueOf throws
                        // otherwise.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                // Only a failed expansion changes the UI, by hiding the spinner.
                                hideRefreshAction();
                                break;
                            case ERROR_SAVING:
                                // ignore - nothing to do
                                break;
                            case ERROR_LOADING:
                                // ignore - nothing to do
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives tag results for asset and uri items. It removes the progress dialog, fills the info
     * fields and opens the info dialog, with the same field and scroll rules as onTrackInfoLoaded.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {

      final AudioItem item;
      final Audio568589 audio;

      TrackInfoCallback(Audio568589 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed first, so only the result dialog is on screen when
        // showDialog(2) runs.
        audio.removeDialog(3);
        Audio568589.clearTrackInfoTask(audio);

        audio.trackInfoTitle = item.title;

        // A null result shows only the title and description.
        if (trackInfo != null) {
          audio.trackInfoArtist = trackInfo.artist;
          audio.trackInfoAlbum = trackInfo.album;
          audio.trackInfoYear = trackInfo.year;
        }
        else {
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
        }
        // Tag results never carry stream info, so that section is hidden.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // New results open at the top, and pendingTrack is cleared before the result dialog is
        // shown.
        Audio568589.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio568589.clearPendingTrack(audio);
        audio.showDialog(2);
      }
    }

    /**
     * Error path of the uri task: removes the progress dialog and shows a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
      final Audio568589 audio;

      TrackInfoErrorRunnable(Audio568589 audio) {
        this.audio = audio;
      }

      @Override
      public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}

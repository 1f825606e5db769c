package net.mivorio.dev715649.app1008533;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the playlist handed to it (assets, files, URLs, streams) with a MediaPlayer. The audio
 * screens bind it and start it with its actions. It holds audio focus while playing, shows a
 * notification, and reports state, now-playing text, position, track changes and errors as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PREFIX = "net.mivorio.dev715649.app1008533.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_playback";

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { Focused, NoFocus }

    /** What the current player can do: a live stream cannot seek. */
    static class PlayerControl {
        enum Command { SEEK_TO }

        private final MediaPlayer player;
        private final boolean seekable;

        PlayerControl(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(Command command) {
            return command == Command.SEEK_TO && seekable;
        }

        void seekTo(int millis) {
            player.seekTo(millis);
        }
    }

    /** Requests and abandons audio focus, and pauses or resumes playback as focus changes. */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // A transient loss keeps the focus request, so the gain that follows resumes playback.
            // A lasting loss abandons it, as a pause by the user does.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (isPaused()) {
                    setPlaybackState(PlaybackState.Playing);
                }
            } else {
                pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }

    /** The running service, which the playlist managers tell about loaded playlists. */
    private static volatile AudioService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    PlayerControl playerControl;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusListener focusListener;
    private AudioFocusRequest focusRequest;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentPath;
    private boolean streaming;
    private String nowPlayingText = "";
    private String notificationText = "";
    private int playerType;

    /** Position in milliseconds the next prepared track starts at. */
    int startPosition;

    /** A PLAY request waiting for its playlist to be loaded: the playlist id and track index. */
    private boolean autoStart;
    private String autoStartPlaylistId;
    private int autoStartIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause(true);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous() != null) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            skip();
        } else if (ACTION_REWIND.equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getSkipAction() {
        return ACTION_NEXT;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /** 2: a finished track is followed by the next one of the playlist; 1: playback stops. */
    int getPlaybackKind() {
        return 2;
    }

    /** 1: a pause keeps the position; 2: a pause rewinds the track to its start. */
    int getPauseKind() {
        return 1;
    }

    /**
     * Plays TRACK_INDEX of the playlist (an invalid index means the current track, else the first),
     * resuming it when it is the paused track. A PLAY for a playlist the service does not hold sends
     * its PLAYLIST_LOAD_INTENT and starts once the manager reports that playlist loaded.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoStartPlaylistId = playlistId;
            autoStartIndex = index;
            setAutoStart(true);
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setAutoStart(false);
            }
        } else if (playlist != null || player != null) {
            // no valid index: the track in the player, which may be a URL outside the playlist
            final boolean named = playlist != null && playlist.isValidIndex(index);
            if (player != null && (!named || AudioItem.areSame(currentItem, playlist.getItem(index)))) {
                if (isPaused()) {
                    setPlaybackState(PlaybackState.Playing);
                    updateNotification();
                }
            } else {
                playTrack(named ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        }
    }

    /** Plays the URL in the intent's data (TITLE names it) outside the playlist. */
    void playUrl(Intent intent) {
        if (intent.getDataString() != null) {
            prepare(new AudioItem(intent.getDataString(), intent.getStringExtra(EXTRA_TITLE), null,
                    AudioItem.TrackType.FILE));
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Pauses while playing. Abandoning focus means a focus gain does not resume playback. */
    void pause(boolean abandonFocus) {
        if (isPlaying()) {
            setPlaybackState(PlaybackState.Paused);
            if (getPauseKind() == 2) {
                rewind();
            } else {
                broadcastPosition(getCurrentPosition());
            }
            updateNotification();
        }
        if (abandonFocus) {
            abandonFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void stop() {
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != null) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        seekTo(0);
    }

    public void seekTo(int millis) {
        if ((isPlaying() || isPaused()) && playerControl != null && playerControl.supports(PlayerControl.Command.SEEK_TO)) {
            playerControl.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    private void playTrack(int index) {
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            playlist.setCurrentIndex(index);
            prepare(item);
        }
    }

    /** Opens the item in a new player: assets from the playlist folder, cached tracks from their file. */
    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        // the cache file the audio screens make current
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        final boolean cached = item.isRemote() && cache != null && cache.hasFile(item.uri);
        streaming = item.isRemote() && !cached;
        currentPath = cached ? cache.getFilePath(item.uri) : item.uri;
        setNowPlayingText(getTrackTitle());
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        onTrackChanged(currentPath);

        player = new MediaPlayer();
        playerControl = new PlayerControl(player, !item.type.isLiveStream());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist != null ? playlist.folder : null;
                final AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentPath : currentPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(currentPath));
            }
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            playerControl = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle());
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
        // the playlist's repeat mode chooses the next track; none left stops playback
        if (getPlaybackKind() == 2 && playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED) != null) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, getTrackTitle())));
        return true;
    }

    /** Applies the state to the player and focus, and broadcasts it. */
    void setPlaybackState(PlaybackState state) {
        if (state == PlaybackState.Playing && player != null) {
            requestFocus();
            player.start();
            onPlaybackStart();
        } else if (state == PlaybackState.Paused && player != null) {
            player.pause();
            onPlaybackPause();
        } else if (state == PlaybackState.Stopped) {
            releasePlayer();
            abandonFocus();
            stopForeground(true);
            onPlaybackStop();
        }
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcastPosition(int millis) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        onPosition(currentPath, millis);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the notification and keeps the service in the foreground; tapping opens the playlist's screen. */
    void updateNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText);
        if (playlist != null && playlist.id != null) {
            // the playlist id is the class name of the screen that built it
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackComplete() {
    }

    protected void onTrackChanged(String path) {
    }

    protected void onPosition(String path, long millis) {
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getFocusRequest() {
        // built once, so abandoning uses the request that was granted
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        if (focusState != FocusState.Focused && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(getFocusRequest()) : focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonFocus() {
        if (focusState == FocusState.Focused && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(getFocusRequest()) : focusListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    /** Called on a playlist manager's worker thread with a playlist loaded from its file. */
    static void onPlaylistLoaded(Playlist loaded) {
        autoStartWith(loaded);
    }

    /** Called on a playlist manager's worker thread with a playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        autoStartWith(expanded);
    }

    /** Starts a waiting PLAY request on the main thread once its playlist is there. */
    private static void autoStartWith(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoStart && loaded.id != null && loaded.id.equals(service.autoStartPlaylistId)) {
                        service.setAutoStart(false);
                        service.setPlaylist(loaded);
                        service.playTrack(service.autoStartIndex);
                    }
                }
            });
        }
    }

    /** Whether a PLAY waiting for its playlist starts once it is loaded; false drops it. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The current track's title, or its uri when it has none. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a file, an asset or the cache. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** Milliseconds, or -1 before a track is prepared. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }
}

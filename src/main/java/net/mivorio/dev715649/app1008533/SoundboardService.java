/*
 * Runs sound playback as a service built on AudioService, turning start intents with soundboard
 * action strings into play, pause, skip, stop, rewind, URL and conditional play or pause calls. A
 * play request while already playing first seeks the player back to zero, when seeking is
 * supported, before the base class handles it. Audio focus goes through focusListener, using one
 * cached AudioFocusRequest on API 26 and later and the stream-based call on older versions, with
 * focusState preventing repeat requests or releases. A receiver registered in onCreate and removed
 * in onDestroy turns the audio-becoming-noisy broadcast into a pause command passed straight to
 * onStartCommand.
 */
package net.mivorio.dev715649.app1008533;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action matching none of the strings below also leads to
        // no call; either way the service reports START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            // request to play something
            if ("net.mivorio.dev715649.app1008533.soundboard.action.PLAY".equals(action)) {
                play(intent);
                // request to pause
            } else if ("net.mivorio.dev715649.app1008533.soundboard.action.PAUSE".equals(action)) {
                pause(true);
                // request to skip forward
            } else if ("net.mivorio.dev715649.app1008533.soundboard.action.SKIP".equals(action)) {
                skip();
                // request to stop
            } else if ("net.mivorio.dev715649.app1008533.soundboard.action.STOP".equals(action)) {
                stop();
                // request to rewind
            } else if ("net.mivorio.dev715649.app1008533.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("net.mivorio.dev715649.app1008533.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("net.mivorio.dev715649.app1008533.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("net.mivorio.dev715649.app1008533.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // the service is not recreated if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // Replaying while playing restarts the current track from position zero; if the control
        // cannot seek, or there is no control, the request goes to the base play unchanged.
        if (playbackState == PlaybackState.Playing && playerControl != null) {
            if (playerControl.supports(PlayerControl.Command.SEEK_TO)) {
                playerControl.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    final int getPlaybackKind() {
        return 1;
    }

    @Override
    final int getPauseKind() {
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public final String getPlayAction() {
        return "net.mivorio.dev715649.app1008533.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev715649.app1008533.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "net.mivorio.dev715649.app1008533.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "net.mivorio.dev715649.app1008533.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "net.mivorio.dev715649.app1008533.soundboard.action.REWIND";
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Once the player is prepared the state becomes Playing and the notification shows the
        // title plus the localized playing label, e.g. a track "Bell" gives "Bell (" + label +
        // ")".
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    protected final void onPlaybackStart() {
        // nothing to do
    }

    @Override
    protected final void onPlaybackPause() {
        // nothing to do
    }

    @Override
    protected final void onPlaybackStop() {
        // nothing to do
    }

    @Override
    protected final void onPlaybackComplete() {
        // nothing to do
    }

    @Override
    protected final void onTrackChanged(String path) {
        // nothing to do
    }

    @Override
    protected final void onPosition(String path, long millis) {
        // nothing to do
    }

    /**
     * Built lazily and then reused, so abandonFocus passes the same request object that
     * requestFocus was granted with.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Only reached from the API 26 branches below, since this builder needs that level;
            // delayed gain is accepted, and pausing on duck means the system leaves ducking to the
            // listener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState becomes Focused only when the request returns true, so a refused request
            // leaves it unchanged and the next call tries again.
            if (focusState != FocusState.Focused && focusListener != null &&
                    focusListener.requestFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusListener != null
                    && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final void abandonFocus() {
        // Focus is released only if currently held, and the state drops to NoFocus only when the
        // release call reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused && focusListener != null &&
                    focusListener.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /*
     * When the audio output is about to change, pause playback.
     * This may mean headphones were removed from the headphone jack.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The filter passed in onCreate limits deliveries to this action, so the check mainly
            // guards against other senders.
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The pause is delivered by calling onStartCommand directly rather than starting
                // the service, so it runs at once on the receiver's thread, with the extra set to
                // true.
                Intent pause = new Intent("net.mivorio.dev715649.app1008533.soundboard.action.PAUSE", null, context,
                        AudioService.class);
                pause.putExtra("net.mivorio.dev715649.app1008533.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pause, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy must unregister from that same
            // context; failures are swallowed, e.g. an unregister of a receiver that never
            // registered throws and is ignored.
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignore) {
        }
    }
}

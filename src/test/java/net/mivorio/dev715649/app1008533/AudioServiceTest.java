/*
 * Tests AudioService and SoundboardService mostly by creating them with Robolectric, handing them
 * a Playlist and calling onStartCommand directly; two tests go through the launcher or a
 * PendingIntent. setUp registers a local receiver that logs each service broadcast as
 * "ACTION:value", and tests compare that log. Helpers build playlists from uris, send one start
 * command and then run the looper, or move the main looper's clock forward so tracks can reach
 * their 10000 ms end. The AudioManager shadow shows which audio focus requests were made and
 * abandoned.
 */
package net.mivorio.dev715649.app1008533;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService (played from a screen, then driven directly) and SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The package prefix; broadcast actions are P + "broadcast." + name, and soundboard actions
     * use P + "soundboard.action.".
     */
    private static final String P = "net.mivorio.dev715649.app1008533.";
    private final List<String> log = new ArrayList<>();
    /**
     * Shadow of the system AudioManager, read to see the last focus request and the last one
     * abandoned.
     */
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        // Resets the manager first, so that the receiver is registered with the
        // LocalBroadcastManager of this test's application.
        AppStart.resetBroadcasts();
        final Context app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        final IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        // The filter also lists the DEFAULT category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Logs the first extra present, checked in this order: state, now-playing text,
                // error message, then seek position as a decimal; otherwise an empty value.
                String x = i.getStringExtra(AudioService.EXTRA_STATE);
                x = x != null ? x : i.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                x = x != null ? x : i.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                x = x != null ? x : i.hasExtra(AudioService.EXTRA_SEEK_POSITION) ? "" + i.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0) : "";
                // 10 is the length of "broadcast.", so only the action name remains, e.g.
                // "POSITION_CHANGED:4000" or "TRACK_CHANGED:".
                log.add(i.getAction().substring(P.length() + 10) + ":" + x);
            }
        }, filter);
    }

    private static Playlist playlist(String id, String... uris) {
        final Playlist p = new Playlist();
        p.id = id;
        for (String uri : uris) {
            p.tracks.add(new AudioItem(uri, uri.endsWith("b") ? "" : uri.substring(uri.lastIndexOf('/') + 1),
                    null, uri.endsWith("live") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
        }
        return p;
    }

    /**
     * The playlist may be null, as the soundboard test passes, and is set later.
     */
    private static <T extends AudioService> T service(Class<T> type, Playlist p) {
        final T s = Robolectric.buildService(type).create().get();
        s.setPlaylist(p);
        return s;
    }

    /**
     * Index -1 is sent for actions that take no track; idle(0) then runs the tasks already due
     * without moving the clock.
     */
    private static void send(AudioService s, String action, int index) {
        s.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        idle(0);
    }

    /**
     * Moves the main looper's clock by millis, running each delayed task that falls due, such as a
     * track's end after 10000 ms.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapOnARowPlaysItInTheBoundService() throws Exception {
        final Activity screen = AppStart.open(AppStart.startLauncher(), "Sound Clips");
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        AppStart.settle();
        final AudioService s = AppStart.service(AudioService.class);
        // The log is the failure message, so a failed check shows which broadcasts arrived.
        assertEquals(log.toString(), AudioService.PlaybackState.Playing, s.getState());
        assertEquals("High Beep", s.getNowPlayingText());
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        assertTrue(log.toString(), log.contains("STATE_CHANGED:Playing"));
    }

    @Test
    public void controlsMoveThroughThePlaylist() {
        // The playlist id is a screen class name, and the notification's content intent is
        // expected to open that same class.
        final Playlist p = playlist(Audio568588.class.getName(), "http://h/a", "http://h/b", "http://h/live");
        final AudioService s = service(AudioService.class, p);
        send(s, s.getPlayAction(), 1);
        assertTrue(s.isPlaying());
        assertEquals("http://h/b", s.getNowPlayingText()); // no title: the uri
        assertEquals(10000, s.getDuration());
        // Starting to play requests audio focus.
        assertNotNull(audio.getLastAudioFocusRequest());
        final PendingIntent open = shadowOf(s).getLastForegroundNotification().contentIntent;
        assertEquals(Audio568588.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());

        idle(1000);
        // Seeking at 1000 ms to 4000 is expected to broadcast the new position.
        s.seekTo(4000);
        idle(0);
        assertTrue(log.contains("POSITION_CHANGED:4000"));
        // Pausing is expected to abandon audio focus.
        send(s, s.getPauseAction(), -1);
        assertTrue(s.isPaused());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        idle(1000);
        log.clear();
        send(s, s.getPlayAction(), 1); // the paused track resumes where it was
        assertEquals("[STATE_CHANGED:Playing]", log.toString());
        // Dividing by 100 gives 40, so the position is 4000 to 4099: the second spent paused did
        // not advance it, and resuming kept it.
        assertEquals(40, s.getCurrentPosition() / 100);

        send(s, s.getNextAction(), -1);
        assertEquals(2, p.getCurrentIndex());
        // The stream's title "live" is broadcast, and TRACK_CHANGED carries none of the logged
        // extras, so its value is empty.
        assertTrue(log.containsAll(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:live", "TRACK_CHANGED:")));
        log.clear();
        s.seekTo(100); // a live stream does not seek
        idle(0);
        assertEquals("[]", log.toString());
        send(s, s.getPreviousAction(), -1);
        assertEquals(1, p.getCurrentIndex());
        // Stop ends the track and takes the service out of the foreground.
        send(s, s.getStopAction(), -1);
        assertTrue(s.isStopped());
        assertFalse(s.hasTrack());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        final Playlist p = playlist("x", "http://h/a", "http://h/c");
        final AudioService s = service(AudioService.class, p);
        s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(s, s.getPlayAction(), 1);
        // 10001 ms passes the end of the 10000 ms track; with single-track repeat, index 1 plays
        // again.
        idle(10001);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(s.isPlaying());
        s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With all-track repeat the end of the last track wraps to index 0.
        idle(10001);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(s.isPlaying());
        s.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of index 0 moves to index 1, and the end of that last track
        // stops playback.
        idle(10001);
        assertEquals(1, p.getCurrentIndex());
        idle(10001);
        assertTrue(s.isStopped());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void aTrackThatFailsStopsWithAnError() {
        // setDataSource throws for "bad", so playing it fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://h/bad"), new IOException("x"));
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // "breaks" opens, but the player reports error 1 at 2000 ms; idle(3000) passes that point.
        breaks.scheduleErrorAtOffset(2000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://h/breaks"), breaks);
        final AudioService s = service(AudioService.class, playlist("x", "http://h/bad", "http://h/breaks"));
        send(s, s.getPlayAction(), 0);
        assertTrue(s.isStopped());
        // The error message names the track by its title, which comes from the uri's last segment.
        assertTrue(log.toString(), log.contains("ERROR:Unable to play bad"));
        log.clear();
        send(s, s.getPlayAction(), 1);
        idle(3000);
        assertTrue(s.isStopped());
        assertTrue(log.toString(), log.contains("ERROR:Unable to play breaks"));
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void pendingPlayWaitsForItsPlaylistFile() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Playlist saved = playlist(Audio568588.class.getName(), "http://h/a", "http://h/c");
        // Saves the playlist under the file name that the load intent below reads.
        new Playlist.PlaylistCache(saved).save(app, "Audio568588_playlist.json");
        AppStart.startLauncher();
        final AudioService s = AppStart.service(AudioService.class);
        // The service holds another playlist, so the PLAY for saved.id has to wait for its
        // playlist to load.
        s.setPlaylist(playlist("other", "http://h/z"));
        // the PLAY intent the screen hands the cache for a download that plays when done
        final Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_TITLE, "Pending").putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, Audio568588_PlaylistManager.createLoadIntent(app, "Audio568588_playlist.json"), 0));
        // Sending the PendingIntent starts the service, and settle delivers both the PLAY and the
        // load intent it carries.
        PendingIntent.getService(app, 2, play, 0).send();
        AppStart.settle();
        assertTrue(s.isPlaying());
        assertEquals(saved.id, s.getPlaylist().id);
        assertEquals("c", s.getNowPlayingText());
        // The waiting PLAY's EXTRA_TITLE is broadcast first, before the playlist arrives.
        assertEquals("NOW_PLAYING_TEXT_CHANGED:Pending", log.get(0));

        // an expanded playlist starts a waiting PLAY too; another playlist does not
        s.onStartCommand(play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "y"), 0, 3);
        // A loaded playlist whose id differs from the waiting "y" leaves the PLAY waiting, still
        // showing "Pending".
        AudioService.onPlaylistLoaded(playlist("z", "http://h/z"));
        idle(0);
        assertEquals("Pending", s.getNowPlayingText());
        // The expanded playlist "y" matches, so the PLAY starts its index 1, "y1".
        AudioService.onPlaylistExpanded(playlist("y", "http://h/y0", "http://h/y1"));
        idle(0);
        assertEquals("y1", s.getNowPlayingText());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        final AudioService s = service(AudioService.class, playlist("x", "http://h/a"));
        send(s, s.getPlayAction(), 0);
        // The listener given with the last focus request stands in for the system's focus changes.
        final AudioManager.OnAudioFocusChangeListener system =
                audio.getLastAudioFocusRequest().listener;
        // A transient loss pauses without abandoning focus, so the later gain can resume.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(s.isPaused());
        assertNull(audio.getLastAbandonedAudioFocusRequest());
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(s.isPlaying());
        // A permanent loss pauses and also abandons focus.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(s.isPaused());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void soundboardActions() {
        final String a = P + "soundboard.action.";
        final Playlist p = playlist("sb", "http://h/a", "http://h/c");
        final SoundboardService s = service(SoundboardService.class, null);
        // The URL action plays the intent's data uri under the EXTRA_TITLE title, with no playlist
        // set.
        s.onStartCommand(new Intent(a + "URL", Uri.parse("http://h/bell.mp3")).putExtra(AudioService.EXTRA_TITLE, "Bell"), 0, 1);
        idle(1000);
        assertTrue(s.isPlaying());
        assertEquals("Bell (playing)", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // The soundboard asks for transient focus that lets other audio duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        // The noisy broadcast is sent app-wide, not through the local manager, and it pauses the
        // sound.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        idle(0);
        assertTrue(s.isPaused());
        assertTrue(s.getCurrentPosition() < 100); // a soundboard pause rewinds
        // PLAY_IF_PAUSED resumes only from pause; PAUSE_IF_PLAYING pauses only while playing.
        send(s, a + "PLAY_IF_PAUSED", -1);
        assertTrue(s.isPlaying());
        send(s, a + "PAUSE_IF_PLAYING", -1);
        assertTrue(s.isPaused());

        s.setPlaylist(p);
        send(s, a + "PLAY", 0);
        idle(2000);
        send(s, a + "PLAY", 0); // playing again restarts the sound
        assertTrue(s.getCurrentPosition() < 100);
        idle(2000);
        // REWIND puts the playing sound back near 0.
        send(s, a + "REWIND", -1);
        assertTrue(s.getCurrentPosition() < 100);
        // SKIP moves from index 0 to index 1, titled "c".
        send(s, a + "SKIP", -1);
        assertEquals("c", s.getNowPlayingText());
        idle(10001); // the end of a sound stops: no next one
        assertTrue(s.isStopped());
        // When the sound ends the soundboard stops and stays on index 1.
        assertEquals(1, p.getCurrentIndex());
        send(s, a + "PLAY", 1);
        // STOP after a new PLAY stops the service again.
        send(s, a + "STOP", -1);
        assertTrue(s.isStopped());
    }
}

/*
 * Runs each test once per launcher title and screen class from screens(), opening the screen from
 * the launcher through AppStart and driving it with clicks, menu items and AppStart.settle(). Each
 * test checks both the views and the AudioService instance that AppStart keeps. A loopback
 * HttpServer, set as the http proxy, answers the feed requests, counts them in feedRequests, and
 * answers whatever feedBody holds, with a 500 when it is null. Every media source reports a 10000
 * ms length. Each screen goes into opened, so tearDown can close them all before it clears the
 * proxy and stops the server.
 */
package net.mivorio.dev715649.app1008533;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The four audio screens, each opened from the launcher: one body runs over all four. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The name pattern "{0}" labels each run with its launcher title, such as "Sound Clips 2".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each pair is a launcher row title and a simple class name; the constructor prefixes the
        // test's own package to the class name.
        return Arrays.asList(new Object[][] {{"Sound Clips", "Audio568588"}, {"Sound Clips 2", "Audio568589"},
                {"Radio and Podcasts", "Audio568591"}, {"Radio and Podcasts 2", "Audio568593"}});
    }

    private static String episode(String title) {
        return "<item><title>" + title + "</title><description>About " + title + "</description><enclosure url=\""
                + "http://podcast.example.org/" + title.replace(' ', '_') + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    /** The podcast feed the 91/93 arrays name, served on loopback. */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
            + episode("Episode One") + episode("Episode Two") + "</channel></rss>";

    private final String title;
    private final String screenClass;
    private final List<String> tracks;
    /**
     * True for the two radio screens, whose playlists are expected to include the feed's episodes
     * and to ask the server once.
     */
    private final boolean feed;
    /**
     * Every screen a test opened, restarted or recreated, so that tearDown closes each one.
     */
    private final List<Activity> opened = new ArrayList<>();
    /**
     * Counts every request the server answers, whatever its path or status, so an unchanged count
     * proves the app asked nothing.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread swaps it; null
     * makes the feed fail.
     */
    private volatile String feedBody = FEED;
    private HttpServer server;

    public AudioScreenTest(String title, String screen) {
        this.title = title;
        this.screenClass = AudioScreenTest.class.getPackage().getName() + "." + screen;
        // Only these two class names count as feed screens; every other screen expects the array
        // tracks alone.
        feed = screen.equals("Audio568591") || screen.equals("Audio568593");
        // Feed screens expect their two array tracks first and then the feed's two episodes in
        // feed order.
        tracks = feed ? Arrays.asList("Station Ident", "Live Radio", "Episode One", "Episode Two")
                : Arrays.asList("Low Beep", "High Beep", "Quiet Moment");
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from getAddress() for
        // the proxy setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is served only for the path /feed.xml and only while feedBody is set; any
            // other path gets a 500.
            final String body = exchange.getRequestURI().getPath().equals("/feed.xml") ? feedBody : null;
            feedRequests.incrementAndGet();
            // A length of -1 sends the 500 with no body; the 200 length uses char count, which
            // matches the byte count for this ASCII feed.
            exchange.sendResponseHeaders(body != null ? 200 : 500, body != null ? body.length() : -1);
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes("UTF-8"));
            }
            exchange.close();
        });
        server.start();
        // With these properties plain http requests from the app go through the loopback server
        // whatever host they name; the handler then sees the full url and matches on its path
        // alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // MediaInfo(10000, 0) gives every source a 10000 ms length and no preparation delay, which
        // is why the seek bar's max is 10000 and the total time reads 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        // Includes screens that restart already closed; close skips those that are destroyed.
        for (Activity screen : opened) {
            close(screen);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Opens the screen from the launcher. */
    private Activity open() throws Exception {
        // startLauncher clears AppStart's service controllers, so each test starts with a fresh
        // AudioService.
        final Activity screen = opened(AppStart.open(AppStart.startLauncher(), title));
        // Fails at once if the launcher row opened a different class than this run expects.
        assertEquals(screenClass, screen.getClass().getName());
        return screen;
    }

    /** Closes the screen and starts it again, the audio service still running; extras go to the new start. */
    private Activity restart(Activity screen, Intent extras) throws Exception {
        // The old screen is destroyed before the new one starts; AppStart.start does not clear the
        // services, so the same AudioService keeps its state.
        close(screen);
        // Copies the given intent's extras and action, then points it at this run's screen class.
        return opened(AppStart.start(new Intent(extras).setClassName(screen, screenClass)));
    }

    private Activity opened(Activity screen) {
        opened.add(screen);
        return screen;
    }

    /** Stops and destroys the screen, as leaving it does. */
    private static void close(Activity screen) {
        // The activity's own controller drives pause, stop and destroy, so the screen sees the
        // same callbacks as when it is left.
        if (!screen.isDestroyed()) {
            ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(screen), "controller")).pause().stop().destroy();
        }
    }

    /** The list's row at this position, the list laid out so that every row is there. */
    private static View row(Activity screen, int position) {
        // The list is measured and laid out by hand because the test never attaches it to a real
        // window.
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The 2000 px height is enough for every row of these playlists;
        // findViewHolderForAdapterPosition returns null for rows that were not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles the list's rows show. */
    private static List<String> rows(Activity screen) {
        final List<String> titles = new ArrayList<>();
        // The adapter's count, not the child count, decides how many rows are read.
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(text(row(screen, i), R.id.title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Settling afterwards delivers any service the click started and runs what the app posted to
     * the main looper.
     */
    private static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        AppStart.settle();
    }

    private static void tap(Activity screen, int position) throws Exception {
        row(screen, position).performClick();
        AppStart.settle();
    }

    /**
     * The screen's menu lives on its Toolbar, so menu items are looked up there.
     */
    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The playing track's title, checked in the service and in the screen. */
    private static void assertPlaying(Activity screen, AudioService service, String track) {
        // The title text serves as the failure message, so a failed check shows what the screen
        // displayed.
        assertTrue(text(screen, R.id.track_title), service.isPlaying());
        assertEquals(track, service.getCurrentItem().title);
        assertEquals(track, text(screen, R.id.track_title));
        // While playing, the pause button shows and the play button is hidden; assertions
        // elsewhere expect the reverse when paused or stopped.
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
    }

    @Test
    public void showsThePlaylistAndOnTheNextStartPlaysTheLaunchingIntentsTrack() throws Exception {
        final Activity screen = open();
        assertEquals(tracks, rows(screen));
        // The first open fetches the feed once on feed screens and never on array screens.
        assertEquals(feed ? 1 : 0, feedRequests.get());

        // The next start reads the playlist file the expansion saved (the feed is not asked again),
        // and plays the track the launching intent names.
        feedBody = null;
        // The AutoPlayTrack extra asks for row 1, e.g. "High Beep" on the clip screens or "Live
        // Radio" on the radio screens.
        final Activity again = restart(screen, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(tracks, rows(again));
        // feedBody is null now, so a new request would still raise the count; the unchanged value
        // shows the playlist file was used.
        assertEquals(feed ? 1 : 0, feedRequests.get());
        assertPlaying(again, AppStart.service(AudioService.class), tracks.get(1));

        // Paused, then recreated by a rotation: the launching intent's track is not played again.
        click(again, R.id.pause);
        // recreate() destroys and rebuilds the activity like a rotation, with the same launching
        // intent still attached.
        final Activity rotated = opened(((ActivityController<?>) ReflectionHelpers.getField(shadowOf(again), "controller"))
                .recreate().get());
        AppStart.settle();
        // The rebuilt screen must not replay the AutoPlayTrack row, so the service stays paused.
        assertTrue(AppStart.service(AudioService.class).isPaused());
        assertTrue(shown(rotated, R.id.play));
    }

    @Test
    public void playsRowsAndFollowsTheControlsAndTheServiceBroadcasts() throws Exception {
        final Activity screen = open();
        final AudioService service = AppStart.service(AudioService.class);
        // A track that can seek, then the one after it.
        final int first = tracks.size() - 2;
        // first is the second-to-last row and second is the last, e.g. "High Beep" then "Quiet
        // Moment", or "Episode One" then "Episode Two" on feed screens.
        final int second = first + 1;
        tap(screen, first);
        assertPlaying(screen, service, tracks.get(first));
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The max comes from the 10000 ms media length set in setUp.
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(screen, R.id.time_total));

        // While playing the seek bar and the time follow the player; a drag seeks the player.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // After three seconds of looper time the progress is at least 2000, which leaves slack for
        // how often the screen polls the player.
        assertTrue(seekBar.getProgress() >= 2000);
        // TimeFormat.format supplies the expected text, so the label must match whatever progress
        // the bar holds.
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(screen, R.id.time_current));
        // Calls ProgressBar's setProgressInternal(6000, fromUser true, animate false), so the
        // bar's listener sees a user drag to 6000 ms.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seekBar, "setProgressInternal",
                ReflectionHelpers.ClassParameter.from(int.class, 6000),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        ShadowLooper.idleMainLooper();
        // 6000 ms divided by 1000 gives 6, so the drag moved the player to the 6-second mark.
        assertEquals(6, service.getCurrentPosition() / 1000);
        assertEquals("0:06", text(screen, R.id.time_current));

        // Paused, the service rewinds (as its REWIND action does): the seek bar follows its broadcast.
        screen.findViewById(R.id.pause).performClick();
        // The rewind reaches the service as a started intent, not through the screen, so only its
        // broadcast can move the seek bar.
        screen.startService(new Intent(AudioService.ACTION_REWIND, null, screen, AudioService.class));
        AppStart.settle();
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        // Rewinding to 0 puts the bar at 0 and the label at 0:00 while the service stays paused.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        click(screen, R.id.play);
        assertPlaying(screen, service, tracks.get(first));

        // next and prev each step one row from first, and the service's current item and the shown
        // title both follow.
        click(screen, R.id.next);
        assertPlaying(screen, service, tracks.get(second));
        click(screen, R.id.prev);
        assertPlaying(screen, service, tracks.get(first));

        // The notification names the track; it opens this screen again, which shows the playing track.
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's EXTRA_TEXT carries the playing track's title.
        assertEquals(tracks.get(first), notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's saved intent becomes the extras of the restart, as a tap on the
        // notification would.
        final Activity again = restart(screen, shadowOf(notification.contentIntent).getSavedIntent());
        assertPlaying(again, service, tracks.get(first));
        // The new screen reads the duration of the track already playing, without the track being
        // started again.
        assertEquals("0:10", text(again, R.id.time_total));

        // Stop is chosen from the toolbar menu rather than by a button.
        again.onOptionsItemSelected(menu(again).findItem(R.id.stop));
        AppStart.settle();
        assertTrue(service.isStopped());
        // After stop the title is empty, the time reads 0:00, the bar is at 0 and play shows.
        assertEquals("", text(again, R.id.track_title));
        assertEquals("0:00", text(again, R.id.time_current));
        assertEquals(0, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(again, R.id.play));

        // A track the player cannot open shows the service's error as the title.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        // The provider now gives no media info for any source, so row 0 fails to play.
        tap(again, 0);
        assertTrue(service.isStopped());
        // The error text, "Unable to play " plus the row title, replaces the track title.
        assertEquals("Unable to play " + tracks.get(0), text(again, R.id.track_title));
        assertTrue(shown(again, R.id.play));
    }

    @Test
    public void keepsShuffleAndRepeatModesAcrossARestart() throws Exception {
        final Activity screen = open();
        final ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        final ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The play button's color filter serves as the active tint; both indicators start with a
        // different one.
        final ColorFilter active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(active, shuffle.getColorFilter());
        assertNotEquals(active, repeat.getColorFilter());

        // Menu choices are fed straight to onOptionsItemSelected, with no click on the menu view.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_single));
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(active, repeat.getColorFilter());
        // Single-track repeat is shown by the repeat-one drawable, checked through the resource id
        // it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        final AudioService service = AppStart.service(AudioService.class);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The rows show the shuffled order: a tapped row plays the track it shows.
        final String shown = text(row(screen, 0), R.id.title);
        // With shuffle on, row 0 may hold any track, and tapping it must play the title that row
        // shows.
        tap(screen, 0);
        assertPlaying(screen, service, shown);

        // The indicator steps on to the next repeat mode.
        repeat.performClick();
        // One tap on the indicator moves single-track repeat on to all tracks and announces it in
        // a toast.
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // An empty intent restarts the screen, which must read both modes back from the running
        // service.
        final Activity again = restart(screen, new Intent());
        assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(active, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void refreshesThePlaylistShowingProgress() throws Exception {
        // Both kinds of screen are opened, but only feed screens go on to test refreshing.
        final Activity screen = open();
        if (!feed) {
            // A playlist of the arrays alone offers no refresh.
            assertNull(menu(screen).findItem(R.id.refresh));
            return;
        }
        // Episode Three goes before </channel>, so it is expected as the last row after the
        // refresh.
        feedBody = FEED.replace("</channel>", episode("Episode Three") + "</channel>");
        final List<String> refreshed = new ArrayList<>(tracks);
        refreshed.add("Episode Three");
        refresh(screen);
        assertEquals(refreshed, rows(screen));

        // A feed that fails ends the progress too, and the list stays.
        feedBody = null;
        // The 500 answer must still end the progress view, and the rows from the last good refresh
        // stay.
        refresh(screen);
        assertEquals(refreshed, rows(screen));
    }

    @Test
    public void leavesTheServiceToTheScreenWhosePlaylistItHolds() throws Exception {
        final Activity screen = open();
        final AudioService service = AppStart.service(AudioService.class);
        // The tap hands the service this screen's playlist, so the service is playing row 0 when
        // the screen closes.
        tap(screen, 0);
        close(screen);
        // A screen of the other kind, whose tracks differ: the service plays none of its playlist.
        final Activity other = opened(AppStart.start(new Intent().setClassName(screen,
                feed ? Audio568588.class.getName() : Audio568591.class.getName())));
        // The other screen shows "No track" because the service's playlist is not its own.
        assertEquals("No track", text(other, R.id.track_title));
        // The seek bar is disabled while the service plays another screen's playlist.
        assertFalse(other.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(other, R.id.play));
        // next on this screen leaves the service on the first screen's row 0 and leaves the title
        // at "No track".
        click(other, R.id.next);
        assertEquals(tracks.get(0), service.getCurrentItem().title);
        assertEquals("No track", text(other, R.id.track_title));
        // Its play button hands the service its own playlist, at the track next selected.
        click(other, R.id.play);
        // Play hands the service this screen's own list, and the track expected is that list's
        // first row.
        assertPlaying(other, service, feed ? "Low Beep" : "Station Ident");
    }

    /** Refresh from the menu: progress shows until the manager is done. */
    private static void refresh(Activity screen) throws Exception {
        // The item is looked up again on each call, because a refresh swaps its action view.
        final MenuItem item = menu(screen).findItem(R.id.refresh);
        screen.onOptionsItemSelected(item);
        // A ProgressBar shows in the action view while the refresh runs, and settling clears it
        // back to null.
        assertTrue(item.getActionView() instanceof ProgressBar);
        AppStart.settle();
        assertNull(item.getActionView());
    }
}

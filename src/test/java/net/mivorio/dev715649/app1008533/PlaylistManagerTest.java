/*
 * Robolectric tests of the four playlist manager services, each reached through an M row that
 * holds method references to its static playlist accessors, readStatus and createLoadIntent. A
 * loopback HttpServer, set as the HTTP proxy, serves FEED only for the exact feed URL and answers
 * 500 to anything else or while failFeed is set. The arrived and release latches let a test catch
 * a feed fetch in progress. One receiver records every manager's broadcasts as "NAME STATUS". Jobs
 * are delivered through AppStart.deliver in run(), or by calling onHandleIntent directly in
 * handle() when a test needs control over ordering. setUp clears each manager's current playlist,
 * so state left by one test does not reach the next.
 */
package net.mivorio.dev715649.app1008533;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The four playlist managers (LOAD, EXPAND, SAVE, CANCEL, their broadcasts and persisted status)
 * and the playlist rules they rest on. The podcast feed is served on loopback through the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extras prefix is the same for every manager; only the action and broadcast names carry
     * the manager's own prefix.
     */
    private static final String X = "net.mivorio.dev715649.app1008533.PlaylistManager.extra.";
    /**
     * The third item has no enclosure, and the titles the tests expect leave it out.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Pod</title>"
            + "<item><title>Episode One</title><description>First</description>"
            + "<enclosure url=\"http://podcast.example.org/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode Two</title><enclosure url=\"http://podcast.example.org/2.mp3\"/></item>"
            + "<item><title>No Audio</title></item></channel></rss>";

    /** One manager with the names its screen calls it by. */
    private static final class M {
        final Class<? extends IntentService> type;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;
        final BiFunction<Context, String, Intent> createLoadIntent;
        /**
         * In the order files, titles, descriptions, track types, which expand() relies on for the
         * four resource-id extras.
         */
        final int[] arrays;
        /**
         * True for the two managers whose expansion fetches the podcast feed.
         */
        final boolean feed;
        final String prefix;

        M(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> createLoadIntent,
                boolean feed, int... arrays) {
            this.type = type;
            this.set = set;
            this.get = get;
            this.status = status;
            this.createLoadIntent = createLoadIntent;
            this.feed = feed;
            this.arrays = arrays;
            // For example Audio568588_PlaylistManager gives
            // "net.mivorio.dev715649.app1008533.Audio568588.PlaylistManager".
            prefix = "net.mivorio.dev715649.app1008533." + type.getSimpleName().replace("_", ".");
        }
    }

    /**
     * Entries 2 and 3 are the feed managers, and the stale-feed test picks them by index.
     */
    private static final M[] MANAGERS = {
        new M(Audio568588_PlaylistManager.class, Audio568588_PlaylistManager::setCurrentPlaylist,
                Audio568588_PlaylistManager::getCurrentPlaylist, Audio568588_PlaylistManager::readStatus,
                Audio568588_PlaylistManager::createLoadIntent, false,
                R.array.Audio568588_track_files, R.array.Audio568588_track_titles,
                R.array.Audio568588_track_descriptions, R.array.Audio568588_track_types),
        new M(Audio568589_PlaylistManager.class, Audio568589_PlaylistManager::setCurrentPlaylist,
                Audio568589_PlaylistManager::getCurrentPlaylist, Audio568589_PlaylistManager::readStatus,
                Audio568589_PlaylistManager::createLoadIntent, false,
                R.array.Audio568589_track_files, R.array.Audio568589_track_titles,
                R.array.Audio568589_track_descriptions, R.array.Audio568589_track_types),
        new M(Audio568591_PlaylistManager.class, Audio568591_PlaylistManager::setCurrentPlaylist,
                Audio568591_PlaylistManager::getCurrentPlaylist, Audio568591_PlaylistManager::readStatus,
                Audio568591_PlaylistManager::createLoadIntent, true,
                R.array.Audio568591_track_files, R.array.Audio568591_track_titles,
                R.array.Audio568591_track_descriptions, R.array.Audio568591_track_types),
        new M(Audio568593_PlaylistManager.class, Audio568593_PlaylistManager::setCurrentPlaylist,
                Audio568593_PlaylistManager::getCurrentPlaylist, Audio568593_PlaylistManager::readStatus,
                Audio568593_PlaylistManager::createLoadIntent, true,
                R.array.Audio568593_track_files, R.array.Audio568593_track_titles,
                R.array.Audio568593_track_descriptions, R.array.Audio568593_track_types),
    };

    private Application app;
    private HttpServer server;
    /**
     * Read on the server's thread, which is why the latches and this flag are volatile.
     */
    private volatile boolean failFeed;
    /**
     * arrived is counted down by each request. release defaults to zero, so the server answers at
     * once unless a test gives it a count.
     */
    private volatile CountDownLatch arrived = new CountDownLatch(1);
    private volatile CountDownLatch release = new CountDownLatch(0);
    private final List<String> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String status = intent.getStringExtra(X + "STATUS");
            // The greedy pattern removes everything up to the last "broadcast.", so a NOT_LOADED
            // broadcast with status STALE is stored as "PLAYLIST_NOT_LOADED STALE".
            got.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.resetBroadcasts();
        final IntentFilter filter = new IntentFilter();
        for (M m : MANAGERS) {
            // Clears the static playlist of each manager before the test, and the filter gains
            // that manager's five broadcast names.
            m.set.accept(null);
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + ".broadcast." + name);
            }
        }
        // An intent whose categories are not all in the filter is not delivered, so the filter
        // lists the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Counting down before waiting tells a test that the request has reached the server
            // while the response is still held back.
            arrived.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the handler then goes on to answer.
                Thread.currentThread().interrupt();
            }
            final byte[] body = FEED.getBytes("UTF-8");
            // Proxied requests carry the absolute URL, so the whole URL is compared, and only the
            // feed URL gets the RSS body.
            if (failFeed || !"http://podcast.example.org/feed.xml".equals(exchange.getRequestURI().toString())) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        AppStart.resetBroadcasts();
    }

    private Intent intent(M m, String action) {
        // An explicit intent for the manager's class, with an action such as
        // "<prefix>.action.LOAD".
        return new Intent(m.prefix + ".action." + action, null, app, m.type);
    }

    private Intent expand(M m, String filename) {
        // Passes all four resource ids and asks for a save after expanding, which is why a
        // successful expand yields both EXPANDED and SAVED.
        return intent(m, "EXPAND").putExtra(X + "FILES_RES_ID", m.arrays[0]).putExtra(X + "TITLES_RES_ID", m.arrays[1])
                .putExtra(X + "DESCRIPTIONS_RES_ID", m.arrays[2]).putExtra(X + "TRACK_TYPES_RES_ID", m.arrays[3])
                .putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(M m, String filename, Long maxAge) {
        final Intent intent = intent(m, "LOAD").putExtra(X + "FILENAME", filename);
        // With a null maxAge the extra is left out and the manager's default limit applies.
        return maxAge == null ? intent : intent.putExtra(X + "MAX_AGE_MILLISECS", (long) maxAge);
    }

    /** The broadcasts one job sends, as "NAME STATUS". */
    private List<String> run(Intent intent) throws Exception {
        // got is reused by every job, so it is cleared first, and a copy is returned after the
        // main looper has delivered the local broadcasts.
        got.clear();
        AppStart.deliver(intent);
        ShadowLooper.idleMainLooper();
        return new ArrayList<>(got);
    }

    /**
     * Calls the protected onHandleIntent by reflection, so the job runs on the calling thread
     * against an instance the test has already prepared. getDeclaredMethod looks only in the
     * concrete class, and any reflection failure fails the test.
     */
    private static void handle(IntentService service, Intent intent) {
        try {
            final Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The template a screen hands over before EXPAND: id and asset folder, no tracks. */
    private static Playlist template() {
        return new Playlist.PlaylistBuilder("screen.id", "screen/folder").build();
    }

    private static List<String> titles(Playlist playlist) {
        final List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    /**
     * Feed managers expect two fixed tracks followed by the feed's two audio episodes; the others
     * expect three fixed tracks.
     */
    private static List<String> expected(M m) {
        return m.feed ? Arrays.asList("Station Ident", "Live Radio", "Episode One", "Episode Two")
                : Arrays.asList("Low Beep", "High Beep", "Quiet Moment");
    }

    /** A playlist file as SAVE writes it, with one track, saved at the given time. */
    private void writePlaylistFile(String filename, long timestamp, String id, String track) throws Exception {
        final Playlist playlist = template();
        playlist.id = id;
        playlist.tracks.add(new AudioItem("http://podcast.example.org/0.mp3", track, null, AudioItem.TrackType.FILE));
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void screenRefetchesTheFeedWhenItsSavedPlaylistIsStale() throws Exception {
        final Activity launcher = AppStart.startLauncher();
        for (M m : new M[] {MANAGERS[2], MANAGERS[3]}) {
            // For example Audio568591_PlaylistManager gives the screen class name, which is the id
            // stored in the file, and the file "Audio568591_playlist.json".
            final String screenClass = m.type.getName().replace("_PlaylistManager", "");
            // Saved 25 hours ago, so the screen must treat the file as stale.
            writePlaylistFile(m.type.getSimpleName().replace("_PlaylistManager", "_playlist.json"),
                    System.currentTimeMillis() - 25 * 3_600_000L, screenClass, "Old Episode");
            final Activity screen = AppStart.open(launcher, m == MANAGERS[2] ? "Radio and Podcasts" : "Radio and Podcasts 2");
            assertEquals(screenClass, screen.getClass().getName());
            final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            final List<String> rows = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                rows.add(adapter.getItem(i).title);
            }
            // The rows come from the fetched feed and not from "Old Episode", and the manager ends
            // in SAVED.
            assertEquals(expected(m), rows);
            assertEquals(PlaylistStatus.SAVED, m.status.apply(screen));
        }
    }

    @Test
    public void expandSavesAndLoadBringsTheSamePlaylistBack() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (M m : MANAGERS) {
            // A PLAY that waits for this playlist starts with the expanded one.
            final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            audio.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, "screen.id")
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0,
                            m.createLoadIntent.apply(app, "pl.json"), 0)), 0, 1);
            m.set.accept(template());
            assertEquals(m.type.getSimpleName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(m, "pl.json")));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
            final Playlist expanded = m.get.get();
            assertEquals(expected(m), titles(expanded));
            // After the expand, the waiting player holds the expanded tracks.
            assertEquals(expected(m), titles(audio.getPlaylist()));
            audio.onDestroy();
            m.set.accept(null);
            // Loaded right after saving with a 60 s limit, so the file counts as FRESH.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(m, "pl.json", 60_000L)));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            final Playlist loaded = m.get.get();
            assertEquals("screen.id", loaded.id);
            assertEquals("screen/folder", loaded.folder);
            assertEquals(expected(m), titles(loaded));
            // Each track comes back the same as after expanding, including its description.
            for (int i = 0; i < loaded.size(); i++) {
                assertTrue(AudioItem.areSame(expanded.getItem(i), loaded.getItem(i)));
                assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
            }
            if (m.feed) {
                // Index 3 is Episode Two, index 1 is the live stream, and cached downloads are
                // offered only for feed episodes.
                assertEquals("http://podcast.example.org/2.mp3", loaded.getUri(3));
                assertTrue(loaded.getItem(1).type.isLiveStream());
                assertTrue(loaded.getItem(3).isCacheable());
            } else {
                assertTrue(loaded.getItem(0).isAsset());
            }
        }
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndBroken() throws Exception {
        final long hour = 3_600_000L;
        for (M m : MANAGERS) {
            final String name = m.type.getSimpleName();
            writePlaylistFile("p.json", System.currentTimeMillis() - 25 * hour, "screen.id", "Saved");
            // Without the extra the limit is one day.
            assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(m, "p.json", null)));
            assertEquals(PlaylistStatus.STALE, m.status.apply(app));
            assertNull(m.get.get());
            // createLoadIntent (the notification's reload) accepts any age.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(m.createLoadIntent.apply(app, "p.json")));
            assertEquals("Saved", m.get.get().getItem(0).title);
            // A timestamp an hour in the future is reported STALE even with a 48 hour limit.
            writePlaylistFile("p.json", System.currentTimeMillis() + hour, "screen.id", "Saved");
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(m, "p.json", 48 * hour)));
            try (OutputStream out = app.openFileOutput("p.json", Context.MODE_PRIVATE)) {
                // A truncated JSON object, which cannot be read as a playlist.
                out.write("{\"timestamp\": 1".getBytes("UTF-8"));
            }
            // A file that is no playlist: NOT_LOADED, so the screen expands anew.
            assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(m, "p.json", 0L)));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(m, "none.json", 0L)));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));
            // An empty filename gives an ERROR broadcast, not NOT_LOADED.
            assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(load(m, "", 0L)));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
            m.set.accept(null);
        }
    }

    @Test
    public void expandAndSaveErrorsBroadcastTheirStatus() throws Exception {
        for (M m : MANAGERS) {
            final String name = m.type.getSimpleName();
            // No template playlist is set at this point, so expanding fails.
            assertEquals(name, Arrays.asList("ERROR ERROR_EXPANDING"), run(expand(m, "e.json")));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status.apply(app));
            // With no current playlist there is nothing to save.
            assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent(m, "SAVE").putExtra(X + "FILENAME", "e.json")));
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(app));
            m.set.accept(template());
            // Even with a playlist, an empty filename cannot be saved.
            assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent(m, "SAVE").putExtra(X + "FILENAME", "")));
            if (m.feed) {
                // The feed request gets 500. The expand fails, and the current playlist stays the
                // very same object.
                failFeed = true;
                final Playlist source = m.get.get();
                assertEquals(name, Arrays.asList("ERROR ERROR_EXPANDING"), run(expand(m, "e.json")));
                assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status.apply(app));
                assertSame(source, m.get.get());
                failFeed = false;
            }
            // None of the failed jobs left e.json behind.
            assertFalse(app.getFileStreamPath("e.json").exists());
            m.set.accept(null);
        }
    }

    @Test
    public void cancelEndsTheJobWithOneBroadcast() throws Exception {
        for (M m : MANAGERS) {
            final String name = m.type.getSimpleName();
            // A CANCEL reaches the instance first: its later EXPAND and LOAD end cancelled.
            IntentService service = Robolectric.buildIntentService(m.type).create().get();
            service.onStartCommand(intent(m, "CANCEL"), 0, 1);
            m.set.accept(template());
            got.clear();
            handle(service, expand(m, "c.json"));
            ShadowLooper.idleMainLooper();
            assertEquals(name, Arrays.asList("ERROR CANCELLED_EXPANDING"), got);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
            // A valid, fresh file, so a LOAD that ran normally would succeed; it ends cancelled
            // instead.
            writePlaylistFile("c.json", System.currentTimeMillis(), "screen.id", "Saved");
            got.clear();
            handle(service, load(m, "c.json", 0L));
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), got);
            service.onDestroy();
            if (m.feed) {
                // A CANCEL while the feed is being fetched.
                app.deleteFile("c.json");
                // arrived lets the test wait until the fetch is under way, and release holds the
                // feed back until the cancel has been sent.
                arrived = new CountDownLatch(1);
                release = new CountDownLatch(1);
                final IntentService running = Robolectric.buildIntentService(m.type).create().get();
                // The job runs on its own thread because handle() blocks while the server holds
                // the response.
                final Thread worker = new Thread(() -> handle(running, expand(m, "c.json")));
                got.clear();
                worker.start();
                assertTrue(arrived.await(5, TimeUnit.SECONDS));
                assertEquals(PlaylistStatus.EXPANDING, m.status.apply(app));
                running.onStartCommand(intent(m, "CANCEL"), 0, 1);
                // The feed then arrives complete, yet the job still ends CANCELLED_EXPANDING and
                // writes no file.
                release.countDown();
                worker.join(5000);
                ShadowLooper.idleMainLooper();
                assertEquals(name, Arrays.asList("ERROR CANCELLED_EXPANDING"), got);
                assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
                assertFalse(app.getFileStreamPath("c.json").exists());
                running.onDestroy();
            }
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndRepeatAllWrapsBack() {
        final Playlist playlist = template();
        for (String uri : new String[] {"a", "b", "c", "d"}) {
            playlist.tracks.add(new AudioItem(uri, uri, null, AudioItem.TrackType.ASSET));
        }
        // "b" is current, and ten shuffles in a row must leave it current.
        playlist.setCurrentIndex(1);
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertEquals("b", playlist.getCurrentItem().uri);
        }
        playlist.setCurrentIndex(0);
        // With repeat-all, stepping back from the first track wraps to the last one, "d".
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertSame(playlist.getItem(3), playlist.previous());
    }
}

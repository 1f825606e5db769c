/*
 * Robolectric tests, run once for each of two podcast screens, that drive a screen's context menu
 * and follow an episode through download, playback from its file, restart and deletion, as well as
 * through offline, failed and cancelled downloads. A loopback HttpServer is made the HTTP proxy,
 * so the feed and episode requests land in serve(). serve() can hold back the second half of
 * One.mp3 on the gate latch, which leaves a download half finished. A local broadcast receiver
 * records the cache and downloader broadcasts in events and copies the progress out of the
 * download notification. Each menu action is followed by AppStart.settle before the test checks
 * state.
 */
package net.mivorio.dev715649.app1008533;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screens that list the podcast feed: their context menu items 11 to 19 cache an
 * episode (AudioCacheService, FileDownloader, FileFetcher), keep it across a restart (AudioCacheSaver,
 * AudioCacheLoader), play it from the cache and delete it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest {

    /**
     * Each row holds the screen title that AppStart.open looks for and the prefix of that screen's
     * own cache file. The name pattern puts the title into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio and Podcasts", "Audio568591"}, {"Radio and Podcasts 2", "Audio568593"}});
    }

    /**
     * Stripped from broadcast actions, so events holds short names such as
     * "FileDownloader.broadcast.PROGRESS".
     */
    private static final String P = "net.mivorio.dev715649.app1008533.";
    private static final String ONE = "http://podcast.example.org/One.mp3";
    /** Five MB: the downloader reports progress every 2 MB. */
    private static final int SIZE = 5 << 20;

    /**
     * Builds one RSS item whose enclosure URL ends in the given name, so episode("One") points at
     * ONE.
     */
    private static String episode(String name) {
        return "<item><title>Episode " + name + "</title><enclosure url=\"http://podcast.example.org/" + name
                + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    /** One episode is served, one is missing (404), one is a web page. */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
            + episode("One") + episode("Two") + episode("Three") + "</channel></rss>";

    private final String title;
    private final String oldCacheFile;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short action names in arrival order; each ERROR entry carries the extra's text after a
     * colon.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every data source the media player shadow is asked about, so the last entry is what was
     * played most recently.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Counts requests for One.mp3, which shows whether playback after a restart fetched the
     * episode again.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    /** Holds the episode's second half back until opened. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Set from the notification on each PROGRESS broadcast; zero until the first report, which the
     * cancel test polls for.
     */
    private long progress;
    private long progressMax;
    private HttpServer server;
    private BroadcastReceiver receiver;
    private Activity launcher;
    private Activity screen;

    public CacheTest(String title, String screen) {
        this.title = title;
        // For example "Audio568591" gives "Audio568591_cache.dat", the per-screen file that the
        // first test plants for the merge.
        oldCacheFile = screen + "_cache.dat";
    }

    @Before
    public void setUp() throws Exception {
        // A fresh process: no cache maps of earlier tests.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Port 0 lets the system pick a free port, and the second argument 0 leaves the backlog at
        // its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // The JVM's default proxy selector reads these properties, so plain-http connections to
        // podcast.example.org go to this server, and the request path is /feed.xml, /One.mp3 and
        // so on.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Every media source reports a 10 000 ms duration, and each prepared source is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
    }

    /**
     * The feed gets 200 with RSS, Three.mp3 gets 200 with an HTML page, and One.mp3 gets 200 with
     * a 5 MB audio body. Any other path, Two.mp3 included, gets 404 with length -1, meaning no
     * body.
     */
    private void serve(HttpExchange exchange) {
        try {
            final String path = exchange.getRequestURI().getPath();
            final OutputStream out = exchange.getResponseBody();
            if (path.equals("/feed.xml") || path.equals("/Three.mp3")) {
                final byte[] body = (path.equals("/feed.xml") ? FEED : "<html></html>").getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", path.equals("/feed.xml") ? "application/rss+xml" : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } else if (path.equals("/One.mp3")) {
                downloads.incrementAndGet();
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SIZE);
                // Sends 2.5 MB and flushes it, so the client can read past the first 2 MB progress
                // point before the gate.
                out.write(new byte[SIZE / 2]);
                out.flush();
                // With the default zero count this returns at once; with a count of one the
                // response stalls here for up to 10 s until the test counts down.
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[SIZE / 2]);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    @After
    public void tearDown() {
        // Releases any serve thread still parked on the gate before the server is stopped.
        gate.countDown();
        close();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // launcher is set only by open(), so the cache service is destroyed only in tests that
        // started the app.
        if (launcher != null) {
            cache().onDestroy();
        }
        // Clearing the properties keeps later tests from sending requests to this stopped server's
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Opens the screen from the launcher and listens to the cache's broadcasts, after the service. */
    private void open() throws Exception {
        // open() runs again after a simulated process restart; dropping the old receiver first
        // keeps each broadcast from being recorded twice.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        launcher = AppStart.startLauncher();
        screen = AppStart.open(launcher, title);
        final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent whose categories are not all in the filter is not delivered, so the filter
        // lists the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example "...AudioCache.broadcast.ERROR" with the extra "HTTP 404 ..." is
                // stored as "AudioCache.broadcast.ERROR:HTTP 404 ...", and the tests match the
                // start of that entry.
                final String action = intent.getAction().substring(P.length());
                events.add(action.endsWith("ERROR") ? action + ":" + intent.getStringExtra(P + "extra.FILE") : action);
                if (action.endsWith("PROGRESS")) {
                    // The service has put the progress into its notification by now.
                    final Notification notification = shadowOf((NotificationManager) app.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    progress = notification.extras.getInt(Notification.EXTRA_PROGRESS);
                    progressMax = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                    // The notification text must be the name of the file the episode is cached
                    // under.
                    assertEquals(new File(cache().getFilePath(ONE)).getName(),
                            notification.extras.getString(Notification.EXTRA_TEXT));
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Ends the screen through its shadow's activity controller (pause, stop, destroy). A screen
     * that is already destroyed is skipped, so calling this twice is harmless.
     */
    private void close() {
        if (screen != null && !screen.isDestroyed()) {
            ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(screen), "controller")).pause().stop().destroy();
        }
    }

    private static AudioCacheService cache() {
        return AppStart.service(AudioCacheService.class);
    }

    private static AudioService audio() {
        return AppStart.service(AudioService.class);
    }

    /** The context menu a long press on the row of this track opens. */
    private ContextMenuBuilder menu(String track) {
        // Rows exist only once bound, so each position is scrolled into view and the main looper
        // is run for 100 ms before its holder is looked up.
        final RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            final RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (track.equals(((android.widget.TextView) row.itemView.findViewById(R.id.title)).getText().toString())) {
                // Filling a fresh menu from the row stands in for a long press, and the entries
                // reflect the state at the moment of the call.
                final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                row.itemView.createContextMenu(menu);
                return menu;
            }
        }
        throw new AssertionError("no row " + track);
    }

    /** The entries of groups 11 to 19 in the row's context menu. */
    private List<String> cacheItems(String track) {
        final ContextMenuBuilder menu = menu(track);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every group from 11 upward is kept, which drops the screen's other context menu
            // entries.
            if (menu.getItem(i).getGroupId() >= 11) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Picks the entry with this title from the row's context menu. */
    private void choose(String track, String entry) {
        // Rebuilds the menu before each choice, so an entry such as Resume is found only when the
        // current state offers it.
        final ContextMenuBuilder menu = menu(track);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(entry)) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " for " + track);
    }

    /**
     * What a cacheable episode that is not cached and not loaded into the player offers.
     */
    private static final List<String> NOT_CACHED = Arrays.asList("Download and play", "Download for offline play", "Play");

    @Test
    public void cachesAnEpisodeKeepsItAcrossARestartPlaysItFromTheCacheAndDeletesIt() throws Exception {
        // The screen's own cache file of an earlier version is folded into the shared one and deleted.
        final File dir = new File(app.getFilesDir(), "audio_cache");
        dir.mkdirs();
        // An empty file stands in for the old screen's download, and the JSON below lists it as
        // DOWNLOADED and retained.
        new FileOutputStream(new File(dir, "old_Two.mp3")).close();
        try (FileOutputStream out = app.openFileOutput(oldCacheFile, 0)) {
            out.write(("[{\"uri\":\"http://podcast.example.org/Two.mp3\",\"filename\":\"old_Two.mp3\",\"state\":\"DOWNLOADED\","
                    + "\"retained\":true}]").getBytes("UTF-8"));
        }
        open();
        assertFalse(app.getFileStreamPath(oldCacheFile).exists());
        // Episode Two now shows as cached from the merged entry, while Live Radio only ever offers
        // Play.
        assertEquals(Arrays.asList("Delete download", "Play"), cacheItems("Episode Two"));
        assertEquals(NOT_CACHED, cacheItems("Episode One"));
        assertEquals(Arrays.asList("Play"), cacheItems("Live Radio"));

        choose("Episode One", "Download and play");
        AppStart.settle();
        final File file = new File(cache().getFilePath(ONE));
        assertEquals(SIZE, file.length());
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        // With reports every 2 MB, a 5 242 880 byte body crosses 2 097 152 and 4 194 304 but never
        // 6 291 456, so exactly two PROGRESS broadcasts come before DOWNLOADED.
        assertEquals(Arrays.asList("FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.PROGRESS",
                "AudioCache.broadcast.DOWNLOADED"), events);
        // The last report is therefore at least 4 MB and below the full size, while the maximum is
        // the size sent in the response header.
        assertTrue(progress >= 4 << 20 && progress < SIZE);
        assertEquals(SIZE, progressMax);
        assertTrue(cache().getCacheItem(ONE).retained);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache().getCacheItem(ONE).state);
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // The download started the episode, from its file.
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
        assertEquals("Episode One", audio().getCurrentItem().title);
        // The player was given the local file path and not the episode's URL.
        assertEquals(DataSource.toDataSource(app, Uri.parse(file.getPath())), played.get(played.size() - 1));
        // The shared cache file that replaced the screen's own file has been written.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Items 15 to 18 act on the playing row.
        assertEquals(Arrays.asList("Delete download", "Pause", "Stop", "Reset playback position"), cacheItems("Episode One"));
        choose("Episode One", "Pause");
        AppStart.settle();
        assertTrue(audio().isPaused());
        // Lets time pass while paused, so that the reset that follows has a position to clear.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        choose("Episode One", "Reset playback position");
        AppStart.settle();
        assertEquals(0, audio().getCurrentPosition());
        // A paused row offers Resume in place of Pause.
        choose("Episode One", "Resume");
        AppStart.settle();
        assertTrue(audio().isPlaying());
        choose("Episode One", "Stop");
        AppStart.settle();
        assertTrue(audio().isStopped());

        // A restart of the screen: the check it runs on binding the cache keeps the episode, whose file
        // is there, and lets go of the merged one, whose file has gone.
        assertTrue(new File(dir, "old_Two.mp3").delete());
        close();
        // Reopens from the same launcher without open(), so the receiver and the running services
        // stay in place.
        screen = AppStart.open(launcher, title);
        assertEquals("Delete download", cacheItems("Episode One").get(0));
        assertEquals(NOT_CACHED, cacheItems("Episode Two"));

        // A restart of the process: the screen, the services and their memory go; the cache file stays.
        close();
        // Destroying the service and clearing the static maps leaves audio_cache.dat as the only
        // source of the cache state after open().
        cache().onDestroy();
        AppStart.settle();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        open();
        assertTrue(cache().getCacheItem(ONE).retained);
        assertEquals(file.getPath(), cache().getFilePath(ONE));
        // The stopped service still holds the playlist: the row offers Resume, which plays it anew.
        assertEquals("Delete download", cacheItems("Episode One").get(0));
        choose("Episode One", "Resume");
        AppStart.settle();
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
        assertEquals(DataSource.toDataSource(app, Uri.parse(file.getPath())), played.get(played.size() - 1));
        // The single request for One.mp3 is the first download, so playback after the restart used
        // the cached file.
        assertEquals(1, downloads.get());

        // Cleared so that only the broadcasts of the deletion are compared.
        events.clear();
        choose("Episode One", "Delete download");
        AppStart.settle();
        assertFalse(file.exists());
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED"), events);
        assertFalse(cache().getCacheItem(ONE).retained);
        // Only the first two entries are compared, because the entries after them depend on the
        // player's state.
        assertEquals(NOT_CACHED.subList(0, 2), cacheItems("Episode One").subList(0, 2));
    }

    @Test
    public void aFailedOrCancelledDownloadIsReportedAndKeepsNoFile() throws Exception {
        open();
        final File dir = new File(app.getFilesDir(), "audio_cache");
        // Offline nothing is queued and the service does not come to the foreground.
        final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(network).setActiveNetworkInfo(null);
        choose("Episode One", "Download for offline play");
        AppStart.settle();
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        assertEquals(CacheItem.CacheItemState.NONE, cache().getCacheItem(ONE).state);
        shadowOf(network).setActiveNetworkInfo(online);
        // Two.mp3 answers 404 and Three.mp3 answers with an HTML content type. Each must produce
        // exactly one ERROR, ERROR state, an empty cache folder and a row back to NOT_CACHED.
        for (String[] failure : new String[][] {{"Two", "HTTP 404"}, {"Three", "Unacceptable content type text/html"}}) {
            final String uri = "http://podcast.example.org/" + failure[0] + ".mp3";
            events.clear();
            choose("Episode " + failure[0], "Download for offline play");
            AppStart.settle();
            assertEquals(1, events.size());
            assertTrue(events.get(0), events.get(0).startsWith("AudioCache.broadcast.ERROR:" + failure[1]));
            assertEquals(CacheItem.CacheItemState.ERROR, cache().getCacheItem(uri).state);
            assertEquals(0, dir.list().length);
            assertTrue(shadowOf(cache()).isForegroundStopped());
            assertEquals(NOT_CACHED, cacheItems("Episode " + failure[0]));
        }

        events.clear();
        // From here the server stops after half of One.mp3, which keeps this download running.
        gate = new CountDownLatch(1);
        choose("Episode One", "Download for offline play");
        // The system runs the downloader on its own thread while the screen stays usable.
        final Intent download = shadowOf(app).getNextStartedService();
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        final Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // Polls for up to 500 × 10 ms, running the main looper each time so the PROGRESS broadcast
        // reaches the receiver and sets progress.
        for (int i = 0; i < 500 && progress == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // 2.5 MB has arrived, which passes the 2 MB report but not the 4 MB one.
        assertTrue(progress >= 2 << 20 && progress < 4 << 20);
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, cache().getCacheItem(ONE).state);
        assertEquals(Arrays.asList("Cancel download", "Play"), cacheItems("Episode One"));

        choose("Episode One", "Cancel download");
        // The cancel intent that the menu choice started is handed to the same downloader instance
        // as start id 2, so it reaches the instance whose job is running.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Only after the cancel has been delivered is the blocked response let go, so the worker
        // resumes and ends the job as cancelled.
        gate.countDown();
        worker.join(10000);
        AppStart.settle();
        downloader.destroy();
        // A single PROGRESS and then CANCELLED, with no DOWNLOADED, and the partial file is gone
        // from the folder.
        assertEquals(Arrays.asList("FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"), events);
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache().getCacheItem(ONE).state);
        assertEquals(0, dir.list().length);
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals(NOT_CACHED, cacheItems("Episode One"));

        // A cancel-all request with no extras is answered CANCELLED too.
        events.clear();
        // A new downloader with no running job is sent the bare cancel action, and the main looper
        // is run so its broadcast is delivered.
        Robolectric.buildService(FileDownloader.class).create().get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), events);
    }
}

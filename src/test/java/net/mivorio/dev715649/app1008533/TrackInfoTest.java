package net.mivorio.dev715649.app1008533;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info dialog of the four audio screens, opened from a row's context menu: tags of an
 * asset and of a url track, the Shoutcast status of a stream, and an unreadable url.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    static final String[] SCREENS = {"Sound Clips", "Sound Clips 2", "Radio and Podcasts", "Radio and Podcasts 2"};
    static final String EPISODE = "http://podcast.example.org/episode.mp3";
    static final String MISSING = "http://podcast.example.org/missing.mp3";
    static final String STREAM = "http://radio.example.org/live";

    private HttpServer server;
    private volatile String status = "<html><body>3,1,10,32,2,128,Artist - Song</body></html>";
    private volatile int statusRequests;

    @Before
    public void startServer() throws Exception {
        server = serve(() -> {
            statusRequests++;
            return status;
        });
    }

    @After
    public void stopServer() {
        stop(server);
        DataSource.reset();
    }

    /**
     * Serves, on loopback through the proxy setting, the podcast feed of the Radio screens (an episode
     * and a missing one), the episode's bytes and this Shoutcast status page for their stream.
     */
    static HttpServer serve(Supplier<String> statusPage) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = "";
            if (exchange.getRequestURI().getPath().equals("/feed.xml")) {
                body = "<rss><channel><item><title>Episode</title><description>First</description><enclosure url=\""
                        + EPISODE + "\"/></item><item><title>Missing</title><enclosure url=\"" + MISSING
                        + "\"/></item></channel></rss>";
            } else if (exchange.getRequestURI().getPath().equals("/episode.mp3")) {
                body = "episode bytes";
            } else if (exchange.getRequestURI().getPath().equals("/7.html")) {
                body = statusPage.get();
            }
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stop(HttpServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Scrolls to the row at this position, long-presses it and picks the context menu entry with this text. */
    static void choose(Activity screen, int position, int text) throws Exception {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(text))) {
                screen.onContextItemSelected(item);
                AppStart.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(text));
    }

    /**
     * The row of the track with this uri. The Sound Clips arrays hold assets only: there the track
     * is added to the screen's playlist, as the Radio screens' feed and arrays add theirs.
     */
    static int row(Activity screen, String uri, String title, String description, AudioItem.TrackType type)
            throws Exception {
        final Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        final Playlist playlist = (Playlist) field.get(screen);
        if (playlist.indexOfUri(uri) == -1) {
            playlist.tracks.add(new AudioItem(uri, title, description, type));
            ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        }
        return playlist.indexOfUri(uri);
    }

    /**
     * The texts of the info dialog. Robolectric prepares a managed dialog only when it creates it
     * (Android does on every show), so the dialog is removed for the next one to be prepared.
     */
    static String info(Activity screen) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final String texts = dialog.isShowing() ? AppStart.texts(dialog.getWindow().getDecorView()) : "";
        screen.removeDialog(2);
        return texts;
    }

    /** The dialog with the tags: Radio and Podcasts 2 shows genre and location instead of year and description. */
    static String tags(String title, String screenTitle, String description, String uri) {
        return title + "\nArtist\nTag Artist\nAlbum\nTag Album\n" + (screenTitle.equals("Radio and Podcasts 2")
                ? "Genre\nTag Genre\nLocation\n" + uri : "Year\n1999\nDescription\n" + description) + "\nOK\n";
    }

    @Test
    public void tagsOfAssetAndUrlTracks() throws Exception {
        // The asset's descriptor is opened by the screen: every descriptor stands for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[]{"asset", EPISODE}) {
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tag Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tag Album");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Tag Genre");
        }
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(MISSING), new IllegalArgumentException());
        for (String title : SCREENS) {
            final Activity screen = AppStart.open(AppStart.startLauncher(), title);
            final boolean radio = title.startsWith("Radio");

            choose(screen, 0, R.string.audio_context_menu_track_info);
            assertEquals(title, radio ? tags("Station Ident", title, "A 660 Hz tone, half a second long", "station_ident.wav")
                    : tags("Low Beep", title, "A 440 Hz tone, a quarter of a second long", "beep_low.wav"), info(screen));

            choose(screen, row(screen, EPISODE, "Episode", "First", AudioItem.TrackType.FILE),
                    R.string.audio_context_menu_track_info);
            assertEquals(title, tags("Episode", title, "First", EPISODE), info(screen));

            // An unreadable url ends with a toast and no info dialog: the progress dialog is the one shown.
            final int missing = row(screen, MISSING, "Missing", null, AudioItem.TrackType.FILE);
            final int shown = ShadowDialog.getShownDialogs().size();
            ShadowToast.reset();
            choose(screen, missing, R.string.audio_context_menu_track_info);
            assertEquals(title, "Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertEquals(title, shown + 1, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void shoutcastStatusOfAStream() throws Exception {
        for (String title : SCREENS) {
            final Activity screen = AppStart.open(AppStart.startLauncher(), title);
            final boolean second = title.equals("Radio and Podcasts 2");
            final int live = row(screen, STREAM, "Live Radio", "The station's live stream", AudioItem.TrackType.STREAM);
            status = "<html><body>3,1,10,32,2,128,Artist - Song</body></html>";
            choose(screen, live, R.string.audio_context_menu_track_info);
            assertEquals(title, "Live Radio\n\nArtist - Song\n" + (second ? "Comment" : "Stream status")
                    + "\nOnline\nListeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 32\nBit rate: 128 kbps\n"
                    + (second ? "Location\n" + STREAM : "Description\nThe station's live stream") + "\nOK\n", info(screen));

            // A page without a status line shows the title alone, and that stream is not asked again.
            status = "<html><body>Server down</body></html>";
            final String titleOnly = "Live Radio\n" + (second ? "Location\n" + STREAM : "Description\nThe station's live stream") + "\nOK\n";
            for (int i = 0; i < 2; i++) {
                final int before = statusRequests;
                choose(screen, live, R.string.audio_context_menu_track_info);
                assertEquals(title, titleOnly, info(screen));
                assertEquals(title, i == 0 ? before + 1 : before, statusRequests);
            }
        }
    }
}

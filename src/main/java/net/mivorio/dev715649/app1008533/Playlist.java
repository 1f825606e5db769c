/*
 * Models a playlist as an ordered list of AudioItem tracks with a current index, repeat and
 * shuffle modes and metadata, and moves that index through next, previous and shuffle. toJson and
 * fromJson define one JSON form: PlaylistBuilder copies what it built through it, and
 * PlaylistCache reads and writes a playlist file in it together with a save timestamp.
 * PlaylistBuilder fills its tracks from parallel string arrays, fetching RSS feeds for FEED
 * entries. Both helpers keep a volatile state so another thread can cancel their loops between
 * steps.
 */
package net.mivorio.dev715649.app1008533;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A list of tracks with a current index and the play modes. Playlists with a FEED track are
 * expandable: the playlist manager builds them (fetching the feeds) and keeps them in a JSON file.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK affects only completed advances in next; ALL_TRACKS makes next and previous wrap
     * at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** COMPLETED is a track that played to its end: ONE_TRACK repeats it. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    /** The asset folder of the ASSET tracks. */
    public String folder;
    public String title;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    /** The track_types entries the tracks were built from. */
    public ArrayList<String> trackTypes = new ArrayList<>();
    // Metadata the playlist managers carry from the source playlist into the expanded one.
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public int notificationIcon;
    public String notificationTitle;
    public String notificationSubtitle;
    public int defaultTrackBitRate;
    public String mediaRootUrl;
    public String cacheDir;
    public boolean mergeWithToc;
    public String options;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * turns an out-of-range index into null.
     */
    private int currentIndex = -1;

    /** True when a track type must be fetched (a feed), so the list goes through the manager. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Stops at the first FEED type; an empty array answers false.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** The comparisons read only the two playlists, so there is nothing to prepare. */
    public static void prepareCompare() {
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * Out-of-range indexes, including -1, give null instead of throwing, so callers can pass
     * currentIndex unchecked.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? tracks.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /**
     * Matches by AudioItem.areSame and returns the first hit, so with duplicates the earlier index
     * wins; -1 when absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (AudioItem.areSame(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tracks with a null uri are skipped, so a null argument never matches and gives -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the next track; past the end it wraps for ALL_TRACKS or MANUAL, else ends at -1. */
    public AudioItem next(AdvanceReason reason) {
        // A completed track under ONE_TRACK leaves the index unchanged so the same item is
        // returned again; every other case advances.
        if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.ONE_TRACK) {
            // Past the last track, ALL_TRACKS or a manual skip wraps to 0, otherwise -1 makes the
            // call return null. With 3 tracks at index 2, a completed advance gives -1 under OFF
            // and 0 under ALL_TRACKS; an empty list under MANUAL gives 0, which getCurrentItem
            // still turns into null.
            currentIndex = currentIndex + 1 < tracks.size() ? currentIndex + 1
                    : repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL ? 0 : -1;
        }
        return getCurrentItem();
    }

    public AudioItem previous() {
        // At index 0 or -1, ALL_TRACKS wraps to the last index and other modes stay at 0: with 4
        // tracks at index 0 under ALL_TRACKS the result is 3, and an empty list there gives -1.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        return getCurrentItem();
    }

    /** The current track stays current at its new position. */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        // The current item is captured before shuffling so its new position can be looked up
        // afterwards; otherwise the index would point at whatever track landed there.
        Collections.shuffle(tracks);
        currentIndex = current != null ? tracks.indexOf(current) : -1;
    }

    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first, so the loop only visits positions both playlists have.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same playlist id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same playlist with the same tracks in the same order. */
    public boolean matches(Playlist other) {
        return isSamePlaylist(other) && hasSameOrder(other);
    }

    /**
     * Writes every field fromJson reads, with enums as their names; a new field must be added in
     * both places or it is lost on every build and cache round trip.
     */
    JSONObject toJson() throws JSONException {
        final JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            // A put with a null value leaves the key out, which is why fromJson reads these text
            // fields with a null fallback.
            items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("folder", folder).put("title", title).put("loadMode", loadMode.name())
                .put("playlistMode", playlistMode.name()).put("repeatMode", repeatMode.name())
                .put("playerState", playerState.name()).put("currentIndex", currentIndex).put("tracks", items)
                .put("trackTypes", new JSONArray(trackTypes))
                .put("description", description).put("imageUrl", imageUrl).put("author", author).put("link", link)
                .put("notificationIcon", notificationIcon).put("notificationTitle", notificationTitle)
                .put("notificationSubtitle", notificationSubtitle).put("defaultTrackBitRate", defaultTrackBitRate)
                .put("mediaRootUrl", mediaRootUrl).put("cacheDir", cacheDir).put("mergeWithToc", mergeWithToc)
                .put("options", options);
    }

    /**
     * The enum fields, currentIndex, tracks and trackTypes are required: a missing key throws
     * JSONException and an unknown enum name throws IllegalArgumentException from valueOf. The
     * other fields fall back to null, 0 or false.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.folder = json.optString("folder", null);
        playlist.title = json.optString("title", null);
        playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        // The index is restored as stored, with no check against the track count.
        playlist.currentIndex = json.getInt("currentIndex");
        final JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            // Tracks are rebuilt through the four-argument constructor, and artist, album and year
            // are set afterwards.
            final AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type")));
            audioItem.artist = item.optString("artist", null);
            audioItem.album = item.optString("album", null);
            audioItem.year = item.optString("year", null);
            playlist.tracks.add(audioItem);
        }
        final JSONArray types = json.getJSONArray("trackTypes");
        for (int i = 0; i < types.length(); i++) {
            playlist.trackTypes.add(types.getString(i));
        }
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.author = json.optString("author", null);
        playlist.link = json.optString("link", null);
        playlist.notificationIcon = json.optInt("notificationIcon");
        playlist.notificationTitle = json.optString("notificationTitle", null);
        playlist.notificationSubtitle = json.optString("notificationSubtitle", null);
        playlist.defaultTrackBitRate = json.optInt("defaultTrackBitRate");
        playlist.mediaRootUrl = json.optString("mediaRootUrl", null);
        playlist.cacheDir = json.optString("cacheDir", null);
        playlist.mergeWithToc = json.optBoolean("mergeWithToc");
        playlist.options = json.optString("options", null);
        return playlist;
    }

    /**
     * Builds a playlist from the four parallel track arrays (one track per index). A FEED entry is
     * fetched over HTTP and replaced by the items of the feed. cancel() may come from another thread.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * PENDING until the first addTracks, RUNNING while tracks are added, then DONE after build
         * unless cancel() made it CANCELLED, which no later step overrides.
         */
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so a cancel() from another thread is seen by the running loops at their next
         * check.
         */
        private volatile BuildState state = BuildState.PENDING;
        /**
         * Set by any failing feed and never cleared, so one bad feed makes every later build()
         * return null.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // The context's class name serves as the playlist id, with no folder.
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
        }

        /**
         * titles, descriptions and types are read at each index of files, so each must be at least
         * as long; a shorter one throws ArrayIndexOutOfBoundsException.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            // All type strings are recorded up front, even those of entries the loop never reaches
            // after a cancel.
            trackTypes.addAll(Arrays.asList(types));
            // Cancellation is checked before each entry, so an entry already being fetched
            // finishes and the rest are skipped; a failed feed does not stop the entries after it.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        addFeedItems(files[i]);
                    } catch (Exception e) {
                        // An unreachable or unreadable feed fails the build: build() returns null.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /** Adds each RSS item with an enclosure as a remote FILE track, in the feed's order. */
        private void addFeedItems(String feedUrl) throws Exception {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // The whole RSS body is parsed by a DOM builder before any item is added, and item
            // elements are collected at any depth in document order.
            try (InputStream in = connection.getInputStream()) {
                final NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("item");
                for (int i = 0; i < items.getLength() && !isCancelled(); i++) {
                    final Element item = (Element) items.item(i);
                    final NodeList enclosures = item.getElementsByTagName("enclosure");
                    // Items without an enclosure are skipped, and only the first enclosure's url
                    // attribute is used.
                    if (enclosures.getLength() > 0) {
                        tracks.add(new AudioItem(((Element) enclosures.item(0)).getAttribute("url"),
                                text(item, "title"), text(item, "description"), AudioItem.TrackType.FILE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String text(Element parent, String tag) {
            final NodeList nodes = parent.getElementsByTagName(tag);
            // Returns the trimmed text of the first matching descendant, or null when the item has
            // no such element.
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
        }

        /**
         * A copy through the playlist file's JSON form, so a built playlist holds what a saved one
         * does; null when a feed could not be fetched.
         */
        public Playlist build() {
            try {
                // The round trip returns a plain Playlist with new track objects, so later
                // addTracks calls do not change it. Cancellation is not checked here, so a
                // cancelled build still yields the tracks added before cancel().
                final Playlist playlist = failed ? null : fromJson(toJson());
                if (state != BuildState.CANCELLED) {
                    state = BuildState.DONE;
                }
                return playlist;
            } catch (JSONException e) {
                // A JSONException from the shared format is rethrown unchecked instead of being
                // returned as null.
                throw new IllegalStateException(e);
            }
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }
    }

    /**
     * Reads or writes one playlist file in the app's files: {"timestamp": save time in epoch ms,
     * "playlist": {...}}. state may be set to CANCELLED from another thread.
     */
    public static class PlaylistCache {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because another thread may write CANCELLED while load reads it between buffer
         * fills.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * Set by save and by load once it has parsed the file's timestamp; 0 until either has done
         * so.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistCache() {
        }

        public PlaylistCache(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; content that is no playlist sets FAILED. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // The whole file is buffered before parsing; a cancel between reads stops the
                // copy, and the method returns with state left at CANCELLED and the playlist
                // unchanged.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                // The bytes are decoded as UTF-8, the encoding save writes.
                final JSONObject json = new JSONObject(out.toString("UTF-8"));
                // timestamp is assigned before the playlist is parsed, so a playlist that fails to
                // parse still leaves the file's timestamp set while state becomes FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoadState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        /**
         * Returns the playlist given to the constructor or set by the last successful load, and
         * null when there is neither.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // One clock reading is both written into the file and kept in timestamp, so the two
            // agree.
            final long now = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("timestamp", now).put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single IOException; on any exception
                // state stays SAVING and timestamp keeps its old value.
                throw new IOException(e);
            }
            timestamp = now;
            state = LoadState.SAVED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}

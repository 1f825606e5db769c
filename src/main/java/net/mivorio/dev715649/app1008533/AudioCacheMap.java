/*
 * Keeps one entry per uri, holding file name, state, retained flag and size, in an access-ordered
 * LinkedHashMap bounded by capacity. Entries resolve to files under the static directory. The
 * setters go through entry(), which creates missing entries, so setting anything on an unknown uri
 * adds it and may evict the eldest. Most methods hold the map's lock, but setState releases it
 * before calling stateListener. write and read turn the entries into a JSON array of objects and
 * back.
 */
package net.mivorio.dev715649.app1008533;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by source uri, least recently used first. Beyond capacity the eldest
 * entry is dropped and its file deleted. Saved as a JSON array in the app's files.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String fromUri, String filePath, boolean deleted);
    }

    /**
     * With capacity 0, any put makes size 1, which exceeds 0, so the entry just added is removed
     * at once. Setters on EMPTY therefore change nothing stored.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * The folder of the cached files; AudioCacheService.onCreate sets it.
     */
    static String directory = "";

    DeleteListener deleteListener;
    AudioCacheApi.StateListener stateListener;
    private final int capacity;
    /**
     * Access order means items.get also moves an entry to the newest end. hasFile, getFilePath and
     * getItem therefore refresh recency, while contains does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example: with capacity 3, a fourth distinct put makes size 4, which exceeds 3, so
            // the least recently accessed entry is evicted.
            if (size() <= capacity) {
                return false;
            }
            // An entry with no file name yields "", so no file is touched. The file is deleted
            // only when a deleteListener is set, but the entry is dropped either way.
            String path = getFilePath(eldest.getKey());
            if (path.length() > 0 && new File(path).exists() && deleteListener != null) {
                deleteListener.onFileDeleted(eldest.getKey(), path, new File(path).delete());
            }
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    /**
     * Not synchronized itself, so callers hold the lock, except read, which fills a map no one
     * else has yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Locks this map, then other. Copied keys replace same-key entries, so both maps then hold the
     * same CacheItem objects, and copying past capacity evicts.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gets CacheItem.empty(), which is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    void setState(String uri, CacheItem.CacheItemState state) {
        CacheItem.CacheItemState old;
        synchronized (this) {
            CacheItem item = entry(uri);
            old = item.state;
            item.state = state;
        }
        // The listener is told only of a real change, and it runs outside the lock.
        if (old != state && stateListener != null) {
            stateListener.onStateChanged(uri, state);
        }
    }

    synchronized CacheItem.CacheItemState getState(String uri) {
        return getItem(uri).state;
    }

    synchronized void setRetained(String uri, boolean retained) {
        entry(uri).retained = retained;
    }

    synchronized void setSize(String uri, int size) {
        entry(uri).size = size;
    }

    /**
     * Two separately locked steps, so another thread can briefly see the new size with the old
     * state.
     */
    void setSizeAndState(String uri, int size, CacheItem.CacheItemState state) {
        setSize(uri, size);
        setState(uri, state);
    }

    /**
     * True for a finished download that is kept (retained) and has a file name.
     */
    synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.retained && item.filename != null && item.filename.length() > 0;
    }

    /**
     * Takes an entry's uri or a cached file name; "" when there is neither.
     */
    synchronized String getFilePath(String uriOrName) {
        CacheItem item = items.get(uriOrName);
        // When the argument is not a key, it is treated as a file name. For example, "a.mp3" with
        // no entry gives directory/a.mp3.
        String name = item != null ? item.filename : uriOrName;
        return name == null || name.length() == 0 ? "" : new File(directory, name).getPath();
    }

    synchronized void setFilePath(String uri, String path) {
        // Only the last path segment is kept, so getFilePath rebuilds the path under whatever
        // directory currently holds.
        entry(uri).filename = new File(path).getName();
    }

    /**
     * The same name for the same uri, so SetRingtoneService finds a cached track without the map.
     */
    static String createFilePath(String uri) {
        // The name is the hex of the uri's hashCode, then "_", then the file name URLUtil guesses
        // from the uri.
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * Where FileFetcher writes a download until it is complete.
     */
    String getTempPath(String uri) {
        String path = getFilePath(uri);
        // Returns "" rather than ".part" when the uri has no path.
        return path.length() > 0 ? path + ".part" : "";
    }

    synchronized void write(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating the entry set does not reorder it, so entries are written least recently used
        // first. read re-inserts them in that order, so recency survives a save.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // org.json drops a key whose value is null, so a missing filename reads back through
            // optString's null default.
            array.put(new JSONObject().put("uri", e.getKey()).put("filename", item.filename).put("state", item.state.name())
                    .put("retained", item.retained).put("size", item.size));
        }
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // The text goes to a .tmp file first and is then renamed over the target. If the rename
        // fails, the previous file is left in place and an IOException is thrown.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException here; callers catch it separately.
        InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // No deleteListener is set, so entries evicted while loading past capacity drop out
        // without their files being deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // A duplicate uri reuses its entry, so the later object's fields win.
            CacheItem item = map.entry(o.getString("uri"));
            item.filename = o.optString("filename", null);
            // A missing state becomes NONE, and an unknown name makes valueOf throw, failing the
            // whole read.
            item.state = CacheItem.CacheItemState.valueOf(o.optString("state", "NONE"));
            item.retained = o.optBoolean("retained");
            item.size = o.optInt("size");
        }
        return map;
    }
}

package net.mivorio.dev715649.app1008533;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its url (or file path).
 */
final class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final Listener listener;
    /** Runs instead of the listener when the url could not be read. */
    Runnable onError;

    UrlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null && onError != null) {
            onError.run();
        } else {
            listener.onTrackInfo(info);
        }
    }
}

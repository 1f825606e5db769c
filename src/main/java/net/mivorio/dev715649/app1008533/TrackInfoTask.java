package net.mivorio.dev715649.app1008533;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the track-info dialog (tags of an asset or url, a stream's Shoutcast
 * status), so that one field can hold and cancel whichever of them runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets the tags a tag task read, on the main thread. The info is null when the source could
     * not be read.
     */
    interface Listener {
        void onTrackInfo(TrackInfo info);
    }
}

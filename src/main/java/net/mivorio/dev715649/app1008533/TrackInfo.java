package net.mivorio.dev715649.app1008533;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track. A tag the file does not have is null.
 */
final class TrackInfo {

    String title;
    String artist;
    String album;
    String year;
    String genre;

    /** Reads the tags of the source the retriever is set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}

package net.mivorio.dev715649.app1008533;

/**
 * One entry of an AudioCacheMap. filename is the name of the cached file inside the cache
 * directory; retained means the downloaded file is kept for offline play.
 */
final class CacheItem {
    enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean retained;
    String filename;
    CacheItemState state = CacheItemState.NONE;
    int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}

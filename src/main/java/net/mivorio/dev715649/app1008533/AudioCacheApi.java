package net.mivorio.dev715649.app1008533;

/**
 * Implemented by AudioCacheService. StateListener hears of every state change of a cache entry.
 */
interface AudioCacheApi {
    interface StateListener {
        void onStateChanged(String fromUri, CacheItem.CacheItemState newState);
    }
}

package net.mivorio.dev715649.app1008533;

/**
 * Hands a finished download for this item to its owner.
 */
final class TrackInfoFetchListener implements ShoutcastInfoTask.DownloadListener2 {

    final Audio568588 owner;
    final AudioItem item;

    TrackInfoFetchListener(Audio568588 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onDownloadComplete(ShoutcastInfo mediaResult) {
        owner.onTrackInfoLoaded(item, mediaResult);
    }

    /**
     * Only statuses -3 and -1 overwrite owner.lastHtml. Other statuses leave it unchanged.
     */
    @Override
    public void onDownloadStatus(String source, int statushtml){
        // keep the source of failed downloads
        if(statushtml == -3 || statushtml == -1)
            owner.lastHtml = source;
    }
}

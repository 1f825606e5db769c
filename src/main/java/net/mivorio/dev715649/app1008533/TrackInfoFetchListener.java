package net.mivorio.dev715649.app1008533;

/**
 * Hands a finished download for this item to its owner.
 */
final class TrackInfoFetchListener implements ShoutcastInfoTask.DownloadListener {

    final Audio568588 owner;
    final AudioItem item;

    TrackInfoFetchListener(Audio568588 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onDownloadComplete(ShoutcastInfo info) {
        owner.onTrackInfoLoaded(item, info);
    }

    /**
     * Only statuses -3 and -1 overwrite owner.lastFailedSource. Other statuses leave it unchanged.
     */
    @Override
    public void onDownloadStatus(String source, int status){
        // keep the source of failed downloads
        if(status == -3 || status == -1)
            owner.lastFailedSource = source;
    }
}

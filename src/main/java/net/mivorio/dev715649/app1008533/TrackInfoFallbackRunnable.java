package net.mivorio.dev715649.app1008533;

/**
 * Gives the same result as TrackInfoCallback with null info. Here the task and the pending track
 * are cleared before the fields are set.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Audio568588 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio568588 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {

        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrack();

        // no track details available, show only the title
        owner.trackInfoTitle = item.title;
        // Blank strings clear values left over from a previously shown track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}

/*
 * Handles the track info task's result. It closes dialog 3 and clears the task on the owner. It
 * then fills the owner's track info fields from the item and the result and shows dialog 2.
 */
package net.mivorio.dev715649.app1008533;

final class TrackInfoCallback implements TrackInfoTask.Listener {

    final Audio568588 owner;
    final AudioItem item;

    TrackInfoCallback(Audio568588 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year, so only the item's title and
        // description remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        owner.clearPendingTrack();
        owner.showDialog(2);
    }
}

/*
 * Shows track info for an item without fetched details: it clears the lookup task and pending
 * track, fills title and description from the item, blanks the other fields, resets scrolling,
 * then shows dialog 2.
 */
package net.mivorio.dev715649.app1008533;

final class TrackInfoEmptyRunnable implements Runnable {
  final AudioItem item;
  final Audio568589 audio;
  
  TrackInfoEmptyRunnable(Audio568589 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio568589.clearTrackInfoTask(audio);
    Audio568589.clearPendingTrack(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio568589.resetTrackInfoScroll(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}

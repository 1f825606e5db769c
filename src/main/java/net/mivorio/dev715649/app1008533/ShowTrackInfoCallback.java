/*
 * Fills the Audio568591 track-info fields from a TrackInfoTask result and the AudioItem, then
 * removes one dialog and shows another.
 */
package net.mivorio.dev715649.app1008533;

// Shows the track info dialog once the track info is available.
final class ShowTrackInfoCallback implements TrackInfoTask.Listener {
	final AudioItem item;
	final Audio568591 audio;
	
	ShowTrackInfoCallback(Audio568591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	final public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		
		audio.trackInfoTitle = item.title;
		
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// A null result blanks artist, album and year so values from an earlier track do not
			// remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingTrackInfoItem();
		audio.showDialog(2);
	}
}

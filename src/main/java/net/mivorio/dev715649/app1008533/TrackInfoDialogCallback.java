/*
 * Receives the TrackInfoTask result and copies the item's title and uri plus artist, album and
 * genre into the activity's track-info fields. It then clears the task and pending item and swaps
 * dialog 3 for dialog 2.
 */
package net.mivorio.dev715649.app1008533;

final class TrackInfoDialogCallback implements TrackInfoTask.Listener {
	final Audio568593 audio;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Audio568593 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio568593.clearTrackInfoTask(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoGenre = trackInfo.genre;
		} else {
			// A null result still opens the dialog, with blank fields rather than values left from
			// an earlier track.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoGenre = "";
		}
		this.audio.trackInfoComment = "";
		this.audio.trackInfoPath = this.item.uri;
		Audio568593.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		Audio568593.clearPendingTrackInfoItem(this.audio);
		this.audio.showDialog(2);
	}
}

/*
 * Fills an Audio568593's track info fields from an AudioItem when no further info exists, then
 * flags the info as showing and calls showDialog.
 */
package net.mivorio.dev715649.app1008533;

final class NoStationInfoRunnable implements Runnable {
	final Audio568593 audio;
	final AudioItem item;
	
	NoStationInfoRunnable(final Audio568593 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Runs when no track info is available. Artist, album, genre and comment are always blank
	 * here.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio568593.clearTrackInfoTask(this.audio);
		Audio568593.clearPendingTrackInfoItem(this.audio);
		// Only the item's title and uri carry over, the uri going into the path field.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoGenre = "";
		this.audio.trackInfoComment = "";
		this.audio.trackInfoPath = this.item.uri;
		Audio568593.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}

package net.mivorio.dev715649.app1008533;

final class Audio568593$17 implements TrackInfoTask.Listener {
	final Audio568593 owner;
	final AudioItem track;
	
	Audio568593$17(final Audio568593 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	/**
	 * Closes dialog 3, then fills the info fields and shows dialog 2. A null trackInfo blanks
	 * artist, album and genre instead of leaving the previous track's values.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio568593.access$4600(this.owner);
		this.owner.infoTitle = this.track.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoGenre = trackInfo.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoPath = this.track.uri;
		Audio568593.access$4300(this.owner);
		this.owner.infoDialogRequested = true;
		Audio568593.access$4800(this.owner);
		this.owner.showDialog(2);
	}
}

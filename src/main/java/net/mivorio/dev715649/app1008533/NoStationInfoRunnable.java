package net.mivorio.dev715649.app1008533;

final class Audio568593$18 implements Runnable {
	final Audio568593 owner;
	final AudioItem track;
	
	Audio568593$18(final Audio568593 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	/**
	 * Runs when no track info is available. Artist, album, genre and comment are always blank
	 * here.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio568593.access$4600(this.owner);
		Audio568593.access$4800(this.owner);
		this.owner.infoTitle = this.track.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.track.uri;
		Audio568593.access$4300(this.owner);
		this.owner.infoDialogRequested = true;
		this.owner.showDialog(2);
	}
}

/*
 * Shows track-info dialog 2 for an item without reading tags. It first closes dialog 3 and clears
 * any task or pending item, then fills the title and description and blanks the rest.
 */
package net.mivorio.dev715649.app1008533;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio568591 audio;
	
	ShowTrackInfoRunnable(Audio568591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	final public void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearPendingTrackInfoItem();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

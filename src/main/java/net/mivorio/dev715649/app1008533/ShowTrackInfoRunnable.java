package net.mivorio.dev715649.app1008533;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem element;
	final Audio568591 audio;
	
	ShowTrackInfoRunnable(Audio568591 audio, AudioItem element) {
		this.audio = audio;
		this.element = element;
	}
	
	@Override
	final public void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfo();
		
		audio.trackInfoTitle = element.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = element.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

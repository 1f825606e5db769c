package net.mivorio.dev715649.app1008533;

// Shows the track info dialog once the track info is available.
final class ShowTrackInfoCallback implements TrackInfoTask.Listener {
	final AudioItem element;
	final Audio568591 audio;
	
	ShowTrackInfoCallback(Audio568591 audio, AudioItem element) {
		this.audio = audio;
		this.element = element;
	}
	
	@Override
	final public void onTrackInfo(TrackInfo info) {
		// The fields are reset and then refilled. A null info blanks artist, album and year
		// instead of leaving old values.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		
		audio.trackInfoTitle = element.title;
		
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = element.description;
		// The views are updated before showDialog(2), so the dialog opens with these values.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
	}
}

package net.mivorio.dev715649.app1008533;

final class TrackInfoCallback implements ConsentCallback {
  
  final AudioItem item;
  final Audio568589 audio;
  
  TrackInfoCallback(Audio568589 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    Audio568589.hideLoadingDialog(audio);
    
    audio.trackInfoTitle = item.title;
    
    // With no track info, the fields are blanked so values from a previously shown item do not
    // remain.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here. Title and description always come from the item,
    // not from trackInfo.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    Audio568589.resetTrackInfoDisplay(audio);
    audio.showingTrackInfo = true;
    Audio568589.refreshTrackInfoView(audio);
    audio.showDialog(2);
  }
}

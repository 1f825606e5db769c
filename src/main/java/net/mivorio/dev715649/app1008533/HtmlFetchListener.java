package net.mivorio.dev715649.app1008533;

final class HtmlFetchListener implements ShoutcastInfoTask.DownloadListener2 {
  final AudioItem item;
  final Audio568589 audio;
  
  HtmlFetchListener(Audio568589 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloadComplete(ShoutcastInfo info) {
    Audio568589.onTrackInfoLoaded(this.audio, this.item, info);
  }
  
  @Override
  public final void onDownloadStatus(String result, int responseCode) {
    // Only results with code -3 or -1 are kept. Any other code leaves the previous lastHtml in
    // place.
    if (responseCode == -3 || responseCode == -1) {
      audio.lastHtml = result;
    }
  }
}

package net.mivorio.dev715649.app1008533;

final class HtmlFetchListener implements ShoutcastInfoTask.DownloadListener {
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
  public final void onDownloadStatus(String source, int status) {
    // Only sources with status -3 or -1 are kept. Any other status leaves the previous lastFailedSource
    // in place.
    if (status == -3 || status == -1) {
      audio.lastFailedSource = source;
    }
  }
}

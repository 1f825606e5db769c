package net.mivorio.dev715649.app1008533;

// ShoutcastInfoTask listener that shows the fetched shoutcast info for an item
final class ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener {
	final AudioItem item;
	final Audio568591 audio;
	
	ShoutcastInfoListener(Audio568591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	final public void onDownloadComplete(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}
	
	@Override
	final public void onDownloadStatus(String source, int status) {
		// Only statuses -3 and -1 keep the source in lastFailedSource. Other failures leave the
		// value there unchanged.
		if (status == -3 || status == -1)
			audio.lastFailedSource = source;
	}
}

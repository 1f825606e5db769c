package net.mivorio.dev715649.app1008533;

// ShoutcastInfoTask listener that shows the fetched shoutcast info for an item
final class ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener2 {
	final AudioItem element;
	final Audio568591 audio;
	
	ShoutcastInfoListener(Audio568591 audio, AudioItem element) {
		this.audio = audio;
		this.element = element;
	}
	
	@Override
	final public void onDownloadComplete(ShoutcastInfo info) {
		audio.showTrackInfo(element, info);
	}
	
	@Override
	final public void onDownloadStatus(String html, int status) {
		// Only statuses -3 and -1 keep the page in lastBadHtml. Other failures leave the value
		// there unchanged.
		if (status == -3 || status == -1)
			audio.lastBadHtml = html;
	}
}

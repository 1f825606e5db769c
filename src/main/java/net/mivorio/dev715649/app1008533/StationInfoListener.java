package net.mivorio.dev715649.app1008533;

/**
 * Listener for one track's download. It forwards Shoutcast info to the activity and keeps the
 * failed source for failure codes.
 */
final class StationInfoListener implements ShoutcastInfoTask.DownloadListener {
	final Audio568593 audio;
	final AudioItem item;
	
	StationInfoListener(final Audio568593 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(final ShoutcastInfo info) {
		Audio568593.showTrackInfo(this.audio, this.item, info);
	}
	
	@Override
	public final void onDownloadStatus(final String source, final int status) {
		if (status == -3 || status == -1) {
			// source is the stream url whose status page failed
			this.audio.lastFailedSource = source;
		}
	}
}

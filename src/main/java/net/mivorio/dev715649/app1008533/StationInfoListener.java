package net.mivorio.dev715649.app1008533;

/**
 * Listener for one track's download. It forwards Shoutcast info to the owner and keeps the error
 * text for failure codes.
 */
final class Audio568593$16 implements ShoutcastInfoTask.DownloadListener2 {
	final Audio568593 owner;
	final AudioItem track;
	
	Audio568593$16(final Audio568593 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onDownloadComplete(final ShoutcastInfo info) {
		Audio568593.access$2900(this.owner, this.track, info);
	}
	
	@Override
	public final void onDownloadStatus(final String contentType, final int responseStatusCode) {
		if (responseStatusCode == -3 || responseStatusCode == -1) {
			// content type contains error message
			this.owner.urlError = contentType;
		}
	}
}

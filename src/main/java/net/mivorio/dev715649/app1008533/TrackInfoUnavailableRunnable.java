/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev715649.app1008533;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Audio568593 audio;
	
	TrackInfoUnavailableRunnable(final Audio568593 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

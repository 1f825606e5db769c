/*
 * Removes an Audio568591 dialog and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev715649.app1008533;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio568591 audio;
	
	TrackInfoFailedRunnable(Audio568591 audio) {
		this.audio = audio;
	}
	@Override
	final public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package net.mivorio.dev715649.app1008533;

import android.widget.Toast;

final class Audio568593$19 implements Runnable {
	final Audio568593 owner;
	
	Audio568593$19(final Audio568593 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure without opening the info dialog.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev715649.app1008533;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio568588 owner;

    TrackInfoErrorRunnable(Audio568588 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package net.mivorio.dev715649.app1008533;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio568589 audio;
  
  TrackInfoErrorRunnable(Audio568589 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    // Unlike the other track-info paths, no info dialog follows; only a long toast is shown.
    audio.removeDialog(3);
    Toast.makeText(audio, 
    		net.mivorio.dev715649.app1008533.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

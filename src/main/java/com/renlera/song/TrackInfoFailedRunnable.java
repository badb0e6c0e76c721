package com.renlera.song;

import android.widget.Toast;

final class TrackInfoFailedRunnable	implements Runnable {
	final Audioplayer_1581713025_78dab61a9d outer;

	TrackInfoFailedRunnable(Audioplayer_1581713025_78dab61a9d outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes the waiting dialog and tells the user that the track info could not be fetched
		outer.removeDialog(3);

		// Only dialog 3 is removed. No track fields change and no other dialog is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

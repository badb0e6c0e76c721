/*
 * Closes dialog 3 on the owner activity, then shows a long toast saying track info is unavailable.
 */
package com.renlera.song;

import android.widget.Toast;

final class TrackInfoError implements Runnable {

	final AudioplayerActivity owner;

    TrackInfoError(final AudioplayerActivity owner) {
		super();
        this.owner = owner;
	}
	
	@Override
	public final void run() {
    	// Dialog 3 is removed first, as in the other track info handlers.
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string instead of the track dialog.
 */
package com.renlera.song;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{
        final Audioplayer_1581712935_cdd23c9fc2 activity;

        TrackInfoErrorRunnable(
                Audioplayer_1581712935_cdd23c9fc2 activity) {
            this.activity = activity;
        }

		@Override
		public final void run () {
			activity.removeDialog(3);
			Toast.makeText(
					activity, 
					R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG)
				.show();
		}
	}

/*
 * Failure path for a track-info request. It removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.renlera.song;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the detail dialog.
 */
final class Audioplayer_1581713077_ce720f29d7_TrackInfoErrorTask implements Runnable
{

    final Audioplayer_1581713077_ce720f29d7 audioplayer;

	Audioplayer_1581713077_ce720f29d7_TrackInfoErrorTask(Audioplayer_1581713077_ce720f29d7 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

	//**************************************************************************
	//** run
	//**************************************************************************
	@Override
	public final void run()
    {
        // Unlike the success and no-info paths, this task never calls finishInfoRequest or touches
        // the dialog fields.
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

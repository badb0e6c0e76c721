/*
 * Runnable that ends a failed track-info lookup on the page held in outer by closing dialog 3 and
 * showing a long toast with the unable_to_get_track_info message; it leaves the page's info fields
 * untouched.
 */
package com.renlera.song;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audioplayer_1581713224_49b118df2a_TrackInfoErrorTask implements Runnable
{
	/**
	 * The page whose dialog is removed; it also serves as the toast's Context.
	 */
	final Audioplayer_1581713224_49b118df2a outer;

    Audioplayer_1581713224_49b118df2a_TrackInfoErrorTask ( Audioplayer_1581713224_49b118df2a outer )
	{
		super();
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the error toast, as on the paths that show dialog 2.
		outer.removeDialog ( 3 );

		// LENGTH_LONG keeps the message on screen longer than LENGTH_SHORT.
		Toast
            .makeText(
                      outer,
                      R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG)
            .show();
	}
}

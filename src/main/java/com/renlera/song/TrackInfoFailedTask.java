/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.renlera.song;

import android.widget.Toast;

final class TrackInfoFailedTask
    implements Runnable
{

    TrackInfoFailedTask(Audioplayer audioplayer)
    {
        activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer activity;
}

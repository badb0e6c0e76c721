/*
 * Ends a failed tag read: it closes dialog 3 and shows a long toast.
 */
package com.renlera.song;

import android.widget.Toast;

final class Audioplayer_1581712976_665ce21eeb_TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // Unlike the other endings, this one leaves trackInfoTask set and doesn't touch dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1581712976_665ce21eeb activity;

    Audioplayer_1581712976_665ce21eeb_TrackInfoErrorTask(Audioplayer_1581712976_665ce21eeb audioplayer)
    {
        activity = audioplayer;
    }
}

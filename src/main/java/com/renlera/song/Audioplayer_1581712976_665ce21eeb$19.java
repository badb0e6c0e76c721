package com.renlera.song;

import android.widget.Toast;

final class Audioplayer_1581712976_665ce21eeb$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is already removed, and 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1581712976_665ce21eeb this$0;

    Audioplayer_1581712976_665ce21eeb$19(Audioplayer_1581712976_665ce21eeb audioplayer)
    {
        this$0 = audioplayer;
    }
}

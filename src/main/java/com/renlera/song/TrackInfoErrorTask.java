/*
 * Runnable that removes dialog 3 and shows a long toast saying the track information could not be
 * obtained.
 */
package com.renlera.song;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(Audioplayer_1581713288_427773755d activity) {
        super();
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1581713288_427773755d outer;
}

/*
 * Runnable for a failed track-info lookup on the Audioplayer_1581713319_3f06de628d page: it closes
 * dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.renlera.song;

import android.widget.Toast;

final class Audioplayer_1581713319_3f06de628d_TrackInfoErrorTask implements Runnable {
        /**
         * The page used both for removeDialog and as the toast's Context.
         */
        final Audioplayer_1581713319_3f06de628d activity;

        Audioplayer_1581713319_3f06de628d_TrackInfoErrorTask(Audioplayer_1581713319_3f06de628d activity) {
            this.activity = activity;
        }

        /**
         * Removes dialog 3 and leaves the info fields and trackInfoReady unchanged.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

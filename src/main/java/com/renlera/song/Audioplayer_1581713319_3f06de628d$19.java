package com.renlera.song;

import android.widget.Toast;

final class Audioplayer_1581713319_3f06de628d$19 implements Runnable {
        final Audioplayer_1581713319_3f06de628d activity;

        Audioplayer_1581713319_3f06de628d$19(Audioplayer_1581713319_3f06de628d activity) {
            this.activity = activity;
        }

        /**
         * Removes dialog 3 and leaves the info fields and trackInfoReady unchanged.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }

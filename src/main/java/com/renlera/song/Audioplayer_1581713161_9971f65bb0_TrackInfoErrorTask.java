/*
 * Error task for this page. It removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, leaving all text fields as they were.
 */
package com.renlera.song;

import android.widget.Toast;

final class Audioplayer_1581713161_9971f65bb0_TrackInfoErrorTask implements Runnable {
   final Audioplayer_1581713161_9971f65bb0 activity;


   Audioplayer_1581713161_9971f65bb0_TrackInfoErrorTask(Audioplayer_1581713161_9971f65bb0 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

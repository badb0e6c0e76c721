package com.renlera.song;

import android.widget.Toast;

final class Audioplayer_1581713161_9971f65bb0$19 implements Runnable {
   final Audioplayer_1581713161_9971f65bb0 activity;


   Audioplayer_1581713161_9971f65bb0$19(Audioplayer_1581713161_9971f65bb0 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}

/*
 * Runnable for a failed track-info lookup on this page. It closes dialog 3 and shows a long toast,
 * and it leaves the dialog fields and showingTrackInfo unchanged.
 */
package com.renlera.song;

import android.widget.Toast;

final class Audioplayer_1581713190_4d60c153bc_TrackInfoErrorTask
  implements Runnable
{
  final Audioplayer_1581713190_4d60c153bc owner;

  Audioplayer_1581713190_4d60c153bc_TrackInfoErrorTask(Audioplayer_1581713190_4d60c153bc audioplayer_1581713190_4d60c153bc)
  {
    owner = audioplayer_1581713190_4d60c153bc;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed before the message appears.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

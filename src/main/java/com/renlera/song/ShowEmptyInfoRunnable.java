/*
 * Fills the activity's track fields with only the item's title and path, leaving artist, album,
 * genre and comment empty. It first removes dialog 3 and ends the info request, and it shows
 * dialog 2 last, after marking the info dialog as shown.
 */
package com.renlera.song;

final class ShowEmptyInfoRunnable implements Runnable {
   final AudioItem item;
   final Audioplayer_1581713161_9971f65bb0 activity;


   ShowEmptyInfoRunnable(Audioplayer_1581713161_9971f65bb0 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1581713161_9971f65bb0.finishInfoRequest(this.activity);
      // Unlike the listener, the track dialog is prepared before the fields and the shown flag change.
      Audioplayer_1581713161_9971f65bb0.prepareTrackDialog(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      Audioplayer_1581713161_9971f65bb0.updateDialogText(this.activity);
      this.activity.infoDialogShown = true;
      this.activity.showDialog(2);
   }
}

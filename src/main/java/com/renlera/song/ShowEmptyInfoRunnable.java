package com.renlera.song;

/**
 * Shows the info dialog with only the title and path when no track details are available.
 */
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
      this.activity.finishInfoRequest();
      // Unlike the listener, controls are updated before the fields and the shown flag change.
      this.activity.updateControls();
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      this.activity.prepareInfoDialog();
      this.activity.infoDialogShown = true;
      this.activity.showDialog(2);
   }
}

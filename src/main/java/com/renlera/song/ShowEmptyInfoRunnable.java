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
      Audioplayer_1581713161_9971f65bb0.access$5300(this.activity);
      // Unlike the listener, controls are updated before the fields and the shown flag change.
      Audioplayer_1581713161_9971f65bb0.access$5500(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      Audioplayer_1581713161_9971f65bb0.access$5100(this.activity);
      this.activity.infoDialogShown = true;
      this.activity.showDialog(2);
   }
}

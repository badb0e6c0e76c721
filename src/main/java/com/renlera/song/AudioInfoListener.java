/*
 * Shows track metadata for one AudioItem on the Audioplayer_1581713161_9971f65bb0 activity. It
 * removes dialog 3 and ends the pending info request. It then takes the title and path from the
 * item and the artist, album and genre from the TrackInfo. Finally it refreshes the dialog text
 * and shows dialog 2.
 */
package com.renlera.song;

final class AudioInfoListener implements InfoListener {
   final AudioItem item;
   final Audioplayer_1581713161_9971f65bb0 activity;


   AudioInfoListener(Audioplayer_1581713161_9971f65bb0 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audioplayer_1581713161_9971f65bb0.finishInfoRequest(this.activity);
      this.activity.trackTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and genre set to empty strings.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackGenre = info.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      Audioplayer_1581713161_9971f65bb0.updateDialogText(this.activity);
      this.activity.infoDialogShown = true;
      Audioplayer_1581713161_9971f65bb0.prepareTrackDialog(this.activity);
      this.activity.showDialog(2);
   }
}

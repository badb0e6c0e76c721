/*
 * Forwards loaded item info for one AudioItem to the activity's showItemInfo, and keeps an error
 * message for the activity only for codes -3 and -1.
 */
package com.renlera.song;

final class AudioItemCallback implements ItemInfoLoader.ItemCallback {
   final AudioItem item;
   final Audioplayer_1581713161_9971f65bb0 activity;


   AudioItemCallback(Audioplayer_1581713161_9971f65bb0 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onItemInfo(ItemInfo info) {
      Audioplayer_1581713161_9971f65bb0.showItemInfo(this.activity, this.item, info);
   }

   @Override
   public final void onError(String message, int code) {
      // Any other code leaves errorMessage unchanged.
      if(code == -3 || code == -1) {
         this.activity.errorMessage = message;
      }

   }
}

/*
 * Switches the owner to the track dialog for one AudioItem: it removes dialog 3, finishes the info
 * request, then fills the dialog fields from the item before showing dialog 2.
 */
package com.renlera.song;

final class ShowTrackDialogRunnable
  implements Runnable
{
  final Audioplayer_1581713190_4d60c153bc owner;
  final AudioItem item;

  ShowTrackDialogRunnable(Audioplayer_1581713190_4d60c153bc audioplayer_1581713190_4d60c153bc, AudioItem item)
  {
    owner = audioplayer_1581713190_4d60c153bc;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audioplayer_1581713190_4d60c153bc.finishInfoRequest(owner);
    Audioplayer_1581713190_4d60c153bc.prepareTrackDialog(owner);
    owner.dialogTitle = item.title;
    // Only title and description come from the item; the other fields are blanked so an earlier
    // track's values are cleared.
    owner.dialogArtist = "";
    owner.dialogAlbum = "";
    owner.dialogGenre = "";
    owner.dialogComment = "";
    owner.dialogDescription = item.description;
    Audioplayer_1581713190_4d60c153bc.updateDialogText(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}

/*
 * Callback for a finished track-info lookup. It closes dialog 3, ends the pending request, fills
 * the owner's six dialog fields, refreshes the text and opens dialog 2.
 */
package com.renlera.song;

final class Audioplayer_1581713190_4d60c153bc_TrackInfoListener
  implements InfoListener
{
  final Audioplayer_1581713190_4d60c153bc owner;
  final AudioItem item;

  Audioplayer_1581713190_4d60c153bc_TrackInfoListener(Audioplayer_1581713190_4d60c153bc audioplayer_1581713190_4d60c153bc, AudioItem item)
  {
    owner = audioplayer_1581713190_4d60c153bc;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    owner.removeDialog(3);
    Audioplayer_1581713190_4d60c153bc.finishInfoRequest(owner);
    // Title and description come from the item, while artist, album and genre come from the
    // result.
    owner.dialogTitle = item.title;
    // A null result blanks artist, album and genre, so values from an earlier track are not shown.
    if (result != null)
    {
      owner.dialogArtist = result.artist;
      owner.dialogAlbum = result.album;
      owner.dialogGenre = result.genre;
    }
    else
    {
      owner.dialogArtist = "";
      owner.dialogAlbum = "";
      owner.dialogGenre = "";
    }
    // The comment is blank on every call.
    owner.dialogComment = "";
    owner.dialogDescription = item.description;
    Audioplayer_1581713190_4d60c153bc.updateDialogText(owner);
    // Set before showDialog(2) so the dialog is built with track info showing.
    owner.showingTrackInfo = true;
    // prepareTrackDialog runs after the fields and showingTrackInfo are set.
    Audioplayer_1581713190_4d60c153bc.prepareTrackDialog(owner);
    owner.showDialog(2);
  }
}
